package torrotro.bprogram;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.compress.utils.Lists;

import torrotro.ExitCode;
import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.configs.RunModeOption;
import torrotro.configs.RunOptions;
import torrotro.libraries.LibraryManager;
import torrotro.libraries.TorrotroLibrary;

/**
 * Creates a TorrotroBProgram that contains the injected resources.
 */
public class TorrotroBProgramBuilder {

    public static final String TORROTRO_ANNOTATION = "@torrotro";
    public static final String PROVENGO_ANNOTATION = "@provengo";
    /**
     * Known DSLs - in what files to search for them and where to load them from.
     */
    public static enum DSL {
        /**
         * A file whose lower-cased name ends with one of these suffixes turns on the DSL. For
         * example, "Main.Story.js" enables Storylines.
         */
        Storylines("dsls/storylines.js", "story.js", "plotlines.js"),
        StateMachines("libs/stateMachines.js", "states.js", "stateMachines.js");

        final Set<String> suffixes;
        final String path;

        DSL(String path, String... someSuffixes) {
            this.suffixes = Set.of(someSuffixes);
            this.path = path;
        }

        public String getPath() {
            return path;
        }

    }
    /**
     * Counter for default program names, which have the format ProvengoBProgram-X, where X is preincremented for
     * each new program.
     */
    private static int BPROG_COUNT = 0;
    /**
     * The full list of stages of the build.
     */
    private final List<BuildStage> buildStages = new ArrayList<>();
    /**
     * Callers add stages here. buildStages is filled from this list only once, on the first build,
     * with system, library and DSL resources placed first.
     */
    private final List<BuildStage> userSource = new ArrayList<>();
    private final Set<DSL> dslsInUse = EnumSet.noneOf(DSL.class);
    private final Set<TorrotroLibrary> librariesInUse = new HashSet<>();
    private String bprogramName;
    private int addedCnt = 0;
    private RunModeOption runMode;
    private final RunOptions runOptions;
    /**
     * This map is shared by all builders. It is refilled on every verifyDirStructure call, which
     * is harmless because each put writes the same value.
     */
    private static final EnumMap<RunOptions.ProjectLocation, String> sourcesLocations = new EnumMap<>(RunOptions.ProjectLocation.class);

    public TorrotroBProgramBuilder(RunOptions someOptions) {
        runOptions = someOptions;
    }

    public TorrotroBProgramBuilder() {
        this.runOptions = Main.getRunOptions();
    }

    private static void loadSourceLocation () {
        sourcesLocations.put(RunOptions.ProjectLocation.JsSourceFiles, ".js");
        sourcesLocations.put(RunOptions.ProjectLocation.BpmnSourceFiles, ".bpmn");
        sourcesLocations.put(RunOptions.ProjectLocation.CombiesSourceFiles, ".combi");
    }

    /**
     * The file must exist and be readable. Its content is not read here.
     */
    public TorrotroBProgramBuilder addFile(Path aPath) throws TorrotroException {
        if (!Files.exists(aPath)) {
            throw new TorrotroException("File " + aPath.toAbsolutePath() + " does not exist");
        }
        if (!Files.isReadable(aPath)) {
            throw new TorrotroException("File " + aPath.toAbsolutePath() + " is not readable (might be a permission issue)");
        }
        userSource.add(new PathStage(aPath));
        String name = aPath.getFileName().toString().toLowerCase();
        // Only the first matching DSL is enabled, even if the name matches suffixes from several
        // DSLs.
        outer:
        for (DSL dsl : DSL.values()) {
            for (String suffix : dsl.suffixes) {
                if (name.endsWith(suffix.toLowerCase())) {
                    dslsInUse.add(dsl);
                    break outer;
                }
            }
        }
        return this;
    }

