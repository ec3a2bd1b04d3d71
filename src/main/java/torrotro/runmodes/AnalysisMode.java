/*
 * Maps the reachable state space of a BProgram with a depth-first verifier, then writes it once
 * for each requested output format. go runs the verifier with a StateSpaceMappingInspection
 * attached and stores the finished graph in the space field. It builds stylers only after that,
 * because getStylers, highlightPath and createPdfFile all read that shared field. Non-JSON formats
 * go through a GraphvizStateSpaceWriter configured by a styler list. For pdf, that Graphviz code
 * is piped into an external dot process, and if dot is missing or fails the mode falls back to
 * writing the .gv text to the same path.
 */
package torrotro.runmodes;

import il.ac.bgu.cs.bp.bpjs.analysis.DfsBProgramVerifier;
import il.ac.bgu.cs.bp.bpjs.analysis.VerificationResult;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

import lombok.SneakyThrows;
import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.analysis.StateSpaceMappingInspection;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.reports.GraphvizStateSpaceWriter;
import torrotro.reports.JsonStateSpaceWriter;
import torrotro.runsourceio.JsonTraceCodec;
import torrotro.spacegraph.BEventEdge;
import torrotro.spacegraph.BProgramStateSpace;
import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.StateSpaceNode;
import torrotro.spacegraph.graphviz.GvGraph;
import torrotro.spacegraph.stylers.BaseStyler;
import torrotro.spacegraph.stylers.BpBaseStyler;
import torrotro.spacegraph.stylers.BpmnStyler;
import torrotro.spacegraph.stylers.CombiStyler;
import torrotro.spacegraph.stylers.ControlStyler;
import torrotro.spacegraph.stylers.FullStyledEdgeLabeler;
import torrotro.spacegraph.stylers.HighlightStyler;
import torrotro.spacegraph.stylers.RawEdgeLabeler;
import torrotro.spacegraph.stylers.RestApiStyler;
import torrotro.spacegraph.stylers.SeleniumStyler;
import torrotro.spacegraph.stylers.StateMachinesStyler;
import torrotro.spacegraph.stylers.StorylinesStyler;
import torrotro.spacegraph.stylers.StyledEdgeLabeler;
import torrotro.spacegraph.stylers.Styler;
import torrotro.util.EnvironmentUtils;
import torrotro.util.StreamConnector;
import torrotro.watermark.Overlayer;

/**
 * Test space Analyzer - Configurable Styler
 * <h1>How it works</h1>
 * <p>
 *     First it maps the state space of the bProgram.
 *     Then it writes it in each requested output format, choosing the styling option from:
 *     <ol><li>raw - base styling with raw edge labels</li>
 *      <li>styled - May modify/add node shape and color, edge color</li>
 *      <li>full - Same as styled, with full edge labels</li>
 *     </ol>
 *     Finally if set, will construct the .pdf file and open it.
 * </p>
 * <h1>states highlight</h1> highlight desired edges.
 *     <ol><li>All edges visited by the traces in the highlight file are highlighted.</li>
 *     </ol>
 */
public class AnalysisMode implements RunMode {
    /**
     * Base file name; the lowercased output format is appended as the extension, so format "pdf"
     * gives testSpace.pdf under the run source location.
     */
    public static final String DEFAULT_OUTPUT_NAME = "testSpace";
    
    private final BProgram bprog;
    /**
     * Edges walked by highlight traces, filled by highlightPath and handed to HighlightStyler. As
     * a field it keeps growing across every format in one go call, because getStylers runs again
     * for each non-JSON format; the set ignores edges added twice.
     */
    private final HashSet<StateSpaceEdge> highlightedEdges = new HashSet<>();
    /**
     * Assigned by go once verification has finished; null before that.
     */
    private BProgramStateSpace space;

    public AnalysisMode(BProgram bprog) {
        this.bprog = bprog;
    }

