package com.prilavia.event;

/**
 * The Interface IEventAcknowledger.
 */
public interface IEventAcknowledger {

    /**
     * Acknowledges the associated event.
     */
    void ack();

    /**
     * Releases resources held by the acknowledger.
     */
    default void dispose() {
    }
}
