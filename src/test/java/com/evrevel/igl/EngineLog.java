/*
 * Replaces System.err for the length of a test with a stream that copies every byte into a buffer
 * and forwards it to the previous stream. Tests can then assert the engine calls in order while
 * the output still appears. before() and after() swap the stream in and back, lines() filters the
 * buffer, and clear() empties it between phases of a test.
 */
package com.evrevel.igl;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.rules.ExternalResource;

/**
 * Test rule that collects the engine stand-in's lines ("engine: <name> <args>"), which it writes
 * to System.err, while still passing them on.
 */
public class EngineLog extends ExternalResource {
    private final ByteArrayOutputStream captured = new ByteArrayOutputStream();
    private PrintStream original;

    @Override
    protected void before() {
        // The previous stream is kept so that after() can restore it and every captured byte can
        // still be forwarded.
        original = System.err;
        System.setErr(new PrintStream(new java.io.OutputStream() {
            @Override
            public synchronized void write(int b) {
                captured.write(b);
                original.write(b);
            }
        }, true));
    }

    @Override
    protected void after() {
        System.setErr(original);
    }

    /** The engine lines so far, without the "engine: " prefix, e.g. "nativeOnPause". */
    public synchronized List<String> lines() {
        List<String> lines = new ArrayList<>();
        String text = captured.toString();
        // Only whole lines: another thread may be writing the next one
        for (String line : text.substring(0, text.lastIndexOf('\n') + 1).split("\n")) {
            if (line.startsWith("engine: ")) {
                // 8 is the length of "engine: ", so only the call name and its arguments are kept.
                lines.add(line.substring(8));
            }
        }
        return lines;
    }

    public synchronized void clear() {
        captured.reset();
    }
}
