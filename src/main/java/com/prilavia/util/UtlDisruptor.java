package com.prilavia.util;

import com.lmax.disruptor.BlockingWaitStrategy;
import com.lmax.disruptor.BusySpinWaitStrategy;
import com.lmax.disruptor.EventFactory;
import com.lmax.disruptor.EventHandler;
import com.lmax.disruptor.SleepingWaitStrategy;
import com.lmax.disruptor.WaitStrategy;
import com.lmax.disruptor.YieldingWaitStrategy;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;

import java.util.concurrent.ThreadFactory;

/**
 * Disruptor helpers: maps configuration names onto Disruptor types.
 */
public final class UtlDisruptor {

    private UtlDisruptor() {
    }

    /**
     * Maps a legacy claim strategy name, MultiThreaded or SingleThreaded, onto a producer type.
     */
    public static final ProducerType legacyClaimStrategyStrToProducerType(final String claimStrategy) {
        if ("MultiThreaded".equals(claimStrategy)) {
            return ProducerType.MULTI;
        } else if ("SingleThreaded".equals(claimStrategy)) {
            return ProducerType.SINGLE;
        }
        throw new IllegalArgumentException("Unknown claim strategy [" + claimStrategy + "]");
    }

    /**
     * Gets the wait strategy of the given name: Blocking, Sleeping, Yielding or BusySpin. With no
     * name it is Yielding when preferYielding is set, otherwise Blocking.
     */
    public static final WaitStrategy getWaitStrategy(final String name, final boolean preferYielding) {
        if (name == null) {
            return preferYielding ? new YieldingWaitStrategy() : new BlockingWaitStrategy();
        }
        switch (name) {
            case "Blocking":
                return new BlockingWaitStrategy();
            case "Sleeping":
                return new SleepingWaitStrategy();
            case "Yielding":
                return new YieldingWaitStrategy();
            case "BusySpin":
                return new BusySpinWaitStrategy();
            default:
                throw new IllegalArgumentException("Unknown wait strategy [" + name + "]");
        }
    }

    /**
     * Gets the name of a wait strategy, as getWaitStrategy() takes it.
     */
    public static final String waitStrategyToStr(final WaitStrategy waitStrategy) {
        if (waitStrategy instanceof BlockingWaitStrategy) {
            return "Blocking";
        } else if (waitStrategy instanceof SleepingWaitStrategy) {
            return "Sleeping";
        } else if (waitStrategy instanceof YieldingWaitStrategy) {
            return "Yielding";
        } else if (waitStrategy instanceof BusySpinWaitStrategy) {
            return "BusySpin";
        }
        throw new IllegalArgumentException("Unknown wait strategy [" + waitStrategy + "]");
    }

    /**
     * Creates a disruptor whose ring buffer has a single consumer, the given handler.
     */
    @SuppressWarnings("unchecked")
    public static final <T> Disruptor<T> createSingleConsumerDisruptor(final EventFactory<T> factory, final int size, final ThreadFactory threadFactory, final ProducerType producerType, final WaitStrategy waitStrategy, final EventHandler<T> handler) {
        final Disruptor<T> disruptor = new Disruptor<T>(factory, size, threadFactory, producerType, waitStrategy);
        disruptor.handleEventsWith(handler);
        return disruptor;
    }
}
