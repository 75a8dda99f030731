// Stand-in for the maker's base library de.galberex.pb, written from this project's callers.
package de.galberex.pb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * An OutputStream which cuts the bytes written to it into lines ("\n" or
 * "\r\n", without terminator), decoded with the default charset, and hands
 * each to {@link #writeLine(String)}. {@link #close()} hands on an
 * unterminated last line.
 */
public abstract class PbLineOutputStream extends OutputStream {

    private final ByteArrayOutputStream intLine = new ByteArrayOutputStream();

    protected abstract void writeLine(String line);

    @Override
    public synchronized void write(int b) {
        if (b == '\n') {
            byte[] bytes = intLine.toByteArray();
            int length = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
            intLine.reset();
            writeLine(new String(bytes, 0, length, Charset.defaultCharset()));
        } else {
            intLine.write(b);
        }
    }

    @Override
    public synchronized void close() throws IOException {
        if (intLine.size() > 0) {
            write('\n');
        }
    }

}
