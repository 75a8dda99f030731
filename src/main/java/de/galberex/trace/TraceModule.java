/*
 * Starts the trace module's parts in a fixed order: console redirection, an uncaught-exception
 * handler wrapping any previous default, the logging forwarder, then NoOpTraceAnchorFactory.
 * Shutdown stops NoOpTraceAnchorFactory, the forwarder and the console redirection in reverse
 * order and calls Trace._shutdown last, after those parts have cleaned up their streams.
 */
package de.galberex.trace;

import de.galberex.pb.PbOptional;
import de.galberex.pb.runtime.PbRuntimeModule;

public final class TraceModule extends PbRuntimeModule {

    public static final TraceModule INSTANCE = new TraceModule();

    private TraceModule() {
        // does nothing
    }

    @Override
    protected boolean startupImpl() {
        TraceLineOutputStream._startup();

        Thread.setDefaultUncaughtExceptionHandler(TracingUncaughtExceptionHandler.newInstance(PbOptional.ofNullable(Thread.getDefaultUncaughtExceptionHandler())));

        LoggingToTraceForwarder._startup();

        NoOpTraceAnchorFactory._startup();

        return true;
    }

    @Override
    protected void shutdownImpl() {
        NoOpTraceAnchorFactory._shutdown();

        LoggingToTraceForwarder._shutdown();

        TraceLineOutputStream._shutdown();

        Trace._shutdown();
    }

}
