/*
 * Turns recorded test scenarios into script files. A first program is built and set up only to
 * read a JSON trace file into lists of events. A second program, built in GenScripts mode,
 * supplies global JavaScript functions that write the scripts: a required maker function runs once
 * per scenario, and optional start and end functions wrap the single-file output. The output is
 * either one numbered file per scenario or one combined file, optionally followed by an Excel
 * listing. A Rhino context is held throughout and exited in finally, and an output folder left
 * empty is deleted at the end.
 */
package torrotro.runmodes;

import il.ac.bgu.cs.bp.bpjs.BPjs;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.io.file.PathUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.Scriptable;

import torrotro.ExitCode;
import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.bprogram.TorrotroBProgramBuilder;
import torrotro.configs.Config;
import torrotro.configs.RunModeOption;
import torrotro.configs.RunOptions;
import torrotro.integrations.mbrdi.MbrdiExcelMaker;
import torrotro.runsourceio.JsonTraceCodec;

public class GenScriptsMode implements RunMode {

    /**
     * File extension for generated scripts. It is read from config in go and used by
     * makeFilenameTemplate and the single-file name, so it must be set before either runs.
     */
    private String suffix;
    /**
     * Global scope of the first program; it is used only to build the JSON trace codec.
     */
    private Scriptable scope;

    @Override
    public void go(RunOptions options) throws TorrotroException {

        TorrotroBProgram bprog = Main.setupBProgram(options);
        bprog.setup();

        scope = bprog.getGlobalScope();
        Main.log.swapStage("GEN-SCRIPT");
        suffix = options.get(Config.Keys.GEN_SCRIPTS_SUFFIX, String.class);

        // getEnsembleFilePath may first run the ensemble mode to create a missing default source.
        // The existence check below therefore only catches sources that are still absent after
        // that.
        var runSourcePath = RunMode.getEnsembleFilePath(options, Config.Keys.GEN_SCRIPTS_SOURCE);
        if (!Files.exists(runSourcePath)) {
            Main.log.error("Run source file not exist: " + runSourcePath.normalize().toAbsolutePath());
            Main.halt(ExitCode.BadRequest);
        }
        var runSourceName = runSourcePath.getFileName().toString();
        // Strips a ".json" ending whatever its case, 5 characters. For example, "Runs.JSON"
        // becomes "Runs", which then names the output folder and the default single file.
        if (runSourceName.toLowerCase().endsWith(".json")) {
            runSourceName = runSourceName.substring(0, runSourceName.length() - 5);
        }

        var defaultOutputPath = options.getLocation(RunOptions.ProjectLocation.TestScript).resolve(runSourceName);
        var outFile = options.getDestinationFilePath(defaultOutputPath);

        Main.log.info("Generating test scripts in " + outFile.toAbsolutePath());
        try {
            // outFile is treated as a folder here, unlike in GenJsMode, where it is a file.
            Files.createDirectories(outFile.toAbsolutePath().normalize());
        } catch (IOException ex) {
            throw new TorrotroException("failed to create directories: " + outFile.toAbsolutePath().normalize(), ex);
        }

        // The Rhino context is entered on this thread and exited in finally, so every JavaScript
        // function call below must stay inside this try.
        var ctxt = BPjs.enterRhinoContext();
        try {
            var jsonTraceCodec = JsonTraceCodec.getJsonTraceCodec(scope);
            Main.log.info("Reading test scenarios from " + runSourceName);
            List<List<BEvent>> runs = jsonTraceCodec.decode(runSourcePath);
            Main.log.info(String.format("Read %,d scenarios", runs.size()));

            Main.log.info("Setting up test model");
            var tbpBuilder = new TorrotroBProgramBuilder(options);
            tbpBuilder.setRunMode(RunModeOption.GenScripts);
            tbpBuilder.setBProgramName(options.getProjectPath().getFileName().toString());
            tbpBuilder.setProjectDirectory(options.getProjectPath());
            final var bprog2 = tbpBuilder.build();
            bprog2.setup();
            int counter = 0;

            final String defaultCreatorFunctionName = options.get(Config.Keys.GEN_SCRIPTS_GENERATOR_FUNCTION, String.class);
            // getFromGlobalScope yields an Optional. Only the maker function is required; the
            // start and end functions may be absent.
            final Optional<NativeFunction> scriptMakerOpt = bprog2.getFromGlobalScope(defaultCreatorFunctionName, NativeFunction.class);

            final String singleFileStartFunctionName = options.get(Config.Keys.GEN_SCRIPTS_SINGLE_FILE_START_GENERATOR, String.class);
            final Optional<NativeFunction> singleFileStart = bprog2.getFromGlobalScope(singleFileStartFunctionName, NativeFunction.class);

            final String singleFileEndFunctionName = options.get(Config.Keys.GEN_SCRIPTS_SINGLE_FILE_END_GENERATOR, String.class);
            final Optional<NativeFunction> singleFileEnd = bprog2.getFromGlobalScope(singleFileEndFunctionName, NativeFunction.class);

            if (scriptMakerOpt.isEmpty()) {
                Main.log.error(String.format("Cannot find script maker function '%s'", defaultCreatorFunctionName));
                Main.halt(ExitCode.ModelIntegrity);
            }

            final var scriptMaker = scriptMakerOpt.get();
            // Built only after the runs are decoded, because the number width depends on how many
            // runs there are.
            var scriptNameTemplate = makeFilenameTemplate(runs.size());

            // The Excel option is looked up by a literal key and defaults to false. The name set
            // exists only in that mode, so every add to it is guarded by the same flag.
            boolean mbrdi_genExcelMode = options.getOptional("MBRDI-create-excel", Boolean.class).orElse(Boolean.FALSE);
            boolean generateSingleFile = options.get(Config.Keys.SINGLE_FILE, boolean.class);
            Set<String> generatedFileNames = (mbrdi_genExcelMode) ? new HashSet<>() : null;
            boolean overwriteFile = options.get(Config.Keys.GEN_SCRIPTS_OVERWRITE, boolean.class);

            if (!generateSingleFile) {
                Main.log.info("Generating one script file for each test scenario");
                for (var run : runs) {
                    counter++;
                    var scriptFile = new ScriptBuilder(String.format(scriptNameTemplate, counter),
                            counter,
                            options.getProjectPath());
                    // The maker receives the event list and the builder and fills the builder. The
                    // builder's name and lines are read only after the call returns.
                    scriptMaker.call(ctxt, bprog2.getGlobalScope(), scriptMaker, new Object[]{run, scriptFile});
                    var scriptPath = outFile.resolve(scriptFile.getName());
                    // Each file is checked separately. With overwrite off, the run halts at the
                    // first existing file, after earlier files have already been written.
                    validateOverwriteFile(overwriteFile, scriptPath);
                    Files.write(scriptPath, scriptFile.lines(), StandardCharsets.UTF_8);
                    if (mbrdi_genExcelMode) {
                        generatedFileNames.add(scriptFile.getName());
                    }
                }
                Main.log.info(String.format("Done creating %,d test scripts.", counter));
            } else {
                Main.log.info("Generating a single script file.");
                // scriptOutput is an absolute path string: either the user's destination or
                // "<outFile>/<runSourceName>-script".
                var defaultOutputFile = outFile.resolve(runSourceName + "-script");
                var scriptOutput = options.getDestination()
                        .orElse(defaultOutputFile).normalize().toAbsolutePath().toString();

                // resolveSibling returns an absolute argument unchanged, so this only appends the
                // suffix, e.g. "/p/tests/runs/runs-script.js".
                var singleFilePath = outFile.resolveSibling(scriptOutput + "." + suffix);
                validateOverwriteFile(overwriteFile, singleFilePath);
                try (var scriptFile = new SingleScriptBuilder(singleFilePath)) {

                    // map is used only for its side effect. If a start function is defined, it
                    // runs once before any scenario, with the builder as its sole argument and the
                    // maker passed as the this object.
                    singleFileStart.map(startFunction -> startFunction.call(
                            ctxt,bprog2.getGlobalScope(), scriptMaker, new Object[]{scriptFile}));
                    for (var run : runs) {
                        counter++;
                        // Tells the shared builder which scenario number the next maker call will
                        // write.
                        scriptFile.updateScriptNumber(counter);
                        scriptMaker.call(ctxt, bprog2.getGlobalScope(), scriptMaker, new Object[]{run, scriptFile});
                        if (mbrdi_genExcelMode) {
                            // The same path is added on every pass, so the set ends up with a
                            // single entry.
                            generatedFileNames.add(singleFilePath.toString());
                        }
                    }
                    singleFileEnd.map(endFunction ->  endFunction.call(
                            ctxt,bprog2.getGlobalScope(), scriptMaker, new Object[]{scriptFile}));
                }
                Main.log.info("Done creating script: " + singleFilePath.normalize().toAbsolutePath());
            }

            if (mbrdi_genExcelMode) {
                createMbrdiExcel(options, outFile, generatedFileNames);
            }
        } catch (IOException ex) {
            Main.log.error("Error reading run source").logError(ex);
            Main.halt(ExitCode.IOError);
        } finally {
            Context.exit();
        }
        try {
            // Deletes the output folder only when nothing was written into it.
            if (Files.exists(outFile)) {
                if (PathUtils.isEmpty(outFile)) {
                    Files.delete(outFile);
                }
            }
        } catch (IOException e) {
            throw new TorrotroException("Failed to get folder info: " + outFile, e);
        }
    }

