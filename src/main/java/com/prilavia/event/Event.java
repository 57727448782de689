package com.prilavia.event;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * An event that is multiplexed. Callers use it as it is or extend it.
 */
public class Event {

    // The time the event was offered, in microseconds, when leg latencies are recorded
    long offerTs;

    private final AtomicInteger refCount = new AtomicInteger();
    private boolean endOfBatch;

    public void setEndOfBatch(final boolean endOfBatch) {
        this.endOfBatch = endOfBatch;
    }

    /**
     * Whether this is the last event of the batch being dispatched.
     */
    public boolean isEndOfBatch() {
        return this.endOfBatch;
    }

    /**
     * Adds a reference to this event.
     */
    public void acquire() {
        this.refCount.incrementAndGet();
    }

    /**
     * Drops a reference to this event.
     */
    public void dispose() {
        this.refCount.decrementAndGet();
    }
}
