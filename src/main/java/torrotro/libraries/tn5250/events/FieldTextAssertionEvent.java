/*
 * Narrows the screen assertion to one input field. The actual value is the content entry of the
 * field's JSON, read through the terminal that assertOn lends the event. The field number joins
 * the session in the name, the hash and equality.
 */
package torrotro.libraries.tn5250.events;

/**
 * Asserts the content of one field on a session's screen.
 */
@SuppressWarnings("serial")
public class FieldTextAssertionEvent extends ScreenTextAssertionEvent {

	private int field;

	private FieldTextAssertionEvent() {
	}

	public FieldTextAssertionEvent(String session, int field, String assertion, Modifiers... someModifiers) {
		super("Field(" + session + "," + field + ")", session, assertion, someModifiers);
		this.field = field;
	}

	public int getField() {
		return field;
	}

	public void setField(int field) {
		this.field = field;
	}

	@Override
	String getActualValue() {
		return terminal.fieldData(getSession(), field).getString("content");
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + field;
	}

	@Override
	public boolean equals(Object obj) {
		// The cast is only reached after super.equals has confirmed that both objects have the
		// same class.
		return super.equals(obj) && field == ((FieldTextAssertionEvent) obj).field;
	}
}
