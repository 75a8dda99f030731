/*
 * Runs the trace module end to end against a recording backend that turns every backend call into
 * a string. It checks entry formatting, adding and removing backends, reuse of freed stream ids,
 * capture of the console and of java.util.logging, uncaught exceptions and shutdown. All tests
 * share one module and one call list, and they find their streams by title.
 */
package de.galberex.trace;

import de.galberex.pb.PbBuffer;
import de.galberex.pb.deprecated.PbDeprecatedBuffer;
import de.galberex.trace.io.TrioTrace;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jobs of the trace library, through its start; the module's shutdown is
 * final, so its test runs last.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TraceTest {

    /**
     * Each call becomes one string that starts with its kind and stream id, such as "property 7
     * title=JOB", which idOf and callsOf parse back; the list is synchronized because calls can
     * arrive from other threads.
     */
    static final class RecordingBackend implements TrioTrace {

        final List<String> calls = Collections.synchronizedList(new ArrayList<>());
        volatile long lastTimestamp;

        public void streamCreate(int streamId) {
            calls.add("create " + streamId);
        }

        public void streamDestroy(int streamId) {
            calls.add("destroy " + streamId);
        }

        public void streamSetProperty(int streamId, String name, String value) {
            calls.add("property " + streamId + " " + name + "=" + value);
        }

        public void streamMessage(int streamId, long timestamp, PbDeprecatedBuffer buffer, String text) {
            lastTimestamp = timestamp;
            // Buffer bytes follow " | "; a stack trace makes the string span several lines.
            calls.add("message " + streamId + " " + text + (buffer == null ? "" : " | " + new String(buffer.toByteArray(), StandardCharsets.UTF_8)));
        }

        public void streamLink(int sourceStream, String sourceAnnotation, int destStream, String destAnnotation) {
            calls.add("link " + sourceStream);
        }

        public void shutdown() {
            calls.add("shutdown");
        }

        int idOf(String title) {
            synchronized (calls) {
                // Searched from the end so that the latest stream with the title wins after an id
                // is reused; with no match the test fails, so each lookup is also an assertion.
                for (int i = calls.size() - 1; i >= 0; i--) {
                    if (calls.get(i).startsWith("property ") && calls.get(i).endsWith(" title=" + title)) {
                        return Integer.parseInt(calls.get(i).split(" ")[1]);
                    }
                }
            }
            throw new AssertionError("no stream " + title);
        }

        /** The calls for a stream id since it was last created, each cut to its first line. */
        List<String> callsOf(int streamId) {
            synchronized (calls) {
                // The word boundary stops id 1 from matching calls of stream 12, and (?s) lets the
                // tail run across the lines of a stack trace before each call is cut to its first
                // line.
                List<String> result = calls.stream().filter(call -> call.matches("\\w+ " + streamId + "\\b(?s).*")).map(call -> call.split("\n")[0]).collect(Collectors.toList());
                // Calls from earlier lives of a reused id are dropped; with no create at all,
                // lastIndexOf gives -1 and subList throws.
                return result.subList(result.lastIndexOf("create " + streamId), result.size());
            }
        }

    }

    private static final RecordingBackend backend = new RecordingBackend();
    private static final List<String> previousHandlerCalls = Collections.synchronizedList(new ArrayList<>());
    private static final ByteArrayOutputStream standardOutBytes = new ByteArrayOutputStream();
    private static final PrintStream standardOut = new PrintStream(standardOutBytes, true);
    private static PrintStream surefireOut;

    @BeforeAll
    static void startup() {
        surefireOut = System.out;
        // Swapped before startup, so the module captures this stream; the console and shutdown
        // tests both rely on it.
        System.setOut(standardOut);
        // Set before startup, so the uncaught-exception test can check that exactly one exception
        // was handed on to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> previousHandlerCalls.add(thread.getName() + " " + throwable.getMessage()));

        Trace.backendAdd(backend);
        assertTrue(TraceModule.INSTANCE.startup());
    }

    @AfterAll
    static void restore() {
        System.setOut(surefireOut);
    }

    /**
     * Polls every 20 ms and fails after ten seconds, for work the module does on other threads.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
    }

    @Test
    @Order(1)
    void streamEntriesReachTheBackend() {
        long before = System.currentTimeMillis();
        TraceStream trs = Trace.newStream("JOB");
        trs.append(TraceTest.class, "run", "plain");
        // Checked right after append with no waiting, so the message must already have reached the
        // backend, stamped in wall-clock milliseconds.
        assertTrue(before <= backend.lastTimestamp && backend.lastTimestamp <= System.currentTimeMillis());
        trs.appendException("a.B", "run", "failed", new IllegalStateException("boom"));
        trs.appendBuffer("a.B", "run", "data", PbBuffer.Builder.newInstance().appendUtf8("bytes").build(), false);
        trs.appendNotable("a.B", "run", "important");

        int id = backend.idOf("JOB");
        // Title follows create, the Class overload writes the simple name TraceTest, and the
        // notable property comes before the message that set it; buffered calls show only their
        // first line.
        assertEquals(List.of("create " + id, "property " + id + " title=JOB", "message " + id + " TraceTest.run: plain",
                "message " + id + " a.B.run: failed | java.lang.IllegalStateException: boom", "message " + id + " a.B.run: data | bytes",
                "property " + id + " notable=true", "message " + id + " a.B.run: important"), backend.callsOf(id));
        assertTrue(List.copyOf(backend.calls).stream().anyMatch(call -> call.startsWith("message " + id + " a.B.run: failed | java.lang.IllegalStateException: boom\n\tat de.galberex.trace.TraceTest")));

        // No assertion is needed: idOf fails unless the titles TRACE_TEST and PRE_TRACE_TEST were
        // set.
        Trace.newStream(TraceTest.class);
        backend.idOf("TRACE_TEST");
        Trace.newStream("PRE_", TraceTest.class);
        backend.idOf("PRE_TRACE_TEST");
    }

    @Test
    @Order(2)
    void backendsGetEveryOpenStreamOnce() {
        RecordingBackend second = new RecordingBackend();
        Trace.backendAdd(second);
        // Added twice: equal list and set sizes show that the second add caused no repeated call.
        Trace.backendAdd(second);
        assertTrue(second.calls.contains("create " + backend.idOf("CONSOLE")));
        assertEquals(new HashSet<>(second.calls).size(), second.calls.size());

        List<String> created = new ArrayList<>(second.calls);
        Trace.backendRemove(second);
        // Removal must answer every call received on adding with the same call, with create turned
        // into destroy.
        Set<String> destroyed = new HashSet<>(second.calls.subList(created.size(), second.calls.size()));
        created.replaceAll(call -> call.replace("create", "destroy"));
        assertEquals(new HashSet<>(created), destroyed);
    }

    @Test
    @Order(3)
    void collectedStreamIdIsReused() throws InterruptedException {
        // Not kept, so the stream becomes garbage; the loop runs the collector until its destroy
        // arrives.
        Trace.newStream("DROPPED");
        int id = backend.idOf("DROPPED");
        await(() -> {
            System.gc();
            return backend.calls.contains("destroy " + id);
        });

        Trace.newStream("REUSER");
        // The new stream's id must already carry a destroy, so it is a freed id.
        assertTrue(backend.calls.contains("destroy " + backend.idOf("REUSER")));
    }

    @Test
    @Order(4)
    void consoleLinesAreTraced() {
        // Both CR LF and LF end a line, and the CR is dropped; the System.err line also marks the
        // stream notable, as the expected calls show.
        System.out.print("first\r\nsecond\n");
        System.err.println("alarm");

        int id = backend.idOf("CONSOLE");
        List<String> calls = backend.callsOf(id);
        String message = "message " + id + " TraceLineOutputStream.writeLine: ";
        assertEquals(List.of(message + "first", message + "second", "property " + id + " notable=true", message + "alarm"), calls.subList(calls.size() - 4, calls.size()));
        // The text still reaches the swapped stream, but each line ends in the platform's
        // separator, whatever ending was printed.
        assertEquals("first" + System.lineSeparator() + "second" + System.lineSeparator(), standardOutBytes.toString());
    }

    @Test
    @Order(5)
    void loggingRecordsReachTheirStreams() throws InterruptedException {
        Logger logger = Logger.getLogger("com.example.MyService");
        logger.info("hello");
        logger.log(Level.INFO, "with {0}", "parameter");
        logger.log(Level.SEVERE, "failed", new IOException("disk"));
        // A record without a logger name lands on the forwarder's own stream; since it is logged
        // last, waiting for it is taken to mean the earlier records are through.
        Logger.getLogger("").log(new LogRecord(Level.FINE, "nameless"));
        await(() -> List.copyOf(backend.calls).stream().anyMatch(call -> call.endsWith("[FINE] nameless")));

        int id = backend.idOf("COM.EXAMPLE.MY_SERVICE");
        String message = "message " + id + " de.galberex.trace.TraceTest.loggingRecordsReachTheirStreams: [THREAD " + Thread.currentThread().getId() + "] ";
        // The SEVERE record sets the notable property before its own message.
        assertEquals(List.of("create " + id, "property " + id + " title=COM.EXAMPLE.MY_SERVICE", message + "[INFO] hello", message + "[INFO] with {0} | parameter",
                "property " + id + " notable=true", message + "[SEVERE] failed | java.io.IOException: disk"), backend.callsOf(id));
        List<String> forwarderCalls = backend.callsOf(backend.idOf("LOGGING_TO_TRACE_FORWARDER"));
        assertTrue(forwarderCalls.get(forwarderCalls.size() - 1).endsWith("loggingRecordsReachTheirStreams: [THREAD " + Thread.currentThread().getId() + "] [FINE] nameless"));
    }

    @Test
    @Order(6)
    void uncaughtExceptionsAreTracedAndHandedOn() throws InterruptedException {
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("lost");
        }, "WORKER");
        worker.start();
        worker.join();

        int id = backend.idOf("TRACING_UNCAUGHT_EXCEPTION_HANDLER");
        assertEquals(List.of("create " + id, "property " + id + " title=TRACING_UNCAUGHT_EXCEPTION_HANDLER", "property " + id + " notable=true",
                "message " + id + " de.galberex.trace.TracingUncaughtExceptionHandler.uncaughtException: Uncaught exception in thread WORKER | java.lang.IllegalStateException: lost"),
                backend.callsOf(id));
        // The previous default handler ran exactly once, for the same thread and exception.
        assertEquals(List.of("WORKER lost"), previousHandlerCalls);
    }

    @Test
    @Order(7)
    void shutdownDestroysEveryStreamAndBackend() {
        // Opened just before shutdown so that a live stream is among those that must be destroyed.
        TraceStream trs = Trace.newStream("LATE");
        Set<String> open = new HashSet<>();
        // Replays a copy of the calls: each create adds its destroy string and each destroy
        // removes it, which leaves the streams still open.
        for (String call : new ArrayList<>(backend.calls)) {
            if (call.startsWith("create ")) {
                open.add(call.replace("create", "destroy"));
            } else if (call.startsWith("destroy ")) {
                open.remove(call);
            }
        }
        int before = backend.calls.size();

        TraceModule.INSTANCE.shutdown();

        List<String> after = backend.calls.subList(before, backend.calls.size());
        assertEquals("shutdown", after.get(after.size() - 1));
        assertTrue(after.containsAll(open));
        assertSame(standardOut, System.out);

        int count = backend.calls.size();
        // After shutdown, appending, opening a stream and logging must all leave the backend
        // untouched.
        trs.append("a.B", "run", "too late");
        Trace.newStream("AFTER");
        Logger.getLogger("com.example.MyService").info("too late");
        assertEquals(count, backend.calls.size());
    }

}