    /**
     * Set the project folder containing the user's JS code.
     *
     * @param aPath the project folder.
     * @return this, for cascade calls.
     * @throws TorrotroException if any of the project's files could not be loaded.
     * @throws java.io.IOException
     *
     */
    public TorrotroBProgramBuilder setProjectDirectory(final Path aPath) throws TorrotroException, IOException {
        // Library-detected stages are added first, then the lib, data, source and meta-spec
        // folders in that order. The same order carries into the final build.
        for ( TorrotroLibrary library : LibraryManager.instance().getAll() ) {
            userSource.addAll( library.detectAndLoad(runOptions) );
        }

        List<String> messages;
        Path lib = runOptions.getLocation(RunOptions.ProjectLocation.Lib);
        // The lib and data folders are optional and are skipped when missing.
        messages = loadAllFilesInPath(lib, false);

        Path data = runOptions.getLocation(RunOptions.ProjectLocation.Data);
        messages.addAll(loadAllFilesInPath(data, false));

        Path source = runOptions.getLocation(RunOptions.ProjectLocation.JsSourceFiles);
        messages.addAll(loadAllFilesInPath(source, Files.exists(source)));

        // Meta-spec files are loaded in every run mode except Execute and Sample.
        if(loadMetaSpec()){
            Path metaSpec = runOptions.getLocation(RunOptions.ProjectLocation.MetaSpec);
            messages.addAll(loadAllFilesInPath(metaSpec, false));
        }

        // Per-file errors are gathered from all folders and reported together in one exception.
        if (!messages.isEmpty()) {
            throw new TorrotroException("Errors loading " + aPath + ":\n" + String.join(",", messages));
        }

        return this;
    }

    /**
     * setRunMode must be called before setProjectDirectory, or getRunMode().equals throws a
     * NullPointerException.
     */
    private boolean loadMetaSpec(){
        if(getRunMode().equals(RunModeOption.Execute)    ||
                        getRunMode().equals(RunModeOption.Sample) ) {
            return false;
        }
        return true;
    }

    /**
     * Only top-level regular files ending in ".js" (in any case) are loaded. They are sorted by
     * case-sensitive file name so the load order is repeatable, for example "Z.js" before "a.js".
     * If the folder is missing and isMandatory is true, Files.list throws an IOException.
     */
    private List<String> loadAllFilesInPath(Path aPath, boolean isMandatory) throws IOException {
        List<String> messages = Lists.newArrayList();
        if (!isMandatory && !Files.exists(aPath)) {
            return messages;
        }

        try (Stream<Path> dirFiles = Files.list(aPath)) {
            messages =
                    dirFiles.filter(p -> p.getFileName().toString().toLowerCase().endsWith(".js"))
                            .filter(path -> Files.isRegularFile(path))
                            .sorted(Comparator.comparing(file -> file.getFileName().toString()))
                            .map(p -> {
                                // An empty string marks success and is filtered out below. Only
                                // error messages remain in the list.
                                try {
                                    addFile(p);
                                    return "";
                                } catch (TorrotroException te) {
                                    return te.getMessage();
                                }
                            }).filter(s -> {
                        return s.length() > 0;
                    }).collect(Collectors.toList());
        }
        return messages;
    }

    /**
     * The first four checks halt the process with BadRequest. Missing sources are reported by
     * throwing MissingSourceFilesException, so a caller can catch that case.
     */
    public static void verifyDirStructure(RunOptions runOptions) throws TorrotroException {
        Path aPath = runOptions.getProjectPath();

        if (!Files.exists(aPath)) {
            Main.log.error("Directory " + aPath.toAbsolutePath() + " does not exist");
            Main.halt(ExitCode.BadRequest);
        }
        if (!Files.isDirectory(aPath)) {
            Main.log.error("Path " + aPath.toAbsolutePath() + " does not point to a directory");
            Main.halt(ExitCode.BadRequest);
        }

        //check that refactor took place, if not stop program
        Path oldYmlPath = aPath.resolve("provengo.yml");
        if (Files.exists(oldYmlPath)) {
            Main.log.error("provengo.yml file was detected at the top level of the project folder: "
                            + oldYmlPath.toAbsolutePath()+".\n"
                            + "This probably means the project uses an outdated structure, and needs to be updated.\n"
                            + "Please refer to the documentation for further details. http://docs.example/main/site/cli/0.9.5/project-structure.html");
            Main.halt(ExitCode.BadRequest);
        }

        //verify .yml exits in 'config'
        Path ymlPath = runOptions.getLocation(RunOptions.ProjectLocation.Config).resolve("provengo.yml");
        if(!Files.exists(ymlPath)){
                Main.log.error(
                        "Missing provengo.ymlfile in path: "+ ymlPath.getParent().toAbsolutePath() +", please check again if this is Provengo project folder.");
                Main.halt(ExitCode.BadRequest);
        }

        // verify basic structure exists.
        boolean hasSourceFiles = sourceFoldersContainsSourceFiles(runOptions);
        // One file of any kind (.js, .bpmn or .combi) in its matching folder is enough to pass
        // this check.
        if (!hasSourceFiles) {
            throw new MissingSourceFilesException(aPath.toAbsolutePath().toString());
        }
    }

