/*
 * Runs the ensemble command, which picks a suite of runs from products/run-source/samples.json
 * using the model's ranking function. The tests measure a suite by the number of distinct event
 * names it covers, the same measure the ranking uses, and compare it with the average over all
 * pairs of samples. They also cover the default size, an unknown ranking function and an output
 * path that is a folder.
 */
package torrotro.runmodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Test;

import torrotro.BehindLicenceCheck;
import torrotro.ExitCode;
import torrotro.TorrotroException;

/** ensemble: a suite chosen from the samples by the model's rankingFunction (meta-spec/ensemble.js: distinct events covered). */
public class EnsembleModeTest {

    /**
     * The flags come first and the project path last. Exceptions from go propagate to the caller.
     */
    private static void ensemble(Path project, String... more) throws Exception {
        List<String> args = new ArrayList<>(List.of("--batch-mode", "ensemble"));
        args.addAll(List.of(more));
        args.add(project.toString());
        new EnsembleMode().go(BehindLicenceCheck.start(args.toArray(String[]::new)));
    }

    /** The runs of a runs file, each as the set of its event names. */
    private static List<Set<String>> runs(Path file) throws Exception {
        JSONArray json = new JSONArray(Files.readString(file));
        List<Set<String>> runs = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            Set<String> names = new HashSet<>();
            json.getJSONArray(i).forEach(e -> names.add(((org.json.JSONObject) e).getString("name")));
            runs.add(names);
        }
        return runs;
    }

    /**
     * For example, {login, logout} and {login} together score 2.
     */
    private static int rank(List<Set<String>> suite) {
        Set<String> covered = new HashSet<>();
        suite.forEach(covered::addAll);
        return covered.size();
    }

    @Test
    public void eachAlgorithmChoosesASuiteOfTheAskedSizeRankingAtLeastAsWellAsARandomOne() throws Exception {
        Path project = BehindLicenceCheck.copyProject();
        Path runSource = project.resolve("products/run-source");
        // Each row holds two flag-value pairs. The algorithm name, algorithm[1], also names the
        // output file.
        for (String[] algorithm : new String[][]{{"-a", "brute-force", "--iterations", "30"},
                {"-a", "genetic", "--num-of-generations", "10"}}) {
            ensemble(project, "--size", "2", "-o", algorithm[1] + ".json", algorithm[0], algorithm[1], algorithm[2], algorithm[3]);
            List<Set<String>> suite = runs(project.resolve(algorithm[1] + ".json"));
            assertEquals(2, suite.size());
            List<Set<String>> samples = runs(runSource.resolve("samples.json")); // sampled first, into the default file
            double sum = 0;
            int count = 0;
            // The loops go over every unordered pair, so 4 samples give 6 pairs. With fewer than
            // two samples, count stays 0 and sum / count is NaN, which fails the comparison.
            for (int i = 0; i < samples.size(); i++) {
                for (int j = i + 1; j < samples.size(); j++, count++) {
                    sum += rank(List.of(samples.get(i), samples.get(j)));
                }
            }
            assertTrue(algorithm[1], rank(suite) >= sum / count); // the expected rank of a random suite of 2
        }
        // Asking for 500 runs exits with BadRequest.
        assertEquals(ExitCode.BadRequest.getValue(), BehindLicenceCheck.exitCodeOf(() -> ensemble(project, "--size", "500")));
    }

    @Test
    public void theDefaultSizeCountsDistinctSamplesAndAMissingRankingFunctionIsAnError() throws Exception {
        Path project = BehindLicenceCheck.copyProject();
        Path runSource = Files.createDirectories(project.resolve("products/run-source"));
        String run = "[{\"name\":\"login\",\"data\":null},{\"name\":\"logout\",\"data\":null}]";
        // Six runs are written, but only two are distinct.
        Files.writeString(runSource.resolve("samples.json"), "[" + String.join(",", Collections.nCopies(5, run))
                + ",[{\"name\":\"login\",\"data\":null}]]"); // two distinct samples
        assertEquals(0, BehindLicenceCheck.exitCodeOf(() -> ensemble(project, "-a", "brute-force", "--iterations", "5")));
        // With two distinct samples, the default size gives a suite of one run.
        assertEquals(1, runs(runSource.resolve("ensemble.json")).size());
        // A ranking function name the model does not define raises TorrotroException.
        assertThrows(TorrotroException.class, () -> ensemble(project, "--ranking-function", "noSuchFunction"));
    }

    @Test
    public void anEnsembleThatCannotBeWrittenIsAnError() throws Exception {
        Path project = BehindLicenceCheck.copyProject();
        Files.createDirectories(project.resolve("products/run-source/ensemble.json")); // a folder where the file goes
        // The brute-force settings match the first test, so the only failure left is the write.
        assertThrows(TorrotroException.class, () -> ensemble(project, "-a", "brute-force", "--iterations", "30", "--size", "2"));
    }
}
