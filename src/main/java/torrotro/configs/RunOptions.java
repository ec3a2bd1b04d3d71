/*
 * Builds the run configuration by loading values into a Config in a fixed order: parsed
 * command-line arguments (with custom key=value pairs), then PROVENGO_ environment variables, then
 * the YAML file named by the CONFIG key, which is skipped for the Create command. Config.addValue
 * decides which source wins a clash. After loading, enum-valued keys are checked, an output format
 * is set per command, and a deprecated key is mapped. The remaining methods read typed values and
 * derive project paths from the project root.
 */
package torrotro.configs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.sourceforge.argparse4j.inf.Namespace;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

import torrotro.ExitCode;
import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.configs.Config.Keys;
import torrotro.spacegraph.graphviz.GvGraph;
import torrotro.util.StringUtils;

public class RunOptions {

	public static final int DEFAULT_MAX_DEPTH = 60;
	public static final String PROVENGO_ENV_PREFIX = "PROVENGO_";
	public static final String CONFIG_FILE_NAME = "provengo.yml";
	private Config config;

	/**
	 * Uses strict mode and exits on a parse failure.
	 */
	public RunOptions(String[] args) throws TorrotroException {
		configure(args,false,true);
	}

	public RunOptions(String[] args,boolean isLenient,boolean exitOnFail) throws TorrotroException {
		configure(args,isLenient,exitOnFail);
	}

	/**
	 * The order matters: the YAML path and profile are read from values set by the earlier steps,
	 * so the file must be read after the command line and environment.
	 */
	protected void configure(String[] args,boolean isLenient,boolean exitOnFail) throws TorrotroException {
		Main.log.pushStage("CONFIG");
		config = new Config();
		setCommandlineParameter(args,isLenient,exitOnFail);
		setEnvironmentVariable();
		// get throws IllegalStateException if no command was set.
		if (!get(Keys.COMMAND,RunModeOption.class).equals(RunModeOption.Create)) {
			readYamlConfigurationFile();
		}
		validateEnumAttributes();
		setFormatValues();
		handleDeprecatedKeys();
	}

	/**
	 * The deprecated value is copied only while SAMPLE_OVERWRITE still holds its default, so an
	 * explicit overwrite setting is kept.
	 */
	private void handleDeprecatedKeys() {
		if (config.get(Keys.DELETE_PREVIOUS,boolean.class).isEmpty()) {
			return;
		}
		Main.log.warn(Keys.DELETE_PREVIOUS.getLabel() + " is deprecated. Please use --overwrite or sample.overwrite instead.");
		if (isDefaultValue(Keys.SAMPLE_OVERWRITE)) {
			config.overwriteValue(Keys.SAMPLE_OVERWRITE,config.get(Keys.DELETE_PREVIOUS,boolean.class).get());
		}
	}

	private void setCommandlineParameter(String[] args,boolean isLenient,boolean exitOnFail) throws TorrotroException {
		ArgsParser argsParser = new ArgsParser();
		Namespace namespace = argsParser.parse(args,exitOnFail);
		// A null namespace means parsing failed without exiting the process.
		if (namespace == null) {
			throw new TorrotroException("Invalid arguments");
		}
		Map<String, Object> attributes = handleCustomValues(namespace.getAttrs());
		config.addValues(attributes);
	}

	/**
	 * Each custom entry is split at its first "=" only, and the right side is parsed as a YAML
	 * scalar. For example, "n=5" stores the Integer 5 under "n", and "a=b=c" stores the string
	 * "b=c" under "a". Entries with no "=" are dropped. The custom list itself is removed from the
	 * map.
	 */
	private Map<String, Object> handleCustomValues(Map<String, Object> attrs) {
		String custom = Keys.CUSTOM.getLabel();
		if (attrs.containsKey(custom) && attrs.get(custom) != null) {
			List<String> customValues = (List<String>) attrs.get(custom);
			customValues.forEach(value -> {
				String[] keyValue = value.split("=", 2); // the value may hold "=" too
				if (keyValue.length == 2) {
					attrs.put(keyValue[0],new Yaml(new SafeConstructor(new LoaderOptions())).load(keyValue[1]));
				}
			});
			attrs.remove(custom);
		}
		return attrs;
	}

	private void setEnvironmentVariable() {
		Map<String, String> environmentVariable = getSystemEnvironment();
		environmentVariable.forEach((key, value) -> {
			// Example: PROVENGO_SAMPLE_OVERWRITE becomes the key "SAMPLE.OVERWRITE". Underscores
			// turn into dots, and the case is left as it is.
			if (key.startsWith(PROVENGO_ENV_PREFIX)) {
				String configKey = key.substring(PROVENGO_ENV_PREFIX.length());
				configKey = configKey.replaceAll("_",".");
				config.addValue(configKey,value);
			}
		});
	}