    /**
     * Add a build stage for runnning
     *
     * @param aStage A new build stage.
     * @return the current builder, for convenient chaining.
     */
    public TorrotroBProgramBuilder add(BuildStage aStage) {
        userSource.add(aStage);
        return this;
    }

    /**
     * Add a JavaScript source to the build as a string chunk. Such sources do not have any metadata records, such as
     * 'filename' or 'path'. Also, BPjs _may_ show this string in an error message.
     *
     * @param source a JavaScript piece.
     * @return this, for cascade calls.
     */
    public TorrotroBProgramBuilder addString(String source) {
        // The counter is pre-incremented, so the first string chunk is named "Added source #1".
        userSource.add(new StringStage("Added source #" + (++addedCnt), source));
        return this;
    }

    /**
     * Loads a JavaScript file (or any other text file) from the class path, and adds it to the mix.
     *
     * @param resourceName path to the resource on the class path
     * @return this, for cascade calls.
     */
    public TorrotroBProgramBuilder addResource(String resourceName) {
        userSource.add(new ResourceStage(resourceName));
        return this;
    }

    /**
     * Creates a TorrotroBProgram and returns it.
     *
     * @return a new TorrotroBProgram to be run.
     */
    public TorrotroBProgram build() throws TorrotroException {
        // Stages are loaded only while buildStages is empty. Later build() calls reuse that list
        // and the current library set, and stages added after the first build are not included.
        if (firstBuild()) {
            loadAllStages();
        }

        // The counter is static and shared by every builder. The first unnamed program is
        // "ProvengoBProgram-1", the next "ProvengoBProgram-2".
        TorrotroBProgram product = new TorrotroBProgram(buildStages, (bprogramName == null ? "ProvengoBProgram-" + (++BPROG_COUNT) : bprogramName));
        // Every program built here shares the single prioritized selection strategy instance.
        product.setEventSelectionStrategy(TorrotroPrioritizedEss.get());
        librariesInUse.forEach(l -> l.preProcess(product));
        return product;

    }

    /**
     * @return true of no code has been loaded for this build yet.
     */
    public boolean firstBuild() {
        return buildStages.isEmpty();
    }

    /**
     * If this is the first build (see {@link #firstBuild()}, loads all code for the first time, scanning for imports and
     * such along the way, and adding those to our list of things.
     */
    private void loadAllStages() throws TorrotroException {
        // Errors from every pass are collected here and thrown together at the end.
        List<String> errors = new ArrayList<>();

        ProgramLoader programLoader = new ProgramLoader(errors);
        List<BuildStageVisitor> passes = List.of(programLoader, new PragmaScanner(errors));

        passes.forEach(op -> {
            userSource.forEach(s -> s.accept(op));
        });

        orderBuildStages();
        // The loader runs again over the full ordered list, so the system, library and DSL
        // resources added during ordering are handled too.
        buildStages.forEach(bs -> bs.accept(programLoader));

        if (!errors.isEmpty()) {
            throw new TorrotroException("Errors during build: " + String.join("\n", errors));
        }
    }

    /**
     * Puts all libs, dsls and builtin system libs before the user's code.
     */
    private void orderBuildStages() {
        // bp-base always comes first, then libraries, then DSLs, then user code. Library order
        // follows HashSet iteration and is not fixed. DSLs follow enum declaration order, so
        // Storylines comes before StateMachines.
        buildStages.add(new ResourceStage("dsls/bp-base.js"));

        for (TorrotroLibrary library : librariesInUse) {
            library.getCodeResources().stream().map(ResourceStage::new).forEach(this::addBuildStage);
        }

        for (DSL dsl : dslsInUse) {
            addBuildStage(new ResourceStage(dsl.getPath()));
        }

        buildStages.addAll(userSource);
    }

