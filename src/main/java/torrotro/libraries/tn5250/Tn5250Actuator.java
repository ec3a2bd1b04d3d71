package torrotro.libraries.tn5250;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;

import torrotro.Main;
import torrotro.bprogram.Actuator;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.libraries.tn5250.events.RespondEvent;
import torrotro.libraries.tn5250.events.RespondEvent.RespondCase;
import torrotro.libraries.tn5250.events.ScreenTextAssertionEvent;
import torrotro.reports.ActuationSummary;
import torrotro.reports.LoggerArtifact;
import torrotro.runmodes.TestExecutionMode;

/**
 * Actuates the tn5250 library's events through a tn5250 terminal bridge, an HTTP service at the
 * {@code tn5250.server} URL that holds the terminal sessions to the AS400/IBM i host.
 *
 * <p>The bridge's API ({@code {server}} is the configured URL, {@code {session}} a session name,
 * URL-encoded; a session is opened on the first request that names it):</p>
 * <ul>
 * <li>{@code GET {server}/sessions/{session}/screen}: 200, {@code text/plain}, the screen's rows
 *     (e.g. 24 rows of 80 characters, padded with spaces), joined by {@code "\n"}.</li>
 * <li>{@code GET {server}/sessions/{session}/fields/{n}}: 200, {@code application/json},
 *     {@code {"content": "..."}}, the content of the n-th input field of the screen
 *     (numbered from 1, in screen order).</li>
 * <li>{@code POST {server}/sessions/{session}/keys}, body {@code text/plain}: the keys to send.
 *     Text is typed at the cursor; special keys are written in brackets, e.g. {@code [enter]},
 *     {@code [tab]}, {@code [pf3]}. Answers 200 once the keys are sent and the screen is settled.</li>
 * <li>{@code DELETE {server}/sessions/{session}}: closes the session; 200.</li>
 * </ul>
 * <p>An unknown field answers 404; any failure answers a non-2xx status with a plain-text message.</p>
 */
public class Tn5250Actuator implements Actuator {

	/**
	 * Per-request timeout, separate from the 10 second connect timeout. It also covers the bridge
	 * waiting for the screen to settle after keys are sent.
	 */
	private static final Duration TIMEOUT = Duration.ofSeconds(60);

	private final URI server;
	private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
	/**
	 * Every session named in a call since the last clean(). Insertion order is the order in which
	 * they are closed.
	 */
	private final Set<String> openSessions = new LinkedHashSet<>();

	public Tn5250Actuator(RunOptions options) {
		String url = options.get(Config.Keys.TN5250, String.class);
		// A trailing slash is added so resolve() appends "sessions/..." below the configured path.
		// Without it, the path's last segment would be replaced.
		server = URI.create(url.endsWith("/") ? url : url + "/");
	}

	@Override
	public Optional<ActuationSummary> actuate(BProgram bprog, BEvent event) {
		ActuationSummary res;
		String session;
		try {
			if (event instanceof RespondEvent) {
				// A RespondEvent carries its session name as its data. Null data gives a null
				// session, which call() rejects.
				session = Objects.toString(event.getData(), null);
				res = respond(session, ((RespondEvent) event).getCases());
			} else if (event instanceof ScreenTextAssertionEvent) {
				session = ((ScreenTextAssertionEvent) event).getSession();
				res = ((ScreenTextAssertionEvent) event).assertOn(this);
			} else {
				return Optional.empty();
			}
		} catch (RuntimeException e) {
			// Any failure while acting becomes an error summary instead of propagating.
			return Optional.of(ActuationSummary.error(e));
		}
		try {
			// The screen capture is best effort. If it fails, it is only logged at fine level and
			// the result stands.
			res.add(new LoggerArtifact("Screen after " + event.getName(),
					screenText(session).getBytes(StandardCharsets.UTF_8), "text/plain"));
		} catch (RuntimeException e) {
			Main.log.fine(e);
		}
		return Optional.of(res);
	}

	/**
	 * Goes over the cases in order: sends a case's keys when its condition holds on the
	 * current screen, and fails when the condition of a required case does not hold.
	 */
	private ActuationSummary respond(String session, List<RespondCase> cases) {
		// Each case reads the screen as it is at that case, so keys sent by an earlier case change
		// what later cases see.
		int sent = 0;
		for (RespondCase c : cases) {
			String actual = read(session, c.locaionUrl);
			String operand = runtimeValue(c.logicOperand);
			if (holds(c.op, actual, operand)) {
				// A case that holds but has no keys passes without counting in sent.
				if (c.sendKeys != null && !c.sendKeys.isEmpty()) {
					sendKeys(session, runtimeValue(c.sendKeys));
					sent++;
				}
			} else if (c.isRequired) {
				// The first required case that does not hold stops the loop, so later cases are
				// neither read nor sent.
				return ActuationSummary.fail(c.op + " \"" + operand + "\"", actual);
			}
		}
		ActuationSummary res = ActuationSummary.ok();
		res.setRemarks("Keys sent for " + sent + " of " + cases.size() + " cases");
		return res;
	}

	private static boolean holds(RespondEvent.LogicOperator op, String actual, String operand) {
		switch (op) {
			case Contains: return actual.contains(operand);
			case NotContains: return !actual.contains(operand);
			// The equality tests ignore leading and trailing blanks, since rows and fields come
			// padded with spaces. Contains does not trim.
			case Equals: return actual.trim().equals(operand.trim());
			case NotEquals: return !actual.trim().equals(operand.trim());
			default: throw new IllegalArgumentException("Unknown operator " + op);
		}
	}

