package com.zenvotro.util.misc;

/**
 * Stand-in for the collaboration platform's LogManager: each call prints one line with its
 * source and message, and the stack trace when one is given.
 */
public class LogManager {

    public static void log(int level, String source, String message) {
        System.out.println("[" + level + "] " + source + ": " + message);
    }

    public static void log(String source, String message) {
        log(0, source, message);
    }

    public static void err(String source, String message) {
        err(0, source, message, null);
    }

    public static void err(String source, String message, Throwable t) {
        err(0, source, message, t);
    }

    public static void err(int level, String source, String message) {
        err(level, source, message, null);
    }

    public static void err(int level, String source, String message, Throwable t) {
        System.err.println("[" + level + "] ERROR " + source + ": " + message);
        if (t != null) {
            t.printStackTrace();
        }
    }
}
