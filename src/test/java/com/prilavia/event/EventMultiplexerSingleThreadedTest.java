/*
 * Drives EventMultiplexerSingleThreaded through its public interface. It checks the configuration
 * logged at open, the per-thread order of blocking offers on one consumer thread, and non-blocking
 * offers spilling into a per-thread feeder queue. It also covers handler faults, the limit on
 * offering threads, close from another thread or from the handler, the stats report and its
 * periodic logging, consumer CPU pinning and rejected configuration. TestEvent counts its
 * references so tests can check that every acquire was matched by a dispose, Captured holds the
 * records of one logger so tests can match logged text, and await() bounds waits to ten seconds.
 */
package com.prilavia.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lmax.disruptor.dsl.ProducerType;
import com.prilavia.util.UtlDisruptor;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.openhft.affinity.Affinity;

import org.junit.Test;

public class EventMultiplexerSingleThreadedTest {

    /** An event that counts its references and remembers who offered it. */
    static final class TestEvent extends Event {
        final int producer;
        final int seq;
        int refs;

        TestEvent(final int producer, final int seq) {
            this.producer = producer;
            this.seq = seq;
        }

        @Override
        public synchronized void acquire() {
            super.acquire();
            // This is counted under the lock, as well as in the base class, so refs() can be read
            // from the test thread after the consumer has run; a final 0 means every acquire had a
            // matching dispose.
            this.refs++;
        }

        @Override
        public synchronized void dispose() {
            super.dispose();
            this.refs--;
        }

        synchronized int refs() {
            return this.refs;
        }
    }

    /** Collects what a logger logs. */
    static final class Captured extends Handler {
        final List<LogRecord> records = Collections.synchronizedList(new ArrayList<LogRecord>());
        final Logger logger;

        Captured(final String loggerName) {
            this.logger = Logger.getLogger(loggerName);
            // ALL lets CONFIG records through, which are below the root logger's default INFO
            // level.
            this.logger.setLevel(Level.ALL);
            this.logger.addHandler(this);
            // Records go only to this handler, not to the console.
            this.logger.setUseParentHandlers(false);
        }

        @Override
        public void publish(final LogRecord record) {
            this.records.add(record);
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }

        String text(final Level level) {
            final StringBuilder sb = new StringBuilder();
            synchronized (this.records) {
                for (final LogRecord record : this.records) {
                    // Level constants are shared instances, so == picks exactly the records of
                    // that level.
                    if (record.getLevel() == level) sb.append(record.getMessage()).append('\n');
                }
            }
            return sb.toString();
        }
    }

