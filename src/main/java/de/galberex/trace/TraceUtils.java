/*
 * Turns a class's simple name or a logger name into an upper-case stream title; both class forms
 * go through the logger-name conversion, and the second puts a prefix in front of the result
 * exactly as given.
 */
package de.galberex.trace;

import de.galberex.pb.PbArguments;

final class TraceUtils {

    /**
     * Makes a stream title from the simple name of a class: LoggingToTraceForwarder
     * gives LOGGING_TO_TRACE_FORWARDER.
     */
    static String newStreamTitleFromClass(Class<?> clazz) {
        PbArguments.checkNotNull(clazz, "clazz");
        return newStreamTitleFromLoggerName(clazz.getSimpleName());
    }

    static String newStreamTitleFromClass(String titlePrefix, Class<?> clazz) {
        PbArguments.checkNotNull(titlePrefix, "titlePrefix");
        return titlePrefix + newStreamTitleFromClass(clazz);
    }

    static String newStreamTitleFromLoggerName(String loggerName) {
        PbArguments.checkNotNull(loggerName, "loggerName");

        boolean previousCharWasDot = false;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < loggerName.length(); i++) {
            char c = loggerName.charAt(i);
            if (Character.isUpperCase(c)) {
                // An underscore goes before every upper-case letter except the first character and
                // one right after a dot: com.example.MyService gives COM.EXAMPLE.MY_SERVICE, and
                // every capital in a run is split, so URLs gives U_R_LS.
                if (sb.length() > 0 && !previousCharWasDot) {
                    sb.append('_');
                }

                sb.append(c);
            } else {
                sb.append(Character.toUpperCase(c));
            }

            previousCharWasDot = c == '.';
        }

        return sb.toString();
    }

    private TraceUtils() {
        // disabled
    }

}
