import de.galberex.pb.deprecated.PbDeprecatedBuffer;
import de.galberex.pb.rc.PbRcReferences;
import de.galberex.trace.Trace;
import de.galberex.trace.TraceModule;
import de.galberex.trace.TraceStream;
import de.galberex.trace.io.TrioTrace;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Uses the trace library as its caller does: hands it a backend, starts it,
 * traces through it and shuts it down.
 */
public final class TraceExample {

    /**
     * A backend which prints each call it gets to the console saved before
     * startup: System.out itself is captured by the module.
     */
    private static final class PrintingBackend implements TrioTrace {

        /**
         * The console saved before startup, so the backend's own lines go around the module's
         * capture of System.out.
         */
        private final PrintStream fixConsole;

        private PrintingBackend(PrintStream console) {
            this.fixConsole = console;
        }

        public void streamCreate(int streamId) {
            fixConsole.println("stream " + streamId + " created");
        }

        public void streamDestroy(int streamId) {
            fixConsole.println("stream " + streamId + " destroyed");
        }

        public void streamSetProperty(int streamId, String name, String value) {
            fixConsole.println("stream " + streamId + " property " + name + " = " + value);
        }

        /**
         * The buffer is null for entries without bytes. Stack traces are built with appendUtf8, so
         * they decode back to text here.
         */
        public void streamMessage(int streamId, long timestamp, PbDeprecatedBuffer buffer, String text) {
            fixConsole.println("stream " + streamId + " message at " + timestamp + ": " + text);
            if (buffer != null) {
                fixConsole.println("    buffer: " + new String(buffer.toByteArray(), StandardCharsets.UTF_8));
            }
        }

        public void streamLink(int sourceStream, String sourceAnnotation, int destStream, String destAnnotation) {
            fixConsole.println("stream " + sourceStream + " (" + sourceAnnotation + ") linked to " + destStream + " (" + destAnnotation + ")");
        }

        public void shutdown() {
            fixConsole.println("backend shut down");
        }

    }

    /**
     * The backend is added before startup, and the stream's reference is dropped before the module
     * shuts down.
     */
    public static void main(String[] args) throws InterruptedException {
        // added before startup, so that it gets the titles of the module's own streams too
        Trace.backendAdd(new PrintingBackend(System.out));
        TraceModule.INSTANCE.startup();

        TraceStream trs = Trace.newStream(TraceExample.class);
        trs.append(TraceExample.class, "main", "a plain entry");
        // Sets the stream property notable=true before the entry itself reaches the backend.
        trs.appendNotable(TraceExample.class, "main", "a notable entry");

        // Both lines become entries of the CONSOLE stream. The System.err line also marks that
        // stream notable.
        System.out.println("a line to System.out");
        System.err.println("a line to System.err");

        Logger logger = Logger.getLogger("com.example.MyService");
        // The parameter is not filled into the text. It reaches the backend as the entry's buffer.
        logger.log(Level.INFO, "an INFO record with one parameter", "the parameter");
        // Marks this logger's stream notable and hands on the exception's stack trace as the
        // buffer.
        logger.log(Level.SEVERE, "a SEVERE record", new IOException("disk full"));

        Thread worker = new Thread(() -> {
            throw new IllegalStateException("an uncaught exception");
        }, "WORKER");
        worker.start();
        // Joined so that the uncaught exception has been traced before the wait and the shutdown.
        worker.join();

        // the forwarding thread is asynchronous
        Thread.sleep(500);

        // Drops the stream's one reference. Its id is freed only once the stream is garbage
        // collected.
        PbRcReferences.cleanup(trs);
        // After this, further entries, streams and log records no longer reach the backend.
        TraceModule.INSTANCE.shutdown();
    }

}