    private static Properties props(final String... keyValues) {
        final Properties props = new Properties();
        // Arguments come in key, value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // on the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            props.setProperty(keyValues[i], keyValues[i + 1]);
        }
        return props;
    }

    private static void await(final CountDownLatch latch) throws InterruptedException {
        // Fails the test rather than hanging when the latch is not counted down within ten
        // seconds.
        assertTrue("timed out", latch.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void createAndOpenLogConfiguration() {
        final Captured log = new Captured("nv.event.mux.config");
        // Both multiplexers share the name, and so the logger captured above. The administrative
        // one with no properties and the plain one with depth 64 are told apart by their depth and
        // wait strategy lines.
        final IEventMultiplexer admin = EventMultiplexerSingleThreaded.create("config", true, event -> { }, null);
        final IEventMultiplexer plain = EventMultiplexerSingleThreaded.create("config", event -> { }, props("queueDepth", "64"));
        admin.open();
        plain.open();
        admin.close();
        plain.close();
        final String config = log.text(Level.CONFIG);
        assertTrue(config, config.contains(" ...queue depth=1024.\n ...claimStrategy=MultiThreaded.\n ...waitStrategy=Blocking."));
        assertTrue(config, config.contains(" ...queue depth=64.\n ...claimStrategy=MultiThreaded.\n ...waitStrategy=Yielding."));
    }

    @Test
    public void blockingOffersKeepEachThreadsOrder() throws Exception {
        final int producers = 4, perProducer = 2000;
        // Written only on the consumer thread, which the test asserts is single, and read after
        // done opens, which orders those writes before the reads.
        final int[] next = new int[producers];
        final Set<Thread> consumers = ConcurrentHashMap.newKeySet();
        final List<TestEvent> all = Collections.synchronizedList(new ArrayList<TestEvent>());
        final AtomicReference<TestEvent> last = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(producers * perProducer);
        final IEventMultiplexer mux = EventMultiplexerSingleThreaded.create("order", event -> {
            final TestEvent e = (TestEvent) event;
            consumers.add(Thread.currentThread());
            // A failed assertion here throws on the consumer thread, so done is never counted down
            // and await() fails the test on its timeout.
            assertEquals(next[e.producer]++, e.seq);
            last.set(e);
            done.countDown();
        }, props("queueDepth", "64"));
        mux.open();
        final List<Thread> threads = new ArrayList<>();
        for (int p = 0; p < producers; ++p) {
            final int producer = p;
            threads.add(new Thread(() -> {
                for (int i = 0; i < perProducer; ++i) {
                    final TestEvent event = new TestEvent(producer, i);
                    all.add(event);
                    mux.multiplex(event, 0);
                }
            }));
        }
        threads.forEach(Thread::start);
        await(done);
        mux.close();
        assertEquals(1, consumers.size());
        assertTrue(consumers.iterator().next().getName().startsWith("X-STEMux-order-"));
        for (int p = 0; p < producers; ++p) assertEquals(perProducer, next[p]);
        // The event handled last ends the final batch, since nothing follows it.
        assertTrue(last.get().isEndOfBatch());
        // Each of the 8000 events ends with its references balanced.
        for (final TestEvent event : all) assertEquals(0, event.refs());
    }

    /**
     * Holds the handler on event 0 so that non-blocking offers of events 1 to 19 fill the
     * ring buffer of 4 and wait in the feeder queue; the held handler then offers one more event
     * with a blocking flag, which must not block. Then bursts of 20 more, which fill whole batches,
     * must drain too.
     */
    @Test
    public void nonBlockingOffersWaitInFeederQueueUntilDrained() throws Exception {
        final CountDownLatch entered = new CountDownLatch(1), release = new CountDownLatch(1);
        final Semaphore done = new Semaphore(0);
        final List<Integer> handled = Collections.synchronizedList(new ArrayList<Integer>());
        final AtomicReference<IEventMultiplexer> mux = new AtomicReference<>();
        // The handler offers to the multiplexer it belongs to, so it reads it through the
        // AtomicReference, which is set before any event is offered.
        mux.set(EventMultiplexerSingleThreaded.create("nonblocking", event -> {
            final TestEvent e = (TestEvent) event;
            if (e.producer == 0) handled.add(e.seq);
            if (e.producer == 0 && e.seq == 0) {
                entered.countDown();
                try {
                    await(release);
                } catch (InterruptedException x) {
                    throw new IllegalStateException(x);
                }
                mux.get().multiplex(new TestEvent(1, 0), 0);
            }
            done.release();
        }, props("queueDepth", "4")));
        mux.get().open();
        mux.get().multiplex(new TestEvent(0, 0), 1);
        await(entered);
        // Flag 1 makes each offer non-blocking, so none of these waits for the held handler.
        for (int i = 1; i < 20; ++i) mux.get().multiplex(new TestEvent(0, i), 1);
        final List<IEventMultiplexerStats.IFeederQueueStats> queues = new ArrayList<>();
        mux.get().getStats().getFeederQueueStats(queues);
        assertEquals(1, queues.size());
        // The queue belongs to the thread that offered, here the test thread.
        assertEquals(Thread.currentThread(), queues.get(0).getOwner());
        // Of events 1 to 19, three fit in the ring buffer beside the held event 0, leaving 16
        // queued.
        assertEquals(16, queues.get(0).getSize());
        release.countDown();
        // There are 21 handler calls: events 0 to 19 plus the one the handler offered itself.
        assertTrue(done.tryAcquire(21, 10, TimeUnit.SECONDS));
        for (int i = 20; i < 220; ++i) {
            mux.get().multiplex(new TestEvent(0, i), 1);
            // Each burst of 20 must be handled within ten seconds before the next is offered.
            if (i % 20 == 19) assertTrue("burst stalled", done.tryAcquire(20, 10, TimeUnit.SECONDS));
        }
        mux.get().close();
        // The 220 events of producer 0 are handled in offer order; the handler's own event is left
        // out of the list.
        for (int i = 0; i < 220; ++i) assertEquals(i, (int) handled.get(i));
    }

    @Test
    public void handlerFaultIsLoggedAndLaterEventsHandled() throws Exception {
        final Captured log = new Captured("nv.event.mux.fault");
        final CountDownLatch done = new CountDownLatch(1);
        final IEventMultiplexer mux = EventMultiplexerSingleThreaded.create("fault", event -> {
            if (((TestEvent) event).seq == 0) throw new IllegalStateException("bad event");
            done.countDown();
        }, null);
        mux.open();
        final TestEvent bad = new TestEvent(0, 0);
        mux.multiplex(bad, 0);
        mux.multiplex(new TestEvent(0, 1), 0);
        await(done);
        mux.close();
        final String severe = log.text(Level.SEVERE);
        // The fault is logged at SEVERE with the exception text and its stack trace, which holds a
        // frame of this test class.
        assertTrue(severe, severe.contains("faulted with error [java.lang.IllegalStateException: bad event]"));
        assertTrue(severe, severe.contains("at com.prilavia.event.EventMultiplexerSingleThreadedTest"));
        // The faulting event's references are balanced too.
        assertEquals(0, bad.refs());
    }

    @Test
    public void extraOfferingThreadIsRefusedUntilAnOwnerDies() throws Exception {
        final CountDownLatch done = new CountDownLatch(2);
        // A queueFeedMaxConcurrency of 1 allows a single offering thread.
        final IEventMultiplexer mux = EventMultiplexerSingleThreaded.create("concurrency", event -> done.countDown(), props("queueFeedMaxConcurrency", "1"));
        mux.open();
        final CountDownLatch offered = new CountDownLatch(1), finish = new CountDownLatch(1);
        final Thread owner = new Thread(() -> {
            mux.multiplex(new TestEvent(0, 0), 0);
            offered.countDown();
            try {
                // Keeps the owner thread alive until finish opens.
                finish.await();
            } catch (InterruptedException e) {
            }
        });
        owner.start();
        await(offered);
        try {
            // The test thread is a second offerer while the owner lives, so its offer throws
            // InternalError.
            mux.multiplex(new TestEvent(1, 0), 0);
            fail("a second offering thread was let in");
        } catch (InternalError e) {
            assertTrue(e.getMessage().contains("max concurrency"));
        }
        finish.countDown();
        owner.join();
        // Once the owner has ended, this thread's offer is accepted.
        mux.multiplex(new TestEvent(1, 1), 0);
        await(done);
        mux.close();
    }

    @Test
    public void closeFromAnotherThreadStopsConsumerAndDisposesQueuedEvents() throws Exception {
        final Captured log = new Captured("nv.event.mux.close");
        final CountDownLatch entered = new CountDownLatch(1), release = new CountDownLatch(1);
        final AtomicReference<Thread> consumer = new AtomicReference<>();
        final List<Integer> handled = Collections.synchronizedList(new ArrayList<Integer>());
        final IEventMultiplexer mux = EventMultiplexerSingleThreaded.create("close", event -> {
            consumer.set(Thread.currentThread());
            handled.add(((TestEvent) event).seq);
            entered.countDown();
            try {
                await(release);
            } catch (InterruptedException x) {
                throw new IllegalStateException(x);
            }
        }, props("queueDepth", "4"));
        mux.open();
        final List<TestEvent> events = new ArrayList<>();
        for (int i = 0; i < 20; ++i) {
            events.add(new TestEvent(0, i));
            // These are non-blocking offers. After event 0 the test waits until the handler holds
            // it, so events 1 to 19 pile up behind it.
            mux.multiplex(events.get(i), 1);
            if (i == 0) await(entered);
        }
        final Thread closer = new Thread(mux::close);
        closer.start();
        // The closer has halted the consumer once it waits to join it.
        while (closer.getState() != Thread.State.TIMED_WAITING) Thread.sleep(1);
        // Released only after the consumer is halted, so the handler returns without taking
        // another event.
        release.countDown();
        closer.join(10000);
        assertFalse(closer.isAlive());
        assertFalse(consumer.get().isAlive());
        // Only event 0 was handled, though events 1 to 3 sat in the ring buffer.
        assertEquals(Collections.singletonList(0), handled);
        // Events 1 to 3 are in the ring buffer; the rest were still in the feeder queue.
        for (int i = 4; i < 20; ++i) assertEquals(0, events.get(i).refs());
        // The 16 events of the feeder queue were disposed and counted in the warning.
        assertTrue(log.text(Level.WARNING).contains("Dropped 16 queued event(s)."));
    }

    @Test
    public void closeFromHandlerTakesEffectWhenHandlerReturns() throws Exception {
        final AtomicReference<Thread> consumer = new AtomicReference<>();
        final List<Integer> handled = Collections.synchronizedList(new ArrayList<Integer>());
        final AtomicReference<IEventMultiplexer> mux = new AtomicReference<>();
        mux.set(EventMultiplexerSingleThreaded.create("selfclose", event -> {
            consumer.set(Thread.currentThread());
            handled.add(((TestEvent) event).seq);
            // close() is called on the consumer thread from inside the handler.
            if (((TestEvent) event).seq == 5) mux.get().close();
        }, null));
        mux.get().open();
        for (int i = 0; i < 10; ++i) mux.get().multiplex(new TestEvent(0, i), 0);
        while (consumer.get() == null) Thread.sleep(1);
        consumer.get().join(10000);
        assertFalse(consumer.get().isAlive());
        // Events 0 to 5 are handled; events 6 to 9 are never handed over once close took effect.
        assertEquals(6, handled.size());
    }

    @Test
    public void statsReportCapacityStrategiesQueuesAndLatencies() throws Exception {
        // Turns on offer stamping only for the multiplexer named stats; the property stays set for
        // the rest of the run but names no other multiplexer here.
        System.setProperty("nv.event.mux.stats.latencies", "true");
        final CountDownLatch done = new CountDownLatch(3);
        // This one is administrative, so with no wait strategy set it reports Blocking, as in the
        // configuration test.
        final IEventMultiplexer mux = EventMultiplexerSingleThreaded.create("stats", true, event -> done.countDown(), props("queueDepth", "8"));
        mux.open();
        for (int i = 0; i < 3; ++i) mux.multiplex(new TestEvent(0, i), 0);
        await(done);
        final IEventMultiplexerStats stats = mux.getStats();
        assertEquals(8, stats.getCapacity());
        assertEquals("MultiThreaded", stats.getClaimStrategy());
        assertEquals("Blocking", stats.getWaitStrategy());
        final List<IEventMultiplexerStats.IFeederQueueStats> queues = new ArrayList<>();
        stats.getFeederQueueStats(queues);
        assertEquals(1, queues.size());
        assertEquals(Thread.currentThread(), queues.get(0).getOwner());
        while (stats.getCapacityRemaining() != 8) Thread.sleep(1);
        final StringBuilder sb = new StringBuilder();
        stats.get(sb);
        mux.close();
        // Offer stamping gives one offer-to-poll sample per event.
        assertEquals(3, stats.getOfferToPollLatencies().getNumSamples());
        final String report = sb.toString();
        // The report opens with the strategies, the buffer fill and the o2p line, and goes on with
        // a proc line and the feeder queues.
        assertTrue(report, report.startsWith("Disruptor (MultiThreaded, Blocking)...\n[0 of 8] 0%\n o2p (usec) [samples=3, "));
        assertTrue(report, report.contains("\nproc (usec) [samples=3, "));
        assertTrue(report, report.contains("Feeder Queues (max=16, lastDecongest=0)\n..." + Thread.currentThread().getName() + " has 0 "));
    }

    @Test
    public void statsReportIsLoggedAtIntervalUntilClose() throws Exception {
        // Sets an interval of one second for the multiplexer named periodic; its reports go to the
        // nv.event.stmux.stats logger.
        System.setProperty("nv.event.mux.periodic.stats.interval", "1");
        final Captured log = new Captured("nv.event.stmux.stats");
        final IEventMultiplexer mux = EventMultiplexerSingleThreaded.create("periodic", event -> { }, null);
        mux.open();
        final long deadline = System.currentTimeMillis() + 5000;
        while (log.records.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(10);
        mux.close();
        // Gives a report already running when close() was called time to finish before counting.
        Thread.sleep(100);
        final int reports = log.records.size();
        assertTrue(log.text(Level.INFO), log.text(Level.INFO).startsWith("Stats [periodic]\nDisruptor (MultiThreaded, Yielding)...\n"));
        Thread.sleep(1500);
        // No report arrives in the next 1.5 seconds, longer than the interval, so close() stopped
        // the timer.
        assertEquals(reports, log.records.size());
    }

    @Test
    public void drainerCpuAffinityMaskPinsConsumerThread() throws Exception {
        final AtomicReference<BitSet> affinity = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        final IEventMultiplexer mux = EventMultiplexerSingleThreaded.create("affinity", event -> {
            affinity.set(Affinity.getAffinity());
            done.countDown();
        }, props("queueDrainerCpuAffinityMask", "0x1"));
        mux.open();
        mux.multiplex(new TestEvent(0, 0), 0);
        await(done);
        mux.close();
        assertEquals("{0}", affinity.get().toString());
    }

    @Test
    public void badConfigurationFailsAtCreate() {
        // Each case gives a property, a bad value and a fragment the exception message must hold;
        // 1000 is not a power of two.
        final String[][] cases = { { "queueOfferStrategy", "Bogus", "Bogus" }, { "queueWaitStrategy", "Lazy", "Lazy" }, { "queueDepth", "1000", "power of 2" } };
        for (final String[] c : cases) {
            try {
                EventMultiplexerSingleThreaded.create("bad", event -> { }, props(c[0], c[1]));
                fail(c[0] + "=" + c[1] + " was accepted");
            } catch (IllegalArgumentException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(c[2]));
            }
        }
    }

    @Test
    public void strategyNamesMapOntoDisruptorTypes() {
        for (final String name : new String[] { "Blocking", "Sleeping", "Yielding", "BusySpin" }) {
            // Each name survives the round trip to a Disruptor wait strategy and back;
            // preferYielding only matters when the name is null.
            assertEquals(name, UtlDisruptor.waitStrategyToStr(UtlDisruptor.getWaitStrategy(name, false)));
        }
        assertEquals(ProducerType.SINGLE, UtlDisruptor.legacyClaimStrategyStrToProducerType("SingleThreaded"));
    }
}