    private void addBuildStage(ResourceStage resourceStage) {
        // System resources are de-duplicated by name. User stages are appended as they are,
        // duplicates included.
        if (buildStages.stream().noneMatch(x -> x.getName().equals(resourceStage.getName()))) {
            buildStages.add(resourceStage);
        }
    }

    /**
     * The check stops at the first folder that has a matching file. A folder that cannot be listed
     * is logged and counts as having no files.
     */
    private static boolean sourceFoldersContainsSourceFiles(RunOptions runOptions) {
        loadSourceLocation();
        return sourcesLocations
                        .keySet()
                        .stream()
                        .anyMatch(source -> {
                            String suffix =  sourcesLocations.get(source);
                            Path sourcePath = runOptions.getLocation(source);
                            try {
                                return isAnySourceFilesExist(sourcePath, suffix);
                            } catch (IOException e) {
                                Main.log.warn(String.format("An error occurred while trying to verify that there are source files on %s path because: %s", sourcePath.toAbsolutePath().normalize(), e.getMessage()));
                            }
                            return false;
                        });
    }

    private static boolean isAnySourceFilesExist(Path sourcePath, String suffix) throws IOException {
        if (!Files.exists(sourcePath)) {
            return false;
        }
        try (Stream<Path> folderContent = Files.list(sourcePath)) {
            // Only the folder's top level is checked. Lower-casing uses Locale.ROOT, so ".JS"
            // matches ".js" in any default locale.
            return folderContent.anyMatch(f -> f.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(suffix));
        }
    }

    /**
     * Add a library to the build.
     *
     * @param aLibrary the library to add.
     * @return this for cascading
     */
    public TorrotroBProgramBuilder add(TorrotroLibrary aLibrary) {
        librariesInUse.add(aLibrary);
        return this;
    }

    /**
     * Add a DSL to the build.
     *
     * @param aDsl DSL to add.
     * @return this for cascading
     */
    public TorrotroBProgramBuilder add(DSL aDsl) {
        dslsInUse.add(aDsl);
        return this;
    }

    /**
     * The {@link #build()} step creates a new TorrotroBProgram, a subclass of BProgram. Each program has a name, that can
     * be (optionally) set with this method.
     *
     * @return the name, if set. Null otherwise.
     */
    public String getBProgramName() {
        return bprogramName;
    }

    /**
     * The {@link #build()} step creates a new TorrotroBProgram, a subclass of BProgram. Each program has a name, that can
     * be set with this method.
     *
     * @param bprogramName the name to set, previous name is overriden. Can be null, in which case a default naming sheme
     *                     is used.
     * @return this, for cascade calls.
     */
    public TorrotroBProgramBuilder setBProgramName(String bprogramName) {
        this.bprogramName = bprogramName;
        return this;
    }

    public RunModeOption getRunMode() {
        return runMode;
    }

    public TorrotroBProgramBuilder setRunMode(RunModeOption runMode) {
        this.runMode = runMode;
        return this;
    }

    /**
     * @return the set of all known DSLs in use.
     */
    public Set<DSL> getDslsInUse() {
        return dslsInUse;
    }

    /**
     * @return the set of all Torrotro libraries in use.
     */
    public Set<TorrotroLibrary> getLibrariesInUse() {
        return librariesInUse;
    }

    /**
     * "Pragma" is a term in C-like languages - usually single-line instructions that effect compilation rather than
     * runtime. We borrow this term for comment lines (starting with // or /*) containing an annotation, such as
     *
     * <pre>
     *   //@provengo summon libraryName
     * </pre>
     *
     * This building block scans the content of all build stages for such commands.
     */
    class PragmaScanner implements BuildStageVisitor {

        /**
         * Errors are added to the list shared with the other build passes, not thrown here.
         */
        private final List<String> errorList;

        public PragmaScanner(List<String> errorList) {
            this.errorList = errorList;
        }

