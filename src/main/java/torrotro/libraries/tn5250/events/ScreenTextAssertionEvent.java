package torrotro.libraries.tn5250.events;

import java.util.Objects;

import torrotro.libraries.tn5250.Tn5250Actuator;
import torrotro.reports.ActuationSummary;

/**
 * Asserts the text of a session's whole screen.
 */
@SuppressWarnings("serial")
public class ScreenTextAssertionEvent extends TextAssertionEvent {

	private String session;
	private transient Tn5250Actuator terminal;

	private ScreenTextAssertionEvent() {
	}

	public ScreenTextAssertionEvent(String session, String assertion, Modifiers... someModifiers) {
		super("Screen(" + session + ")", assertion, someModifiers);
		this.session = session;
	}

	public String getSession() {
		return session;
	}

	public void setSession(String session) {
		this.session = session;
	}

	/** Performs the assertion on the screen that {@code terminal} reads. */
	public ActuationSummary assertOn(Tn5250Actuator terminal) {
		this.terminal = terminal;
		try {
			return performAssertion();
		} finally {
			this.terminal = null;
		}
	}

	@Override
	String getActualValue() {
		return terminal.screenText(session);
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + Objects.hashCode(session);
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && getClass() == obj.getClass() && super.equals(obj)
				&& Objects.equals(session, ((ScreenTextAssertionEvent) obj).session);
	}
}