	protected Map<String, String> getSystemEnvironment() {
		return System.getenv();
	}

	/**
	 * Each of these commands adds a fixed format value through Config.addValue. Other commands add
	 * nothing.
	 */
	private void setFormatValues() {
		RunModeOption command = config.get(Keys.COMMAND,RunModeOption.class).orElse(null);
		if (command != null) {
			switch (command) {
				case Analyze:
					// Fall through
				case GenScripts:
					config.addValue(Keys.FORMAT,"json");
					break;
				case Combi:
					config.addValue(Keys.FORMAT,"gv");
					break;
				case GenTestBook:
					config.addValue(Keys.FORMAT,"html");
					break;
			}
		}
	}

	/**
	 * Maps each enum-checked key to the allowed strings, taken from the enum constants' toString.
	 */
	public static Map<Keys, String[]> getConfigEnumMap() {
		String[] reportTypeOptions = Arrays.stream(ReportTypeOption.values()).map(Object::toString).toArray(String[]::new);
		String[] seleniumBrowserTypes = Arrays.stream(SeleniumBrowserTypes.values()).map(Object::toString).toArray(String[]::new);
		String[] rankDir = Arrays.stream(GvGraph.RankDir.values()).map(Object::toString).toArray(String[]::new);
		return Map.of(
				Keys.REPORT_TYPE,reportTypeOptions,
				Keys.SELENIUM_BROWSER,seleniumBrowserTypes,
				Keys.LAYOUT,rankDir
		);
	}

	private void readYamlConfigurationFile() throws BadConfigurationException {
		Path configFilePath = getConfigPath();
		var fileName = configFilePath.getFileName().toString();
		try {
			// A missing or zero-byte file is ignored rather than treated as an error.
			if (!Files.exists(configFilePath) || Files.size(configFilePath) == 0) {
				return;
			}
			try (BufferedReader inputStream = Files.newBufferedReader(configFilePath,StandardCharsets.UTF_8)) {
				// A root that is not a mapping, such as a YAML list, throws ClassCastException
				// here, which is reported as an invalid dictionary.
				var load = (Map<String, Object>) (new Yaml(new SafeConstructor(new LoaderOptions())).load(inputStream));
				if (load != null) { // null: the file holds only comments, so it is as empty
					config.addValues(getYamlProperties(load));
				}
			} catch (IOException e) {
				throw e;
			}
		} catch (IOException | YAMLException e) {
			throw new BadConfigurationException(fileName,e.getMessage());
		} catch (BadConfigurationException e) { //Re-throw bad configurations
			e.setFilePath(fileName);
			throw e;
		} catch (ClassCastException e) {
			throw new BadConfigurationException(fileName,fileName + " is not a valid YAML dictionary.");
		}
	}

	/**
	 * A relative path is resolved against the project root, so "provengo.yml" becomes
	 * <root>/provengo.yml.
	 */
	private Path getConfigPath() {
		var configPath = getOptional(Keys.CONFIG,String.class)
				.map((String s) -> Path.of(s))
				.orElseThrow(() -> new RuntimeException("Configuration path not found."));
		if (!configPath.isAbsolute()) {
			return getLocation(ProjectLocation.Root).resolve(configPath);
		}
		return configPath;
	}

	/**
	 * Parse the yml config file, mapping yaml attribute to a map. For the nested yml file attributes, the key name
	 * will be a string representation, concatenating the parent's
	 * e.g.
	 * product:
	 * id: 100
	 * Will be found as { "product.id" => 100 }
	 *
	 * @param yaml - the yaml file as a map
	 * @return key values list mapping the given yaml
	 * @throws BadConfigurationException
	 */
	private Map<String, Object> getYamlProperties(Map<String, Object> yaml) throws BadConfigurationException {
		// A "version" key must be present, but its value is never checked.
		if (!yaml.containsKey("version")) {
			throw new BadConfigurationException(null,"Configuration format version number is missing");
		}
		Map<String, Object> output = new HashMap<>(yaml);
		output.remove("version");
		output.remove("profiles");
		// The base keys are flattened first, and the chosen profile's flattened keys are laid over
		// them, so profile values replace base values with the same dotted key.
		output = flattenYaml(output,"");
		Optional<String> profile = getOptional(Keys.PROFILE,String.class);
		if (profile.isPresent()) {
			Map<String, Object> profileValues = getYamlProfile(yaml,profile.get(),new LinkedList<>());
			Map<String, Object> flattenProfileValues = flattenYaml(profileValues,"");
			output.putAll(flattenProfileValues);
		}
		return output;
	}

