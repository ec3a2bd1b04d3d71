/*
 * Renders a test book from an ensemble file by replaying each stored trace through the model and
 * letting its script fill in a scenario description. go configures one program builder with a
 * connector resource and the configured generator function, and uses a first build only to obtain
 * a codec for decoding the traces. For each trace it then builds a fresh program, sets it to
 * follow that trace plus a closing event, and runs it. Each resulting scenario goes to every
 * selected book creator, between one startBook and one endBook call. Read errors, script errors
 * and an undefined generator map to distinct exit codes.
 */
package torrotro.runmodes;

import il.ac.bgu.cs.bp.bpjs.exceptions.BPjsCodeEvaluationException;
import il.ac.bgu.cs.bp.bpjs.execution.BProgramRunner;
import il.ac.bgu.cs.bp.bpjs.execution.listeners.BProgramRunnerListenerAdapter;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;
import il.ac.bgu.cs.bp.bpjs.model.SafetyViolationTag;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.mozilla.javascript.EcmaError;

import torrotro.ExitCode;
import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.bprogram.PlaybackESS;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.bprogram.TorrotroBProgramBuilder;
import torrotro.configs.Config;
import torrotro.configs.RunModeOption;
import torrotro.configs.RunOptions;
import torrotro.runsourceio.JsonTraceCodec;
import torrotro.testbooks.HPQCXlsTestBookCreator;
import torrotro.testbooks.HtmlTestBookCreator;
import torrotro.testbooks.StepElement;
import torrotro.testbooks.TestBookCreator;
import torrotro.testbooks.TestBookScenario;

/**
 * Create a test book for an ensemble.
 *
 */
public class GenBookMode implements RunMode {

