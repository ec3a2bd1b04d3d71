package torrotro.libraries.tn5250.events;

import java.util.Objects;

import torrotro.libraries.tn5250.Tn5250Actuator;
import torrotro.reports.ActuationSummary;

/**
 * Asserts the content of one field on a session's screen.
 */
@SuppressWarnings("serial")
public class FieldTextAssertionEvent extends TextAssertionEvent {

	private String session;
	private int field;
	private transient Tn5250Actuator terminal;

	private FieldTextAssertionEvent() {
	}

	public FieldTextAssertionEvent(String session, int field, String assertion, Modifiers... someModifiers) {
		super("Field(" + session + "," + field + ")", assertion, someModifiers);
		this.session = session;
		this.field = field;
	}

	public String getSession() {
		return session;
	}

	public void setSession(String session) {
		this.session = session;
	}

	public int getField() {
		return field;
	}

	public void setField(int field) {
		this.field = field;
	}

	/** Performs the assertion on the field content that {@code terminal} reads. */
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
		return terminal.fieldData(session, field).getString("content");
	}

	@Override
	public int hashCode() {
		return 31 * (31 * super.hashCode() + Objects.hashCode(session)) + field;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || getClass() != obj.getClass() || !super.equals(obj)) {
			return false;
		}
		final FieldTextAssertionEvent other = (FieldTextAssertionEvent) obj;
		return field == other.field && Objects.equals(session, other.session);
	}
}
