package com.belbenix.p2pvip.ui

/** Kuvvat formül: kb/sn = 8000·Δbytes / (Δms) / 1000; yalnız ölçülen bayt artınca. */
class BytesThroughputKbps {
    private var lastBytes = 0L
    private var lastRt = 0L

    /**
     * [totalBytesLoaded] ExoPlayer’ın bandwidth event’indeki toplam; [realtimeMs] aynı event’ten.
     */
    fun sample(totalBytesLoaded: Long, realtimeMs: Long): Long {
        // A zero timestamp marks the first sample after construction or reset; it only stores the
        // baseline, so the first call returns 0.
        if (lastRt == 0L) {
            lastBytes = totalBytesLoaded
            lastRt = realtimeMs
            return 0L
        }
        val dB = totalBytesLoaded - lastBytes
        // Clamped to 1 ms so equal or backward timestamps never divide by zero.
        val dT = (realtimeMs - lastRt).coerceAtLeast(1L)
        lastBytes = totalBytesLoaded
        lastRt = realtimeMs
        if (dB <= 0L) return 0L
        // Example: 250,000 bytes over 1,000 ms gives 8,000·250,000/1,000/1,000 = 2,000 kb/s.
        return (8_000L * dB / dT) / 1_000L
    }

    fun reset() {
        lastBytes = 0L
        lastRt = 0L
    }
}
