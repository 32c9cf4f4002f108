package io.huq.sourcekit.log;

public class Logger {

    /**
     * Unused; log takes its own tag argument.
     */
    private static final String tag = Logger.class.getName();

    // No-op: messages are discarded.
    public static void log(String tag, String message) {
    }
}
