package com.prilavia.util;

import net.openhft.affinity.Affinity;

import java.util.BitSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread helpers: CPU affinity masks.
 */
public final class UtlThread {

    // The threads pinned through setCPUAffinityMask() with their masks
    private static final Map<Thread, Long> affinityMasks = new ConcurrentHashMap<>();

    private UtlThread() {
    }

    /**
     * Gets the default CPU affinity mask, "0", which pins nothing.
     */
    public static final String getDefaultCPUAffinityMask() {
        return "0";
    }

    /**
     * Parses a CPU affinity mask, decimal or hexadecimal with a 0x prefix.
     */
    public static final long parseAffinityMask(final String mask) {
        final String value = mask.trim();
        if (value.startsWith("0x") || value.startsWith("0X")) {
            return Long.parseUnsignedLong(value.substring(2), 16);
        }
        return Long.parseLong(value);
    }

    /**
     * Pins the calling thread to the CPUs whose bits are set in the mask; 0 leaves it as it is.
     */
    public static final void setCPUAffinityMask(final long mask) {
        if (mask != 0) {
            Affinity.setAffinity(BitSet.valueOf(new long[] { mask }));
            affinityMasks.put(Thread.currentThread(), mask);
        }
    }

    /**
     * Drops the record of a thread pinned through setCPUAffinityMask().
     */
    public static final void deregister(final Thread thread) {
        affinityMasks.remove(thread);
    }
}
