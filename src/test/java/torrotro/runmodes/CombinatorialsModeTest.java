/*
 * Runs the combi command on the example project with a second .combi and rules that tie login's
 * outcome to its password. It then reads products/run-source/combinations.<format> as csv, xlsx
 * and tsv. The header puts the inputs first and the parenthesised expected columns after them,
 * each group in alphabetical order. Each row fills only the columns of its own combi. The tests
 * also check that -n limits the row count and that an output path which is a folder raises
 * TorrotroException.
 */
package torrotro.runmodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import torrotro.BehindLicenceCheck;
import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.configs.RunOptions;

/** combi: the combinations of spec/combies/*.combi, one row each, inputs then expected values. */
public class CombinatorialsModeTest {

    /** The example project's login.combi, a second .combi, and rules that fix login's expected outcome. */
    private static Path project() throws Exception {
        Path project = BehindLicenceCheck.copyProject();
        // A file opens with "combi: <name>" and lists each field as "name: values". A
        // parenthesised name is an expected value.
        Files.writeString(project.resolve("spec/combies/search.combi"),
                "combi: search\nquery: shoes, hats\n(results): some\n");
        // Each rule waits for a password value and then blocks the opposite outcome. That leaves
        // two login rows per user instead of four.
        Files.writeString(project.resolve("spec/js/rules.js"), String.join("\n",
                "bthread('wrong password is denied', function () {",
                "    waitFor(Any('login: password = wrong'));",
                "    block(Any('login: outcome = granted'));",
                "});",
                "bthread('right password is granted', function () {",
                "    waitFor(Any('login: password = right'));",
                "    block(Any('login: outcome = denied'));",
                "});", ""));
        return project;
    }

    private static final String HEADER = "password,query,user,(outcome),(results)";

    /**
     * The login rows, with users alice and bob, come from the copied project's login.combi. The
     * search rows leave the login columns empty, and the login rows leave the search columns
     * empty.
     */
    private static final Set<String> ALL = Set.of(
            "right,,alice,granted,", "wrong,,alice,denied,", "right,,bob,granted,", "wrong,,bob,denied,",
            ",shoes,,,some", ",hats,,,some");

    private static Path combi(Path project, String format, String... more) throws Exception {
        List<String> args = new ArrayList<>(List.of("--batch-mode", "combi", "-f", format));
        args.addAll(List.of(more));
        args.add(project.toString());
        RunOptions options = BehindLicenceCheck.start(args.toArray(String[]::new));
        new CombinatorialsMode(Main.setupBProgram(options)).go(options);
        return project.resolve("products/run-source/combinations." + format);
    }

    @Test
    public void listsEachCombinationOnceAsCsvAndXlsx() throws Exception {
        Path project = project();
        List<String> csv = Files.readAllLines(combi(project, "csv"));
        assertEquals(HEADER, csv.get(0));
        // The set comparison ignores order. The size check below then rules out duplicate rows: 6
        // rows plus the header make 7 lines.
        assertEquals(ALL, new HashSet<>(csv.subList(1, csv.size())));
        assertEquals(ALL.size() + 1, csv.size());

        List<String> xlsx = new ArrayList<>();
        try (XSSFWorkbook book = new XSSFWorkbook(combi(project, "xlsx").toFile())) {
            DataFormatter text = new DataFormatter();
            for (Row row : book.getSheetAt(0)) {
                List<String> cells = new ArrayList<>();
                // Five cells are read by index because row iteration skips missing cells.
                // DataFormatter gives "" for a null cell, which keeps empty columns in place.
                for (int i = 0; i < 5; i++) {
                    cells.add(text.formatCellValue(row.getCell(i)));
                }
                xlsx.add(String.join(",", cells));
            }
        }
        assertEquals(HEADER, xlsx.get(0));
        assertEquals(ALL, new HashSet<>(xlsx.subList(1, xlsx.size())));
        assertEquals(ALL.size() + 1, xlsx.size());
    }

    @Test
    public void numTestsBoundsTheRowsOfDistinctCombinations() throws Exception {
        // "-n 3" gives the header plus 3 rows. Tabs become commas so the rows can be compared with
        // ALL.
        List<String> tsv = Files.readAllLines(combi(project(), "tsv", "-n", "3"));
        assertEquals(4, tsv.size());
        Set<String> rows = new HashSet<>();
        tsv.subList(1, 4).forEach(line -> rows.add(line.replace('\t', ',')));
        assertEquals(3, rows.size());
        assertTrue(ALL.containsAll(rows));
    }

    @Test
    public void aListThatCannotBeWrittenIsAnError() throws Exception {
        Path project = project();
        for (String format : List.of("csv", "xlsx", "ods")) {
            // The folder is created just before each format's run, so every format meets a path it
            // cannot write.
            Files.createDirectories(project.resolve("products/run-source/combinations." + format)); // a folder where the file goes
            assertThrows(format, TorrotroException.class, () -> combi(project, format));
        }
    }
}
