package torrotro.combinatorials.listing;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A combination writer that writes to a delimited (e.g., csv) file.
 *
 */
public class DelimitedCombinationWriter implements CombinationWriter {

	private final Path outputFile;

	/**
	 * Stores all of the combinations as entries are set.
	 */
	private final Set<Combination> combinations = new HashSet<>();

	private final String delimiter;

	private final String subDelimiter;

	/**
	 * Constructs an instance of the writer and an output file for content.
	 *
	 * @param aDelimiter    Delimiter for csv cells. e.g., , \t \s
	 * @param aSubDelimiter Delimiter between multiple values inside a single cell.
	 * @param outputFile    path to the output file
	 */
	public DelimitedCombinationWriter(String aDelimiter, String aSubDelimiter, Path outputFile) {
		this.outputFile = outputFile;
		this.delimiter = aDelimiter;
		this.subDelimiter = aSubDelimiter;
	}

	/**
	 * Nothing is opened here. The file is created or overwritten only in done().
	 */
	@Override
	public void start() {
	}

	@Override
	public void write(Combination cmb) {
		// Rows stay in memory until done(). The set drops a combination equal to one already
		// added, and row order follows the set's iteration, not the order of calls.
		combinations.add(cmb);
	}

	/**
	 * Aggregates the content and writes it to the file. Accomplished by calculating the total headers from all Combinations as well
	 * as expected headers from all Combinations. //TODO refactor some of this to CombinationWriter, there is repeations
	 */
	@Override
	public void done() {
		Set<String> inputHeaders = new HashSet<>();
		Set<String> expectedHeaders = new HashSet<>();
		//Aggregate all input and expected headers so every row can match them to add known blanks.
		combinations.forEach(combination -> {
			inputHeaders.addAll(combination.getInputs().keySet());
			expectedHeaders.addAll(combination.getExpected().keySet()); });

		//Sort inputs
		List<String> inputTitles = inputHeaders.stream().sorted().collect(Collectors.toList());
		//Sort expected with brackets to identify expected.
		List<String> expectedKeys = expectedHeaders.stream().sorted().collect(Collectors.toList());
		// Only the header gets the brackets. Rows are looked up with the plain expectedKeys, so
		// both lists must stay in the same sorted order. For example, inputs {b,a} and expected
		// {x} give the header "a,b,(x)".
		List<String> expectedTitles = expectedKeys.stream().map(s -> "(" + s + ")").collect(Collectors.toList());

		//Write to the file. Opens and closes on each done call.
		try (BufferedWriter out = Files.newBufferedWriter(outputFile)) {
			//Headers row, separated by the delimiter.
			out.write(Stream.concat(inputTitles.stream(), expectedTitles.stream()).collect(Collectors.joining(delimiter)));
			out.newLine();

			//FOR EVERY COMBINATION.
			//For the inputs and expected, write a delimited list from the input values of the ordered headers. When a key does
			//not exist, a blank is provided.
			//TODO is this common with XLS?
			for (Combination c : combinations) {
				// Each row gets exactly one cell per header, inputs first, so column i always
				// lines up with header i.
				out.write(Stream.concat(mapToLine(c.getInputs(), inputTitles), mapToLine(c.getExpected(), expectedKeys))
						.collect(Collectors.joining(delimiter)));
				out.newLine();
			}
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}

	}

	/**
	 * Maps a Map of Strings to Strings (e.g., inputs or expected) to the order of some headers. Ensures that a row will have the
	 * right number of ordered cells with defaults as blanks.
	 *
	 * @param m    the values, by key
	 * @param keys the ordered headers
	 * @return the cell values, in header order
	 */
	private Stream<String> mapToLine(Map<String, Set<String>> m, List<String> keys) {
		// A missing key gives an empty cell, the same as a key mapped to an empty set.
		return keys.stream().map(k -> m.containsKey(k) ? stringify(m.get(k)) : "");
	}

	/**
	 * Returns the only value in a set of strings, or a sub-delimiter separated list of items. Should change to use k:v in the future.
	 *
	 * @param set the values
	 * @return a string of values. Can be for a single or multiple possibilities.
	 */
	private String stringify(Set<String> set) {
		if (set.isEmpty())
			return "";
		if (set.size() == 1)
			return set.iterator().next();

		// Several values share one cell. For example, {"1","2"} with "|" becomes "1|2", in the
		// set's iteration order.
		return String.join(subDelimiter, set);

	}

}
