package com.prilavia.event;

/**
 * Takes events offered by many threads and hands them to one handler.
 */
public interface IEventMultiplexer {

    /**
     * The multiplexer's life cycle.
     */
    public enum State {
        Created,
        Open,
        Closed
    }

    void open();

    /**
     * Offers an event.
     *
     * @param event The event to multiplex
     * @param flags The multiplex flags; bit 0 requests a non-blocking offer
     */
    void multiplex(Event event, int flags);

    void close();

    IEventMultiplexerStats getStats();
}