	/**
	 * The match uses String equals, so it is case-sensitive, and a non-string YAML value such as a
	 * number never matches. Any mismatch logs the allowed options and halts with BadRequest.
	 */
	private void validateEnumAttributes() {
		Map<Keys, String[]> enums = getConfigEnumMap();
		for (var keyEnum : enums.keySet()) {
			String[] valuesOfEnum = enums.get(keyEnum);
			var userInput = config.get(keyEnum,Object.class).orElse(null);
			if (userInput != null && Arrays.stream(valuesOfEnum).noneMatch(userInput::equals)) {
				var options = StringUtils.listToString(List.of(valuesOfEnum));
				Main.log.error("Invalid parameters, " + keyEnum.getLabel() + ": " + userInput + ". please choose from this options: " + options);
				Main.halt(ExitCode.BadRequest);
			}
		}
	}

	/**
	 * Nested maps are recursed with a prefix built from the key plus a dot, so {product: {id:
	 * 100}} yields "product.id" → 100. Scalars are added with putIfAbsent, while nested results
	 * are added with putAll and can replace an entry.
	 */
	private Map<String, Object> flattenYaml(Map<String, Object> originalMap,String keyPrefix) {
		Map<String, Object> output = new HashMap<>();
		for (var key : originalMap.keySet()) {
			Object value = originalMap.get(key);
			if (value instanceof Map) {
				output.putAll(flattenYaml((Map<String, Object>) value,keyPrefix + key + "."));
			} else {
				output.putIfAbsent(keyPrefix + key,value);
			}
		}
		return output;
	}

	/**
	 * Resolves a profile with its chain of parents, with the child overriding the parent key by
	 * key. Example: base {a: 1, b: 2} and ci {parent: base, a: 3} give {a: 3, b: 2}. A profile
	 * without a parent is returned unflattened, and the caller flattens it. A missing "profiles"
	 * section acts as empty, so any profile name is then reported as missing.
	 */
	private Map<String, Object> getYamlProfile(Map<String, Object> yaml,String profile,List<String> parents) throws BadConfigurationException {
		var parent = "parent";
		try {
			var profiles = (Map<String, Object>) yaml.getOrDefault("profiles",Map.of());
			var profileProperties = Optional.ofNullable((Map<String, Object>) profiles.get(profile))
					.orElseThrow(() -> new BadConfigurationException(null,"profile " + profile + " is missing."));
			Map<String, Object> output;
			if (profileProperties.containsKey(parent)) {
				// parents collects every profile visited on this chain, so a cycle such as a→b→a,
				// or a profile naming itself, is caught before the recursion repeats.
				parents.add(profile);
				var currentParent = ((String) profileProperties.get(parent));
				validateNonCyclicParents(parents,currentParent);
				output = flattenYaml(getYamlProfile(yaml,currentParent,parents),""); // merged key by key, not section by section
				// This removes "parent" from the loaded YAML map itself, so it is not copied into
				// the output as a setting.
				profileProperties.remove(parent);
				output.putAll(flattenYaml(profileProperties,""));
			} else {
				output = profileProperties;
			}
			return output;
		} catch (ClassCastException e) {
			throw new BadConfigurationException(null,"Profiles section structure is invalid");
		}
	}

	private void validateNonCyclicParents(List<String> parents,String currentParent) throws BadConfigurationException {
		if (parents.contains(currentParent)) {
			throw new BadConfigurationException(null,String.format("Dependency cycle was detected. Parent %s was already in used, parents list :%s",currentParent,parents));
		}
	}

	public <T> Optional<T> getOptional(Keys key,Class<T> classType) {
		return config.get(key.getLabel(),classType);
	}

	public <T> Optional<T> getOptional(String key,Class<T> classType) {
		return config.get(key,classType);
	}

	public <T> T get(Keys key,Class<T> classType) {
		return get(key.getLabel(),classType);
	}

	/**
	 * The error message shows the key with underscores turned into hyphens, in the style of a
	 * command-line flag.
	 */
	public <T> T get(String key,Class<T> classType) {
		return config.get(key,classType).orElseThrow(() -> new IllegalStateException("Unspecified configuration parameter " + key.replaceAll("_","-")));
	}

	public boolean isDefaultValue(Keys key) {
		return config.isDefaultValue(key);
	}

	public Set<String> getConfiguredKeys() {
		return config.getKeys();
	}

	/////////////////////////////////////////////////
	//  Commonly Used config utilities

	public Path getProjectPath() {
		// Returns an absolute, normalized path, or null when no project path is configured.
		var file = config.get(Keys.PROJECT_PATH,File.class);
		return file
				.map((File f) -> f.toPath().toAbsolutePath().normalize())
				.orElse(null);
	}

	/**
	 * The suffix is the file extension for the source-file locations and an empty string for all
	 * others.
	 */
	public enum ProjectLocation {
		Root,
		Config,
		Spec,
		MetaSpec,
		Lib,

		Data,
		Products,
		Internal,
		RunSource,
		Reports,
		TestBook,
		TestScript,

