/*
 * Scaffolds a new project directory from FreeMarker templates, using defaults in batch mode or
 * answers read line by line from standard input. The entry method records a timestamp and, when
 * not in batch mode, asks for a project name and two yes/no choices. It then creates the root
 * folder and fills it in a fixed order: README, optional ignore file, config folder with its yml
 * file and hooks folder, optional AI helper scripts under config/ai, spec, meta-spec, lib and
 * data. Every file is written through one template helper that shares a UTF-8 charset and one
 * template configuration.
 */
package torrotro.runmodes;

import freemarker.core.Environment;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.stream.Stream;

import org.apache.commons.io.file.PathUtils;

import torrotro.ExitCode;
import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.util.DateTimeUtils;
import torrotro.util.ResourceUtils;

public class CreateMode implements RunMode {
    /**
     * Template lookups in generateFtlPage resolve against the templates/create resource folder, so
     * every template name below is a file inside it.
     */
    private final Configuration ftlCfg = ResourceUtils.createFreeMarkerConfiguration("templates/create");
    private final Charset charset = StandardCharsets.UTF_8;
    /**
     * All prompts share one scanner over standard input, so answers are consumed in the order the
     * prompts are asked; in batch mode it is never read.
     */
    private final Scanner scanner = new Scanner(System.in);
    /**
     * Set at the start of go and read by createReadMeFile, so the README date is the moment the
     * run began.
     */
    private String timestamp; 
    @Override
    public void go(final RunOptions options) throws TorrotroException {
        timestamp = LocalDateTime.now().format(DateTimeUtils.DATE_TIME_FORMATTER);
        Path destination = options.getProjectPath();
        String userName = System.getProperty("user.name");
        boolean batchMode = options.get(Config.Keys.BATCH_MODE, boolean.class);
        // Batch mode skips all prompts, so the project name is the last path element and both
        // optional file groups are created.
        String projectName = destination.getFileName().toString();
        boolean createGitIgnore = true;
        boolean createAIFiles = true;

        if (!batchMode) {
            projectName = getProjectName(destination);
            createGitIgnore = promptCreateGitIgnore();
            createAIFiles = promptCreateAIFiles();
        }
        // The root is created before any file is written; if it already exists and is non-empty,
        // createFolder logs an error and halts with BadRequest rather than writing into an
        // existing project.
        createFolder(destination);
        Main.log.info("Project folder: " + destination.toAbsolutePath().toString());
        createReadMeFile(destination, projectName, userName, createAIFiles);
        if (createGitIgnore) createGitIgnoreFile(destination);
        // Must run before createAIFiles: the AI folder lives inside config, and
        // createConfigFolder's emptiness check on config would halt the run if that folder were
        // already there.
        createConfigFolder(destination);
        if (createAIFiles) createAIFiles(destination);
        createSpecFolder(destination);
        createMetaSpecSpecFolder(destination);
        createFolder(destination.resolve("lib"));
        createDataFolder(destination);
    }

    /**
     * Repeats the prompt until validBoolean accepts the answer, then maps y, yes or an empty line
     * to true, ignoring case and surrounding whitespace; for example " N " gives false and
     * pressing Enter gives true, matching the [Y/n] default.
     */
    private boolean promptCreateGitIgnore() {
        System.out.print("Create .gitignore file? [Y/n] ");
        String createGitIgnore = scanner.nextLine();
        while (!validBoolean(createGitIgnore)) {
            System.out.println("Create .gitignore file? please write y/yes for yes or n/no for no.");
            createGitIgnore = scanner.nextLine();
        }
        createGitIgnore = createGitIgnore.trim();
        return Stream.of("yes", "y", "").anyMatch(createGitIgnore::equalsIgnoreCase);
    }

