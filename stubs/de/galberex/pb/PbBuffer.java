// Stand-in for the maker's base library de.galberex.pb, written from this project's callers.
package de.galberex.pb;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * An immutable sequence of bytes, created using a {@link Builder}.
 */
public final class PbBuffer {

    private final byte[] fixBytes;

    private PbBuffer(byte[] bytes) {
        this.fixBytes = bytes;
    }

    public byte[] toByteArray() {
        return fixBytes.clone();
    }

    public static final class Builder {

        public static Builder newInstance() {
            return new Builder();
        }

        private final ByteArrayOutputStream intBytes = new ByteArrayOutputStream();

        private Builder() {
            // use newInstance()
        }

        public Builder appendUtf8(String str) {
            PbArguments.checkNotNull(str, "str");
            intBytes.writeBytes(str.getBytes(StandardCharsets.UTF_8));
            return this;
        }

        public PbBuffer build() {
            return new PbBuffer(intBytes.toByteArray());
        }

    }

}
