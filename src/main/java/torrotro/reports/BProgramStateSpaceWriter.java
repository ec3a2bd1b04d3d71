package torrotro.reports;

import java.io.BufferedWriter;
import java.io.IOException;

import torrotro.spacegraph.BProgramStateSpace;

/**
 * Writes a b-program's state space in some format.
 */
public interface BProgramStateSpaceWriter {

    /**
     * Write failures reach the caller as IOException.
     */
    void write(BProgramStateSpace space, BufferedWriter out) throws IOException;
}
