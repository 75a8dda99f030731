// Stand-in for the maker's base library de.galberex.pb, written from this project's callers.
package de.galberex.pb.deprecated;

import de.galberex.pb.PbArguments;
import de.galberex.pb.PbBuffer;

/**
 * The older buffer type, still handed to trace backends; wraps a {@link PbBuffer}.
 */
public final class PbDeprecatedBuffer {

    public static PbDeprecatedBuffer newInstance(PbBuffer buffer) {
        PbArguments.checkNotNull(buffer, "buffer");
        return new PbDeprecatedBuffer(buffer);
    }

    private final PbBuffer fixBuffer;

    private PbDeprecatedBuffer(PbBuffer buffer) {
        this.fixBuffer = buffer;
    }

    public byte[] toByteArray() {
        return fixBuffer.toByteArray();
    }

}
