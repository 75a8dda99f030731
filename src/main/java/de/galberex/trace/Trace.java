package de.galberex.trace;

import de.galberex.pb.PbArguments;
import de.galberex.pb.PbAsserts;
import de.galberex.pb.PbIntegers;
import de.galberex.pb.deprecated.PbDeprecatedBuffer;
import de.galberex.pb.jna.PbJnaTimestampUtils;
import de.galberex.trace.io.TrioTrace;

import java.lang.ref.PhantomReference;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The static Trace factory class manages the creation of {@link TraceStream}s
 * and the registration and de-registration of {@link TrioTrace}s as trace
 * backends for existing TraceStreams.
 * <p>
 * Each trace backend is shared between all {@link TraceStream} instances
 * created using {@link Trace}.
 */
public final class Trace {

    /**
     * Guards every static field below. Backends are always called while it is held.
     */
    private static final Object monitor = new Object();

    /**
     * Freed ids are reused in FIFO order before highestStreamId grows.
     */
    private static final Queue<Integer> freeStreamIds = new LinkedList<>();
    private static final Set<Integer> usedStreamIds = new HashSet<>();
    private static final List<TrioTrace> backends = new ArrayList<>();
    private static boolean shutdown = false;
    private static int highestStreamId = 0;

    /**
     * The map keeps each PhantomReference strongly reachable; otherwise it could be collected
     * itself and never enqueued, and its id would leak. Keys are compared by identity.
     */
    private static final Map<PhantomReference<TraceStream>, Integer> refToStreamIdMap = new IdentityHashMap<>();

    private static final ReferenceQueue<TraceStream> destroyableStreams = new ReferenceQueue<>();

    private static final StreamIdsCollectorThread streamIdCollectorThread = new StreamIdsCollectorThread();

    private final static ConcurrentHashMap<Class<?>, String> simpleNames = new ConcurrentHashMap<>();

    static {
        // Daemon, so this thread never keeps the JVM alive.
        streamIdCollectorThread.setDaemon(true);
        streamIdCollectorThread.start();
    }

    /**
     * Shuts down the static instance of the {@link Trace} class.
     * <p>
     * Not part of the public API.
     */
    public static void _shutdown() {
        // Idempotent. After this, every public method and stream operation returns early.
        synchronized (monitor) {
            if (shutdown) {
                return;
            }

            shutdown = true;

            // destroy all stream ids
            for (Iterator<Integer> it = usedStreamIds.iterator(); it.hasNext();) {
                Integer streamId = it.next();

                freeStreamIds.add(streamId);

                for (TrioTrace backend : backends) {
                    backend.streamDestroy(streamId);
                }

                it.remove();
            }

            // shutdown all backends
            for (TrioTrace backend : backends) {
                backend.shutdown();
            }

            backends.clear();
        }
    }

    /**
     * Creates a new {@link TraceStream} instance.
     *
     * @param titlePrefix The prefix for the to-be-created stream title.
     * @param clazz The class used to calculate the to-be-created stream title.
     * @return A new TraceStream.
     */
    public static TraceStream newStream(String titlePrefix, Class<?> clazz) {
        return Trace.newStream(TraceUtils.newStreamTitleFromClass(titlePrefix, clazz));
    }

    /**
     * Creates a new {@link TraceStream} instance.
     *
     * @param clazz The class used to calculate the to-be-created stream title.
     * @return A new TraceStream.
     */
    public static TraceStream newStream(Class<?> clazz) {
        return Trace.newStream(TraceUtils.newStreamTitleFromClass(clazz));
    }

    /**
     * Creates a new {@link TraceStream} instance.
     *
     * @param title The to-be-created stream title.
     * @return A new TraceStream instance.
     */
    public static TraceStream newStream(String title) {
        synchronized (monitor) {
            if (shutdown) {
                // After shutdown, streams get id -1. That id is never registered, and stream
                // operations return before checking it.
                return new TraceStream(-1, title, simpleNames);
            }

            int streamId = streamIdCreate();

            TraceStream result = new TraceStream(streamId, title, simpleNames);
            // When the stream becomes unreachable, the reference is enqueued and the collector
            // thread frees the id.
            refToStreamIdMap.put(new PhantomReference<>(result, destroyableStreams), streamId);

            return result;
        }
    }

