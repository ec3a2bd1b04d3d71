/*
 * Console logging with a plain and an ANSI-colored variant, chosen by the static get(RunOptions)
 * from the console, the NO_COLOR option, the OS and the TERM variable, and kept in one shared
 * static instance. Each line is prefixed with the current stage stack, a deque of names guarded by
 * a read-write lock and changed by pushStage, popStage and swapStage. Messages below the
 * instance's level, which is Info by default, are dropped. Exceptions go through logError, which
 * follows JavaScript causes to their Rhino script stack or prints Java frames when the level is
 * Fine. asStream adapts the logger into a PrintStream that logs one line per newline.
 */
package torrotro;

import com.diogonunes.jcolor.Ansi;
import com.diogonunes.jcolor.AnsiFormat;
import com.diogonunes.jcolor.Attribute;

import il.ac.bgu.cs.bp.bpjs.exceptions.BPjsException;
import il.ac.bgu.cs.bp.bpjs.internal.ScriptableUtils;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import org.apache.commons.exec.OS;
import org.mozilla.javascript.RhinoException;

import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.util.EnvironmentUtils;
import torrotro.util.JsUtils;

public abstract class AdaptiveOut {

	/**
	 * RunOptions-aware configurable console output. 
	 */
	
	private static AdaptiveOut instance;
	
	/**
	 * Levels run from least to most severe. A message prints when the instance level's ordinal is
	 * at or below the message level's, so Info drops Fine but keeps Warn, Mark and Error.
	 */
	public enum Level {
		Fine(new AnsiFormat(Attribute.CYAN_TEXT()), "FINE"), 
		Info(new AnsiFormat(Attribute.NONE()), "INFO"), 
		Warn(new AnsiFormat(Attribute.YELLOW_TEXT()), "WARN"), 
		Mark(new AnsiFormat(Attribute.BRIGHT_MAGENTA_TEXT(), Attribute.BOLD()), "MARKED"),
		/**
		 * Every logName except Mark's is four characters wide; neither subclass prints Mark's
		 * name.
		 */
		Error(new AnsiFormat(Attribute.YELLOW_TEXT(), Attribute.RED_BACK(), Attribute.BOLD()), "ERR ");
		
		final AnsiFormat format;
		final String logName;
		private Level(AnsiFormat format, String name) {
			this.format = format;
			this.logName = name;
		}
	}
	
	/**
	 * Gets the AdaptiveOut instance according to 
	 * the given {@link RunOptions}. 
	 * If the program output is not used by the console,
	 * namely: the console output was piped to 
	 * a file/another command program => plain output is used. <br>
	 * If the given {@link RunOptions} is null or colors were
	 * cancelled as an option, no color output is set up. <br>
	 * Otherwise, if the OS is Windows it checks 
	 * the console supports printing ANSI colors to the 
	 * user console. If it does not, or the OS is not Windows,
	 * the program checks if the "TERM" OS env var is set and
	 * if it is => prints colors. 
	 * If it is not set => not printing colors
	 * 
	 * 
	 * @param conf A {@link RunOptions}
	 * @return The AdaptiveOut instance for the given conf
	 */
	public static AdaptiveOut get (RunOptions conf) {
		// System.console() is null when the program has no interactive console, for example when
		// output is piped, and then plain output is chosen whatever the options say.
		if (System.console() == null)
			instance = new PlainOut();
		else if (conf != null && !conf.get(Config.Keys.NO_COLOR, Boolean.class)) {
			// The short-circuit runs the registry query only on Windows. If colorWindowsConsole
			// fails, a set TERM variable is still enough to enable colors.
			if (OS.isFamilyWindows() && colorWindowsConsole())
				instance = new AnsiColorOut();
			else if (System.getenv().get("TERM") != null)
				instance = new AnsiColorOut();
			else
				instance = new PlainOut();
		}
		else
			instance = new PlainOut();
		// Each call replaces the shared instance, so the previous instance's level and stage stack
		// are discarded.
		return instance;
	}
	
	/**
	 * @return the current AdaptiveOut instance, or a newly
	 * chosen one if none was set yet
	 */
	public static AdaptiveOut get () {
		// With no instance set yet, get(null) takes the null-conf branch and so always yields
		// plain output.
		return instance != null ? instance : AdaptiveOut.get(null);
	}
	
	/**
	 * Stage names, oldest first; pushStage adds at the tail and popStage removes from the tail.
	 */
	protected final Deque<String> stageStack = new ArrayDeque<>();
	
	/**
	 * Guards stageStack. The write lock is reentrant, which swapStage relies on when it calls
	 * popStage and pushStage while already holding it.
	 */
	protected final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
	
	protected final PrintStream out;
	
