package torrotro.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A thread that copies an input stream to an output stream, e.g. a process' output to a file or to the log.
 * The output stream is flushed, not closed, so that it can be {@code System.err}.
 */
public class StreamConnector extends Thread {

    private final InputStream in;
    private final OutputStream out;

    public StreamConnector(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
        // A daemon, so a copy that never ends does not keep the JVM running.
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            // Blocks until the input reaches its end.
            in.transferTo(out);
            out.flush();
        } catch (IOException e) {
            // This ends only this thread; await() still returns normally.
            throw new RuntimeException("Error copying a stream: " + e.getMessage(), e);
        }
    }

    /** Waits until the input stream is copied to its end. */
    public void await() throws InterruptedException {
        join();
    }
}
