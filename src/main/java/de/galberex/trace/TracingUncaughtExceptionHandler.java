/*
 * Wraps an optional previous uncaught-exception handler. Each instance owns a trace stream that is
 * opened when the instance is built. Every uncaught exception is written to that stream with its
 * stack trace, and then the same thread and throwable go on to the wrapped handler.
 */
package de.galberex.trace;

import de.galberex.pb.PbArguments;
import de.galberex.pb.PbOptional;

/**
 * Traces an uncaught exception as a notable entry, then hands it on to the
 * previous default handler, where there was one.
 */
public final class TracingUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    public static TracingUncaughtExceptionHandler newInstance(PbOptional<Thread.UncaughtExceptionHandler> previousHandler) {
        return new TracingUncaughtExceptionHandler(previousHandler);
    }

    private final TraceStream isTrs = Trace.newStream(TracingUncaughtExceptionHandler.class);
    private final PbOptional<Thread.UncaughtExceptionHandler> fixPreviousHandler;

    private TracingUncaughtExceptionHandler(PbOptional<Thread.UncaughtExceptionHandler> previousHandler) {
        PbArguments.checkNotNull(previousHandler, "previousHandler");
        this.fixPreviousHandler = previousHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        final String trsMethod = "uncaughtException";

        // Passing the full class name as a string puts
        // de.galberex.trace.TracingUncaughtExceptionHandler in the text, where the Class overloads
        // would give only the simple name.
        isTrs.appendExceptionNotable(TracingUncaughtExceptionHandler.class.getName(), trsMethod, "Uncaught exception in thread " + thread.getName(), throwable);

        fixPreviousHandler.ifPresent(handler -> handler.uncaughtException(thread, throwable));
    }

}
