/*
 * Runs the gen-book command, which replays the runs in runs.json through the model. By default it
 * writes HTML pages under products/test-book/<runs file name>; with -f qc-xls it writes a sheet
 * under products/test-scripts. The tests check the page content and step order, the sheet rows,
 * how a bp.ASSERT violation is marked, that a missing generator gives ModelIntegrity, and that
 * unwritable outputs give IOError.
 */
package torrotro.runmodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Test;

import torrotro.BehindLicenceCheck;
import torrotro.ExitCode;

/** gen-book: runs replayed through the model's TEST_BOOK (meta-spec/book.js) into an HTML book and a QC sheet. */
public class GenBookModeTest {

    private static final String LOGIN = "{\"name\":\"login\",\"data\":null}";
    /**
     * A maybe answer carries its lib, type, name and value. Its event name ends in "-no" when the
     * value is false.
     */
    private static final String REMEMBER = "{\"name\":\"remember me?\",\"data\":"
            + "{\"lib\":\"bp-base\",\"type\":\"maybe\",\"name\":\"remember me\",\"value\":true}}";
    private static final String FORGET = "{\"name\":\"remember me?-no\",\"data\":"
            + "{\"lib\":\"bp-base\",\"type\":\"maybe\",\"name\":\"remember me\",\"value\":false}}";
    /**
     * There are two runs. Test 1 answers no and has four steps; test 2 answers yes and ends with
     * its third step, store cookie.
     */
    private static final String RUNS = "[[" + LOGIN + "," + FORGET + ",{\"name\":\"audit entry\",\"data\":null},"
            + "{\"name\":\"logout\",\"data\":null}],"
            + "[" + LOGIN + "," + REMEMBER + ",{\"name\":\"store cookie\",\"data\":null}]]";

    private static Path project() throws Exception {
        Path project = BehindLicenceCheck.copyProject();
        Files.writeString(project.resolve("runs.json"), RUNS);
        return project;
    }

    private static void genBook(Path project, String... more) throws Exception {
        List<String> args = new ArrayList<>(List.of("--batch-mode", "gen-book", "-s", "runs.json"));
        args.addAll(List.of(more));
        args.add(project.toString());
        new GenBookMode().go(BehindLicenceCheck.start(args.toArray(String[]::new)));
    }

    @Test
    public void writesHtmlBookAndQcSheet() throws Exception {
        Path project = project();
        genBook(project);
        // The book's folder is named after runs.json without its extension.
        Path book = project.resolve("products/test-book/runs");
        String index = Files.readString(book.resolve("index.html"));
        // The General tag value "example" comes from the copied project's book generator.
        assertTrue(index, index.contains("<a href=\"test-2.html\">Test 2</a></td><td>example</td>"));
        String test1 = Files.readString(book.resolve("test-1.html"));
        assertTrue(test1, test1.contains("<tr><th>General</th><td>example</td></tr>"));
        assertTrue(test1, test1.contains("<li><b>Step</b>: remember me?-no"));
        // Steps keep the order of the run.
        assertTrue(test1.indexOf("audit entry") < test1.indexOf("logout"));

        genBook(project, "-f", "qc-xls");
        List<String> rows = new ArrayList<>();
        try (Workbook wb = WorkbookFactory.create(project.resolve("products/test-scripts/runs.xlsx").toFile())) {
            Sheet sheet = wb.getSheetAt(0);
            DataFormatter fmt = new DataFormatter();
            for (Row r : sheet) {
                List<String> cells = new ArrayList<>();
                r.forEach(c -> cells.add(fmt.formatCellValue(c)));
                rows.add(String.join("|", cells));
            }
        }
        // One header row plus four steps of test 1 plus three of test 2 makes 8 rows.
        assertEquals(8, rows.size());
        // Row.forEach visits only cells that exist, so a row without a Tags cell joins one value
        // fewer. The trailing "|" comes from an empty last cell.
        assertEquals("Manual|" + project.getFileName() + "|Test 1|Tags: General=example;|Step 1|Step: login|", rows.get(1));
        assertEquals("Manual|" + project.getFileName() + "|Test 2|Step 3|Step: store cookie|", rows.get(7));
    }

    @Test
    public void violationGetsTagAndStep() throws Exception {
        Path project = project();
        // Only test 2 reaches store cookie, so only its page should show the violation.
        Files.writeString(project.resolve("spec/js/guard.js"), String.join("\n",
                "bthread('guard', function () {",
                "    waitFor(Event('store cookie'));",
                "    bp.ASSERT(false, 'cookie stored');",
                "});", ""));
        genBook(project);
        Path book = project.resolve("products/test-book/runs");
        assertFalse(Files.readString(book.resolve("test-1.html")).contains("Violation"));
        String test2 = Files.readString(book.resolve("test-2.html"));
        assertTrue(test2, test2.contains("<td>example</td><td>Violation</td>"));
        assertTrue(test2, test2.contains("<p class=\"metadata\">Violation: cookie stored</p>"));
        // The violation is listed after the step that triggered it.
        assertTrue(test2, test2.indexOf("<b>Step</b>: store cookie") < test2.indexOf("<li><b>Violation</b>: cookie stored"));
    }

    @Test
    public void missingGeneratorIsAModelIntegrityError() throws Exception {
        Path project = project();
        // "-g NO_BOOK" names a generator the model lacks.
        assertEquals(ExitCode.ModelIntegrity.getValue(),
                BehindLicenceCheck.exitCodeOf(() -> genBook(project, "-g", "NO_BOOK")));
    }

    @Test
    public void aBookThatCannotBeWrittenIsAnIOError() throws Exception {
        Path project = project();
        Files.createDirectories(project.resolve("products/test-scripts/runs.xlsx")); // a folder where the file goes
        assertEquals(ExitCode.IOError.getValue(), BehindLicenceCheck.exitCodeOf(() -> genBook(project, "-f", "qc-xls")));
        // The parent folder must exist before a plain file can be written where the book's folder
        // goes.
        Files.createDirectories(project.resolve("products/test-book"));
        Files.writeString(project.resolve("products/test-book/runs"), ""); // a file where the book's folder goes
        assertEquals(ExitCode.IOError.getValue(), BehindLicenceCheck.exitCodeOf(() -> genBook(project)));
    }
}
