/*
 * Collects combinations in memory in arrival order, dropping equal repeats, and writes them all as
 * one indented JSON array when done is called. Nothing reaches the file before then.
 */
package torrotro.combinatorials.listing;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A combination writer that writes a JSON array, one object per combination:
 * {@code {"inputs": {field: [values]}, "expected": {field: [values]}}}.
 */
public class JsonCombinationWriter implements CombinationWriter {

	private final Path outputFile;

	private final Set<Combination> combinations = new LinkedHashSet<>();

	public JsonCombinationWriter(Path outputFile) {
		this.outputFile = outputFile;
	}

	@Override
	public void start() {
		// Clearing keeps combinations from an earlier run of the same writer out of this one.
		combinations.clear();
	}

	@Override
	public void write(Combination cmb) {
		combinations.add(cmb);
	}

	@Override
	public void done() {
		JSONArray out = new JSONArray();
		for (Combination c : combinations) {
			out.put(new JSONObject()
					.put("inputs", new JSONObject(c.getInputs()))
					.put("expected", new JSONObject(c.getExpected())));
		}
		try {
			// Indented by two spaces. An I/O failure is rethrown unchecked, as done cannot declare
			// IOException.
			Files.writeString(outputFile, out.toString(2));
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

}
