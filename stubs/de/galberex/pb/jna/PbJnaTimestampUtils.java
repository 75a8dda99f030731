// Stand-in for the maker's base library de.galberex.pb, written from this project's callers.
package de.galberex.pb.jna;

public final class PbJnaTimestampUtils {

    /**
     * @return The current wall-clock time in milliseconds since the epoch.
     */
    public static long now() {
        return System.currentTimeMillis();
    }

    private PbJnaTimestampUtils() {
        // disabled
    }

}
