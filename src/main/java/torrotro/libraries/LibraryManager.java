package torrotro.libraries;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import torrotro.libraries.bpmn.BpmnLibrary;
import torrotro.libraries.cli.CLILibrary;
import torrotro.libraries.combies.CombiLibrary;
import torrotro.libraries.combies.CombiesLibrary;
import torrotro.libraries.control.ControlLibrary;
import torrotro.libraries.rest.RESTLibrary;
import torrotro.libraries.runtimevalues.RuntimeValuesLibrary;
import torrotro.libraries.selenium.SeleniumLibrary;
import torrotro.libraries.tn5250.Tn5250Library;

/**
 * Knows every library, each by the name a summon line gives it. Holds one instance of each library.
 */
public class LibraryManager {

    /**
     * Created eagerly, with all the libraries, when the class loads.
     */
    private static final LibraryManager INSTANCE = new LibraryManager();

    /**
     * Linked, so getAll lists the libraries in the order they are put here.
     */
    private final Map<String, TorrotroLibrary> libraries = new LinkedHashMap<>();

    private LibraryManager() {
        // bpmn and combies come from their own instance() methods. The others are created once,
        // here.
        libraries.put("bpmn", BpmnLibrary.instance());
        libraries.put("combies", CombiesLibrary.instance());
        libraries.put("combi", new CombiLibrary());
        libraries.put("selenium", new SeleniumLibrary());
        libraries.put("rest", new RESTLibrary());
        libraries.put("cli", new CLILibrary());
        libraries.put("control", new ControlLibrary());
        libraries.put("tn5250", new Tn5250Library());
        libraries.put("runtimevalues", new RuntimeValuesLibrary());
    }

    public static LibraryManager instance() {
        return INSTANCE;
    }

    public Collection<TorrotroLibrary> getAll() {
        // A read-only view. The map changes only in the constructor.
        return Collections.unmodifiableCollection(libraries.values());
    }

    /**
     * @param summonName the library's name in a summon line, in any case.
     * @return the library, or null when no library has that name.
     */
    public TorrotroLibrary get(String summonName) {
        // Surrounding spaces and case are ignored, so " Combi " finds "combi". Locale.ROOT keeps
        // the lower-casing independent of the default locale.
        return summonName == null ? null : libraries.get(summonName.trim().toLowerCase(Locale.ROOT));
    }

}
