/*
 * Runs the sample mode on copies of the example project and reads back what it writes. The output
 * is either a JSON array of runs, each an array of events with a name and data, in
 * products/run-source/samples.json or a file given with -o, or an XES log for runs.xes. The
 * project helper narrows the spec so run counts are known. The tests check sizes, adding to an
 * existing file, a fixed random seed, the run length limit, how sets and nulls are written, and
 * how story, state-machine, parallel and priority constructs order events.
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

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.w3c.dom.Document;

import torrotro.BehindLicenceCheck;
import torrotro.ExitCode;
import torrotro.TorrotroException;

/** sample: random runs of the model, as JSON (added to an existing file unless --overwrite) or as XES. */
public class SampleModeTest {

    /**
     * The arguments run in this order: batch mode, mode name, the extra options, then the project
     * folder last.
     */
    private static void sample(Path project, String... more) throws Exception {
        List<String> args = new ArrayList<>(List.of("--batch-mode", "sample"));
        args.addAll(List.of(more));
        args.add(project.toString());
        new SampleMode().go(BehindLicenceCheck.start(args.toArray(String[]::new)));
    }

    /** The example project with the model alone (two b-threads and a choice: five runs). */
    private static Path project() throws Exception {
        Path project = BehindLicenceCheck.copyProject();
        FileUtils.deleteDirectory(project.resolve("spec/combies").toFile());
        return project;
    }

    private static List<JSONArray> runs(Path file) throws Exception {
        List<JSONArray> runs = new ArrayList<>();
        // Each element of the top-level array is cast to JSONArray, so a file whose runs are not
        // arrays fails here with ClassCastException.
        new JSONArray(Files.readString(file)).forEach(r -> runs.add((JSONArray) r));
        return runs;
    }

    @Test
    public void samplesJsonAndAddsToAnExistingFile() throws Exception {
        Path project = project();
        Path samples = project.resolve("products/run-source/samples.json");
        // --overwrite starts the file afresh, so exactly two runs are stored.
        sample(project, "--overwrite", "--size", "2");
        List<JSONArray> first = runs(samples);
        assertEquals(2, first.size());

        sample(project, "--size", "5"); // the model has five runs
        List<JSONArray> all = runs(samples);
        // Asking for five on a file that already holds two gives five, not seven, and the loop at
        // the end finds the two earlier runs among them, so adding keeps each run once.
        assertEquals(5, all.size());
        Set<String> distinct = new HashSet<>();
        Set<Object> answers = new HashSet<>();
        for (JSONArray run : all) {
            distinct.add(run.toString());
            // Every run starts with login; its second event is the maybe choice from bp-base,
            // whose value is true in some runs and false in others.
            assertEquals("login", run.getJSONObject(0).getString("name"));
            JSONObject choice = run.getJSONObject(1).getJSONObject("data"); // bp-base events come first
            assertEquals("bp-base", choice.getString("lib"));
            assertEquals("maybe", choice.getString("type"));
            answers.add(choice.get("value"));
        }
        // Five distinct strings show that no run was stored twice.
        assertEquals(5, distinct.size());
        assertEquals(Set.of(true, false), answers);
        for (JSONArray run : first) {
            assertTrue(distinct.contains(run.toString()));
        }

        // -l 2 bounds the run length, so the single run holds two events.
        sample(project, "--overwrite", "--size", "1", "-l", "2");
        assertEquals(2, runs(samples).get(0).length());
    }

    @Test
    public void setsOfObjectsHoldingNullsAreWritten() throws Exception {
        Path project = project();
        // The two objects differ only in the second item of b and both hold nulls; the one event's
        // data must be an array of both.
        Files.writeString(project.resolve("spec/js/model.js"), "bthread('s', function () { request(Event('x', "
                + "new Set([{a: null, b: [null, 1]}, {a: null, b: [null, 2]}]))); });\n");
        sample(project, "--size", "1");
        assertEquals(2, runs(project.resolve("products/run-source/samples.json")).get(0).getJSONObject(0).getJSONArray("data").length());
    }

    @Test
    public void aFailureToWriteTheSamplesIsAnError() throws Exception {
        Path project = project();
        // The parent folder no-such-dir does not exist, so writing the samples fails and must
        // surface as TorrotroException.
        assertThrows(TorrotroException.class, () -> sample(project, "--size", "2", "-o", project.resolve("no-such-dir/s.json").toString()));
    }

    @Test
    public void theSameRandomSeedGivesTheSameRuns() throws Exception {
        Path project = BehindLicenceCheck.copyProject(); // with the combination: many runs
        List<String> files = new ArrayList<>();
        for (String name : new String[]{"a.json", "b.json"}) {
            // -c random-seed=7 comes before the mode name; running twice with that seed into
            // a.json and b.json must give identical text.
            new SampleMode().go(BehindLicenceCheck.start("--batch-mode", "-c", "random-seed=7", "sample", "--size", "3",
                    "-o", project.resolve(name).toString(), project.toString()));
            files.add(Files.readString(project.resolve(name)));
        }
        assertEquals(files.get(0), files.get(1));
    }

