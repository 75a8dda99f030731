package de.galberex.trace;

import de.galberex.pb.PbArguments;
import de.galberex.pb.PbBuffer;
import de.galberex.pb.deprecated.PbDeprecatedBuffer;
import de.galberex.pb.rc.PbRcBaseObject;
import de.galberex.pb.rc.PbRcObjectSort;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A stream of trace entries, created by {@link Trace}. Each entry is one
 * message to every trace backend; a notable entry also marks its stream with
 * the property notable.
 * <p>
 * The stream id returns to {@link Trace} when the stream is garbage collected.
 */
public final class TraceStream extends PbRcBaseObject {

    /**
     * Ties every stream to TraceModule.INSTANCE. It is created when the class initialises.
     */
    public static final PbRcObjectSort SORT = PbRcObjectSort.newInstance(TraceModule.INSTANCE, TraceStream.class);

    private final int fixStreamId;
    /**
     * A concurrent map, so streams appending from several threads can fill it at once.
     */
    private final ConcurrentHashMap<Class<?>, String> isSimpleNames;

    TraceStream(int streamId, String title, ConcurrentHashMap<Class<?>, String> simpleNames) {
        super(SORT);
        this.fixStreamId = streamId;
        this.isSimpleNames = simpleNames;

        // Sent while constructing, so each backend sees the title right after the stream's create,
        // before any entry.
        Trace.streamSetProperty(fixStreamId, "title", title);
    }

    public void append(Class<?> clazz, String method, String text) {
        // Uses the simple name: TraceTest and "run" give "TraceTest.run: plain".
        append(simpleName(clazz), method, text);
    }

    public void appendNotable(Class<?> clazz, String method, String text) {
        appendNotable(simpleName(clazz), method, text);
    }

    public void append(String className, String method, String text) {
        message(false, className, method, text, null);
    }

    public void appendNotable(String className, String method, String text) {
        message(true, className, method, text, null);
    }

    /**
     * The throwable must not be null. Its printed stack trace becomes the entry's buffer.
     */
    public void appendException(String className, String method, String text, Throwable throwable) {
        message(false, className, method, text, stackTrace(throwable));
    }

    public void appendExceptionNotable(String className, String method, String text, Throwable throwable) {
        message(true, className, method, text, stackTrace(throwable));
    }

    /**
     * @param binary Not handed on: {@link de.galberex.trace.io.TrioTrace} has no such flag.
     */
    public void appendBuffer(String className, String method, String text, PbBuffer buffer, boolean binary) {
        // A null buffer throws, since the wrapper checks it.
        message(false, className, method, text, PbDeprecatedBuffer.newInstance(buffer));
    }

    public void appendBufferNotable(String className, String method, String text, PbBuffer buffer, boolean binary) {
        message(true, className, method, text, PbDeprecatedBuffer.newInstance(buffer));
    }

    /**
     * Dropping the last reference sends no destroy. Backends only get that after garbage
     * collection.
     */
    @Override
    protected void onRelease() {
        /* Do nothing: the stream id is freed when the stream is collected */
    }

    private String simpleName(Class<?> clazz) {
        PbArguments.checkNotNull(clazz, "clazz");
        // Computed once per class and then read from the map.
        return isSimpleNames.computeIfAbsent(clazz, Class::getSimpleName);
    }

    private static PbDeprecatedBuffer stackTrace(Throwable throwable) {
        PbArguments.checkNotNull(throwable, "throwable");
        StringWriter writer = new StringWriter();
        // The buffer's first line is the throwable itself, e.g. "java.lang.IllegalStateException:
        // boom", followed by its frames.
        throwable.printStackTrace(new PrintWriter(writer));
        return PbDeprecatedBuffer.newInstance(PbBuffer.Builder.newInstance().appendUtf8(writer.toString()).build());
    }

    private void message(boolean notable, String className, String method, String text, PbDeprecatedBuffer buffer) {
        // Sent again for every notable entry, always ahead of that entry's message.
        if (notable) {
            Trace.streamSetProperty(fixStreamId, "notable", "true");
        }

        // For example "a.B", "run" and "failed" give "a.B.run: failed".
        Trace.streamMessage(fixStreamId, buffer, className + "." + method + ": " + text);
    }

}
