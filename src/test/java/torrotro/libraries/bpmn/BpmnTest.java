/*
 * Tests BPMN models end to end. Each test puts one .bpmn process in place of the example project's
 * spec folder, runs a command on it, and reads what the command wrote under products/run-source.
 * process builds the BPMN XML from node elements and short "source>target" flows, and project
 * writes that XML and the auto-start setting into a fresh project copy. sample turns samples.json
 * into a set of runs, each written as its event names, so the order of the runs does not matter.
 */
package torrotro.libraries.bpmn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import torrotro.BehindLicenceCheck;
import torrotro.Main;
import torrotro.runmodes.AnalysisMode;
import torrotro.runmodes.SampleMode;

/** BPMN models: spec/bpmn/*.bpmn compiled to calls of libs/bpmn.js and run by every command. */
public class BpmnTest {

    /** Start, an exclusive gateway between two activities and its merge, a parallel fork and join, an end. */
    private static final String ORDER = process(
            "<startEvent id='start' name='Order received'/><exclusiveGateway id='xor' name='Paid?'/>"
                    + "<task id='card' name='Charge card'/><task id='invoice' name='Send invoice'/>"
                    + "<exclusiveGateway id='merge' name='Paid'/><parallelGateway id='fork' name='Fork'/>"
                    + "<task id='pack' name='Pack'/><task id='mail' name='Email receipt'/>"
                    + "<parallelGateway id='join' name='Join'/><endEvent id='end' name='Order done'/>",
            "start>xor", "xor>card", "xor>invoice", "card>merge", "invoice>merge", "merge>fork",
            "fork>pack", "fork>mail", "pack>join", "mail>join", "join>end");

    /**
     * Wraps the nodes in definitions and a process with id p, then adds one sequenceFlow per flow
     * string; "s>a" given as the first flow becomes <sequenceFlow id='f0' sourceRef='s'
     * targetRef='a'/>.
     */
    private static String process(String nodes, String... flows) {
        StringBuilder xml = new StringBuilder("<definitions xmlns='http://www.omg.org/spec/BPMN/20100524/MODEL'"
                + " targetNamespace='http://example.org'><process id='p'>").append(nodes);
        for (int i = 0; i < flows.length; i++) {
            // Flows are split on '>', so a node id must not contain that character.
            String[] ends = flows[i].split(">");
            xml.append(String.format("<sequenceFlow id='f%d' sourceRef='%s' targetRef='%s'/>", i, ends[0], ends[1]));
        }
        return xml.append("</process></definitions>").toString();
    }

    /** The example project with only the given .bpmn as its model, auto-started as the yml line says. */
    private static Path project(String bpmn, String autoStart) throws Exception {
        Path project = BehindLicenceCheck.copyProject();
        // Removing the example model ensures that only this .bpmn is loaded.
        FileUtils.deleteDirectory(project.resolve("spec").toFile());
        Files.createDirectories(project.resolve("spec/bpmn"));
        Files.writeString(project.resolve("spec/bpmn/model.bpmn"), bpmn);
        // autoStart is written as given, so it can be a single file name or a YAML list.
        Files.writeString(project.resolve("config/provengo.yml"), "version: 1\nbpmn:\n  auto-start: " + autoStart + "\n");
        return project;
    }

    /** Samples the project and returns each run as its event names joined by " | ". */
    private static Set<String> sample(Path project, int size) throws Exception {
        // start does main's setup from these arguments, and --size sets how many runs SampleMode
        // draws.
        new SampleMode().go(BehindLicenceCheck.start("--batch-mode", "sample", "--size", "" + size, project.toString()));
        Set<String> runs = new HashSet<>();
        // samples.json holds an array of runs, and each run is an array of events that have a
        // name.
        for (Object run : new JSONArray(Files.readString(project.resolve("products/run-source/samples.json")))) {
            StringBuilder names = new StringBuilder();
            for (Object event : (JSONArray) run) {
                // A separator goes before every name except the first.
                names.append(names.length() == 0 ? "" : " | ").append(((JSONObject) event).getString("name"));
            }
            // Because this is a set, runs drawn more than once appear only once.
            runs.add(names.toString());
        }
        return runs;
    }

    @Test
    public void sampledRunsFollowTheProcess() throws Exception {
        // the exclusive gateway takes one branch, the parallel join waits for both of its branches: four runs
        String head = "Order received | Paid? -> %s | %s | Paid -> Fork | Fork | %s | Join | Order done";
        // The two branches of the exclusive gateway, each with two orders of the parallel
        // branches, give four runs; each gateway also emits an event naming its choice, such as
        // "Paid? -> Charge card".
        assertEquals(Set.of(
                        String.format(head, "Charge card", "Charge card", "Pack | Email receipt"),
                        String.format(head, "Charge card", "Charge card", "Email receipt | Pack"),
                        String.format(head, "Send invoice", "Send invoice", "Pack | Email receipt"),
                        String.format(head, "Send invoice", "Send invoice", "Email receipt | Pack")),
                sample(project(ORDER, "model.bpmn"), 4));
        // A task name with backslashes must arrive unchanged: the Java literal is the text
        // C:\new\, and its \n must not be read as a newline.
        assertEquals(Set.of("S | C:\\new\\ | E"), sample(project(process("<startEvent id='s' name='S'/>"
                + "<task id='a' name='C:\\new\\'/><endEvent id='e' name='E'/>", "s>a", "a>e"), "model.bpmn"), 1));
    }

    @Test
    public void analysisLabelsTheStepsAndTheEnd() throws Exception {
        Path project = project(ORDER, "model.bpmn");
        // AnalysisMode needs the BProgram that Main.setupBProgram builds from the started options,
        // and -f gv asks for a Graphviz file.
        new AnalysisMode(Main.setupBProgram(BehindLicenceCheck.start("--batch-mode", "analyze", "-f", "gv", project.toString())))
                .go(Main.options);
        String gv = Files.readString(project.resolve("products/run-source/testSpace.gv"));
        // The graph must label the gateway's choice, and must label the end event as "Done:"
        // followed by the escaped newline and the event's name.
        assertTrue(gv.contains("[label=\"Paid? -> Send invoice\""));
        assertTrue(gv.contains("label=\"Done:\\nOrder done\"]"));
    }

    @Test
    public void inclusiveGatewayTakesSomeBranchesAndJoinsThoseTaken() throws Exception {
        // An inclusive gateway splits into A and into B followed by B2, and an inclusive join
        // brings the branches back together.
        String bpmn = process("<startEvent id='s' name='S'/><inclusiveGateway id='or' name='Or'/>"
                        + "<task id='a' name='A'/><task id='b' name='B'/><task id='b2' name='B2'/>"
                        + "<inclusiveGateway id='join' name='Join'/><endEvent id='e' name='E'/>",
                "s>or", "or>a", "or>b", "a>join", "b>b2", "b2>join", "join>e");
        // The gateway may take A, B or both. When both are taken, A can come before B, between B
        // and B2, or after B2, which gives three runs, and the join waits only for the branches
        // taken. Five runs in all, matching the sample size of 5.
        assertEquals(Set.of(
                        "S | Or -> A | A | Join -> E | E",
                        "S | Or -> B | B | B2 | Join -> E | E",
                        "S | Or -> A, B | A | B | B2 | Join -> E | E",
                        "S | Or -> A, B | B | A | B2 | Join -> E | E",
                        "S | Or -> A, B | B | B2 | A | Join -> E | E"),
                sample(project(bpmn, "[other.bpmn, model.bpmn]"), 5));
    }
}