	/**
	 * This AdaptiveOut instance's logging level
	 */
	protected Level level;
	
	/**
	 * Create new AdaptiveOut instance. <br>
	 * 
	 * 
	 */
	public AdaptiveOut () {
		// The stream is captured once here, so a later System.setOut does not redirect this
		// instance.
		out = System.out;
		// Fine messages and Fine-only stack frames stay hidden until setLevel lowers the level.
		level = Level.Info;
	}
	
	public String getStageStackString () {
		readWriteLock.readLock().lock();
		try {
			// A single stage is padded to five characters, while several are joined with '>', e.g.
			// [init, run] gives 'init>run'. An empty stack gives an empty string.
			return stageStack.size() == 1 ? minStageWidth(stageStack.getFirst()) : stageStack.stream().collect(Collectors.joining(">"));
		}
		finally {
			readWriteLock.readLock().unlock();
		}
	}
	
	public void pushStage (String newStage) {
		readWriteLock.writeLock().lock();
		try {
			stageStack.add(newStage);
		}
		finally {
			readWriteLock.writeLock().unlock();
		}
	}
	
	public void popStage () {
		readWriteLock.writeLock().lock();
		try {
			// Popping an empty stack does nothing.
			if (!stageStack.isEmpty())
				stageStack.removeLast();
		}
		finally {
			readWriteLock.writeLock().unlock();
		}
	}
	
	public void swapStage (String newStage) {
		readWriteLock.writeLock().lock();
		try {
			// Holding the write lock across both calls makes the replacement atomic for readers of
			// the stage string.
			popStage();
			pushStage(newStage);
		}
		finally {
			readWriteLock.writeLock().unlock();
		}
	}
	
	public AdaptiveOut fine (String msg) {
		return log(Level.Fine, msg);
	}
	
	public AdaptiveOut info (String msg) {
		return log(Level.Info, msg);
	}
	
	public AdaptiveOut mark (String msg) {
		return log(Level.Mark, msg);
	}
	
	public AdaptiveOut warn (String msg) {
		return log(Level.Warn, msg);
	}
	
	public AdaptiveOut error (String msg) {
		return log(Level.Error, msg);
	}
	
	public AdaptiveOut logError (Throwable exception) {
		return logError(Level.Error, "", exception);
	}
	
	/**
	 * Unlike the other shortcuts, this one logs at Fine and returns nothing.
	 */
	public void fine (Throwable exception) {
		logError(Level.Fine, "", exception);
	}
	
	public AdaptiveOut log (Level l, Exception e) {
		return logError(l, "", e);
	}
	
	/**
	 * Returns a PrintStream whose text is buffered and logged at level l one line per call,
	 * without the newline. A line may span several writes.
	 */
	public PrintStream asStream (Level l) {
		return new PrintStream(
				new OutputStream() {
					final StringBuilder buffer = new StringBuilder();
					
					public void write(int b) throws IOException {
						// Single-byte path: a newline logs the buffered line, and any other byte
						// is appended to the buffer.
						char c= (char) b;
						if (c == '\n')
							flush();
						else
							buffer.append(c);
					}
					
					// logs every completed line; an unfinished last line stays buffered
					@Override
					public void write(byte[] b, int off, int len) throws IOException {
						String res = new String(b, off, len);
						if (res.contains("\n")) {
							String[] comps = res.split("\n", -1); // -1 for no discarding of empty new line chars
							// The first part completes whatever an earlier write left buffered.
							// Example: 'a\nb\nc' splits to [a, b, c], logs 'a' and 'b', and leaves
							// 'c' buffered. 'a\nb\n' splits to [a, b, ''], and its trailing empty
							// part logs nothing.
							buffer.append(comps[0]);
							flush();
							if (res.endsWith("\n")) {
								for (int i = 1; i < comps.length; ++i) {
									buffer.append(comps[i]);
									flush();
								}
							}
							else {
								for (int i = 1; i < comps.length - 1; ++i) {
									buffer.append(comps[i]);
									flush();
								}
								buffer.append(comps[comps.length - 1]);
							}
						}
						else 
							buffer.append(res); // res == b printed as String
					}
					
					@Override
					public void close() throws IOException {
						// Logs any unfinished last line before closing.
						flush();
						super.close();
					}
					
					@Override
					public void flush() throws IOException {
						// An empty buffer logs nothing, so blank lines such as the middle part of
						// 'a\n\nb' are dropped.
						if (buffer.length() > 0) {
							// Goes through the outer instance's log, so its level filter and stage
							// prefix apply.
							AdaptiveOut.this.log(l, buffer.toString());
							buffer.setLength(0);
						}
						super.flush();
					}
				});
	}
	