        @Override
        public void visit(StringStage sts) {
            scanForDirectives(sts.getContentCache());
        }

        @Override
        public void visit(ResourceStage rss) {
            scanForDirectives(rss.getContentCache());
        }

        @Override
        public void visit(PathStage ps) {
            scanForDirectives(ps.getContentCache());
        }

        void scanForDirectives(String input) {
            // Input is split on "\n". A trailing "\r" from CRLF files is removed by trim().
            try (Scanner lineMaker = new Scanner(input).useDelimiter("\n")) {
                while (lineMaker.hasNext()) {
                    String line = lineMaker.next().trim();
                    if (line.startsWith("//") || line.startsWith("/*")) {
                        // The annotation must be followed by a space, so "@provengo" at the very
                        // end of a line is ignored. A line that contains both annotations is
                        // handled twice.
                        if (line.toLowerCase().contains(TORROTRO_ANNOTATION+" ")) {
                            Main.log.info("@torrotro is deprecated, please change to @provengo");
                            directiveFound(line,TORROTRO_ANNOTATION);
                        }
                        if (line.toLowerCase().contains(PROVENGO_ANNOTATION+" ")) {
                            directiveFound(line,PROVENGO_ANNOTATION);
                        }
                    }
                }
            }
        }

        private void directiveFound(String line, String annotation) {
            int loc = line.toLowerCase().indexOf(annotation);
            line = line.substring(loc);
            int endOfCmt = line.indexOf("*/");  // remove "embedded" comments.
            if (endOfCmt > -1) {
                line = line.substring(0, endOfCmt);
            }
            Scanner directiveScn = new Scanner(line);
            directiveScn.next(); // burn off the annotation
            String directive = directiveScn.hasNext() ? directiveScn.next() : "";
            String args = directiveScn.hasNext() ? directiveScn.nextLine().trim() : "";
            if ("summon".equalsIgnoreCase(directive)) {
                TorrotroLibrary lib = LibraryManager.instance().get(args);
                if (lib == null) {
                    errorList.add("Cannot find library '" + args + "'");
                } else {
                    add(lib);
                }
            } else {
                // Any directive other than "summon", including an empty one, is recorded as an
                // error.
                errorList.add("Invalid summon, unknown directive: '" + directive + "' in: " + line);
            }
        }

    }

    /**
     * A stage in the build - it can be a JavaScript file, a resource to load, or a string of code.
     */
    public static abstract class BuildStage {

        private final String name;
        /**
         * Cache of actual JavaScript content.
         */
        private String contentCache;

        public BuildStage(String name) {
            this.name = name;
        }

        abstract void accept(BuildStageVisitor v);

        public String getName() {
            return name;
        }

        /**
         * This is null until set. StringStage sets it at construction, while resource and path
         * stages rely on setContentCache being called later.
         */
        public String getContentCache() {
            return contentCache;
        }

        public void setContentCache(String contentCache) {
            this.contentCache = contentCache;
        }
    }

    public static class StringStage extends BuildStage {

        public StringStage(String name, String source) {
            super(name);
            setContentCache(source);
        }

        @Override
        public void accept(BuildStageVisitor v) {
            v.visit(this);
        }

    }

    /**
     * The name is a class-path resource path, and it is what addBuildStage uses to detect
     * duplicates.
     */
    static class ResourceStage extends BuildStage {

        public ResourceStage(String name) {
            super(name);
        }

        @Override
        public void accept(BuildStageVisitor v) {
            v.visit(this);
        }

    }

    /**
     * The stage name is the path's string form, exactly as given by the caller.
     */
    static class PathStage extends BuildStage {

        public final Path path;

        public PathStage(Path aPath) {
            super(aPath.toString());
            this.path = aPath;
        }

        @Override
        public void accept(BuildStageVisitor v) {
            v.visit(this);
        }
    }

    /**
     * Visitor callback, to "visit" a build stage and execute user defined actions.
     */
    interface BuildStageVisitor {

        /**
         * Each visitor must handle all three stage kinds, since every build pass walks mixed
         * lists.
         */
        void visit(StringStage sts);

        void visit(ResourceStage rss);

        void visit(PathStage ps);

    }

}