    @Override
    public void go(final RunOptions options) throws TorrotroException {
        Main.log.swapStage("GEN-BOOK");
        Path runSourcePath = RunMode.getEnsembleFilePath(options, Config.Keys.GEN_BOOK_SOURCE);
        String outputFileName = runSourcePath.getFileName().toString();
        // Strips a .json suffix in any letter case to name the output, so ensemble.json becomes
        // ensemble under the test book location; other names are kept whole.
        if ( outputFileName.toLowerCase().endsWith(".json") ) {
            outputFileName =  outputFileName.substring(0, outputFileName.length() - 5);
        }
        Path defaultOutputPath = options.getLocation(RunOptions.ProjectLocation.TestBook).resolve(outputFileName);
        Path outFile = options.getDestinationFilePath(defaultOutputPath);
        Main.log.info("Generating test docs in "+outFile.toAbsolutePath());

        RunMode.handleOutputDirectory(defaultOutputPath, outFile);

        String testBookFunction = options.get(Config.Keys.GEN_BOOK_GENERATOR, String.class);
        
        try {
            final TorrotroBProgramBuilder tbpBuilder = new TorrotroBProgramBuilder(options);
            tbpBuilder.setRunMode(RunModeOption.GenTestBook);
            tbpBuilder.setBProgramName(options.getProjectPath().normalize().getFileName().toString());
            tbpBuilder.setProjectDirectory(options.getProjectPath());
            
            tbpBuilder.addResource("freeMarkerTemplates/testBooks/test-book-connect.js");
            // The configured value is inserted verbatim as a JavaScript expression; for example
            // myBook yields "__pvg_testBookFunction =myBook;". A name the model does not define
            // surfaces later as the ReferenceError handled below.
            tbpBuilder.addString("__pvg_testBookFunction ="+ testBookFunction+ ";");
            
            TorrotroBProgram bprog = tbpBuilder.build();
            // This first program only supplies a global scope for the codec; each trace below gets
            // its own build, so no script state carries over between scenarios.
            bprog.setup();
            JsonTraceCodec jsonTraceCodec = JsonTraceCodec.getJsonTraceCodec(bprog.getGlobalScope());
            
            Main.log.info("Reading run source "+runSourcePath.toAbsolutePath().normalize());
            List<List<BEvent>> ensemble = jsonTraceCodec.decode(runSourcePath);
            Main.log.info("read "+ensemble.size()+" scenarios");
            
            final Set<TestBookCreator> bookCreators = createCreators(options);
            bookCreators.forEach(c -> c.startBook(ensemble, outFile, options));
            
            // One end event is shared by all traces and also published to the script scope, so
            // script code can refer to the same event that closes each replay.
            final BEvent testDocEndEvent = new BEvent("TEST_BOOK_END_EVENT");    
            int counter = 1;
            final List<TestBookScenario> scenarios = new ArrayList<>(ensemble.size());
            for (List<BEvent> trace : ensemble ) {
                bprog = tbpBuilder.build();
                bprog.putInGlobalScope("TEST_BOOK_END_EVENT", testDocEndEvent);
                // Works on a copy so the decoded trace stays unchanged; creators later receive the
                // original, without the end event.
                List<BEvent> terminatedTrace = new ArrayList<>(trace.size()+1);
                terminatedTrace.addAll(trace);
                terminatedTrace.add(testDocEndEvent);
                final PlaybackESS ess = new PlaybackESS(terminatedTrace);
                bprog.setEventSelectionStrategy(ess);
                
                final TestBookScenario curScenario = new TestBookScenario();
                curScenario.setTitle("Test "+counter);
                
                // Script code reaches this object through the TEST_SCENARIO name, and its contents
                // are read back after the run.
                bprog.putInGlobalScope("TEST_SCENARIO", curScenario);
                
                BProgramRunner rnr = new BProgramRunner(bprog);

                // The anonymous listener cannot assign a local variable, so it stores the error in
                // this holder, and the error is thrown only after run returns.
                final AtomicReference<TorrotroException> tRef = new AtomicReference<TorrotroException>();
                
                rnr.addListener( new BProgramRunnerListenerAdapter() {
                   @Override
                    public void error(BProgram bp, Exception ex) {
                       tRef.set(new TorrotroException("Error in book creation logic: "+ex.getLocalizedMessage(), ex));
                   }

                    @Override
                    public void assertionFailed(BProgram bp,  SafetyViolationTag theFailedAssertion) {
                        curScenario.setViolationMessage(theFailedAssertion.getMessage());
                        curScenario.addTag("Violation");
                        curScenario.addElement( new StepElement("Violation", theFailedAssertion.getMessage()));
                        rnr.halt();
                    }
                });
                
                rnr.run();
                
                if ( tRef.get()!=null ) throw tRef.get();

                curScenario.generateHeaderTablesFromTags();
                
                bookCreators.forEach(c -> c.processSingleScenario(curScenario, trace, options));

                scenarios.add(curScenario);
                
                counter++;
                
                // counter has already moved past this scenario, so counter-1 is the number
                // finished; progress is logged after every 20th, for example at 20 and 40.
                if ( ((counter-1)%20==0) ) {
                    Main.log.info((counter-1)+" tests created.");
                }
                
            }
            
            bookCreators.forEach(c -> c.endBook(scenarios, ensemble, options));
            
            // Reports the path of an arbitrary creator; with several creators the choice is
            // unspecified, and with none (for example when only unsupported formats were
            // requested) the output path is used instead.
            final String testBookPath = bookCreators.stream().findAny()
                    .map(TestBookCreator::getTestBookPath)
                    .orElse(outFile).toAbsolutePath().normalize().toString();
            
            Main.log.info(String.format("Done creating %,d tests.\nTest book is ready at %s", (counter-1),
                    testBookPath));
            
        } catch (IOException | UncheckedIOException ex) {
            Main.log.error("Error reading ensemble").logError(ex);
            Main.halt(ExitCode.IOError);
        } catch (BPjsCodeEvaluationException ex) {
            Main.log.error("js error:").logError(ex);
            Main.halt(ExitCode.ExecutionError);
        } catch (EcmaError ecmaError) {
            //special message in case error is caused by undefined function
            if(ecmaError.getMessage().startsWith("ReferenceError: \"" + testBookFunction + "\" is not defined")){
                Main.log.error("\"" + testBookFunction +"\" function of test book generation is missing, " +
                        "for more information " +
                        "https://docs.torrotro.example/main/site/cli/0.9.5/subcommands/gen-book.html#_description");
                Main.halt(ExitCode.ModelIntegrity);
            } else {
                throw ecmaError;
            }
        }

    }

    /**
     * With no requested format, only HTML is produced. Format names match case-insensitively;
     * excel, xls, xlsx and pdf only log a warning, and unknown names are skipped silently, so the
     * returned set can be empty.
     */
    private Set<TestBookCreator> createCreators(RunOptions options) {

        if (options.getOutputFormats().isEmpty()) {
            return Collections.singleton(new HtmlTestBookCreator());
        } else {
            final Set<TestBookCreator> retVal = new HashSet<>();
            
            for (String format : options.getOutputFormats() ) {
                format = format.toLowerCase();
                switch (format) {
                    case "html":
                        retVal.add(new HtmlTestBookCreator());
                        break;
                    case "qc-xls":
                        retVal.add(new HPQCXlsTestBookCreator());
                        break;
                    case "excel":
                    case "xls":
                    case "xlsx":
                        Main.log.warn("Excel format not supported yet");
                        break;
                    case "pdf":
                        Main.log.warn("PDF format not supported yet");
                        break;
                }
            
            }
            
            return retVal;
        }
    }

}
