package torrotro.combinatorials.listing;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * One combination: the values of its input fields and of its expected fields, by field name.
 * Two combinations with the same values are equal.
 */
public class Combination {

	/**
	 * Maps each field name to its set of values. The maps are stored as given, so changing them
	 * afterwards changes this combination and its hash.
	 */
	private final Map<String, Set<String>> inputs;

	private final Map<String, Set<String>> expected;

	public Combination(Map<String, Set<String>> inputs, Map<String, Set<String>> expected) {
		this.inputs = inputs;
		this.expected = expected;
	}

	public Map<String, Set<String>> getInputs() {
		return inputs;
	}

	public Map<String, Set<String>> getExpected() {
		return expected;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Combination))
			return false;
		Combination other = (Combination) o;
		// Maps compare by content, so a TreeMap equals a Map.of with the same entries.
		return inputs.equals(other.inputs) && expected.equals(other.expected);
	}

	@Override
	public int hashCode() {
		return Objects.hash(inputs, expected);
	}

}