	/**
	 * Renders an event as '[name data]' for display; the two subclasses differ only in coloring.
	 */
	public abstract String event (BEvent evt);
	
	public abstract void printLogo ();
	
	public AdaptiveOut logError (Level l, String msgPrfx, Throwable ex) {
		// Filtering here as well as in log avoids walking causes and formatting frames for a
		// dropped level. The prefix builder is shared and mutated by handleJavaException.
		if (level.compareTo(l) <= 0) {
			StringBuilder msgPrfxBuilder = new StringBuilder(msgPrfx);
			if (JsUtils.isJSException(ex))
				handleJSException(l, ex, msgPrfxBuilder);
			else
				handleJavaException(l, ex, msgPrfxBuilder);
		}
		return this;
	}
	
	public String getExceptionMessage (Throwable throwable) {
		// Falls back to the simple class name when the message is null, e.g.
		// 'IllegalStateException' for an exception built without a message.
		return throwable.getMessage() != null ? throwable.getMessage() : throwable.getClass().getSimpleName();
	}
	
	/**
	 * Walks the cause chain to the first RhinoException, whose message and script stack are
	 * logged. It also stops at a BPjsException whose cause is not a RhinoException, which is
	 * logged as a Java exception through its cause, or through itself when it has none. A chain
	 * with neither logs nothing.
	 */
	private void handleJSException (Level l, Throwable curThr, StringBuilder msgPrfxBuilder) {
		while (curThr != null) {
			if (curThr instanceof RhinoException) {
				log(l, getExceptionMessage(curThr));
				jsStackTraceLog(l, msgPrfxBuilder, ((RhinoException) curThr));
				break;
			}
			else if (curThr instanceof BPjsException && !(curThr.getCause() instanceof RhinoException)) {
				handleJavaException(l, curThr.getCause() != null ? curThr.getCause() : curThr, msgPrfxBuilder);
				break;
			}
			else 
				curThr = curThr.getCause();
		}
	}
	
	private void handleJavaException (Level l, Throwable curThr, StringBuilder msgPrfxBuilder) {
		// The message is always logged. Frames and causes follow only when this instance's own
		// level, not l, is Fine.
		log(l, msgPrfxBuilder + " " + getExceptionMessage(curThr));
		if (level == Level.Fine) {
			while (curThr != null) {
				for (StackTraceElement ste : curThr.getStackTrace()) // loaded file/class::method (line:number)
					log(l, msgPrfxBuilder + " " + ste.getClassName() + "::" + ste.getMethodName() + " (" + ste.getFileName() + ":" + ste.getLineNumber() + ")");
				curThr = curThr.getCause();
				if (curThr != null) {
					log(l, msgPrfxBuilder + " Caused by: " + curThr);
					// Each cause adds one space to the shared prefix, so with an empty prefix the
					// first exception's frames start with one space and its cause's frames with
					// two.
					msgPrfxBuilder.append(" ");
				}
			}
		}
	}
	
	private void jsStackTraceLog (Level l, StringBuilder msgPrfxBuilder, RhinoException rh) {
		String scriptStackTrace = rh.getScriptStackTrace();
		log(l, "Stack trace:");
		// Logs one line per script stack entry, each with the prefix; the header above is logged
		// without it.
		for (String str :  scriptStackTrace.split("\n")) //loaded file.js <func>
			log(l, msgPrfxBuilder + " " + str);
	}
	
	/**
	 * Subclasses must apply the level filter themselves and return this so calls can be chained.
	 */
	public abstract AdaptiveOut log (Level l, String msg);

	public Level getLevel() {
		return level;
	}

	public void setLevel(Level level) {
		this.level = level;
	}
	
	/**
	 * Pads the stage name with whitespace until it is 5 chars wide
	 */
	protected String minStageWidth (String stageName) {
		// Appends four spaces and cuts the result to five characters, e.g. 'run' becomes 'run  ';
		// names of five or more characters are returned unchanged.
		return stageName.length() < 5 ? (stageName + "    ").substring(0, 5) : stageName; 
	}

	/**
	 * Uncolored output in the form '[stage] LEVEL text', or '[stage] **** text ****' for Mark.
	 */
	static class PlainOut extends AdaptiveOut {

		@Override
		public AdaptiveOut log(Level l, String text) {
			if (level.compareTo(l) <= 0) {
				String stage = getStageStackString();
				out.println(getLogByLevel(l, text, stage));	
			}
			return this;
		}
		
		private String getLogByLevel(Level l, String text, String stage) {
			if (l.equals(Level.Mark)) 
				return "[" + stage + "] **** " + text + " ****";
			// Example: stage 'run  ' with Warn and 'x' gives '[run  ] WARN x'.
			return String.format("[%s] %s %s", stage, l.logName, text);
		}
		
