package com.prilavia.stats;

/**
 * A set of statistics that can render itself as a text report.
 */
public interface IStats {

    /**
     * The figures of one set of latencies, as of its last compute.
     */
    public interface Latencies {
        long getNumSamples();

        double getMin();

        double getMean();

        double getMax();
    }

    /**
     * Appends the text report of these statistics.
     */
    void get(StringBuilder sb);
}
