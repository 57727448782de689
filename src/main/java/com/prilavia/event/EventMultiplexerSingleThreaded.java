/*
 * Funnels events offered by any number of threads onto an LMAX Disruptor ring buffer drained by a
 * single processor thread, which hands each one to the event handler. Each offering thread is
 * bound to its own slot in a fixed pool of feeder queues. When a non-blocking offer finds the ring
 * buffer full, the event is parked in that queue. Parked events are republished in order, either
 * by the owner's next offer or by the processor's decongest pass at the end of each batch, with a
 * per-queue spin guard serializing the two. Stats report ring buffer usage, latencies and feeder
 * queue state; closing from the processor thread is deferred until its current dispatch returns.
 */
package com.prilavia.event;

import com.lmax.disruptor.InsufficientCapacityException;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.Sequence;
import com.lmax.disruptor.SequenceReportingEventHandler;
import com.lmax.disruptor.WaitStrategy;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;
import com.prilavia.stats.IStats;
import com.prilavia.stats.Stats;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlDisruptor;
import com.prilavia.util.UtlProps;
import com.prilavia.util.UtlThread;
import com.prilavia.util.UtlThrowable;
import com.prilavia.util.UtlTime;

import java.text.NumberFormat;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class EventMultiplexerSingleThreaded extends EventMultiplexer {

    /**
     * Internal feeder queue class
     */
    private final static class Queue extends EventMultiplexer.Queue implements IEventMultiplexerStats.IFeederQueueStats {

        /**
         * Spin lock over moving events between this queue and the ring buffer, taken by the owning
         * thread in offer, the processor in decongest, or a thread reclaiming the slot;
         * compareAndSet(false, true) acquires it and set(false) releases it.
         */
        final AtomicBoolean guard = new AtomicBoolean();
        /**
         * Thread bound to this slot, null when the slot is free; it is claimed by compareAndSet,
         * so two racing threads cannot both take a free slot.
         */
        final AtomicReference<Thread> owner = new AtomicReference<>();
        /**
         * Raised by the owner while it spins for the guard, so a decongest pass holding the guard
         * stops republishing and lets the owner in.
         */
        boolean ownerWaiting;
        /**
         * Bumped each time decongest visits this queue, whether or not it got the guard or
         * published anything.
         */
        int decongestCount;

        Queue(final Tracer tracer) {
            super(tracer);
        }

        @Override
        public final void cleanup() {
            super.cleanup();
            // Clearing the owner after cleanup makes the slot claimable again by
            // fastAllocateQueueSlot or reclaimDeadThreadQueueSlot.
            this.owner.set(null);
        }

        @Override
        public Thread getOwner() {
            return this.owner.get();
        }

        @Override
        public int getSize() {
            return this.size();
        }

        @Override
        public int getDecongestCount() {
            return this.decongestCount;
        }

        @Override
        public IStats.Latencies getOfferToPollLatencies() {
            return this.latencyManager();
        }
    }

    /**
     * Internal feeder class
     */
    final private class DisruptorFeeder {

        /**
         * Caches each thread's slot so only its first offer pays for allocation.
         */
        private final ThreadLocal<Queue> threadQueue;
        private final Queue[] queues;
        /**
         * Incremented only when a slot is taken from a null owner; taking over a dead thread's
         * slot leaves it unchanged, and decongest uses it as the number of queues to visit.
         */
        private final AtomicInteger numOwned;
        /**
         * Index of the queue decongest visited last, -1 before any pass; also read by the stats.
         */
        private int lastDecongested;

        DisruptorFeeder(final int maxConcurrency) {
            this.queues = new Queue[maxConcurrency];
            for (int i = 0; i < this.queues.length; ++i) {
                this.queues[i] = new Queue(tracer);
            }
            this.threadQueue = new ThreadLocal<Queue>();
            this.numOwned = new AtomicInteger();
            this.lastDecongested = -1;
        }

        /**
         * Returns a claimed ring buffer sequence, or -1 when none was claimed. The non-blocking
         * path checks capacity first, but another producer can still take the slot before tryNext,
         * so that exception also yields -1. The blocking path waits in next() and never returns
         * -1.
         */
        private final long getDisruptorSlot(final boolean nonBlocking) {
            long sequence = -1L;
            if (nonBlocking) {
                if (ringBuffer.hasAvailableCapacity(1)) {
                    try {
                        sequence = ringBuffer.tryNext(1);
                    } catch (InsufficientCapacityException e) {
                    }
                }
            } else {
                sequence = ringBuffer.next();
            }
            return sequence;
        }

        private final void publish(final long sequence, final Event event) {
            // Carriers are preallocated by the ring buffer, so publishing only overwrites the
            // event and timestamp in the claimed slot; publish then makes the slot visible to the
            // consumer.
            final CarrierEvent carrierEvent = ringBuffer.get(sequence);
            carrierEvent.event = event;
            carrierEvent.offerTs = carrierEvent.event.offerTs;
            ringBuffer.publish(sequence);
        }

        /**
         * Keeps each thread's events in FIFO order: if earlier events are parked, the new one
         * joins the tail and the queue drains from its head, so it never overtakes them. Example:
         * the queue holds A and B and one slot is free for a non-blocking offer of C. C is
         * appended, A is published, the next claim fails, and B and C stay parked.
         */
        final void offer(final Event event, final boolean nonBlocking) {
            Queue queue = this.threadQueue.get();
            if (queue == null) {
                // Throws when every slot belongs to a live thread or to a dead thread whose queue
                // is not yet empty.
                if ((queue = allocateQueueSlot()) == null) {
                    throw new InternalError("Number of concurrent thread has exceeded the queue's max concurrency");
                }
            }

            // Acquire queue guard
            queue.ownerWaiting = true;
            try {
                while (!queue.guard.compareAndSet(false, true)) {
                }
            } finally {
                queue.ownerWaiting = false;
            }

            // Acquire event
            event.acquire();

            // Republish in order...
            try {
                if (queue.size() > 0) {
                    queue.offer(event);

                    long sequence;
                    do {
                        // In blocking mode a claim never fails, so this loop drains the whole
                        // queue, waiting for slots as needed.
                        if ((sequence = getDisruptorSlot(nonBlocking)) < 0) {
                            break;
                        }
                        publish(sequence, queue.poll());
                    } while (queue.size() > 0);
                } else {
                    long sequence;
                    if ((sequence = getDisruptorSlot(nonBlocking)) >= 0) {
                        publish(sequence, event);
                    } else {
                        // Reached only for non-blocking offers that found no free slot.
                        queue.offer(event);
                    }
                }
            } finally {
                // Released in a finally so an exception cannot leave the guard set, which would
                // make every later offer and decongest on this queue spin or skip forever.
                queue.guard.set(false);
            }
        }

        /**
         * While fewer slots have been taken than exist, free slots are tried first; otherwise only
         * slots held by dead threads can be taken over.
         */
        private final Queue allocateQueueSlot() {
            Queue queue;
            if (this.numOwned.get() < this.queues.length) {
                if ((queue = fastAllocateQueueSlot()) == null) {
                    queue = reclaimDeadThreadQueueSlot();
                }
            } else {
                queue = reclaimDeadThreadQueueSlot();
            }
            return queue;
        }

        private Queue fastAllocateQueueSlot() {
            Queue queue = null;
            final Thread thread = Thread.currentThread();
            for (int i = 0; i < this.queues.length; ++i) {
                // Scans from index 0, so live threads tend to hold the lowest slots.
                if (this.queues[i].owner.compareAndSet(null, thread)) {
                    this.threadQueue.set(this.queues[i]);
                    queue = this.queues[i];
                    this.numOwned.incrementAndGet();
                    break;
                }
            }
            return queue;
        }

        /**
         * Takes a slot whose owner thread has died, but only if its queue is empty, so parked
         * events remain for decongest to drain. The size is read under the guard so it cannot
         * change during a drain. Slots whose owner was cleared by cleanup are also picked up here
         * and counted in numOwned.
         */
        private final Queue reclaimDeadThreadQueueSlot() {
            final Thread newOwner = Thread.currentThread();
            for (int i = 0; i < this.queues.length; ++i) {
                final Queue queue = this.queues[i];
                final Thread currentOwner = queue.owner.get();
                if (currentOwner != null) {
                    if (!currentOwner.isAlive()) {
                        if (queue.guard.compareAndSet(false, true)) {
                            final int queueSize = queue.size();
                            queue.guard.set(false);
                            if (queueSize <= 0) {
                                // Compare-and-set from the dead owner lets only one of several
                                // racing threads take the slot.
                                if (queue.owner.compareAndSet(currentOwner, newOwner)) {
                                    this.threadQueue.set(queue);
                                    return queue;
                                }
                            }
                        }
                    }
                } else {
                    if (queue.owner.compareAndSet(null, newOwner)) {
                        this.threadQueue.set(queue);
                        this.numOwned.incrementAndGet();
                        return queue;
                    }
                }
            }
            return null;
        }

        /**
         * Run by the processor at the end of each batch. It visits numOwned queues round robin,
         * starting after the last one visited. Example: with 3 owned and lastDecongested at 1, it
         * visits 2, then 0, then 1. With none owned, the loop does not run, so the modulo is never
         * taken with zero.
         */
        final void decongest() {
            // Round robin through queues
            final int numOwnedQueues = this.numOwned.get();
            for (int i = 0; i < numOwnedQueues; ++i) {
                final int toDecongest = (this.lastDecongested + 1) % numOwnedQueues;
                final Queue queue = this.queues[toDecongest];
                // A queue whose guard is held is skipped; its owner is already draining it in
                // offer.
                if (queue.guard.compareAndSet(false, true)) {
                    try {
                        // republish queued events in order, backing off as soon as
                        // the owning thread waits for the guard
                        while (!queue.ownerWaiting && queue.size() > 0) {
                            // Must not block: this runs on the processor thread, and a blocking
                            // claim would wait for slots that only this thread frees.
                            final long sequence = getDisruptorSlot(true);
                            if (sequence < 0) {
                                break;
                            }
                            publish(sequence, queue.poll());
                        }
                    } finally {
                        queue.guard.set(false);
                    }
                }
                queue.decongestCount++;
                this.lastDecongested = toDecongest;
            }
        }
    }

    /**
     * Publishes a snapshot of multiplexer state; get is synchronized so concurrent callers do not
     * interleave writes to the shared snapshot fields.
     */
    private final class MultiplexerStats extends Stats implements IEventMultiplexerStats {

        private final class FeederQueueStats implements IEventMultiplexerStats.IFeederQueueStats {
            Thread owner;
            int size;
            int decongestCount;
            LatencyManager latencyManager;

            @Override
            public final int getSize() {
                return this.size;
            }

            @Override
            public final int getDecongestCount() {
                return this.decongestCount;
            }

            @Override
            public Thread getOwner() {
                return this.owner;
            }

            @Override
            public IStats.Latencies getOfferToPollLatencies() {
                return null;
            }
        }

        private final FeederQueueStats[] feederQueueStats;
        final LatencyManager o2p = new LatencyManager(" o2p");
        final LatencyManager proc = new LatencyManager("proc");
        private final NumberFormat format;

        MultiplexerStats(final String name, final String startProp) {
            super("nv.event.stmux", name, "nv.event.stmux.stats", startProp);

            this.format = NumberFormat.getInstance();
            this.format.setMaximumFractionDigits(2);

            // Reads feeder, so the multiplexer must build its feeder before its stats.
            this.feederQueueStats = new FeederQueueStats[feeder.queues.length];
            for (int i = 0; i < this.feederQueueStats.length; ++i) {
                this.feederQueueStats[i] = new FeederQueueStats();
            }

            startPeriodicOutputIfConfigured();
        }

        private final void stamp() {
        }

        protected final void init() {
            stamp();
        }

        @Override
        public final synchronized void get(final StringBuilder sb) {
            final long disruptorCapacity = ringBuffer.getBufferSize();
            final long disruptorRemaining = ringBuffer.remainingCapacity();
            final long disruptorUsed = disruptorCapacity - disruptorRemaining;
            // Integer percentage of occupied slots; for example, capacity 1024 with 768 remaining
            // gives 256 used, or 25%.
            final int disruptorUsagePct = (int) ((disruptorUsed * 100) / disruptorCapacity);

            final String disruptorCapacityStr = this.format.format(disruptorCapacity);
            final String disruptorUsedStr = this.format.format(disruptorUsed);
            final String disruptorUsagePctStr = this.format.format(disruptorUsagePct);

            // Read once so the printed value matches a single moment even while decongest keeps
            // updating it.
            final int lastFeederDecongested = feeder.lastDecongested;

            for (int i = 0; i < this.feederQueueStats.length; ++i) {
                final Queue queue = feeder.queues[i];
                this.feederQueueStats[i].owner = queue.owner.get();
                this.feederQueueStats[i].size = queue.size();
                this.feederQueueStats[i].decongestCount = queue.decongestCount;
                // Each queue's latencies are computed before the manager reference is copied for
                // printing below.
                queue.latencyManager().compute();
                this.feederQueueStats[i].latencyManager = queue.latencyManager();
            }

            this.o2p.compute();
            this.proc.compute(0.001);

            sb.append("Disruptor (").append(claimStrategyStr).append(", ").append(waitStrategyStr).append(")...\n");
            sb.append("[").append(disruptorUsedStr).append(" of ").append(disruptorCapacityStr).append("] ").append(disruptorUsagePctStr).append("%").append("\n");

            this.o2p.get(sb);
            this.proc.get(sb);

            sb.append("Schedule Queue (size=").append(numScheduledEvents).append(").\n");

            sb.append("Feeder Queues (max=").append(maxFeederConcurrency).append(", lastDecongest=").append(lastFeederDecongested).append(")\n");
            for (int i = 0; i < this.feederQueueStats.length; ++i) {
                // Only slots that currently have an owner are reported.
                if (this.feederQueueStats[i].owner != null) {
                    sb.append("...").append(this.feederQueueStats[i].owner.getName()).append(" has ").append(this.format.format(this.feederQueueStats[i].size)).append(" (decongestCount=").append(this.feederQueueStats[i].decongestCount).append(")").append("\n")
                            .append("...");
                    this.feederQueueStats[i].latencyManager.get(sb);
                }
            }

            stamp();
        }

        @Override
        public final Latencies getOfferToPollLatencies() {
            return this.o2p;
        }

        public final Latencies getProcessingLatencies() {
            return this.proc;
        }

        @Override
        public int getScheduleQueueSize() {
            return numScheduledEvents;
        }

        @Override
        public int getLastDecongested() {
            return feeder.lastDecongested;
        }

        @Override
        public int getMaxConcurrency() {
            return maxFeederConcurrency;
        }

        @Override
        public int getCapacity() {
            return ringBuffer.getBufferSize();
        }

        @Override
        public int getCapacityRemaining() {
            return (int) ringBuffer.remainingCapacity();
        }

        @Override
        public String getClaimStrategy() {
            return claimStrategyStr;
        }

        @Override
        public String getWaitStrategy() {
            return waitStrategyStr;
        }

        @Override
        public void getFeederQueueStats(final List<IFeederQueueStats> results) {
            for (int i = 0; i < this.feederQueueStats.length; ++i) {
                if (i < feeder.queues.length) {
                    final Queue queue = feeder.queues[i];
                    final Thread owner = queue.owner.get();
                    if (owner != null) {
                        results.add(queue);
                    }
                }
            }
        }

        @Override
        public int getNumFeederQueues() {
            return feeder.queues.length;
        }
    }

    /**
     * The class that represents the event that gets dispatched on the disruptor.
     * It carries the event along with its offer timestamp.
     */
    final private class CarrierEvent {
        /**
         * Copied from the event when published; onEvent records offer-to-poll latency only when it
         * is positive.
         */
        long offerTs;
        Event event;
    }

    /**
     * The event factory for the disruptor ring buffer.
     */
    final private class CarrierEventFactory implements com.lmax.disruptor.EventFactory<CarrierEvent> {
        public final CarrierEvent newInstance() {
            return new CarrierEvent();
        }
    }

    /**
     * The event handler responsible for dispatching events that have been
     * drained into the disruptor ring buffer.
     */
    final private class CarrierEventProcessor implements SequenceReportingEventHandler<CarrierEvent> {
        /**
         * The processor's own consumed sequence, handed over by the disruptor before any event
         * arrives.
         */
        private Sequence sequenceCallback;

        public final void setSequenceCallback(final Sequence sequenceCallback) {
            this.sequenceCallback = sequenceCallback;
        }

        public final void onEvent(final CarrierEvent event, final long sequence, final boolean endOfBatch) throws Exception {
            // The clock is read only when per-event latencies are recorded.
            final long preProcTs = recordEventLegLatencies ? System.nanoTime() : 0;
            try {
                if (event.offerTs > 0) {
                    stats.o2p.add(UtlTime.now() - event.offerTs);
                }
                event.event.setEndOfBatch(endOfBatch);
                dispatch(event.event);
                // Queued feeder events are republished only once the batch is finished. The
                // processor marks a batch consumed only after it, so the batch's slots, all but
                // this one, are released first, leaving the ring buffer the most free slots.
                if (endOfBatch) {
                    // Example: for a batch spanning sequences 10 to 14, this runs at 14 and marks
                    // 13 consumed, freeing 10 through 13 for the decongest pass.
                    this.sequenceCallback.set(sequence - 1);
                    feeder.decongest();
                }
            } finally {
                // release the reference to the dispatched event
                event.event = null;
                if (recordEventLegLatencies) {
                    stats.proc.add(System.nanoTime() - preProcTs);
                }
            }
        }
    }

    /**
     * Daemon thread, so a multiplexer that is never closed does not keep the JVM alive.
     */
    private final class CarrierEventProcessorThread extends Thread {
        private final Runnable r;

        CarrierEventProcessorThread(final String name, final Runnable r) {
            setDaemon(true);
            setName(name);
            this.r = r;
        }

        public final void run() {
            // Applied inside run so the affinity binds the processor thread itself, not the thread
            // that created it.
            UtlThread.setCPUAffinityMask(cpuAffinityMask);
            try {
                this.r.run();
            } finally {
                // Release all feeder queue slots.
                feeder.threadQueue.remove();
                for (final Queue queue : feeder.queues) {
                    queue.cleanup();
                }
            }
        }
    }

    /**
     * Shared by all instances so each processor thread name gets a unique suffix.
     */
    private final static AtomicInteger multiplexerId = new AtomicInteger();

    private final class CarrierEventProcessorThreadFactory implements ThreadFactory {
        @Override
        public final Thread newThread(final Runnable r) {
            // Recording the thread here lets doMultiplex and doClose recognise calls made from the
            // processor thread.
            EventMultiplexerSingleThreaded.this.processorThread = new CarrierEventProcessorThread("X-STEMux-" + name + "-" + multiplexerId.incrementAndGet(), r);
            return EventMultiplexerSingleThreaded.this.processorThread;
        }
    }

    // The string representation of the claim and wait strategies
    private final String claimStrategyStr;
    /**
     * Kept for the configuration log and the stats output.
     */
    private final String waitStrategyStr;

    // The max number of event feeders to allow
    private final int maxFeederConcurrency;

    // The feeder queues events for publication on the disruptor
    private final DisruptorFeeder feeder;

    // The disruptor
    private final Disruptor<CarrierEvent> disruptor;

    // Disruptor accessors
    private final RingBuffer<CarrierEvent> ringBuffer;

    // CPU affinity for disruptor's single consumer
    private final long cpuAffinityMask;

    /**
     * Built last in the constructor because its constructor reads the feeder.
     */
    private final MultiplexerStats stats;

    /**
     * Set by the thread factory when the disruptor starts and cleared by a close from another
     * thread.
     */
    private Thread processorThread;
    /**
     * Set by doClose on the processor thread and acted on by dispatch on that same thread once the
     * handler returns.
     */
    private boolean closeDeferred;

    public static final String PROP_QUEUE_DEPTH = "queueDepth";
    public static final int PROP_QUEUE_DEPTH_DEFAULT = 1024;

    public static final String PROP_QUEUE_OFFER_STRATEGY = "queueOfferStrategy";
    public static final String PROP_QUEUE_OFFER_STRATEGY_DEFAULT = "MultiThreaded";

    public static final String PROP_QUEUE_WAIT_STRATEGY = "queueWaitStrategy";
    public static final String PROP_QUEUE_WAIT_STRATEGY_DEFAULT = null;

    public static final String PROP_QUEUE_MAX_FEEDER_CONCURRENCY = "queueFeedMaxConcurrency";
    /**
     * Number of feeder queue slots; an offer from one more thread than can own a slot throws.
     */
    public static final int PROP_QUEUE_MAX_FEEDER_CONCURRENCY_DEFAULT = 16;

    public static final String PROP_QUEUE_DRAINER_CPU_AFFINITY_MASK = "queueDrainerCpuAffinityMask";

    /**
     * Instantiates a new event multiplexer.
     *
     * @param name         The logical name of the multiplexer
     * @param props        The configuration properties of the multiplexer
     * @param eventHandler The handler that processes events coming out of the multiplexer
     */
    protected EventMultiplexerSingleThreaded(final String name, final boolean administrative, final IEventHandler eventHandler, final Properties props) {
        super(name, administrative, eventHandler);
        final int queueDepth = UtlProps.getValue(props, PROP_QUEUE_DEPTH, PROP_QUEUE_DEPTH_DEFAULT);
        // The claim strategy string is assigned inline so the raw setting is kept for logging and
        // stats.
        final ProducerType producerType = UtlDisruptor.legacyClaimStrategyStrToProducerType(this.claimStrategyStr = UtlProps.getValue(props, PROP_QUEUE_OFFER_STRATEGY, PROP_QUEUE_OFFER_STRATEGY_DEFAULT));
        final WaitStrategy waitStrategy = UtlDisruptor.getWaitStrategy(UtlProps.getValue(props, PROP_QUEUE_WAIT_STRATEGY, PROP_QUEUE_WAIT_STRATEGY_DEFAULT), !administrative);
        this.waitStrategyStr = UtlDisruptor.waitStrategyToStr(waitStrategy);
        // The processor is registered here but its thread is created only when doOpen starts the
        // disruptor.
        this.disruptor = UtlDisruptor.createSingleConsumerDisruptor(new CarrierEventFactory(), queueDepth, new CarrierEventProcessorThreadFactory(), producerType, waitStrategy, new CarrierEventProcessor());
        this.ringBuffer = this.disruptor.getRingBuffer();
        this.maxFeederConcurrency = UtlProps.getValue(props, PROP_QUEUE_MAX_FEEDER_CONCURRENCY, PROP_QUEUE_MAX_FEEDER_CONCURRENCY_DEFAULT);
        this.feeder = new DisruptorFeeder(this.maxFeederConcurrency);
        this.cpuAffinityMask = UtlThread.parseAffinityMask(UtlProps.getValue(props, PROP_QUEUE_DRAINER_CPU_AFFINITY_MASK, UtlThread.getDefaultCPUAffinityMask()));
        tracer.log(" Multiplexer Configuration {", Tracer.Level.CONFIG);
        tracer.log(" ...type=SingleThreaded.", Tracer.Level.CONFIG);
        tracer.log(" ...queue depth=" + queueDepth + ".", Tracer.Level.CONFIG);
        tracer.log(" ...claimStrategy=" + this.claimStrategyStr + ".", Tracer.Level.CONFIG);
        tracer.log(" ...waitStrategy=" + this.waitStrategyStr + ".", Tracer.Level.CONFIG);
        tracer.log(" ...cpuAffinity=" + this.cpuAffinityMask + ".", Tracer.Level.CONFIG);
        tracer.log(" }", Tracer.Level.CONFIG);
        // Comes after the feeder because MultiplexerStats sizes its snapshots from feeder.queues.
        this.stats = new MultiplexerStats(name, "nv.event.mux." + name + ".stats.interval");
    }

    /**
     * Gets an instance of the event multiplexer.
     *
     * @param name         The logical name of the multiplexer
     * @param props        The configuration properties of the multiplexer
     * @param eventHandler The handler that processes events coming out of the multiplexer
     */
    public static final IEventMultiplexer create(final String name, final boolean administrative, final IEventHandler eventHandler, final Properties props) {
        // A null props is replaced by an empty one so every setting takes its default.
        return new EventMultiplexerSingleThreaded(name, administrative, eventHandler, props == null ? new Properties() : props);
    }

    /**
     * Gets an instance of an event multiplexer.
     *
     * @param name         The logical name of the multiplexer
     * @param props        The configuration properties of the multiplexer
     * @param eventHandler The handler that processes events coming out of the multiplexer
     * @return multiplexer The multiplexer instance
     */
    public static final IEventMultiplexer create(final String name, final IEventHandler eventHandler, final Properties props) {
        return create(name, false, eventHandler, props);
    }

    /**
     * Dispatches an event to the user's event handler
     *
     * @param event The event to dispatch
     */
    private final void dispatch(final Event event) {
        try {
            if (this.state == IEventMultiplexer.State.Open) {
                dispatchEvent(event);
                if (this.closeDeferred) {
                    this.disruptor.halt();
                    this.stats.close();
                    this.closeDeferred = false;
                    UtlThread.deregister(Thread.currentThread());
                }
            }
        } catch (Throwable e) {
            if (e instanceof Error) throw (Error) e;
            else {
                final StringBuilder sb = new StringBuilder();
                sb.append("Multiplexer event handler [" + this.eventHandler + "] faulted with error [" + e.toString() + "] on event {" + event + "} with the following stack trace:\n");
                sb.append(UtlThrowable.prepareStackTrace(e));
                sb.append("Ignoring...");
                this.tracer.log(sb.toString(), Tracer.Level.SEVERE);
            }
        } finally {
            event.dispose();
        }
    }

    /**
     * Sub-class opening hook.
     */
    @Override
    protected final void doOpen() {
        this.disruptor.start();
    }

    /**
     * Sub-class multiplexing hook.
     *
     * @param event The event to multiplex
     * @param flags The multiplex flags; bit 0 requests a non-blocking offer
     */
    @Override
    protected final void doMultiplex(final Event event, final int flags) {
        // Offers from the processor thread are always non-blocking: blocking on a full ring buffer
        // would wait for slots only that thread can free, so its events are parked instead.
        this.feeder.offer(event, ((flags & 1) == 1) || (Thread.currentThread() == this.processorThread));
    }

    /**
     * Sub-class closing hook.
     */
    @Override
    protected final void doClose() {
        // A thread cannot join itself, so a close from the processor only sets closeDeferred and
        // dispatch halts after the current event. From any other thread, halt is repeated with 500
        // ms joins until the processor dies, ignoring interrupts.
        if (Thread.currentThread() != this.processorThread) {
            this.stats.close();
            while (this.processorThread.isAlive()) {
                this.disruptor.halt();
                try {
                    this.processorThread.join(500);
                } catch (InterruptedException e) {
                }
            }
            UtlThread.deregister(this.processorThread);
            this.processorThread = null;
        } else {
            this.closeDeferred = true;
        }
    }

    @Override
    public final IEventMultiplexerStats getStats() {
        return this.stats;
    }
}
