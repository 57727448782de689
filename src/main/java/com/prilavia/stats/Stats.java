/*
 * Keeps latency samples and reports their figures. LatencyManager adds samples under its lock and
 * turns them into min, mean and max only when compute() is called, so its getters and get() show
 * the last compute. Stats gives a named set of statistics a periodic log of its report.
 * startPeriodicOutputIfConfigured() reads an interval in seconds from a system property and, when
 * it is positive, schedules a daemon timer. Each tick builds a header, asks the subclass's get()
 * for the body and logs it, and close() cancels that timer.
 */
package com.prilavia.stats;

import com.prilavia.trace.Tracer;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The base of a set of statistics whose report can be logged periodically.
 */
public abstract class Stats implements IStats {

    /**
     * Records latency samples and works out their figures on compute.
     */
    public static class LatencyManager implements IStats.Latencies {
        private final String name;
        private long count;
        private long sum;
        /**
         * These start at the extremes so the first sample sets both min and max.
         */
        private long min = Long.MAX_VALUE;
        private long max = Long.MIN_VALUE;
        private long numSamples;
        private double minValue;
        private double meanValue;
        private double maxValue;

        public LatencyManager(final String name) {
            this.name = name;
        }

        /**
         * Records one sample.
         */
        public final synchronized void add(final long latency) {
            this.count++;
            this.sum += latency;
            this.min = Math.min(this.min, latency);
            this.max = Math.max(this.max, latency);
        }

        public final void compute() {
            compute(1);
        }

        /**
         * Works out the figures over all samples so far, multiplied by the scale.
         */
        public final synchronized void compute(final double scale) {
            this.numSamples = this.count;
            // Since count never drops, with no samples ever added the figures stay 0.0. For
            // example, samples 10 and 30 at scale 1 give min 10, mean 40 / 2 = 20 and max 30.
            if (this.count > 0) {
                this.minValue = this.min * scale;
                // The cast to double comes before the division so the mean is not truncated: a sum
                // of 5 over 2 samples gives 2.5, not 2.
                this.meanValue = (double) this.sum / this.count * scale;
                this.maxValue = this.max * scale;
            }
        }

        @Override
        public final synchronized long getNumSamples() {
            return this.numSamples;
        }

        @Override
        public final synchronized double getMin() {
            return this.minValue;
        }

        @Override
        public final synchronized double getMean() {
            return this.meanValue;
        }

        @Override
        public final synchronized double getMax() {
            return this.maxValue;
        }

        /**
         * Appends one line with the figures of the last compute, in microseconds.
         */
        public final synchronized void get(final StringBuilder sb) {
            sb.append(this.name).append(" (usec) [samples=").append(this.numSamples)
                    .append(", min=").append(String.format("%.2f", this.minValue))
                    .append(", mean=").append(String.format("%.2f", this.meanValue))
                    .append(", max=").append(String.format("%.2f", this.maxValue)).append("]\n");
        }
    }

    private final Tracer tracer;
    private final String name;
    private final Tracer reportTracer;
    private final String intervalProperty;
    private Timer timer;

    protected Stats(final String tracerName, final String name, final String reportTracerName, final String intervalProperty) {
        this.tracer = new Tracer(tracerName);
        this.name = name;
        this.reportTracer = new Tracer(reportTracerName);
        this.intervalProperty = intervalProperty;
    }

    /**
     * Starts logging the report every N seconds when the interval property holds a positive N.
     */
    protected final void startPeriodicOutputIfConfigured() {
        // An absent or non-numeric property gives 0, which logs the setting but starts no timer.
        final int interval = Integer.getInteger(this.intervalProperty, 0);
        this.tracer.log("Stats [" + this.name + "] output interval=" + interval + "s (" + this.intervalProperty + ").", Tracer.Level.CONFIG);
        if (interval > 0) {
            // This is a daemon thread, so a timer left running does not keep the JVM alive.
            this.timer = new Timer("X-Stats-" + this.name, true);
            this.timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    final StringBuilder sb = new StringBuilder("Stats [").append(Stats.this.name).append("]\n");
                    get(sb);
                    Stats.this.reportTracer.log(sb.toString(), Tracer.Level.INFO);
                }
            }, interval * 1000L, interval * 1000L);
        }
    }

    /**
     * Stops the periodic output.
     */
    public void close() {
        if (this.timer != null) {
            this.timer.cancel();
        }
    }
}