		Artifacts,
		ScriptsLogs,
		BpmnSourceFiles(".bpmn"),
		CombiesSourceFiles(".combi"),
		JsSourceFiles(".js");

		private final String suffix;

		ProjectLocation(String suffix) {
			this.suffix = suffix;
		}

		ProjectLocation() {
			this.suffix = "";
		}

		public String getSuffix() {
			return suffix;
		}
	}

	/**
	 * Every location except Root is built by resolving a fixed folder name against a parent
	 * location, so each one needs a project path. Example: ScriptsLogs resolves to
	 * <root>/products/internal/artifacts/scripts-logs.
	 */
	public Path getLocation(ProjectLocation loc) {
		switch (loc) {
			case Root:
				return getProjectPath();
			case MetaSpec:
				return getLocation(ProjectLocation.Root).resolve("meta-spec");
			case Products:
				return getLocation(ProjectLocation.Root).resolve("products");
			case Spec:
				return getLocation(ProjectLocation.Root).resolve("spec");
			case Data:
				return getLocation(ProjectLocation.Root).resolve("data");
			case Config:
				return getLocation(ProjectLocation.Root).resolve("config");
			case Lib:
				return getLocation(ProjectLocation.Root).resolve("lib");

			case Internal:
				return getLocation(ProjectLocation.Products).resolve("internal");
			case RunSource:
				return getLocation(ProjectLocation.Products).resolve("run-source");
			case Reports:
				return getLocation(ProjectLocation.Products).resolve("reports");
			case TestBook:
				return getLocation(ProjectLocation.Products).resolve("test-book");
			case TestScript:
				return getLocation(ProjectLocation.Products).resolve("test-scripts");

			case Artifacts:
				return getLocation(ProjectLocation.Internal).resolve("artifacts");

			case ScriptsLogs:
				return getLocation(ProjectLocation.Artifacts).resolve("scripts-logs");
			case BpmnSourceFiles:
				return getLocation(ProjectLocation.Spec).resolve("bpmn");
			case CombiesSourceFiles:
				return getLocation(ProjectLocation.Spec).resolve("combies");
			case JsSourceFiles:
				return getLocation(ProjectLocation.Spec).resolve("js");
		}
		throw new IllegalArgumentException("Unknown project location " + loc);
	}

	public boolean isWaitForExternalEvents() {
		return false;
	}

	public Set<String> getOutputFormats() {
		Optional<String> raw = config.get(Keys.FORMAT,String.class);
		try {
			if (raw.isEmpty()) {
				return Collections.emptySet();
			}
			// Formats are joined with "+" and are lowercased and trimmed. "JSON + gv" gives {json,
			// gv}. The -1 limit keeps empty parts, so "json+" gives {json, ""}.
			String[] comps = raw.get().toLowerCase().split("\\+",-1);
			return Arrays.stream(comps)
					.map(String::trim)
					.collect(Collectors.toSet());

		} catch (Exception e) {
			throw new IllegalStateException("Illegal --format argument: " + raw.orElse("of raw"));
		}
	}

	public Optional<Path> getDestination() {
		var file = config.get(Keys.OUTPUT_FILE,File.class);
		return file.map(File::toPath);
	}

	/**
	 * A relative destination is resolved against the project root. If the destination is an
	 * existing directory, the default file name is appended; with no destination, defaultFilePath
	 * is used. Example: an output of "out", when it is a directory, with a default of
	 * /tmp/report.html gives <root>/out/report.html.
	 */
	public Path getDestinationFilePath(Path defaultFilePath) {
		String defaultFileName = defaultFilePath.getFileName().toString();
		return getDestination()
				.map((Path p) -> p.isAbsolute() ? p : getProjectPath().resolve(p))
				.map((Path p) -> Files.isDirectory(p) ? p.resolve(defaultFileName) : p)
				.orElse(defaultFilePath)
				.normalize();
	}

	public Path adjustPathToProject(Path resPath) {
		if (!resPath.isAbsolute()) {
			resPath = getProjectPath().resolve(resPath);
		}
		return resPath.normalize();
	}


	/**
	 * A path that still holds its default value is placed under the run-source folder, while a
	 * path the user supplied is resolved against the project root.
	 */
	public Path getRunSourceFilePath(Keys key) {
		return getOptional(key,String.class)
				.map((String s) -> Path.of(s))
				.map((Path p) -> {
					if (isDefaultValue(key)) {
						return getLocation(ProjectLocation.RunSource).resolve(p);
					}
					return adjustPathToProject(p);
				})
				.orElse(null);
	}

	public Path getHighlightFileName() {
		// Path.resolve returns an absolute value unchanged and places a relative one under the
		// project root.
		return config.get(Keys.HIGHLIGHT_FILE,String.class)
				.map((String x) -> getProjectPath().resolve(x))
				.orElse(null);
	}
}
