/*
 * Ends a browser session through the session manager and reports ok.
 */
package torrotro.libraries.selenium.events;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

/**
 * Event for closing a session.
 */
public class CloseSession extends SeleniumEvent
{

	private static final long serialVersionUID = 237637231263549554L;

	private CloseSession()
        {
		super("");
	}

	public CloseSession(final String session) 
        {
            // The session goes to the base constructor together with a flag.
            super("CloseSession [id=" + session + "]",session, false);
	}

	@Override
	public ActuationSummary execute(RunOptions runOptions)
        {
            // Quits the driver and drops it from the manager, and an unknown session throws
            // instead of reporting ok.
            SessionManager.closeSession(session);
            return ActuationSummary.ok();
	}
        
        
        
	@Override
	public String getSession()
        {
		return session;
	}
}
