/*
 * Writes an HTML test book with FreeMarker templates. startBook sets the output directory and
 * charset. processSingleScenario then writes one numbered page per scenario and records its file
 * name. endBook renders the index from those recorded names and, outside batch mode, opens it. The
 * calls must come in that order, because root, charset and pageNames are set and filled by the
 * earlier calls.
 */
package torrotro.testbooks;

import freemarker.core.Environment;
import freemarker.template.Configuration;
import freemarker.template.TemplateException;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import torrotro.Main;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.util.EnvironmentUtils;
import torrotro.util.ResourceUtils;

/**
 * Writes the test book as HTML: an index page listing the scenarios, and a page per scenario
 * with its metadata, header tables and steps.
 */
public class HtmlTestBookCreator implements TestBookCreator {

    /**
     * Templates are looked up under the testBooks template folder.
     */
    private final Configuration ftlCfg = ResourceUtils.createFreeMarkerConfiguration("freeMarkerTemplates/testBooks");
    /**
     * Maps each scenario to its page file name, which lets endBook link the index entries to the
     * pages.
     */
    private final Map<TestBookScenario, String> pageNames = new HashMap<>();
    private Path root;
    private Path indexPath;
    private Charset charset;

    @Override
    public void startBook(List<List<BEvent>> ensemble, Path baseOut, RunOptions options) {
        root = baseOut;
        indexPath = root.resolve("index.html");
        // The configured charset is used both for the template's encoding variable and for writing
        // the bytes. forName throws on an unknown name.
        charset = Charset.forName(options.get(Config.Keys.CHARSET, String.class));
        try {
            // This fails fast with an unchecked exception, because startBook declares no checked
            // exceptions.
            Files.createDirectories(root);
        } catch (IOException iox) {
            throw new UncheckedIOException("Cannot create the test book directory " + root.toAbsolutePath(), iox);
        }
    }

    @Override
    public void processSingleScenario(TestBookScenario scenario, List<BEvent> trace, RunOptions options) {
        // Pages are numbered from the count of names recorded so far, so the third scenario gets
        // "test-3.html".
        String pageName = "test-" + (pageNames.size() + 1) + ".html";
        pageNames.put(scenario, pageName);
        Map<String, Object> variables = new HashMap<>();
        variables.put("scenario", scenario);
        writePage("scenario.ftlh", root.resolve(pageName), variables);
    }

    @Override
    public void endBook(List<TestBookScenario> scenarios, List<List<BEvent>> ensemble, RunOptions options) {
        Map<String, Object> variables = new HashMap<>();
        variables.put("projectName", options.getProjectPath().toAbsolutePath().normalize().getFileName().toString());
        variables.put("scenarios", scenarios);
        // The list lines up by index with scenarios. A scenario that never got its own page gets
        // an empty name.
        variables.put("pages", scenarios.stream().map(s -> pageNames.getOrDefault(s, "")).collect(Collectors.toList()));
        writePage("index.ftlh", indexPath, variables);

        // Batch mode skips opening the index. A null browser is passed on when no viewer is
        // configured.
        if (!options.get(Config.Keys.BATCH_MODE, boolean.class)) {
            String outputBrowser = options.getOptional(Config.Keys.VIEWER_HTML, String.class).orElse(null);
            EnvironmentUtils.openFile(indexPath, outputBrowser);
        }
    }

    @Override
    public Path getTestBookPath() {
        // This is null until startBook has run.
        return indexPath;
    }

    private void writePage(String templateName, Path page, Map<String, Object> variables) {
        // Every page receives the charset name, and the entry is added to the caller's map.
        variables.put("charset", charset.name());
        // The writer creates or truncates the page and is closed even when processing fails.
        try (Writer out = Files.newBufferedWriter(page, charset)) {
            Environment env = ftlCfg.getTemplate(templateName).createProcessingEnvironment(variables, out);
            // This sets the output encoding that templates can query, so it agrees with the
            // writer's charset.
            env.setOutputEncoding(charset.name());
            env.process();
        } catch (IOException iox) {
            throw new UncheckedIOException("Error writing test book page " + page.toAbsolutePath(), iox);
        } catch (TemplateException tex) {
            // Template errors are only logged, so the remaining pages are still written. The file
            // already opened keeps whatever had been written to it.
            Main.log.error("Error processing test book template " + templateName).logError(tex);
        }
    }
}
