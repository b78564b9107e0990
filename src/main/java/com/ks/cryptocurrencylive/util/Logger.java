package com.ks.cryptocurrencylive.util;

// Logging calls are no-ops in this build
public class Logger {
    /**
     * Arguments are accepted and discarded, so null tags or messages are harmless.
     */
    public static void logError(String tag, String msg) {
    }

    public static void logDebug(String tag, String msg) {
    }

    public static void logInfo(String tag, String msg) {
    }
}
