package io.rollout.sdk.xaaf.logging;

/**
 * Holds the process-wide logger. Until one is set, errors and warnings go to standard error and
 * debug messages are dropped.
 */
public class Logging {
    /**
     * Volatile so a logger set on one thread is used at once by calls on every other.
     */
    private static volatile Logger logger = new Logger() {
        @Override
        public void debug(String message) {
        }

        @Override
        public void debug(String message, Throwable throwable) {
        }

        @Override
        public void warn(String message, Throwable throwable) {
            // Only the throwable's text is printed, not its stack trace.
            System.err.println("WARN " + message + ": " + throwable);
        }

        @Override
        public void error(String message) {
            System.err.println("ERROR " + message);
        }

        @Override
        public void error(String message, Throwable throwable) {
            System.err.println("ERROR " + message + ": " + throwable);
        }
    };

    public static Logger getLogger() {
        return logger;
    }

    public static void setLogger(Logger newLogger) {
        // A null is stored as given, and every later log call through getLogger then throws
        // NullPointerException.
        logger = newLogger;
    }
}
