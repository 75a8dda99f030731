/*
 * Redirects System.out and System.err so that each line written to them is appended to a shared
 * CONSOLE trace stream and also printed to the original stream. _startup saves the originals,
 * creates the trace stream and installs auto-flushing PrintStreams over two line streams; the
 * error stream marks its entries notable. _shutdown expects _startup to have run. It restores the
 * originals, then closes the wrappers and cleans up the stream.
 */
package de.galberex.trace;

import de.galberex.pb.PbArguments;
import de.galberex.pb.PbLineOutputStream;
import de.galberex.pb.rc.PbRcReferences;

import java.io.IOException;
import java.io.PrintStream;

public final class TraceLineOutputStream extends PbLineOutputStream {

    private static PrintStream standardOut;
    private static PrintStream standardErr;

    private static PrintStream traceOut;
    private static PrintStream traceErr;

    private static TraceStream consoleTrs;

    public static void _startup() {
        standardOut = System.out;
        standardErr = System.err;

        consoleTrs = Trace.newStream("CONSOLE");

        traceOut = new PrintStream(newInstance(consoleTrs, false, standardOut), true);
        traceErr = new PrintStream(newInstance(consoleTrs, true, standardErr), true);

        System.setOut(traceOut);
        System.setErr(traceErr);
    }

    public static void _shutdown() {
        // The originals are restored before the wrappers are closed, so output through System.out
        // and System.err from here on goes to the originals rather than to a closed wrapper.
        System.setOut(standardOut);
        System.setErr(standardErr);

        traceOut.close();
        traceOut = null;

        traceErr.close();
        traceErr = null;

        PbRcReferences.cleanup(consoleTrs);
        consoleTrs = null;
    }

    public static TraceLineOutputStream newInstance(TraceStream trs, boolean notable, PrintStream standardPrintStream) {
        return new TraceLineOutputStream(trs, notable, standardPrintStream);
    }

    private final TraceStream fixTrs;

    private final boolean fixNotable;
    private final PrintStream fixStandardPrintStream;

    private TraceLineOutputStream(TraceStream trs, boolean notable, PrintStream standardPrintStream) {
        PbArguments.checkNotNull(trs, "trs");
        PbArguments.checkNotNull(standardPrintStream, "standardPrintStream");

        this.fixTrs = PbRcReferences.retain(trs);

        this.fixNotable = notable;
        this.fixStandardPrintStream = standardPrintStream;
    }

    @Override
    protected void writeLine(String line) {
        final String trsMethod = "writeLine";

        if (!fixNotable) {
            // Example: a line "boom" written through System.err gives a notable entry "boom" on
            // CONSOLE, and "boom" is then printed to the original stderr.
            fixTrs.append(this.getClass(), trsMethod, line);
        } else {
            fixTrs.appendNotable(this.getClass(), trsMethod, line);
        }

        fixStandardPrintStream.println(line);
    }

    @Override
    public void close() throws IOException {
        // Closing a wrapper PrintStream reaches this method, which releases the retain taken in
        // the constructor.
        PbRcReferences.cleanup(fixTrs);

        super.close();
    }

}
