/*
 * Runs a BProgram either as a state-space graph export or as a listing of combinations, depending
 * on a single output format. go derives the format and the destination first. It runs a
 * depth-first verifier with a StateSpaceMappingInspection only for pdf, gv and json, storing the
 * graph in the space field that createPdfFile and the graph writers read. Every other format goes
 * to a CombinationsGenerator whose CombinationWriter is chosen by writerFor, which throws for
 * formats it does not know. As with graph output, pdf falls back to writing Graphviz text when dot
 * is missing or fails.
 */
package torrotro.runmodes;

import il.ac.bgu.cs.bp.bpjs.analysis.DfsBProgramVerifier;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.SneakyThrows;
import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.analysis.StateSpaceMappingInspection;
import torrotro.combinatorials.listing.CombinationWriter;
import torrotro.combinatorials.listing.CombinationsGenerator;
import torrotro.combinatorials.listing.DelimitedCombinationWriter;
import torrotro.combinatorials.listing.JsonCombinationWriter;
import torrotro.combinatorials.listing.OdsCombinationWriter;
import torrotro.combinatorials.listing.XlsxCombinationWriter;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.reports.GraphvizStateSpaceWriter;
import torrotro.reports.JsonStateSpaceWriter;
import torrotro.spacegraph.BProgramStateSpace;
import torrotro.spacegraph.graphviz.GvGraph;
import torrotro.spacegraph.stylers.BaseStyler;
import torrotro.spacegraph.stylers.BpBaseStyler;
import torrotro.spacegraph.stylers.CombiStyler;
import torrotro.spacegraph.stylers.ControlStyler;
import torrotro.spacegraph.stylers.SeleniumStyler;
import torrotro.spacegraph.stylers.StorylinesStyler;
import torrotro.spacegraph.stylers.StyledEdgeLabeler;
import torrotro.spacegraph.stylers.Styler;
import torrotro.util.EnvironmentUtils;
import torrotro.util.StreamConnector;

/**
 * Combinatorial analyzer
 *
 * this class executes the combinatorial test cases
 * The required outputs :
 *   one of the formats pdf, gv, json, xlsx, ods, csv, tsv
 */
public class CombinatorialsMode implements RunMode {
    private final BProgram bprog;
    private BProgramStateSpace space;
    
    /**
     * Base name; the format becomes the extension, so the alias "excel" ends up as
     * combinations.xlsx.
     */
    public static final String DEFAULT_OUTPUT_NAME = "combinations";

    public CombinatorialsMode(BProgram bprog) {
        this.bprog = bprog;
    }

    @Override
    @SneakyThrows
    public void go(RunOptions options) throws TorrotroException {
        Main.log.swapStage("COMBI");

        // Only the first requested format is used; any further formats are ignored.
        String outputFormat = getOutputFormat(options);
        Path defaultOutputPath = options.
            getLocation(RunOptions.ProjectLocation.RunSource).resolve(DEFAULT_OUTPUT_NAME+"."+outputFormat);
        Path outFile = options.getDestinationFilePath(defaultOutputPath);
        GvGraph.RankDir layout = GvGraph.RankDir.getRank(options.get(Config.Keys.LAYOUT, String.class));
        
        RunMode.handleOutputDirectory(defaultOutputPath, outFile);
        Main.log.info("Output format: " + outputFormat);
        Main.log.info("Destination: " + outFile.normalize().toAbsolutePath());

        // No maximum trace length is set on this verifier, unlike the depth option the analysis
        // run applies.
        DfsBProgramVerifier verifier = new DfsBProgramVerifier();
        StateSpaceMappingInspection inspection = new StateSpaceMappingInspection();
        verifier.addInspection(inspection);
        verifier.setProgressListener(new Main.DfsProgressPrinter());

        System.out.println("outputFormat:"+outputFormat);
        Main.log.fine("Writing to " + outFile.toAbsolutePath().normalize());
        try {
            // from here we start the scan and then create the state graph
            if (Set.of("json", "pdf", "gv").contains(outputFormat)) {
                verifier.verify(bprog);
                space = inspection.getSpace();
            }
            // Stylers and the Graphviz writer are built for every format, though only the pdf and
            // gv cases use them.
            List<Styler> stylers = buildStylerList(space, layout);
            GraphvizStateSpaceWriter writer = new GraphvizStateSpaceWriter(bprog.getName(), stylers);
            // continue to combi
            // Note: openFile is only allowed if not in batch mode
            boolean openFile = !options.get(Config.Keys.BATCH_MODE, boolean.class);
            // openFile, false in batch mode, is shared by the PDF viewer step and by the xlsx
            // writer.
            switch (outputFormat) {
                case "pdf":
                    if (createPdfFile(writer, outFile, openFile)) {
                        break;
                    }
                    Main.log.warn("Falling back to .gv format (Graphviz code for manual conversion).");
                    // falls through: write the Graphviz code instead
                case "gv":
                    try (BufferedWriter out = Files.
                            newBufferedWriter(outFile, StandardCharsets.UTF_8);) {
                        writer.write(space, out);
                    } catch (IOException ex) {
                        throw new TorrotroException("IO Error while writing JSON: " + ex.getMessage());
                    }
                    break;
                case "json":
                    try (BufferedWriter out = Files.
                            newBufferedWriter(outFile, StandardCharsets.UTF_8)) {
                        JsonStateSpaceWriter jsonWriter = new JsonStateSpaceWriter();
                        jsonWriter.write(space, out);
                    } catch (IOException ex) {
                        throw new TorrotroException("IO Error while writing JSON: " + ex.getMessage());
                    }
                    break;
                default:
                    CombinationsGenerator gen = new CombinationsGenerator();
                    // When NUM_TESTS is absent, setMaxResults is never called and the generator
                    // keeps its own limit.
                    options.getOptional(Config.Keys.NUM_TESTS, Integer.class).ifPresent(gen::setMaxResults);
                    // writerFor is called before the generator starts, so an unknown format such
                    // as "txt" throws 'Unknown output format' and no listing is produced.
                    gen.setWriter(writerFor(outputFormat, outFile, openFile));

                    Main.log.info("Starting");
                    gen.start(bprog);
                    Main.log.info("found " + gen.getResultCount() + " results");
            }
        } catch (Exception e) {
            // All failures surface as 'Error during Combination', with the original exception
            // attached as the cause.
            throw new TorrotroException("Error during Combination", e);
        }
    }