    @Override
    @SneakyThrows
    public void go(RunOptions options) throws TorrotroException {
        Main.log.swapStage("ANLYZE");

        // Whether this key is present decides whether highlighting happens at all; the file path
        // itself is read separately through getHighlightFileName.
        Optional<String> highlight = options.getOptional(Config.Keys.HIGHLIGHT_FILE, String.class);
        Path highlightFile = options.getHighlightFileName();

        //get DFS max depth
        Integer maxDepth = options.get(Config.Keys.MAX_DEPTH, Integer.class);
        if (maxDepth != RunOptions.DEFAULT_MAX_DEPTH) {
            Main.log.info("Max DFS depth: " + maxDepth);
        } else {
            Main.log.info("Max DFS depth: defaulting to " + maxDepth);
        }

        // The verifier is used only to walk the graph: the inspection records the visited states
        // and transitions, and maxDepth caps the trace length so the walk also ends on programs
        // without a finite state space.
        DfsBProgramVerifier verifier = new DfsBProgramVerifier();
        verifier.setMaxTraceLength(maxDepth);
        StateSpaceMappingInspection inspection = new StateSpaceMappingInspection();
        verifier.addInspection(inspection);
        verifier.setProgressListener(new Main.DfsProgressPrinter());

        try {
            VerificationResult res = verifier.verify(bprog);
            
            // Read after verify returns, because the inspection holds the complete graph only once
            // the DFS has finished.
            space = inspection.getSpace();

            Main.log.info(String.format("Found %,d states, connected by %,d edges.",
                    res.getScannedStatesCount(), res.getScannedEdgesCount()));
            for (String outputFormat: options.getOutputFormats()) {
                Main.log.fine("outputFormat:"+outputFormat);
                // Normalized so that " PDF" and "pdf" select the same switch case and the same
                // file extension.
                outputFormat = outputFormat.trim().toLowerCase();
                
                // Each format gets its own default path, so pdf and json outputs become
                // testSpace.pdf and testSpace.json; getDestinationFilePath may replace that path
                // with one the user chose.
                Path defaultOutputPath = options.
                        getLocation(RunOptions.ProjectLocation.RunSource).resolve(
                                DEFAULT_OUTPUT_NAME + "." + outputFormat);
                Path outFile = options.getDestinationFilePath(defaultOutputPath);
                GvGraph.RankDir layout = GvGraph.RankDir.getRank(options.get(Config.Keys.LAYOUT, String.class));
                
                RunMode.handleOutputDirectory(defaultOutputPath, outFile);
                Main.log.fine("Writing to " + outFile.toAbsolutePath().normalize());

                // JSON output takes no styling, so the stylers and the Graphviz writer are built
                // only for other formats; for json both stay null and the json case never touches
                // them.
                List<Styler> stylers = null;
                if (!"json".equals(outputFormat)) {
                    stylers = getStylers(highlight, highlightFile, options.getOptional(Config.Keys.STYLE, String.class), layout);
                }
                GraphvizStateSpaceWriter writer = !"json".equals(outputFormat) ? new GraphvizStateSpaceWriter(bprog.getName(), stylers) : null;

                // A format other than pdf, gv or json matches no case, and nothing is written for
                // it.
                switch (outputFormat) {
                    case "pdf":
                        // The PDF is opened after it is created only when batch mode is off.
                        Boolean openPdf = !options.get(Config.Keys.BATCH_MODE, boolean.class);
                        if (createPdfFile(writer, outFile, openPdf)) {
                            break;
                        }
                        // Reached only when createPdfFile returned false (no dot binary, or a
                        // nonzero exit). Control then continues into the gv case, which writes
                        // Graphviz text to the same outFile.
                        Main.log.warn("Falling back to .gv format (Graphviz code for manual conversion).");
                        // falls through: write the Graphviz code instead
                    case "gv":
                        try (
                                BufferedWriter out = Files.newBufferedWriter(outFile, StandardCharsets.UTF_8);) {
                            writer.write(space, out);
                        } catch (IOException ex) {
                            throw new TorrotroException("IO Error while writing JSON: " + ex.getMessage());
                        }
                        break;
                    case "json":
                        try (BufferedWriter out = Files.newBufferedWriter(outFile, StandardCharsets.UTF_8)) {
                            JsonStateSpaceWriter jsonWriter = new JsonStateSpaceWriter();
                            jsonWriter.write(space, out);
                        } catch (IOException ex) {
                            throw new TorrotroException("IO Error while writing JSON: " + ex.getMessage());
                        }
                }
            }
        } catch (Exception e) {
            // Every failure in the loop, including the IO wrappers thrown above, is rewrapped here
            // with the original exception kept as the cause.
            throw new TorrotroException("Error during analysis because: " + e.getMessage(), e);
        }
    }

    /**
     * Replays one decoded trace from the start node. At each step it follows the first outgoing
     * edge whose event equals the trace event and records that edge. If an event has no matching
     * edge, the walk stops, so only the prefix matched up to that point is highlighted.
     */
    private void highlightPath(List<BEvent> eventNames) {
        StateSpaceNode state = space.getStartNode();
        for (BEvent eventName : eventNames) {
            Optional<StateSpaceEdge> edge = space.getOutgoingEdges(state).stream().filter(e -> eventName.equals(((BEventEdge) e).getBEvent())).findFirst();
            if (edge.isPresent()) {
                state = edge.get().getDest();
                highlightedEdges.add(edge.get());
            } else {
                break;
            }
        }
    }

