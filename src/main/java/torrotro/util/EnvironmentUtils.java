/*
 * Finds external command-line programs, chiefly Graphviz's dot, and runs or opens things through
 * the operating system. Elsewhere than Windows, searchCliCommand checks each PATH entry in order
 * and returns the first directory holding the name. On Windows, searchCliCommandWindows takes the
 * first PATH entry whose text contains the program name, else the program's bin folder under
 * ProgramFiles and then ProgramFiles(x86), and appends ".exe". execCommand returns a process's
 * standard output as one string, and openFile hands a file either to the desktop's default handler
 * or, through execCommand, to a named browser.
 */
package torrotro.util;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.Scanner;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.exec.OS;

import torrotro.Main;

public class EnvironmentUtils {

    /**
     * Searches the PATH for the given command
     * @param commandName
     * @return
     */
    public static Optional<Path> searchCliCommand (String commandName){
        // The name is resolved against each entry and tested only with Files.exists, so any file
        // or directory of that name matches, and PATH order decides between several.
        return getEnvironmentPath().map(s->Paths.get(s))
            .filter(path->Files.exists(path.resolve(commandName)))
            .findFirst().map(p -> p.resolve(commandName));
    }

    public static Optional<Path> searchCliCommandWindows(String program, String commandName){
        // The match is a case-sensitive substring test on the whole entry, so an entry such as
        // C:\Program Files\Graphviz\bin matches "Graphviz"; the entry is not checked for the
        // command itself.
        Optional<String> environmentPath = getEnvironmentPath().filter(x->x.contains(program)).findFirst();

        Optional<Path> cliPath = environmentPath.isPresent()? environmentPath.map(s -> Paths.get(s)) : getDefaultWindowsProgramPath(program);

        // The ".exe" path is built but never checked for existence here.
        return cliPath.map(p -> p.resolve(commandName+".exe"));
    }

    private static Optional<Path> getDefaultWindowsProgramPath(String program){
        Optional<Path> programDefaultPath64bit = getProgramBinPath(program, "ProgramFiles");
        Optional<Path> programDefaultPath32bit = getProgramBinPath(program, "ProgramFiles(x86)");

        // The 64-bit location wins when both folders exist.
        return programDefaultPath64bit.isPresent() ? programDefaultPath64bit : programDefaultPath32bit;
    }

    private static Optional<Path> getProgramBinPath(String program, String programFiles){

        String programFile = System.getenv().get(programFiles);
        if (programFile == null) // e.g. no ProgramFiles(x86) on a 32-bit Windows
            return Optional.empty();

        // For example, ProgramFiles=C:\Program Files and program Graphviz give C:\Program
        // Files\Graphviz\bin.
        Path programPath = Path.of(programFile).resolve(program).resolve("bin");

        return Optional.ofNullable(
                Files.exists(programPath.toAbsolutePath()) ? programPath : null);


    }

    private static Stream<String> getEnvironmentPath(){
        // The separator is ';' on Windows and ':' elsewhere, quoted so split treats it literally
        // rather than as a regex.
        return Stream.of(System.getenv("PATH").split(Pattern.quote(File.pathSeparator)));
    }

    /**
     * Searches the Graphviz dot program on the PATH
     *
     * @return Path of Graphviz's dot command
     *
     */
    public static Optional<Path> getGraphvizPath() {

        return OS.isFamilyWindows() ?
                searchCliCommandWindows("Graphviz", "dot") :
                searchCliCommand("dot");
    }

    public static String execCommand(String... command) {
        String result = "";
        try (final InputStream inputStream = Runtime.getRuntime().exec(command).getInputStream();
             final Scanner s = new Scanner(inputStream).useDelimiter("\\A")) {
            // The "\A" delimiter matches only at the start of input, so next() returns the whole
            // stdout; empty output gives "".
            result = s.hasNext() ? s.next() : "";
        }
        catch (IOException e) {
            // On failure the result stays "", so callers cannot tell a failed start from a silent
            // program.
            Main.log.fine("Failed when tried to run: "+String.join(" ", command)+", because: "+ e.getMessage());
        }
        return result;
    }


    public static void openFile(Path path, String browser) {
        try {
            // Without desktop support nothing happens, even when a browser command is given.
            if ( Desktop.isDesktopSupported()) {
                if(browser == null) {
                    Desktop.getDesktop().open(path.toFile());
                } else {
                    // The browser's IOExceptions are caught inside execCommand, so the catch below
                    // only ever sees failures from Desktop.open.
                    execCommand(browser, path.toAbsolutePath().toString());
                }
            }

        } catch (IOException e) {
            Main.log.error("Error occurred while trying to open file '" + path + "'");
            Main.log.logError(e);
        }
    }
}