    /**
     * Takes the first entry of the format collection, trimmed and lowercased, so " Excel " becomes
     * "excel" and then the alias "xlsx". An empty collection makes iterator().next() throw
     * NoSuchElementException.
     */
    private String getOutputFormat(RunOptions options) {
        String outputFormat = options.getOutputFormats().iterator().next().trim().toLowerCase();
        if ("excel".equals(outputFormat)) {
            outputFormat = "xlsx";
        }
        return outputFormat;
    }

    @SneakyThrows
    private boolean createPdfFile(GraphvizStateSpaceWriter writer, Path pdfPath, boolean autoOpenFile) throws Exception {
        Optional<Path> dotBinaryOpt = EnvironmentUtils.getGraphvizPath();
        if (dotBinaryOpt.isEmpty()) {
            Main.log.warn("Cannot find Graphviz/dot command in the PATH.");
            return false;
        }
        ProcessBuilder pb = new ProcessBuilder(dotBinaryOpt.get().toString(), "-Tpdf");
        Process dot = pb.start();
        try (
                BufferedWriter vizOut = new BufferedWriter(new OutputStreamWriter(dot.getOutputStream(), StandardCharsets.UTF_8));
                OutputStream fileOut = Files.
                   newOutputStream(pdfPath)) {
            // The connectors start before the graph is written, so dot's stdout and stderr are
            // drained while it reads its input; otherwise dot could block on a full pipe while
            // this thread blocks writing to it.
            final StreamConnector dot2file = new StreamConnector(dot.getInputStream(), fileOut);
            final StreamConnector dot2err = new StreamConnector(dot.getErrorStream(), System.err);
            dot2file.start();
            dot2err.start();
            writer.write(space, vizOut);
            // Closing stdin ends dot's input. waitFor then returns the exit code, and awaiting
            // both connectors ensures all PDF bytes have reached fileOut before it is closed.
            vizOut.close();
            int res = dot.waitFor();
            dot2file.await();
            dot2err.await();
            fileOut.close();
            if (res != 0) {
                Main.log.error("Graphviz error " + res + ". See above remarks for info.");
                return false;
            }
            // Add watermark
            Main.getSignature().watermarkPDF(pdfPath.toFile());
            if (autoOpenFile) {
                // Null when the option is unset, which leaves the choice of program to openFile.
                String outputBrowser = Main.options.getOptional(Config.Keys.VIEWER_HTML, String.class).orElse(null);
                EnvironmentUtils.openFile(pdfPath, outputBrowser);
            }
            return true;
        }
    }

    /**
     * Maps a normalized format to its writer. csv and tsv share DelimitedCombinationWriter and
     * differ in the separator arguments: tab and comma for tsv, comma and space for csv. Only the
     * xlsx writer receives openFile.
     */
    private CombinationWriter writerFor(String formatName, Path outputPath,boolean openFile) throws TorrotroException {
        switch (formatName) {
            case "xlsx":
                return new XlsxCombinationWriter(outputPath, openFile);
            case "tsv":
                return new DelimitedCombinationWriter("\t", ",", outputPath);
            case "ods":
                return new OdsCombinationWriter(outputPath);
            case "csv":
                return new DelimitedCombinationWriter(",", " ", outputPath);
            case "json":
                return new JsonCombinationWriter(outputPath);
            default:
                throw new TorrotroException("Unknown output format: '" + formatName + "'");
        }
    }

    /**
     * @return Stylers including {@link ControlStyler} and {@link CombiStyler}.
     */
    private List<Styler> buildStylerList(BProgramStateSpace s, GvGraph.RankDir layout) {
        // A fixed chain with styled edge labels, since this mode reads no style option.
        // ControlStyler gets the space field, which is the same object as s when the call comes
        // from go.
        List<Styler> list = new ArrayList<>();
        list.add(new BaseStyler(s, layout));
        list.add(new StyledEdgeLabeler());
        list.add(new BpBaseStyler());
        list.add(new SeleniumStyler());
        list.add(new StorylinesStyler(s));
        list.add(new ControlStyler(space));
        list.add(new CombiStyler(s));

        return list;
    }
}
