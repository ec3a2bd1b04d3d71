package torrotro.combinatorials.listing;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import torrotro.Main;
import torrotro.configs.Config;
import torrotro.util.EnvironmentUtils;

/**
 * A combination writer that writes to an XSSF (.xlsx) file.
 *
 */
public class XlsxCombinationWriter implements CombinationWriter {

	private final Path outputFile;

	/**
	 * Whether to automatically open the file after it is written.
	 */
	private final boolean autoOpenFile;

	/**
	 * Stores all of the combinations as entries are set.
	 */
	private final Set<Combination> combinations = new HashSet<>();

	/**
	 * Constructs an instance of the writer and an output file for content.
	 *
	 * @param outputFile   path to the output file, with extension
	 * @param autoOpenFile true if you want to automatically open the file
	 */
	public XlsxCombinationWriter(Path outputFile, boolean autoOpenFile) {
		this.outputFile = outputFile;
		this.autoOpenFile = autoOpenFile;
	}

	@Override
	public void start() {
	}

	@Override
	public void write(Combination cmb) {
		// The set drops a combination equal to one already added. Row order follows its iteration,
		// not the order of calls.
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
		List<String> expectedTitles = expectedHeaders.stream().sorted().map(s -> "(" + s + ")").collect(Collectors.toList());
		//Write to the file.
		try (XSSFWorkbook workbook = new XSSFWorkbook()) {

			workbook.getProperties().getCoreProperties().setCreator("sheetwright");

			//creating a Sheet
			XSSFSheet sheet = workbook.createSheet("Sheetwright");

			//Setup the header row's styling.
			XSSFRow header = sheet.createRow(0);
			CellStyle headerStyle = workbook.createCellStyle();
			XSSFFont font = workbook.createFont();
			font.setBold(true);
			headerStyle.setFont(font);
			// The row style covers the row itself, and each header cell below also gets the style
			// directly.
			header.setRowStyle(headerStyle);

			List<String> allHeaders = new ArrayList<>(inputTitles.size() + expectedTitles.size());
			allHeaders.addAll(inputTitles);
			allHeaders.addAll(expectedTitles);

			//For all the headers set the row to the category and bold.
			//This also serves as a separation of inputs and outputs since it's mutable.
			for (int i = 0; i < allHeaders.size(); i++) {
				Cell headerCell = header.createCell(i);
				headerCell.setCellValue(allHeaders.get(i));
				headerCell.setCellStyle(headerStyle);
			}

			//Add a freeze for scrolling all rows.
			sheet.createFreezePane(0, 1);

			//TODO repeats the combination writer
			int rowNum = 0;
			for (Combination c : combinations) {
				// The counter is incremented before use, so data starts at row 1, below the header
				// in row 0.
				rowNum++;
				Row curRow = sheet.createRow(rowNum);
				int col = 0;
				//For every key in the entire header set.
				for (String k : allHeaders) {
					//Inputs come first; expected headers are wrapped in brackets.
					boolean isInput = col < inputTitles.size();
					// Columns below inputTitles.size() are inputs. With 2 inputs, columns 0 and 1
					// read inputs and column 2 onward reads expected.
					Map<String, Set<String>> values = isInput ? c.getInputs() : c.getExpected();
					// This strips the brackets added to expected titles, so "(x)" is looked up as
					// "x". It relies on every title past the inputs having been wrapped.
					String key = isInput ? k : k.substring(1, k.length() - 1);
					//Create the line.
					String toWrite = values.containsKey(key) ? stringify(values.get(key)) : "";
					Cell cell = curRow.createCell(col);
					cell.setCellValue(toWrite);
					col++;
				}
			}

			// The file is written only after every row is built. The stream is closed before the
			// workbook, and an IOException from either is rethrown unchecked.
			try (OutputStream out = Files.newOutputStream(outputFile)) {
				workbook.write(out);
			}
			// The file is opened only after its stream is closed, so the full workbook is on disk
			// first.
			if (autoOpenFile) {
				// When the viewer option is unset, null is passed on to openFile.
				String outputBrowser = Main.options.getOptional(Config.Keys.VIEWER_HTML, String.class).orElse(null);
				EnvironmentUtils.openFile(outputFile, outputBrowser);
			}

		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	/**
	 * Returns the only value in a set of strings, or a comma separated list of items. Should change to use k:v in the future.
	 *
	 * @param set the values
	 * @return a string of values. Can be for a single or multiple possibilities.
	 */
	private String stringify(Set<String> set) {
		if (set.isEmpty())
			return "";
		if (set.size() == 1)
			return set.iterator().next();

		// Multiple values are joined with ", " in the set's iteration order. An empty set gives
		// the same blank as a missing key.
		return String.join(", ", set);

	}

}
