/*
 * An assertion on the text of a tn5250 session's whole screen. assertOn lends the event an
 * actuator for the length of one performAssertion call, and getActualValue reads through that
 * actuator. The actual value can therefore only be read while assertOn is running.
 */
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
	/**
	 * Transient, so it is not serialized with the event; it is set only inside assertOn.
	 */
	protected transient Tn5250Actuator terminal;

	ScreenTextAssertionEvent() {
	}

	public ScreenTextAssertionEvent(String session, String assertion, Modifiers... someModifiers) {
		this("Screen(" + session + ")", session, assertion, someModifiers);
	}

	ScreenTextAssertionEvent(String whatIsBeingAsserted, String session, String assertion, Modifiers... someModifiers) {
		super(whatIsBeingAsserted, assertion, someModifiers);
		this.session = session;
	}

	public String getSession() {
		return session;
	}

	public void setSession(String session) {
		this.session = session;
	}

	/** Performs the assertion on what {@code terminal} reads. */
	public ActuationSummary assertOn(Tn5250Actuator terminal) {
		this.terminal = terminal;
		try {
			return performAssertion();
		} finally {
			// Cleared even when the assertion throws, so the event does not keep the actuator and
			// getActualValue outside assertOn meets a null terminal.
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
		// The exact class check keeps a FieldTextAssertionEvent from equalling a screen assertion
		// that has the same session and assertion.
		return obj != null && getClass() == obj.getClass() && super.equals(obj)
				&& Objects.equals(session, ((ScreenTextAssertionEvent) obj).session);
	}
}