    /**
     * With overwrite off, an existing target halts the run with BadRequest; with overwrite on, it
     * is only logged at fine level.
     */
    private static void validateOverwriteFile(boolean overwriteFile, Path out) {
        if (Files.exists(out)) {
            if (overwriteFile) {
                Main.log.fine(String.format("The content of %s will been overwritten due to the --overwrite flag.", out));
            } else {
                Main.log.error(String.format("File already exist: %s ,please delete this file or run torrotro again using the --overwrite flag.", out.normalize().toAbsolutePath()));
                Main.halt(ExitCode.BadRequest);
            }
        }
    }

    private String makeFilenameTemplate(int fileCount) {
        // Pads the number to the digit count of the run count. For example, 9 runs give
        // log10(10)=1, so "test_%01d"; 10 runs give log10(11)≈1.04, which rounds up to 2; 100 runs
        // give 3. With zero runs the width is 4.
        int digitCount = (fileCount > 0)
                ? (int) Math.ceil(Math.log10(fileCount + 1))
                : 4;
        return "test_%0" + digitCount + "d." + suffix;
    }

    private void createMbrdiExcel(RunOptions options, Path outDir, Set<String> generatedFileNames) {
        new MbrdiExcelMaker(options, outDir, generatedFileNames).createExcelFile();
    }

}
