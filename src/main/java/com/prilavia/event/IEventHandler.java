package com.prilavia.event;

/**
 * The handler that processes events coming out of a multiplexer.
 */
public interface IEventHandler {

    /**
     * Called on the multiplexer's consumer thread for each event.
     */
    void onEvent(Event event);
}
