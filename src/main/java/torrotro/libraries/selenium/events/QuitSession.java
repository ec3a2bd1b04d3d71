/*
 * Ends a browser session by asking SessionManager to quit it under the given name, then reports
 * success.
 */
package torrotro.libraries.selenium.events;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

public class QuitSession extends SeleniumEvent {

	private static final long serialVersionUID = 237637231263549554L;

	private QuitSession() {
		super("");
	}

	public QuitSession(final String session) {
		super("QuitSession [id=" + session + "]", session, false);
	}

	@Override
	public ActuationSummary execute(RunOptions runOptions) {
		SessionManager.quitSession(session);
		return ActuationSummary.ok();
	}
	
	/**
	 * Exposes the session name, which only the three-argument super call sets here.
	 */
	@Override
	public String getSession() {
		return session;
	}
}
