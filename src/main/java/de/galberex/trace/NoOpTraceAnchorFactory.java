package de.galberex.trace;

/**
 * The trace anchor factory which makes no anchors. Nothing in this library
 * makes or reads trace anchors yet.
 */
public final class NoOpTraceAnchorFactory {

    /**
     * Holds no state, so startup and shutdown have nothing to set up or free.
     */
    public static void _startup() {
        /* Do nothing */
    }

    public static void _shutdown() {
        /* Do nothing */
    }

    private NoOpTraceAnchorFactory() {
        // disabled
    }

}