    /**
     * Chooses the styler chain by style name. "raw" gives base styling with raw edge labels,
     * "full" gives the styled chain with full labels, and any other name, or no name, gives the
     * styled chain. A HighlightStyler is appended after the chain, so style "full" with a
     * highlight file yields eleven stylers.
     */
    private List<Styler> getStylers(Optional<String> highlight, Path highlightFile, Optional<String> confStyle, GvGraph.RankDir layout) throws TorrotroException {
        String styleName = confStyle.orElse("styled");
        List<Styler> stylers;
        switch (styleName) {
            case "raw":
                stylers = new ArrayList<>();
                stylers.add(new BaseStyler(space, layout));
                stylers.add(new RawEdgeLabeler());
                break;
            case "full": // intentional fall-though
            default: // default to styled
                stylers = buildStyledList(space, styleName.equals("full"), layout);
        }
        if (highlight.isPresent()) {
            JsonTraceCodec jsonTraceCodec = JsonTraceCodec.getJsonTraceCodec(bprog.getGlobalScope());
            // Every trace in the file is replayed, so highlightedEdges holds the union of all
            // their matched paths.
            jsonTraceCodec.decode(highlightFile).forEach(this::highlightPath);
            stylers.add(new HighlightStyler(space, highlightedEdges, highlightFile.getFileName().toString()));
        }
        return stylers;
    }

    /**
     * generates the pdf file of current state transitions graph.
     * @param writer graph writer
     * @param pdfPath The file path to write the graph into.
     * @param openPdf Should the file be opened at successful generation
     * @return <code>true</code> only if no error happened, otherwise <code>false</code>
     */
    @SneakyThrows
    private boolean createPdfFile(GraphvizStateSpaceWriter writer, Path pdfPath, boolean openPdf) throws Exception {
        // Without dot no PDF can be made; returning false lets the caller fall back to writing the
        // .gv text.
        Optional<Path> dotBinaryOpt = EnvironmentUtils.getGraphvizPath();
        if (dotBinaryOpt.isEmpty()) {
            Main.log.warn("Cannot find Graphviz/dot command in the PATH.");
            return false;
        }
        ProcessBuilder pb = new ProcessBuilder(dotBinaryOpt.get().toString(), "-Tpdf");
        Process dot = pb.start();
        try (
                BufferedWriter vizOut = new BufferedWriter(new OutputStreamWriter(dot.getOutputStream(), StandardCharsets.UTF_8));
                OutputStream fileOut = Files.newOutputStream(pdfPath)) {
            // The whole graph is written to dot's stdin, which is then closed so that dot sees the
            // end of its input and can finish rendering.
            writer.write(space, vizOut);
            vizOut.close();
            // Two connector threads copy dot's stdout into the PDF file and its stderr to the
            // console. Both are awaited after waitFor, so every byte has reached the file before
            // it is closed and watermarked.
            final StreamConnector dot2file = new StreamConnector(dot.getInputStream(), fileOut);
            final StreamConnector dot2err = new StreamConnector(dot.getErrorStream(), System.err);
            dot2file.start();
            dot2err.start();
            int res = dot.waitFor();
            dot2file.await();
            dot2err.await();
            fileOut.close();
            if (res != 0) {
                Main.log.error("Graphviz error " + res + ". See above remarks for info.");
                return false;
            }
            // Add watermark
            new Overlayer(pdfPath, pdfPath).overlay();
            if (openPdf) {
                // Null when no viewer is configured, which leaves the choice of viewer to
                // openFile.
                String viewerPath = Main.options.getOptional(Config.Keys.VIEWER_PDF, String.class).orElse(null);
                EnvironmentUtils.openFile(pdfPath, viewerPath);
            }
            return true;
        }
    }

    /**
     * Builds the styled chain; the full flag only swaps the edge labeler. ControlStyler receives
     * the space field rather than s, which is the same object when the call comes from getStylers.
     */
    private List<Styler> buildStyledList(BProgramStateSpace s, boolean full, GvGraph.RankDir layout) {
        List<Styler> list = new ArrayList<>();
        list.add(new BaseStyler(s, layout));
        list.add(full ? new FullStyledEdgeLabeler() : new StyledEdgeLabeler());
        list.add(new BpBaseStyler());
        list.add(new SeleniumStyler());
        list.add(new RestApiStyler());
        list.add(new StorylinesStyler(s));
        list.add(new ControlStyler(space));
        list.add(new CombiStyler(s));

        list.add(new BpmnStyler(s));

        list.add(new StateMachinesStyler());
        return list;
    }
}
