/*
 * Gives multiplexers their life cycle and offer stamping. open() runs the subclass doOpen() and
 * then marks the state Open. multiply() is not a member here; multiplex() stamps the event with
 * the current microsecond time when leg latencies are enabled, then passes it to doMultiplex().
 * close() runs doClose() at most once, and only from Open. Subclasses hand events to the handler
 * through dispatchEvent(), and the nested Queue is a FIFO whose poll() turns each stamped event's
 * wait into an offer-to-poll sample.
 */
package com.prilavia.event;

import com.prilavia.stats.Stats;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlTime;

import java.util.ArrayDeque;

/**
 * The base of event multiplexers: the life cycle, offer stamping and dispatch to the handler.
 */
public abstract class EventMultiplexer implements IEventMultiplexer {

    /**
     * The base of feeder queues: a FIFO of events that records offer-to-poll latencies.
     */
    static class Queue {
        private final ArrayDeque<Event> events = new ArrayDeque<>();
        private final Stats.LatencyManager latencyManager = new Stats.LatencyManager("o2p");
        private final Tracer tracer;

        Queue(final Tracer tracer) {
            this.tracer = tracer;
        }

        final int size() {
            return this.events.size();
        }

        final void offer(final Event event) {
            this.events.offer(event);
        }

        final Event poll() {
            final Event event = this.events.poll();
            // Unstamped events keep offerTs 0 and add no sample; an event offered at 1000 and
            // polled at 1250 adds a 250 usec sample.
            if (event != null && event.offerTs > 0) {
                this.latencyManager.add(UtlTime.now() - event.offerTs);
            }
            return event;
        }

        final Stats.LatencyManager latencyManager() {
            return this.latencyManager;
        }

        /**
         * Disposes the events still queued.
         */
        public void cleanup() {
            int dropped = 0;
            // Every event still queued is disposed and counted for the warning below.
            for (Event event; (event = this.events.poll()) != null; ++dropped) {
                event.dispose();
            }
            if (dropped > 0) {
                this.tracer.log("Dropped " + dropped + " queued event(s).", Tracer.Level.WARNING);
            }
        }
    }

    protected final String name;
    protected final Tracer tracer;
    protected final IEventHandler eventHandler;
    protected final boolean recordEventLegLatencies;
    /**
     * Volatile so a state change is seen at once by threads other than the one that made it.
     */
    protected volatile IEventMultiplexer.State state = IEventMultiplexer.State.Created;
    // This multiplexer holds no schedule queue
    protected int numScheduledEvents;

    protected EventMultiplexer(final String name, final boolean administrative, final IEventHandler eventHandler) {
        this.name = name;
        this.tracer = new Tracer("nv.event.mux." + name);
        this.eventHandler = eventHandler;
        // Read once here: only a property value of true, in any letter case, turns stamping on.
        this.recordEventLegLatencies = Boolean.getBoolean("nv.event.mux." + name + ".latencies");
    }

    @Override
    public final void open() {
        doOpen();
        this.state = IEventMultiplexer.State.Open;
    }

    @Override
    public final void multiplex(final Event event, final int flags) {
        if (this.recordEventLegLatencies) {
            event.offerTs = UtlTime.now();
        }
        doMultiplex(event, flags);
    }

    @Override
    public final void close() {
        // The state becomes Closed before doClose(), so a repeated call, or one made before
        // open(), does nothing.
        if (this.state == IEventMultiplexer.State.Open) {
            this.state = IEventMultiplexer.State.Closed;
            doClose();
        }
    }

    /**
     * Hands an event to the handler.
     */
    protected final void dispatchEvent(final Event event) {
        this.eventHandler.onEvent(event);
    }

    protected abstract void doOpen();

    protected abstract void doMultiplex(Event event, int flags);

    protected abstract void doClose();
}