    /**
     * Same accept-then-map loop as promptCreateGitIgnore, so an empty answer also means yes here.
     */
    private boolean promptCreateAIFiles() {
        System.out.print("Create assistance files for AI code completion? [Y/n] ");
        String createAIFiles = scanner.nextLine();
        while (!validBoolean(createAIFiles)) {
            System.out.println("Create assistance files for AI code completion? please write y/yes for yes or n/no for no.");
            createAIFiles = scanner.nextLine();
        }
        createAIFiles = createAIFiles.trim();
        return Stream.of("yes", "y", "").anyMatch(createAIFiles::equalsIgnoreCase);
    }

    /**
     * Loops until validProjectName accepts the raw line; an exactly empty line falls back to the
     * destination folder name, which is echoed back to the user.
     */
    private String getProjectName(Path destination) {
        System.out.printf("Please type Project Name[%s]:", destination.getFileName());
        String projectName = scanner.nextLine();
        while (!validProjectName(projectName)) {
            System.out.println("Project name can contain a-z, A-Z,0-9 and spaces only, Please insert Project name again");
            projectName = scanner.nextLine();
        }
        if (projectName.equals("")){
            projectName = destination.getFileName().toString();
            System.out.println("Project name will be: "+projectName);
        }
        return projectName;
    }

    /**
     * Accepts a missing or empty folder and creates any missing parents through createDirectories;
     * a folder holding any entry counts as a conflict. IO failures from the emptiness check or
     * from creation are wrapped in a TorrotroException carrying the path and cause.
     */
    private static void createFolder(Path destination) throws TorrotroException {
        try {
            if (Files.exists(destination) && !PathUtils.isEmpty(destination)) {
                Main.log.error(
                        destination.toAbsolutePath().normalize() + " Folder already exist. " +
                                "delete the existing folder or create new project with new name."
                );
                Main.halt(ExitCode.BadRequest);
            }
            Files.createDirectories(destination);
        } catch (IOException ex) {
            throw new TorrotroException("Error creating directories: " + destination + ", because: " + ex.getMessage(), ex);
        }
    }

    private void createReadMeFile(Path destination, String projectName, String userName, boolean createAIFiles) {
        // The AI paragraph reaches the README template as plain text; when AI files are skipped, a
        // single space is passed instead, so the template's ai variable is still defined.
        String ai = !createAIFiles ? " " : """
## AI code completion
To enable AI code completion, please use a code completion plugin (e.g., [GitHub Copilot](https://github.com/features/copilot)) and keep open the files inside the [config/ai](config/ai) folder.
""";
        Path filePath = destination.resolve("README.md");
        Map<String, Object> variables = new HashMap<>();
        variables.put("projectName", projectName);
        variables.put("date", timestamp);
        variables.put("username", userName);
        variables.put("ai", ai);
        variables.put("path", destination.toAbsolutePath());
        generateFtlPage("README.ftl", filePath, variables);
        Main.log.fine("README.md generated.");
    }

    private void createGitIgnoreFile(Path destination) {
        Path filePath = destination.resolve(".gitignore");
        Map<String, Object> variables = new HashMap<>();
        generateFtlPage("gitignore.ftl",filePath, variables);
        Main.log.fine(".gitignore generated.");
    }

    /**
     * Writes three scripts into config/ai, each rendered from ai-<item>.ftl into <item>.js; for
     * example constraints renders ai-constraints.ftl into constraints.js.
     */
    private void createAIFiles(Path destination) throws TorrotroException {
        Path folder = destination.resolve("config").resolve("ai");
        createFolder(folder);
        for(String itm: List.of("combi", "constraints", "bp-base")){
            Path destPath = folder.resolve(itm + ".js");
            String ftlName = "ai-" + itm + ".ftl";
            generateFtlPage(ftlName, destPath, Map.of());
            Main.log.fine(destPath.getFileName() + " generated.");
        }
    }

