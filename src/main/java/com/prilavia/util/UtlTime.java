package com.prilavia.util;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

/**
 * Time helpers.
 */
public final class UtlTime {

    private UtlTime() {
    }

    /**
     * Gets the wall-clock time in microseconds since the epoch.
     */
    public static final long now() {
        return ChronoUnit.MICROS.between(Instant.EPOCH, Instant.now());
    }
}
