package com.prilavia.event;

import com.prilavia.stats.IStats;

import java.util.List;

/**
 * The statistics of an event multiplexer.
 */
public interface IEventMultiplexerStats extends IStats {

    /**
     * The statistics of one feeder queue.
     */
    public interface IFeederQueueStats {
        Thread getOwner();

        int getSize();

        int getDecongestCount();

        IStats.Latencies getOfferToPollLatencies();
    }

    Latencies getOfferToPollLatencies();

    int getScheduleQueueSize();

    int getLastDecongested();

    int getMaxConcurrency();

    int getCapacity();

    int getCapacityRemaining();

    String getClaimStrategy();

    String getWaitStrategy();

    /**
     * Adds the feeder queues that have an owner thread.
     */
    void getFeederQueueStats(List<IFeederQueueStats> results);

    int getNumFeederQueues();
}