		@Override
		public String event(BEvent evt) {
			String evtName = evt.getName();
			// An event without a name shows as '-x-'.
			evtName = evtName != null ? evtName : "-x-";
			StringBuilder eventAnsiStr = new StringBuilder()
					.append("[").append(evtName);
			// The data is appended after a space only when it stringifies to something other than
			// 'undefined'.
			if (evt.getData() != null) {
				String dataStr = ScriptableUtils.stringify(evt.getData());
				if (!dataStr.equals("undefined")) // stringify(null) == undefined
					eventAnsiStr.append(" ").append(dataStr);
			}
			return eventAnsiStr.append("]").toString();
		}

		@Override
		public void printLogo() {
			out.println("  /\\\n"
			+ " /XX\\\n"
			+ "{XXXX#####################################\n"
			+ " \\XX/ / _ \\_______ _  _____ ___  ___  ___\n"
			+ "  \\/ / ___/ __/ _ \\ |/ / -_) _ \\/ _ \\/ _ \\\n"
			+ "    /_/  /_/  \\___/___/\\__/_//_/\\_, /\\___/\n"
			+ "                               /___/");
		}
	}
	
	/**
	 * Same layout as PlainOut, with the stage in yellow and the level name in its Level's format.
	 * For Mark, the message itself is colored and no asterisks are added.
	 */
	static class AnsiColorOut extends AdaptiveOut {

		private final AnsiFormat stageFormat;
		
		public AnsiColorOut() {
			stageFormat = new AnsiFormat(Attribute.YELLOW_TEXT());
		}
		
		@Override
		public AdaptiveOut log(Level l, String text) {
			if (level.compareTo(l) <= 0) {
				String stage = getStageStackString();
				out.println(getLogByLevel(l, text, stage));	
			}
			return this;
		}
		
		private String getLogByLevel(Level l, String text, String stage) {
			if (l.equals(Level.Mark)) 
				return "[" + stageFormat.format(stage) + "] " + l.format.format(text);
			return "[" + stageFormat.format(stage) + "] " + l.format.format(l.logName) + " " + text;
		}

		@Override
		public String event(BEvent evt) {
			String evtName = evt.getName();
			evtName = evtName != null ? evtName : "-x-";
			StringBuilder eventAnsiStr = new StringBuilder("[")
					.append(Ansi.colorize(evtName, Attribute.YELLOW_TEXT()));
			if (evt.getData() != null) {
				String dataStr = ScriptableUtils.stringify(evt.getData());
				if (!dataStr.equals("undefined")) // stringify(null) == undefined
					eventAnsiStr.append(" ").append(Ansi.colorize(dataStr, Attribute.CYAN_TEXT()));
			}
			return eventAnsiStr.append("]").toString();
		}

		@Override
		public void printLogo() {
			out.println(Ansi.colorize("  /\\\n"
			, Attribute.BRIGHT_GREEN_TEXT()) + Ansi.colorize(" /XX\\\n"
			, Attribute.BRIGHT_GREEN_TEXT()) + Ansi.colorize("{XXXX#####################################\n"
			, Attribute.BRIGHT_GREEN_TEXT()) + Ansi.colorize(" \\XX/"
			, Attribute.GREEN_TEXT()) + Ansi.colorize(" / _ \\_______ _  _____ ___  ___  ___\n"
			, Attribute.BRIGHT_WHITE_TEXT()) + Ansi.colorize("  \\/"
			, Attribute.GREEN_TEXT()) + Ansi.colorize(" / ___/ __/ _ \\ |/ / -_) _ \\/ _ \\/ _ \\\n"
			, Attribute.BRIGHT_WHITE_TEXT()) + Ansi.colorize("    /_/  /_/  \\___/___/\\__/_//_/\\_, /\\___/\n"
			, Attribute.WHITE_TEXT()) + Ansi.colorize("                               /___/"
			, Attribute.WHITE_TEXT()));
		}
		
	}

	
	/**
	 * Returns true only when os.version parses to 10 or more and the output of a reg query for
	 * VirtualTerminalLevel under HKCU\CONSOLE contains '0x1'.
	 */
	private static boolean colorWindowsConsole () {
		// only Windows 10 and later support a VT100 color console
		final double osVersion = Double.parseDouble(System.getProperty("os.version"));
		final String virtualTerminalLevel = EnvironmentUtils.execCommand("reg", "query", "HKCU\\CONSOLE\\", "/v", "VirtualTerminalLevel");
		if (osVersion >= 10 && virtualTerminalLevel.contains("0x1"))
			return true;
		return false;
	}
	
}
