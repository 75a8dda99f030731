// Stand-in for the maker's base library de.galberex.pb, written from this project's callers.
package de.galberex.pb.runtime;

/**
 * A part of a program which is started once and shut down once, after a
 * successful startup.
 */
public abstract class PbRuntimeModule {

    private final Object isMonitor = new Object();
    private boolean intStartupDone = false;
    private boolean intStarted = false;
    private boolean intShutdownDone = false;

    protected abstract boolean startupImpl();

    protected abstract void shutdownImpl();

    public final boolean startup() {
        synchronized (isMonitor) {
            if (!intStartupDone) {
                intStartupDone = true;
                intStarted = startupImpl();
            }
            return intStarted;
        }
    }

    public final void shutdown() {
        synchronized (isMonitor) {
            if (intStarted && !intShutdownDone) {
                intShutdownDone = true;
                shutdownImpl();
            }
        }
    }

}
