/*
 * Exposes a singleton library named bpmn that turns each .bpmn file in the project's BPMN source
 * directory into a generated JavaScript build stage. Each file is parsed with Activiti's
 * BpmnXMLConverter and compiled by a fresh BpmnCompiler into calls on a uniquely numbered graph
 * variable. A doStart call follows when the file is listed in the auto-start setting, and the
 * variable is then set to undefined. When at least one stage was built, a summon stage is put
 * first. The other lifecycle hooks do nothing.
 */
package torrotro.libraries.bpmn;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.activiti.bpmn.converter.BpmnXMLConverter;
import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.Process;
import org.activiti.engine.impl.util.io.InputStreamSource;

import torrotro.ExitCode;
import torrotro.Main;
import torrotro.bprogram.Actuator;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.bprogram.TorrotroBProgramBuilder;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.libraries.TorrotroLibrary;
import torrotro.util.JsUtils;

public class BpmnLibrary implements TorrotroLibrary {

    public static final String BPMN_LIB = "bpmn";

    private final static BpmnLibrary INSTANCE = new BpmnLibrary();
    /**
     * Static and never reset, not even by reset, so graph variable names stay unique across every
     * load in the JVM: the first file compiled gets bpmn1, the next bpmn2.
     */
    private static int counter = 1;

    public static BpmnLibrary instance() {
        return INSTANCE;
    }

    @Override
    public String getName() {
        return BPMN_LIB;
    }

    @Override
    public List<String> getCodeResources() {
        return List.of("libs/bpmn.js");
    }

    @Override
    public void preProcess(TorrotroBProgram aBProg) {
    }

    @Override
    public Optional<Actuator> getActuator(RunOptions runOptions) {
        return Optional.empty();
    }

    @Override
    public void reset() {

    }

    @Override
    public List<TorrotroBProgramBuilder.BuildStage> detectAndLoad(RunOptions runOptions) {
        // A missing directory means no BPMN stages at all, not an error.
        Path bpmnPath = runOptions.getLocation(RunOptions.ProjectLocation.BpmnSourceFiles);
        if (!Files.exists(bpmnPath)) {
            return List.of();
        }
        List<String> autoStartGraphs = getAutoStartGraphs(runOptions);
        return getBuildStages(bpmnPath, autoStartGraphs);
    }

    protected List<TorrotroBProgramBuilder.BuildStage> getBuildStages(Path bpmnPath, List<String> autoStartGraphs){
        // Files.list is not recursive, and the try block closes the directory stream. Any failure
        // while compiling a file is rethrown unchecked with the file's error message attached.
        try (Stream<Path> dirFiles = Files.list(bpmnPath)) {
            List<TorrotroBProgramBuilder.BuildStage> bpmnBuildStage = dirFiles
                    .filter(p -> p.getFileName().toString().toLowerCase().endsWith(".bpmn"))
                    .filter(Files::isRegularFile)
                    .map(filePath -> {
                        try {
                            // Compares the bare file name, extension included, case-insensitively,
                            // so an entry order.bpmn matches Order.BPMN.
                            boolean autoStart = autoStartGraphs.stream().anyMatch(k -> k.equalsIgnoreCase(filePath.getFileName().toString()));
                            String compiledBpmnCode = loadBpmnFile(filePath, autoStart);
                            return new TorrotroBProgramBuilder.StringStage(
                                    "generated bpmn source",
                                    compiledBpmnCode
                            );
                        } catch (Throwable loadFailure) {
                            throw new RuntimeException("While loading BPMN file: " + loadFailure.getMessage(), loadFailure);
                        }
                    })
                    .collect(Collectors.toList());
            if (!bpmnBuildStage.isEmpty()) {
                // Inserted at index 0 so the library summon comment comes before all generated
                // graph code.
                bpmnBuildStage.add(0, new TorrotroBProgramBuilder.StringStage("add bpmn library", "/* @Provengo summon bpmn */"));
            }
            return bpmnBuildStage;
        } catch (IOException ioException) {
            throw new RuntimeException(ioException);
        }
    }

    private List<String> getAutoStartGraphs(RunOptions runOptions) {
        // Accepts either a single file name or a list of file names. Any other type is logged and
        // halts with ModelIntegrity. List elements are cast without checking their type.
        Optional<Object> autoStart = runOptions.getOptional(Config.Keys.BPMN_AUTO_START, Object.class);
        if (autoStart.isPresent()) {
            if (autoStart.get() instanceof String) {
                return List.of ((String)autoStart.get());
            } else if (autoStart.get() instanceof List) {
                return (List<String>) autoStart.get();
            } else {
                Main.log.error(
                        Config.Keys.BPMN_AUTO_START.getLabel() +
                                " should be type list/String. please update " +
                                Config.Keys.BPMN_AUTO_START.getLabel() + "on yml file.");
                Main.halt(ExitCode.ModelIntegrity);
            }
        }
        return new ArrayList<>();
    }

    private String loadBpmnFile(Path path, boolean activateGraph) {
        // An empty file still yields a stage, but with empty code, and it does not consume a
        // counter number.
        if (path.toFile().length() == 0) {
            return "";
        }
        String fileName = path.getFileName().toString();
        // Cuts the name at the first .bpmn found case-insensitively, e.g. Flow.BPMN becomes Flow
        // and a.bpmn.bpmn becomes a.
        String graphName = fileName.substring(0, fileName.toLowerCase().indexOf(".bpmn"));
        String graphJsVariableName = "bpmn" + counter++;
        StringBuilder generatedCode = new StringBuilder("let ")
                .append(graphJsVariableName)
                .append(" = Bpmn(")
                .append(JsUtils.quotedJsString(graphName))
                .append(");\n");

        List<Process> processes = readBpmnFile(path);
        BpmnCompiler compiler = new BpmnCompiler();
        compiler.compileProcesses(graphJsVariableName, processes, generatedCode);
        // doStart is appended only after every element has been added, so the graph is complete
        // before it starts.
        if (activateGraph) {
            generatedCode
                    .append("\n")
                    .append(graphJsVariableName)
                    .append(".")
                    .append("doStart();\n");
        }

        generatedCode
                .append (graphJsVariableName)
                .append(" = undefined;\n");
        return generatedCode.toString();
    }

    private List<Process> readBpmnFile(Path path) {
        try (InputStream initialStream = Files.newInputStream(path)) {
            BpmnXMLConverter converter = new BpmnXMLConverter();
            // Returns every process defined in the file, and all of them are compiled into the
            // same graph variable.
            BpmnModel bpmnModel = converter.convertToBpmnModel(
                    new InputStreamSource(initialStream), false, false);
            return bpmnModel.getProcesses();
        }
        catch (IOException ioException) {
            // A read failure is logged with the normalized absolute path and then halts with
            // IOError.
            Main.log.error("Error reading bpmn file " + path.toAbsolutePath().normalize()).logError(ioException);
            Main.halt(ExitCode.IOError);
            return List.of();
        }
    }
}
