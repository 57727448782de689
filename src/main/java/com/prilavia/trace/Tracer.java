package com.prilavia.trace;

import java.util.logging.Logger;

/**
 * Logs messages through java.util.logging under the logger name it is given.
 */
public final class Tracer {

    /**
     * The levels traced, each mapped to the java.util.logging level of the same name.
     */
    public enum Level {
        SEVERE(java.util.logging.Level.SEVERE),
        WARNING(java.util.logging.Level.WARNING),
        INFO(java.util.logging.Level.INFO),
        CONFIG(java.util.logging.Level.CONFIG);

        final java.util.logging.Level level;

        Level(final java.util.logging.Level level) {
            this.level = level;
        }
    }

    private final Logger logger;

    public Tracer(final String name) {
        this.logger = Logger.getLogger(name);
    }

    public final void log(final String message, final Level level) {
        this.logger.log(level.level, message);
    }
}