    @Test
    public void writesXesAndDoesNotAddToIt() throws Exception {
        Path project = project();
        Path xes = project.resolve("runs.xes");
        sample(project, "--size", "3", "-o", xes.toString());
        // Parsing checks that the file is well-formed XML with one trace element per run.
        Document log = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xes.toFile());
        assertEquals(3, log.getElementsByTagName("trace").getLength());
        String text = Files.readString(xes);
        assertTrue(text.contains("<string key=\"concept:name\" value=\"login\"/>"));
        assertTrue(text.contains("<string key=\"lib\" value=\"bp-base\"/>"));
        // The maybe choice is stored as a boolean attribute, and its value depends on the random
        // runs.
        assertTrue(text.contains("<boolean key=\"value\" value=\"true\"/>") || text.contains("<boolean key=\"value\" value=\"false\"/>"));
        // Unlike JSON, an existing XES file is not added to: a second call to the same path ends
        // with BadRequest.
        assertEquals(ExitCode.BadRequest.getValue(),
                BehindLicenceCheck.exitCodeOf(() -> sample(project, "--size", "3", "-o", xes.toString())));
    }

    @Test
    public void storiesStateMachinesParallelsAndPrioritiesShapeTheRuns() throws Exception {
        Path project = project();
        // With model.js gone, the runs come only from the state machine, the urgent b-thread and
        // the story file written next.
        Files.delete(project.resolve("spec/js/model.js"));
        Files.writeString(project.resolve("spec/js/stateMachines.js"), String.join("\n",
                "stateMachine('door', {closed: ['open', 'locked'], open: ['locked'], locked: []});",
                "bthread('urgent', function () {",
                "    inParallel(function () { request(Event('alarm', {eventPriority: 20})); },",
                "               function () { request(Event('siren', {eventPriority: 20})); });",
                "});", ""));
        Files.writeString(project.resolve("spec/js/shop.story.js"), "story('buyer', function (s) { action(s, 'pay'); });\n");
        sample(project, "--size", "3");
        for (JSONArray run : runs(project.resolve("products/run-source/samples.json"))) {
            // Both parallel requests have priority 20 and come first in either order, so they are
            // compared as a set.
            assertEquals(Set.of("alarm", "siren"), Set.of(run.getJSONObject(0).getString("name"), run.getJSONObject(1).getString("name")));
            // story-lines events come before the others of lower priority
            List<String> story = List.of("StartSession buyer", "pay", "EndOfAction pay", "EndOfAction buyer");
            for (int i = 0; i < story.size(); i++) {
                // Events 2 to 5 belong to the story: the session start and pay are high level, the
                // two EndOfAction events are not, and each names buyer, the first directly and the
                // rest through session.
                JSONObject data = run.getJSONObject(i + 2).getJSONObject("data");
                assertEquals(story.get(i), run.getJSONObject(i + 2).getString("name"));
                assertEquals("story-lines", data.getString("lib"));
                assertEquals("buyer", i == 0 ? data.getString("name") : data.getJSONObject("session").getString("name"));
                assertEquals(i < 2, data.getBoolean("highLevel"));
            }
            List<String> states = new ArrayList<>();
            boolean parallelsEnded = false;
            // From index 6 on, the StateMachines events are gathered by state name; each is an
            // enter action except locked, which is done because it has no way out.
            for (int i = 6; i < run.length(); i++) {
                JSONObject data = run.getJSONObject(i).optJSONObject("data");
                if (data != null && "StateMachines".equals(data.getString("lib"))) {
                    states.add(run.getJSONObject(i).getString("name"));
                    assertEquals("door", data.getString("machineName"));
                    assertEquals(states.get(states.size() - 1).equals("locked") ? "done" : "enter", data.getString("action"));
                }
                // optString avoids an exception when type is missing, and any event of type
                // inParallel-end marks the parallel block as finished.
                parallelsEnded |= data != null && "inParallel-end".equals(data.optString("type"));
            }
            // The door goes from closed either straight to locked or through open, the only two
            // paths its transition table allows.
            assertTrue(states.equals(List.of("closed", "locked")) || states.equals(List.of("closed", "open", "locked")));
            assertTrue(parallelsEnded);
        }
    }

    @Test
    public void setMembersAreWrittenAsJson() throws Exception {
        Path project = project();
        Files.writeString(project.resolve("spec/js/model.js"),
                "bthread('s', function () { request(Event('pick', {chosen: new Set([{a: 1}, [2, 3]])})); });\n");
        sample(project, "--size", "1");
        String run = runs(project.resolve("products/run-source/samples.json")).get(0).toString();
        // The set is written as a JSON array, here with [2,3] before {"a":1}, and within the event
        // the data key precedes name.
        assertTrue(run, run.contains("{\"data\":{\"chosen\":[[2,3],{\"a\":1}]},\"name\":\"pick\"}"));
    }
}
