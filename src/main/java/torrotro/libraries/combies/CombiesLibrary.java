/*
 * Finds .combi files in the project's combies source folder, reads each file's content and
 * generates script code that registers them with Combies. detectAndLoad stores the contents in
 * combiFileMap under indexed names and returns one generated source stage. preProcess publishes
 * each content as a global variable of that name, which is the name the generated code reads.
 * reset clears the map, after which preProcess does nothing; the singleton instance holds this
 * state between calls.
 */
package torrotro.libraries.combies;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import torrotro.bprogram.Actuator;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.bprogram.TorrotroBProgramBuilder;
import torrotro.configs.RunOptions;
import torrotro.libraries.TorrotroLibrary;

public class CombiesLibrary implements TorrotroLibrary{
	
	private static final String NAME = "combies";
	private static final CombiesLibrary INSTANCE = new CombiesLibrary();
	/**
	 * Maps generated names such as "___combi__1___" to file text; null until detectAndLoad finds
	 * files.
	 */
	public Map<String, String> combiFileMap;
	
	public static CombiesLibrary instance() {
		return INSTANCE;
	}
	
	@Override
	public String getName() {
		return NAME;
	}
	
	@Override
	public List<String> getCodeResources() {
		return List.of("libs/combiesLib.js");
	}
	
	@Override
	public void preProcess(TorrotroBProgram aBProg) {
		if(combiFileMap == null){
			return; // No combies files loaded.
		}
		// Each content becomes a global under its indexed name, the same name the generated code
		// passes to Combies.register.
		combiFileMap.forEach((fileName, fileContent) -> {
			aBProg.putInGlobalScope(fileName, fileContent);
		});
	}
	
	@Override
	public Optional<Actuator> getActuator(RunOptions aRunOptions) {
		return Optional.empty();
	}
	
	/**
	 * Detection needs a regular file whose name ends exactly in lowercase ".combi"; a missing
	 * folder counts as having none.
	 */
	private boolean hasCombiFilesInPath(Path aPath) throws IOException {
		if(!Files.exists(aPath)) {
			return false;
		}
		try (Stream<Path> dirFiles = Files.list(aPath)) {
			return dirFiles
					.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().endsWith(".combi"))
					 .findAny()
					 .isPresent();
		}
	}
	
	/**
	 * Unlike detection, this extension test ignores case, so a file named "A.COMBI" is collected
	 * here.
	 */
	private List<Path> getAllCombiFiles(Path aPath) {
		try (Stream<Path> dirFiles = Files.list(aPath)) {
			return dirFiles.filter(p -> p.getFileName().toString().toLowerCase().endsWith(".combi"))
						   .filter(path -> Files.isRegularFile(path))
						   .collect(Collectors.toList());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public List<TorrotroBProgramBuilder.BuildStage> detectAndLoad(RunOptions runOptions) throws IOException {
		Path combies = runOptions.getLocation(RunOptions.ProjectLocation.CombiesSourceFiles);
		if (hasCombiFilesInPath(combies)) {
			List<Path> filesNames = getAllCombiFiles(combies);
			// A fresh map on each load, so files from a previous load are dropped.
			combiFileMap = new HashMap<>();
			for (int i = 0; i < filesNames.size(); i++) {
				Path filePath = filesNames.get(i);
				try {
					String fileContent = Files.readString(filePath);
					// The index follows listing order: the second listed file becomes
					// "___combi__1___".
					String indexedName = "___combi__"+i+"___";
					combiFileMap.put(indexedName,fileContent );
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
			StringBuilder generatedCode = new StringBuilder("// @provengo summon combies \n");
			generatedCode.append("// @provengo summon combi \n");
			// For two files this emits "Combies.register(___combi__0___);" and "___combi__0___ =
			// undefined;", then the same lines for index 1, in HashMap iteration order rather than
			// file order.
			combiFileMap.forEach((fileName,fileContent) -> {
				generatedCode.append("Combies.register(").append(fileName).append(");\n");
				generatedCode.append(fileName).append(" = undefined; \n");
			});
			// All files share one stage; an empty list means the library was not detected.
			return List.of(new TorrotroBProgramBuilder.StringStage("generated combi source", generatedCode.toString()));
		}else{
			return Collections.emptyList();
		}
	}
	
	protected List<TorrotroBProgramBuilder.BuildStage> getBuildStages(Path combiesPath){
		try (Stream<Path> dirFiles = Files.list(combiesPath)) {
			return dirFiles.filter(p -> p.getFileName().toString().toLowerCase().endsWith(".combi"))
						   .filter(path -> Files.isRegularFile(path))
						   .map(filePath -> {
							try {
								return new TorrotroBProgramBuilder.StringStage("generated combi source", "//@provengo summon combies");
							} catch (Throwable cause) {
								throw new RuntimeException("While loading .combi file: " + cause.getMessage(), cause);
							}
						   })
						   .collect(Collectors.toList());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Dropping the map stops a later preProcess from publishing files from an earlier load.
	 */
	@Override
	public void reset() {
		this.combiFileMap = null;
	}

}