    private void createConfigFolder(Path destination) throws TorrotroException {
        Path folder = destination.resolve("config");
        createFolder(folder);
        createProvengoYmlFile(folder);
        try {
            // createDirectory, unlike createDirectories, fails if hooks already exists, and that
            // case is reported with its own message.
            Files.createDirectory(folder.resolve("hooks"));
        }  catch (FileAlreadyExistsException ex){
            throw new TorrotroException("File already exists, failed to create hooks folder: " + ex.getMessage(), ex);
        } catch (IOException ex) {
            throw new TorrotroException("Failed to create hooks folder: " + ex.getMessage(), ex);
        }
    }
    
    private void createProvengoYmlFile(Path destination  ){
        Path filePath = destination.resolve("provengo.yml");
        Map<String, Object> variables = new HashMap<>();
        generateFtlPage("provengoYaml.ftl", filePath , variables);
        Main.log.fine("provengo.yml generated.");
    }

    private void createSpecFolder(Path destination) throws TorrotroException {
        Path folder = destination.resolve("spec");
        Path jsFolder = folder.resolve("js");
        // spec is created before spec/js so the second emptiness check runs on a fresh folder;
        // hello-world.js is then written into js.
        createFolder(folder);
        createFolder(jsFolder);
        Map<String,Object> variables = new HashMap<>();
        generateFtlPage("hello-world.ftl", jsFolder.resolve("hello-world.js")  , variables);
        Main.log.fine("spec folder generated.");
    }

    private void createMetaSpecSpecFolder(Path destination) throws TorrotroException {
        Path folder = destination.resolve("meta-spec");
        createFolder(folder);
        Map<String,Object> variables = new HashMap<>();
        generateFtlPage("ensemble-code.ftl", folder.resolve("ensemble-code.js"), variables);
        generateFtlPage("script-writer.ftl", folder.resolve("script-writer.js"), variables);
        generateFtlPage("book-writer.ftl", folder.resolve("book-writer.js")   , variables);
        Main.log.fine("meta spec folder generated.");
    }

    private void createDataFolder(Path destination) throws TorrotroException {
        Path folder = destination.resolve("data");
        createFolder(folder);
        Map<String,Object> variables = new HashMap<>();
        generateFtlPage("data.ftl", folder.resolve("data.js"), variables);
    }

    /**
     * Accepts zero to thirty characters, each a word character (letter, digit or underscore) or a
     * space; for example "My Project 2" passes while "my-project" fails on the hyphen. An empty
     * line also matches the pattern, so the extra equals check does not change the result.
     */
    private boolean validProjectName(String projectName) {
        String regexProjectName = "[\\w ]{0,30}";
        if (!(projectName.matches(regexProjectName)) && (!projectName.equals(""))){
            return false;
        }
        return true;
    }

    /**
     * Trims only its local copy; callers trim again before mapping, so leading or trailing spaces
     * never change the outcome.
     */
    private boolean validBoolean(String input) {
        input = input.trim();
        return Stream.of("yes", "y", "no", "n","").anyMatch(input::equalsIgnoreCase);
    }

    /**
     * Opens the target with a buffered UTF-8 writer, which creates or truncates the file, then
     * renders the named template into it. Because the writer opens before the template is fetched,
     * a failure can leave an empty or partial file behind. Missing templates, write errors and
     * template errors are only logged, so creation continues with the next file and the caller
     * gets no signal.
     */
    private void generateFtlPage(String ftlPage, Path filePath, Map<String,Object> variables) {
        try (Writer out = Files.newBufferedWriter(filePath, charset)) {
            Template tpt = ftlCfg.getTemplate(ftlPage);
            Environment env = tpt.createProcessingEnvironment(variables, out);
            env.setOutputEncoding(charset.name());
            env.process();
        } catch (IOException ioEx) {
            Main.log.error("Error writing file").logError(ioEx);
        } catch (TemplateException ex) {
            Main.log.error("Error processing test suite index scenario template: ").logError(ex);
        }
    }
}
