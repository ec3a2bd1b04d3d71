// Stand-in of the tn5250 terminal bridge, not the real one: no IBM i host and no 5250 protocol behind it.
// It holds screens and their input fields and answers the HTTP API that Tn5250Actuator's header comment
// defines, for tests and tries on 127.0.0.1.
package tn5250bridge;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves terminal sessions over the tn5250 bridge's HTTP API. Its screens come from a plain text:
 * <ul>
 * <li>{@code screen NAME} starts a screen; sessions open on the first screen.</li>
 * <li>{@code |text} is the screen's next row; each run of {@code _} in it is an input field, numbered from 1 in
 *     screen order. The screen shows a field's content in place of its run, padded with spaces.</li>
 * <li>{@code on KEY NEXT [VALUE...]} moves to screen NEXT when KEY (e.g. {@code [enter]}, {@code [pf3]}) is sent,
 *     if the fields hold the given values (field 1 the first value, ...). The first line that applies wins;
 *     when none does, the screen stays.</li>
 * <li>Other lines (blank, {@code # comments}) are ignored.</li>
 * </ul>
 * Typed text goes into the field at the cursor (the first field on a new screen) up to the field's length;
 * {@code [tab]} moves the cursor to the next field.
 */
public class Tn5250BridgeStandIn {

    private static final Pattern FIELD = Pattern.compile("_+");
    /** Without a screens file: one screen with one field. */
    private static final String DEFAULT_SCREENS = "screen ready\n|READY ____________________\n";

    private static class Screen {
        final List<String> rows = new ArrayList<>();
        final List<int[]> fields = new ArrayList<>(); // {row, column, length}
        final List<String[]> moves = new ArrayList<>(); // {key, next, values...}
    }

    private static class Session {
        Screen screen;
        String[] contents;
        int cursor;

        void show(Screen s) {
            screen = s;
            contents = new String[s.fields.size()];
            Arrays.fill(contents, "");
            cursor = 0;
        }
    }

    private final Map<String, Screen> screens = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final HttpServer server;

    private Tn5250BridgeStandIn(String screensText, int port) throws IOException {
        Screen current = null;
        for (String line : screensText.split("\r?\n")) {
            String[] words = line.trim().split("\\s+");
            if (line.startsWith("screen ")) {
                current = new Screen();
                screens.put(words[1], current);
            } else if (line.startsWith("|") && current != null) {
                Matcher m = FIELD.matcher(line.substring(1));
                while (m.find()) {
                    current.fields.add(new int[] {current.rows.size(), m.start(), m.end() - m.start()});
                }
                current.rows.add(line.substring(1));
            } else if (line.startsWith("on ") && current != null) {
                current.moves.add(Arrays.copyOfRange(words, 1, words.length));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a stand-in on 127.0.0.1 at {@code port} (0: any free port) showing the given screens. */
    public static Tn5250BridgeStandIn start(int port, String screensText) throws IOException {
        return new Tn5250BridgeStandIn(screensText, port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Usage: {@code Tn5250BridgeStandIn PORT [SCREENS-FILE]}. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8421;
        String text = args.length > 1 ? Files.readString(Path.of(args[1])) : DEFAULT_SCREENS;
        System.out.println("tn5250 bridge stand-in at http://127.0.0.1:" + start(port, text).getPort() + "/");
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getRawPath().split("/");
        String method = ex.getRequestMethod();
        if (path.length < 3 || !path[1].equals("sessions")) {
            answer(ex, 404, "text/plain", "Unknown request " + ex.getRequestURI());
            return;
        }
        String name = URLDecoder.decode(path[2], StandardCharsets.UTF_8);
        String what = path.length > 3 ? path[3] : "";
        if (method.equals("DELETE") && what.isEmpty()) {
            sessions.remove(name);
            answer(ex, 200, "text/plain", "");
            return;
        }
        Session session = sessions.computeIfAbsent(name, n -> new Session());
        if (session.screen == null) {
            session.show(screens.values().iterator().next());
        }
        if (method.equals("GET") && what.equals("screen")) {
            answer(ex, 200, "text/plain", screenText(session));
        } else if (method.equals("GET") && what.equals("fields") && path.length > 4 && path[4].matches("\\d+")
                && Integer.parseInt(path[4]) >= 1 && Integer.parseInt(path[4]) <= session.contents.length) {
            answer(ex, 200, "application/json", "{\"content\": \""
                    + session.contents[Integer.parseInt(path[4]) - 1].replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
        } else if (method.equals("GET") && what.equals("fields")) {
            answer(ex, 404, "text/plain", "No such field on screen");
        } else if (method.equals("POST") && what.equals("keys")) {
            sendKeys(session, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer(ex, 200, "text/plain", "");
        } else {
            answer(ex, 404, "text/plain", "Unknown request " + method + " " + ex.getRequestURI());
        }
    }

    private void sendKeys(Session s, String keys) {
        for (int i = 0; i < keys.length(); i++) {
            int close = keys.indexOf(']', i);
            if (keys.charAt(i) == '[' && close > i) {
                String key = keys.substring(i, close + 1).toLowerCase();
                i = close;
                if (key.equals("[tab]")) {
                    s.cursor = s.contents.length == 0 ? 0 : (s.cursor + 1) % s.contents.length;
                } else {
                    press(s, key);
                }
            } else if (s.cursor < s.contents.length && s.contents[s.cursor].length() < s.screen.fields.get(s.cursor)[2]) {
                s.contents[s.cursor] += keys.charAt(i);
            }
        }
    }

    private void press(Session s, String key) {
        for (String[] move : s.screen.moves) {
            boolean applies = move[0].equalsIgnoreCase(key);
            for (int v = 2; applies && v < move.length; v++) {
                applies = v - 2 < s.contents.length && s.contents[v - 2].equals(move[v]);
            }
            if (applies) {
                s.show(screens.get(move[1]));
                return;
            }
        }
    }

    /** The screen's 24 rows of 80 characters, fields showing their contents. */
    private static String screenText(Session s) {
        List<String> rows = new ArrayList<>(s.screen.rows);
        for (int f = 0; f < s.contents.length; f++) {
            int[] at = s.screen.fields.get(f);
            String row = rows.get(at[0]);
            rows.set(at[0], row.substring(0, at[1]) + String.format("%-" + at[2] + "s", s.contents[f])
                    + row.substring(at[1] + at[2]));
        }
        while (rows.size() < 24) {
            rows.add("");
        }
        rows.replaceAll(r -> String.format("%-80s", r));
        return String.join("\n", rows);
    }

    private static void answer(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