	/**
	 * Reads a location on a session's screen: blank or {@code screen} (the whole screen),
	 * {@code fields/<n>}, or {@code text/<rows>[/<cols>]} where rows and columns are a number or
	 * an inclusive range {@code from,to}, counted from 1. A location may also name its own
	 * session, as in {@code TN5250:<session>/fields/<n>}.
	 */
	private String read(String session, String location) {
		String loc = location == null ? "" : location.trim();
		// The prefix is case-insensitive. For example, "TN5250:S1/fields/2" reads field 2 of
		// session S1 instead of the event's session.
		if (loc.regionMatches(true, 0, "TN5250:", 0, 7)) {
			String[] parts = loc.substring(7).split("/", 2);
			session = parts[0];
			loc = parts.length > 1 ? parts[1] : "";
		}
		String[] path = loc.split("/");
		switch (path[0].toLowerCase()) {
			case "":
			case "screen":
				return screenText(session);
			case "fields":
				// A missing field number throws ArrayIndexOutOfBoundsException and a non-numeric
				// one NumberFormatException. Both reach actuate() as errors.
				return fieldData(session, Integer.parseInt(path[1].trim())).getString("content");
			case "text":
				int[] rows = range(path[1]);
				// The -1 limit keeps trailing empty rows, so row numbers stay aligned. subList
				// throws when the range runs past the last row.
				List<String> lines = Arrays.asList(screenText(session).split("\n", -1)).subList(rows[0], rows[1]);
				if (path.length < 3) {
					return String.join("\n", lines);
				}
				int[] cols = range(path[2]);
				// Columns are clipped to each line's length, so a short line yields a shorter or
				// empty piece instead of throwing.
				return lines.stream()
						.map(l -> l.substring(Math.min(cols[0], l.length()), Math.min(cols[1], l.length())))
						.collect(Collectors.joining("\n"));
			default:
				throw new IllegalArgumentException("Unknown TN5250 location '" + location + "'");
		}
	}

	/** {@code "n"} or {@code "from,to"}, counted from 1, to a {start, end} index pair (end exclusive). */
	private static int[] range(String s) {
		String[] pair = s.split(",", 2);
		int from = Integer.parseInt(pair[0].trim());
		// "3" gives {2, 3}, only row 3. "2,4" gives {1, 4}, rows 2 to 4.
		return new int[] {from - 1, pair.length > 1 ? Integer.parseInt(pair[1].trim()) : from};
	}

	private static String runtimeValue(String s) {
		var manager = TestExecutionMode.getRunTimeValueManager();
		// With no runtime value manager, or a null string, the input is returned as it is.
		return manager == null || s == null ? s : manager.evaluateRuntimeValues(s);
	}

	/** The text of a session's screen, rows joined by new lines. */
	public String screenText(String session) {
		return call("GET", session, "/screen", null);
	}

	/** Data of a field on a session's screen; "content" holds its text. */
	public JSONObject fieldData(String session, int field) {
		return new JSONObject(call("GET", session, "/fields/" + field, null));
	}

	private void sendKeys(String session, String keys) {
		call("POST", session, "/keys", keys);
	}

	private String call(String method, String session, String path, String body) {
		// Blank names are rejected before they are recorded, so clean() never tries to close them.
		if (session == null || session.isBlank()) {
			throw new IllegalArgumentException("No TN5250 session named");
		}
		// Recorded before the request, so clean() closes the session even if this call fails.
		openSessions.add(session);
		// URLEncoder writes spaces as "+", which is form encoding. Replacing it with %20 keeps the
		// name a correct path segment, and a "/" in the name stays encoded.
		URI uri = server.resolve("sessions/" + URLEncoder.encode(session, StandardCharsets.UTF_8).replace("+", "%20") + path);
		HttpRequest.Builder req = HttpRequest.newBuilder(uri).timeout(TIMEOUT)
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
						: HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
		if (body != null) {
			req.header("Content-Type", "text/plain; charset=utf-8");
		}
		try {
			HttpResponse<String> res = http.send(req.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
			// Any non-2xx status, including 404 for an unknown field, becomes an exception that
			// carries the bridge's message.
			if (res.statusCode() / 100 != 2) {
				throw new IllegalStateException(String.format("TN5250 bridge answered %s %s with %d: %s",
						method, uri, res.statusCode(), res.body()));
			}
			return res.body();
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot reach the TN5250 bridge at " + server, e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag before the exception is rethrown unchecked.
			Thread.currentThread().interrupt();
			throw new IllegalStateException("Interrupted while talking to the TN5250 bridge", e);
		}
	}

	/** Closes the sessions used since the last cleaning. */
	@Override
	public void clean() {
		// Iterates over a copy because call() adds to openSessions. A failed close is logged and
		// the remaining sessions are still closed.
		for (String session : List.copyOf(openSessions)) {
			try {
				call("DELETE", session, "", null);
			} catch (RuntimeException e) {
				Main.log.warn("Could not close TN5250 session '" + session + "': " + e.getMessage());
			}
		}
		// Cleared even when some closes failed, so those sessions are not retried.
		openSessions.clear();
	}
}
