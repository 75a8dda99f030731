package de.galberex.trace.io;

import de.galberex.pb.deprecated.PbDeprecatedBuffer;

/**
 * A trace backend, handed to {@link de.galberex.trace.Trace#backendAdd}. The
 * library ships none: its caller implements it.
 */
public interface TrioTrace {

    /**
     * A stream id may return in a later create once its destroy has been sent.
     */
    void streamCreate(int streamId);

    void streamDestroy(int streamId);

    void streamSetProperty(int streamId, String name, String value);

    /**
     * @param buffer The message's bytes, or null where the entry has none.
     */
    void streamMessage(int streamId, long timestamp, PbDeprecatedBuffer buffer, String text);

    void streamLink(int sourceStream, String sourceAnnotation, int destStream, String destAnnotation);

    /**
     * This is the last call a backend gets when the module shuts down.
     */
    void shutdown();

}