    /**
     * Adds a {@link TrioTrace} backend to all created trace streams.
     *
     * @param backend The backend to be added to the trace streams.
     */
    public static void backendAdd(TrioTrace backend) {
        PbArguments.checkNotNull(backend, "backend");

        synchronized (monitor) {
            if (shutdown) {
                return;
            }

            // Adding a backend twice is ignored. Membership uses equals().
            if (backends.contains(backend)) {
                return;
            }

            backends.add(backend);

            // A backend added later still learns every stream that is already open.
            for (Integer streamId : usedStreamIds) {
                backend.streamCreate(streamId);
            }
        }
    }

    /**
     * Removes a {@link TrioTrace} backend from all trace streams.
     *
     * @param backend The backend to be removed from all trace streams.
     */
    public static void backendRemove(TrioTrace backend) {
        PbArguments.checkNotNull(backend, "backend");

        synchronized (monitor) {
            if (shutdown) {
                return;
            }

            // Streams are destroyed only on a backend that was actually registered.
            if (backends.remove(backend)) {
                for (Integer streamId : usedStreamIds) {
                    backend.streamDestroy(streamId);
                }
            }
        }
    }

    static void streamSetProperty(int streamId, String name, String value) {
        PbArguments.checkNotNull(name, "name");
        PbArguments.checkNotNull(value, "value");

        synchronized (monitor) {
            if (shutdown) {
                return;
            }

            // Throws IllegalStateException for an id that is not open or has been collected.
            checkStreamIsOpen(streamId);

            for (TrioTrace backend : backends) {
                backend.streamSetProperty(streamId, name, value);
            }
        }
    }

    static void streamMessage(int streamId, PbDeprecatedBuffer buffer, String text) {
        // Taken before waiting for the monitor, so a message's timestamp can be earlier than one
        // already delivered by another thread.
        long timestamp = PbJnaTimestampUtils.now();

        synchronized (monitor) {
            if (shutdown) {
                return;
            }

            checkStreamIsOpen(streamId);

            for (TrioTrace backend : backends) {
                backend.streamMessage(streamId, timestamp, buffer, text);
            }
        }
    }

    static void streamLink(int sourceStream, String sourceAnnotation, int destStream, String destAnnotation) {
        synchronized (monitor) {
            if (shutdown) {
                return;
            }

            checkStreamIsOpen(sourceStream);
            checkStreamIsOpen(destStream);

            for (TrioTrace backend : backends) {
                backend.streamLink(sourceStream, sourceAnnotation, destStream, destAnnotation);
            }
        }
    }

    private Trace() {
        // disabled
    }

    /**
     * Creates a new stream Id and notifies all backends. Must be called after
     * acquiring the Trace monitor.
     *
     * @return The new Stream id.
     */
    private static int streamIdCreate() {
        // Example: with 0, 1 and 2 issued and 1 freed, the next call returns 1, and the one after
        // that returns 3.
        Integer result = freeStreamIds.poll();
        if (result == null) {
            result = highestStreamId;
            PbIntegers.assertAddOk(highestStreamId, "highestStreamId", 1, "1");
            highestStreamId++;
        }

        usedStreamIds.add(result);

        for (TrioTrace backend : backends) {
            backend.streamCreate(result);
        }

        return result;
    }

    private static void streamIdDestroy(int streamId) {
        // Only ids that are still in use are destroyed, so an id released at shutdown is not
        // destroyed a second time.
        if (usedStreamIds.remove(streamId)) {
            freeStreamIds.add(streamId);

            for (TrioTrace backend : backends) {
                backend.streamDestroy(streamId);
            }
        }
    }

    private static boolean streamIsOpen(int streamId) {
        return usedStreamIds.contains(streamId);
    }

    private static void checkStreamIsOpen(int streamId) {
        if (!streamIsOpen(streamId)) {
            throw new IllegalStateException("Stream is not opened: " + streamId);
        }
    }

    /**
     * An internal thread which takes stream ids belonging to garbage collected
     * {@link TraceStream} instances and returns them to the free stream id list.
     */
    private static final class StreamIdsCollectorThread extends Thread {

        private StreamIdsCollectorThread() {
            super("TRACE_STREAM_ID_COLLECTOR");
        }

        @Override
        public void run() {
            while (!isInterrupted()) {
                Reference<? extends TraceStream> ref;

                try {
                    ref = destroyableStreams.remove();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }

                synchronized (monitor) {
                    final Integer streamId = refToStreamIdMap.remove(ref);
                    // Every enqueued reference was registered by newStream, and only this thread
                    // removes entries.
                    PbAsserts.assertNotNull(streamId, "streamId");

                    streamIdDestroy(streamId);
                }
            }
        }

    }

}
