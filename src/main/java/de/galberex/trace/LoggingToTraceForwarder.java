/*
 * Bridges java.util.logging into the trace system. A handler on a logger copies each published
 * record into a bounded queue, and a dedicated thread takes records from that queue and appends
 * them to trace streams, one stream per logger name. The public forwarder owns an inner Imp, which
 * holds the queue, the handler, the name-to-stream map and the thread. Constructing the forwarder
 * attaches the handler and starts the thread; releasing it detaches the handler and interrupts the
 * thread, which keeps forwarding until the queue is empty. When the queue is full, records are
 * dropped and counted, and the count is reported later as a warning.
 */
package de.galberex.trace;

import de.galberex.pb.PbArguments;
import de.galberex.pb.PbBuffer;
import de.galberex.pb.PbIntegers;
import de.galberex.pb.rc.PbRcBaseObject;
import de.galberex.pb.rc.PbRcObjectSort;
import de.galberex.pb.rc.PbRcReferences;

import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public final class LoggingToTraceForwarder extends PbRcBaseObject {

    public static final PbRcObjectSort SORT = PbRcObjectSort.newInstance(TraceModule.INSTANCE, LoggingToTraceForwarder.class);

    /**
     * Forwarder that _startup creates for the root logger; _shutdown cleans it up and sets the
     * field back to null.
     */
    private static LoggingToTraceForwarder loggingToTraceForwarder;

    public static void _startup() {
        // reset removes the handlers of every logger the LogManager knows, including any
        // configured console output, so records published afterwards reach the forwarder's handler
        // added below instead of the earlier handlers.
        LogManager.getLogManager().reset();

        Logger rootLogger = Logger.getLogger("");
        // The root level is set to ALL so no record is filtered out before the handler sees it.
        // After the reset, other loggers inherit this level, and the handler is set to ALL in Imp.
        rootLogger.setLevel(Level.ALL);

        loggingToTraceForwarder = newInstance(rootLogger);
    }

    public static void _shutdown() {
        PbRcReferences.cleanup(loggingToTraceForwarder);
        loggingToTraceForwarder = null;
    }

    public static LoggingToTraceForwarder newInstance(Logger logger) {
        // The local Imp reference is cleaned up in finally once the forwarder constructor has
        // retained its own, so the forwarder's retain is the one that lasts; if the constructor
        // throws, the local reference is still cleaned up.
        Imp imp = new Imp(logger);
        try {
            return new LoggingToTraceForwarder(imp);
        } finally {
            PbRcReferences.cleanup(imp);
        }
    }

    private final Imp fixImp;

    private LoggingToTraceForwarder(Imp imp) {
        super(SORT);
        PbArguments.checkNotNull(imp, "imp");
        // Retained before start, because the handler and the thread are live from that call on;
        // onRelease pairs this retain with the cleanup of fixImp.
        this.fixImp = PbRcReferences.retain(imp);
        fixImp.start();
    }

    @Override
    protected void onRelease() {
        // halt runs before the cleanup, so the handler is detached and the thread told to stop
        // while this object still holds its reference.
        fixImp.halt();
        PbRcReferences.cleanup(fixImp);
    }

    private static final class Imp extends PbRcBaseObject {

        public static final PbRcObjectSort SORT = PbRcObjectSort.newInstance(TraceModule.INSTANCE, Imp.class);

        private final TraceStream isTrs;

        private final Logger fixLogger;
        private final LogToTraceStreamHandler fixLogToTraceStreamHandler;

        /**
         * Bounded at 1024 records. The handler only uses non-blocking offer, so a full queue makes
         * it drop and count records instead of stalling the logging thread.
         */
        private final BlockingQueue<LogRecord> intLogRecordQueue = new ArrayBlockingQueue<>(1024);
        /**
         * Filled lazily by the forwarding thread under isMonitor, with one stream per distinct
         * logger name; the streams are cleaned up in onRelease.
         */
        private final HashMap<String, TraceStream> intLoggerNameToTrsMapping = new HashMap<>();
        private final TracingThread isThread;

        private Imp(Logger logger) {
            super(SORT);
            // The thread retains this Imp in its constructor and cleans it up only in the finally
            // block of run, so that reference is held until the queue has been drained.
            this.isThread = new TracingThread(this);
            this.isTrs = Trace.newStream(LoggingToTraceForwarder.class);

            PbArguments.checkNotNull(logger, "logger");
            this.fixLogger = logger;

            // The handler and the thread share this queue: publish offers into it and run takes
            // from it.
            this.fixLogToTraceStreamHandler = new LogToTraceStreamHandler(intLogRecordQueue);
            fixLogToTraceStreamHandler.setLevel(Level.ALL);
        }

        /**
         * The handler is added before the thread starts; records published in between wait in the
         * queue.
         */
        public void start() {
            fixLogger.addHandler(fixLogToTraceStreamHandler);
            isThread.start();
        }

        /**
         * The handler is removed first so that no new records enter the queue through this logger
         * while the interrupted thread drains it.
         */
        public void halt() {
            final String trsMethod = "halt";

            synchronized (isMonitor) {
                fixLogger.removeHandler(fixLogToTraceStreamHandler);

                isTrs.append(this.getClass(), trsMethod, "Initiate Halt...");
                // The interrupt either breaks a blocking take or sets the thread's interrupt flag
                // so that the next take throws; in both cases run then sets extHalt and drains.
                isThread.interrupt();
            }
        }

        @Override
        protected void onRelease() {
            // After close, any later publish throws IllegalStateException; the per-logger streams
            // and isTrs are cleaned up afterwards.
            fixLogToTraceStreamHandler.close();

            for (TraceStream trs : intLoggerNameToTrsMapping.values()) {
                PbRcReferences.cleanup(trs);
            }

            intLoggerNameToTrsMapping.clear();

            PbRcReferences.cleanup(isTrs);
        }

        private static final class TracingThread extends Thread {

            private final Imp fixImp;
            /**
             * Only this thread reads and writes it. It is set once the interrupt from halt is
             * seen, and from then on the loop ends as soon as the queue is empty.
             */
            private boolean extHalt;

            public TracingThread(Imp imp) {
                super("LOGGING_TO_TRACE_FORWARDER");
                this.fixImp = PbRcReferences.retain(imp);
            }

            @Override
            public void run() {
                try {
                    while (true) {
                        // after an interrupt, drain the remaining records before stopping
                        synchronized (fixImp.isMonitor) {
                            // Example: the thread is busy forwarding and three records are still
                            // queued when halt interrupts. The next take throws and extHalt is
                            // set. The following three takes return those records, and the next
                            // check finds the queue empty and returns.
                            if (extHalt) {
                                if (fixImp.intLogRecordQueue.isEmpty()) {
                                    return;
                                }
                            }
                        }

                        LogRecord record;
                        try {
                            // take blocks while the queue is empty. After extHalt is set, it is
                            // reached only when records remain, and since only this thread takes,
                            // it returns without waiting.
                            record = fixImp.intLogRecordQueue.take();
                        } catch (InterruptedException e) {
                            // Throwing the exception clears the interrupt flag, so later takes in
                            // the drain phase do not throw again.
                            extHalt = true;
                            continue;
                        }

                        TraceStream trs;

                        String loggerName = record.getLoggerName();
                        // The map is read and written under the Imp monitor. A record without a
                        // logger name goes to the forwarder's own isTrs stream.
                        synchronized (fixImp.isMonitor) {
                            if (loggerName != null) {
                                trs = fixImp.intLoggerNameToTrsMapping.get(loggerName);
                                if (trs == null) {
                                    trs = Trace.newStream(TraceUtils.newStreamTitleFromLoggerName(loggerName));
                                    fixImp.intLoggerNameToTrsMapping.put(loggerName, trs);
                                }
                            } else {
                                trs = fixImp.isTrs;
                            }
                        }

                        String sourceClassName = record.getSourceClassName();
                        if (sourceClassName == null) {
                            sourceClassName = "<null>";
                        }

                        String sourceMethodName = record.getSourceMethodName();
                        if (sourceMethodName == null) {
                            sourceMethodName = "<null>";
                        }

                        String message = record.getMessage();
                        if (message == null) {
                            message = "";
                        }

                        // Example: a WARNING record from thread 7 with message "disk low" becomes
                        // "[THREAD 7] [WARNING] disk low". The raw message is used, so
                        // placeholders such as {0} are not filled in from the parameters.
                        String msg = String.format("[THREAD %d] [%s] %s", record.getThreadID(), record.getLevel(), message);

                        // Only records whose level is SEVERE go to the notable variants; every
                        // other level, WARNING included, uses the plain ones.
                        boolean notable = record.getLevel() == Level.SEVERE;
                        Throwable throwable = record.getThrown();
                        if (throwable != null) {
                            if (notable) {
                                trs.appendExceptionNotable(sourceClassName, sourceMethodName, msg, throwable);
                            } else {
                                trs.appendException(sourceClassName, sourceMethodName, msg, throwable);
                            }
                        } else {
                            Object[] parameters = record.getParameters();
                            // A record with exactly one non-null parameter gets that parameter's
                            // toString text attached as a UTF-8 buffer. No parameters, several
                            // parameters or a null parameter give a plain text entry.
                            if (parameters != null && parameters.length == 1 && parameters[0] != null) {
                                String str = parameters[0].toString();
                                parameters[0] = parameters[0].getClass();

                                PbBuffer buffer = PbBuffer.Builder.newInstance()
                                        .appendUtf8(str)
                                        .build();

                                if (notable) {
                                    trs.appendBufferNotable(sourceClassName, sourceMethodName, msg, buffer, false);
                                } else {
                                    trs.appendBuffer(sourceClassName, sourceMethodName, msg, buffer, false);
                                }
                            } else {
                                if (notable) {
                                    trs.appendNotable(sourceClassName, sourceMethodName, msg);
                                } else {
                                    trs.append(sourceClassName, sourceMethodName, msg);
                                }
                            }
                        }

                    }
                } finally {
                    // Runs on every exit from the loop, including an exception thrown while
                    // forwarding, and balances the retain in the constructor.
                    PbRcReferences.cleanup(fixImp);
                }
            }

        }

        /**
         * Handler side of the queue, called on whichever thread logs. It only offers records and
         * never blocks, and it uses its own monitor, separate from the Imp's.
         */
        public static final class LogToTraceStreamHandler extends Handler {

            private final Object isMonitor = new Object();

            private final BlockingQueue<LogRecord> fixLogRecordQueue;

            private boolean intClosed = false;

            /**
             * Records dropped since the last overflow notice was queued; it goes back to zero only
             * when that notice itself fits into the queue.
             */
            private int intOmittedRecords = 0;

            public LogToTraceStreamHandler(BlockingQueue<LogRecord> logRecordQueue) {
                PbArguments.checkNotNull(logRecordQueue, "logRecordQueue");
                this.fixLogRecordQueue = logRecordQueue;
            }

            @Override
            public void close() throws SecurityException {
                // flush does nothing, so close only marks the handler closed; a second close
                // returns early.
                this.flush();

                synchronized (isMonitor) {
                    if (intClosed) {
                        return;
                    }

                    intClosed = true;
                }
            }

            @Override
            public void flush() {
                /* Do nothing */
            }

            @Override
            public void publish(LogRecord record) {
                PbArguments.checkNotNull(record, "record");
                // infers the caller here: the record is read on the forwarding thread
                record.getSourceClassName();

                synchronized (isMonitor) {
                    if (intClosed) {
                        throw new IllegalStateException("Handler already closed");
                    }

                    // Example: with the queue full, three records arrive and the count reaches 3.
                    // After the thread takes one record, the next publish queues the notice "3
                    // records were skipped..." into the freed slot and resets the count. Its own
                    // offer then fails on the again-full queue, and the count becomes 1.
                    if (intOmittedRecords > 0) {
                        LogRecord omittedRecordsRecord = new LogRecord(Level.WARNING, String.format("%d records were skipped because the queue was full.", intOmittedRecords));
                        // The notice carries the forwarder's class name as its logger name, so the
                        // thread routes it to the stream for that name.
                        omittedRecordsRecord.setLoggerName(LoggingToTraceForwarder.class.getName());

                        if (fixLogRecordQueue.offer(omittedRecordsRecord)) {
                            intOmittedRecords = 0;
                        } else {
                            // If even the notice does not fit, the current record is also dropped
                            // and counted, so no newer record is queued ahead of the pending
                            // notice.
                            PbIntegers.assertAddOk(intOmittedRecords, "intOmittedRecords", 1, "1");
                            intOmittedRecords++;
                            return;
                        }
                    }

                    if (!fixLogRecordQueue.offer(record)) {
                        PbIntegers.assertAddOk(intOmittedRecords, "intOmittedRecords", 1, "1");
                        intOmittedRecords++;
                    }
                }
            }
        }
    }

}
