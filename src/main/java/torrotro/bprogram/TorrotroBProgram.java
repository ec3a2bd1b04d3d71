/*
 * Wraps a BProgram around an ordered list of build stages, and walks that list with a visitor in
 * two ways: printSource writes out the combined source for display, and setupProgramScope
 * evaluates each stage's cached code into the program's global scope. Both walks follow the list
 * order. evaluate runs the code through Rhino and turns exceptions wrapped by Rhino into BPjs
 * exceptions.
 */
package torrotro.bprogram;

import il.ac.bgu.cs.bp.bpjs.BPjs;
import il.ac.bgu.cs.bp.bpjs.exceptions.BPjsCodeEvaluationException;
import il.ac.bgu.cs.bp.bpjs.exceptions.BPjsException;
import il.ac.bgu.cs.bp.bpjs.exceptions.BPjsRuntimeException;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrappedException;

import torrotro.bprogram.TorrotroBProgramBuilder.BuildStage;
import torrotro.bprogram.TorrotroBProgramBuilder.BuildStageVisitor;
import torrotro.bprogram.TorrotroBProgramBuilder.PathStage;
import torrotro.bprogram.TorrotroBProgramBuilder.ResourceStage;
import torrotro.bprogram.TorrotroBProgramBuilder.StringStage;

/**
 * TorrotroBProgram is a wrapper of BProgram, which fits it to our special needs.
 */
public class TorrotroBProgram extends BProgram {

    /**
     * Stages kept in the order given, which is the order of both printing and evaluation; the list
     * reference is stored as passed in.
     */
    private final List<BuildStage> buildStages;

    TorrotroBProgram(List<BuildStage> buildStages, String aName) {
        super(aName);
        this.buildStages = buildStages;
    }

    /**
     * String and path stages print their cached content, with path stages wrapped in START/END
     * markers; resource stages are instead read again from the class path by printResource.
     */
    public void printSource(PrintWriter out) throws IOException {
        BuildStageVisitor visitor = new BuildStageVisitor() {

            @Override
            public void visit(StringStage sts) {
                out.println(sts.getContentCache());
            }

            @Override
            public void visit(ResourceStage rss) {
                try {
                    printResource(rss.getName(), out);
                } catch (IOException ex) {
                    // visit cannot throw checked exceptions, so the IOException is rethrown
                    // unchecked, which stops the forEach over the remaining stages.
                    throw new RuntimeException("Error reading resource " + rss.getName(), ex);
                }
            }

            @Override
            public void visit(PathStage ps) {
                out.println("// File: " + ps.getName() + " START");
                out.println(ps.getContentCache());
                out.println("// File: " + ps.getName() + " END");
            }

        };
        buildStages.forEach(s -> s.accept(visitor));
    }

    /**
     * All stages are evaluated inside one Rhino context into the same global scope, so code in a
     * later stage can use what earlier stages defined; the try-with-resources exits the context
     * afterwards.
     */
    @Override
    protected void setupProgramScope(Scriptable scope) {
        try ( Context context = BPjs.enterRhinoContext()) {
            BuildStageVisitor visitor = new BuildStageVisitor() {

                @Override
                public void visit(StringStage sts) {
                    evaluate(sts.getContentCache(), sts.getName(), context);
                }

                @Override
                public void visit(ResourceStage rss) {
                    evaluate(rss.getContentCache(), rss.getName(), context);
                }

                @Override
                public void visit(PathStage ps) {
                    evaluate(ps.getContentCache(), ps.getName(), context);
                }

            };
            buildStages.forEach(s -> s.accept(visitor));
        }
    }

    private void printResource(String resourceName, PrintWriter out) throws IOException {
        out.println("\n// resource: " + resourceName + " START");
        // A missing resource yields a null stream; with assertions off, building the reader then
        // throws NullPointerException, which the catch below turns into an IOException naming the
        // resource.
        try ( InputStream resourceStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourceName)) {
            assert resourceStream != null;
            try ( BufferedReader reader = new BufferedReader(new InputStreamReader(resourceStream, StandardCharsets.UTF_8))) {
                reader.lines().forEach(out::println);
                out.println("// resource: " + resourceName + " END");
            }
        } catch (IOException iox) {
            throw new IOException("Error loading resource " + resourceName + ": " + iox.getMessage(), iox);
        } catch (NullPointerException npe) {
            throw new IOException("NPE Error loading resource " + resourceName + ".", npe);
        }
    }

    @Override
    public Object evaluate(String code, String scriptName, Context curCtx) {
        try {
            // Line numbering starts at 1, so error positions are relative to this stage's code.
            return curCtx.evaluateString(getGlobalScope(), code, scriptName, 1, null);
        } catch (WrappedException ex) {
            try {
                // Rethrowing the unwrapped cause lets the catch clauses below sort it by type;
                // BPjs exceptions pass through unchanged.
                throw ex.getCause();
            } catch (BPjsException be) {
                throw be;
            } catch (IllegalStateException ise) {
                String msg = ise.getMessage();
                // This Rhino message means bp.sync ran outside continuation-enabled execution,
                // reported as a call outside a b-thread; any other IllegalStateException is
                // rethrown as is.
                if (null != msg && msg.contains("Cannot capture continuation") && msg.contains("executeScriptWithContinuations or callFunctionWithContinuations")) {
                    throw new BPjsCodeEvaluationException("bp.sync called outside of a b-thread");
                } else {
                    throw ise; // expected Rhino exception.
                }
            } catch (NullPointerException npe) {
                throw new BPjsRuntimeException("Cannot call sync/request/waitFor/block outside of a bthread");
            } catch (Throwable ex2) {
                // Any other cause is wrapped in a BPjsRuntimeException that keeps its message and
                // the original as cause.
                throw new BPjsRuntimeException("(Wrapped) Exception evaluating BProgram code: " + ex2.getMessage(), ex2);
            }
        }
    }

}
