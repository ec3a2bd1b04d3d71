/*
 * Base for TN5250 assertion events that compare a subclass-supplied actual value with an expected
 * string. The event name joins what is asserted with the assertion, and a set of Modifiers, kept
 * as the event data, steers how performAssertion normalizes and compares. The result is an
 * ActuationSummary that is ok, a failure carrying the expected text and the untouched actual text,
 * or an error.
 */
package torrotro.libraries.tn5250.events;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import torrotro.reports.ActuationSummary;

@SuppressWarnings("serial")
public abstract class TextAssertionEvent extends BEvent {

	public static enum Modifiers {
		Negate, Regex, Trim, IgnoreWhiteSpace, IgnoreCase, Contains
	}

	private Set<Modifiers> modifiers;
	private String assertion;

	protected TextAssertionEvent() {
	}

	@SuppressWarnings("unchecked")
	protected TextAssertionEvent(String whatIsBeingAsserted, String assertion, Modifiers... someModifiers) {
		super("TN5250::assert" + whatIsBeingAsserted + ":" + assertion, EnumSet.noneOf(Modifiers.class));
		// the modifier set doubles as the event's data
		modifiers = (Set<Modifiers>) maybeData;
		modifiers.addAll(Arrays.asList(someModifiers));
		this.assertion = assertion;
	}

	public String getAssertion() {
		return assertion;
	}

	public void setAssertion(String assertion) {
		this.assertion = assertion;
	}

	public Set<Modifiers> getModifiers() {
		return modifiers;
	}

	/**
	 * Replaces only this field; the set given to the base constructor remains the event's data.
	 */
	public void setModifiers(Set<Modifiers> modifiers) {
		this.modifiers = modifiers;
	}

	abstract String getActualValue();

	public ActuationSummary performAssertion() {
		try {
			String originalActual = getActualValue();
			String actual = originalActual;
			String expected = assertion;
			// Trim and whitespace removal apply only to the actual value, never to the expected
			// string.
			if (modifiers.contains(Modifiers.Trim)) {
				actual = actual.trim();
			}

			if (modifiers.contains(Modifiers.IgnoreWhiteSpace)) {
				actual = actual.replaceAll("\\s", "");
			}

			if (modifiers.contains(Modifiers.Regex)) {
				// matches() needs the whole normalized actual value to fit the pattern, and Negate
				// flips the outcome through the XOR.
				int flags = modifiers.contains(Modifiers.IgnoreCase) ? Pattern.CASE_INSENSITIVE : 0;
				var pat = Pattern.compile(assertion, flags);
				if (pat.matcher(actual).matches() ^ modifiers.contains(Modifiers.Negate)) {
					return ActuationSummary.ok();
				} else {
					return ActuationSummary.fail(getAssertionString(), originalActual);
				}
			}

			// Example: actual " AB C " with Trim, IgnoreWhiteSpace and IgnoreCase becomes "abc",
			// which equals expected "ABC" once that is lowercased too.
			if (modifiers.contains(Modifiers.IgnoreCase)) {
				actual = actual.toLowerCase();
				expected = expected.toLowerCase();
			}

			boolean assertionRes;
			if (modifiers.contains(Modifiers.Contains)) {
				assertionRes = actual.contains(expected);
			} else {
				assertionRes = expected.equals(actual);
			}

			if (assertionRes ^ modifiers.contains(Modifiers.Negate)) {
				return ActuationSummary.ok();
			} else {
				return ActuationSummary.fail(getAssertionString(), originalActual);
			}

		} catch (Exception e) {
			// Any exception is reported as an error summary instead of being thrown.
			return ActuationSummary.error(e);
		}

	}

	@Override
	public int hashCode() {
		int hash = 5;
		hash = 79 * hash + Objects.hashCode(this.assertion);
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		// Uses instanceof and skips the event name, so two subclasses with the same assertion and
		// modifiers are equal; hashCode uses just the assertion, which such events share.
		if (!(obj instanceof TextAssertionEvent)) {
			return false;
		}
		final TextAssertionEvent other = (TextAssertionEvent) obj;
		if (!Objects.equals(this.assertion, other.assertion)) {
			return false;
		}
		return Objects.equals(this.modifiers, other.modifiers);
	}

	private String getAssertionString() {
		// With Negate, expected "X" is reported as "Not (X)".
		return modifiers.contains(Modifiers.Negate) ? "Not (" + assertion + ")" : assertion;
	}

}
