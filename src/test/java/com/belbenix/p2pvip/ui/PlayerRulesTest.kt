/*
 * Plain JUnit tests of two player helpers: the bitrate shown, which uses the format's bitrate,
 * then the measured throughput, then the bandwidth estimate, and the throughput worked out from
 * byte counts taken at two sample times.
 */
package com.belbenix.p2pvip.ui

import androidx.media3.common.Format
import org.junit.Assert.assertEquals
import org.junit.Test

class PlayerRulesTest {
    @Test
    fun bitrateIsTheFormatsThenTheThroughputThenTheEstimate() {
        assertEquals(2_500L, formatBitrateKbps(2_500_000, 9_000_000L, 700L))
        assertEquals(700L, formatBitrateKbps(Format.NO_VALUE, 9_000_000L, 700L))
        assertEquals(9_000L, formatBitrateKbps(Format.NO_VALUE, 9_000_000L, 0L))
    }

    @Test
    fun throughputIsZeroFirstThenKbpsFromTheByteDelta() {
        val t = BytesThroughputKbps()
        assertEquals(0L, t.sample(1_000L, 1_000L))
        // 250_000 bytes over 1_000 ms is 2_000_000 bit/s, which is 2_000 kb/s.
        assertEquals(2_000L, t.sample(251_000L, 2_000L))
    }
}
