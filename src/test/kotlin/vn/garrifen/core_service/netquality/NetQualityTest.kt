/*
 * Tests NetQualityProber, which probes hosts through an injected connector and summarises its
 * recent samples as a ProbeWindow. It also tests StreamQualityWatcher, which turns byte counts and
 * rebuffers for known hosts into StreamSamples passed to its callback. The watcher case adds a
 * host to NetSource.CMS.hosts, which the test changes in place.
 */
package vn.garrifen.core_service.netquality

import org.junit.Assert.assertEquals
import org.junit.Test

class NetQualityTest {
    @Test
    fun proberWindowFromInjectedConnector() {
        // The replies are used in call order; the null one is a failed probe.
        val rtts = ArrayDeque(listOf(10, null, 30, 20))
        val prober = NetQualityProber(hosts = listOf("a", "b"), connector = { _, _ -> rtts.removeFirst() })
        repeat(4) { prober.probeOnce(it, it * 1_000L) }
        assertEquals(ProbeWindow(20, 25f, 8, 4), prober.window())
    }

    @Test
    fun proberKeepsSixRecentSamplesAndRetriesTheNextHost() {
        // "down" always fails and "up" answers 5. With confirmOnFail, a failed probe tries the
        // next host, so the first sample comes from "up".
        val prober = NetQualityProber(hosts = listOf("down", "up"), connector = { h, _ -> if (h == "up") 5 else null }, confirmOnFail = true)
        assertEquals(ProbeSample(0, "up", 5, true), prober.probeOnce(0, 0))
        // Seven probes at times 0..6 leave six samples, so the oldest one is dropped.
        repeat(7) { prober.probeOnce(1, it.toLong()) }
        assertEquals(6, prober.window().samples)
        // With a maximum age of 2 ms, a probe at time 10 drops every older sample and leaves only
        // its own.
        prober.maxAgeMs = 2
        prober.probeOnce(1, 10)
        assertEquals(1, prober.window().samples)
    }

    @Test
    fun streamWatcherTurnsKnownHostsIntoSamples() {
        NetSource.CMS.hosts += "cms.local"
        val samples = mutableListOf<Pair<StreamSample, Boolean>>()
        val watcher = StreamQualityWatcher(now = { 7 }) { s, stream -> samples += s to stream }
        // 1,000,000 bytes in 2,000 ms is 8,000,000 bits in 2 s, so the sample shows 4000 kbps.
        watcher.onBytes("cms.local", 1_000_000, 2_000)
        // A host that is not registered gives no sample.
        watcher.onBytes("unknown.host", 1_000_000, 2_000)
        // "CMS.local" still matches "cms.local", so host matching ignores case.
        watcher.onRebuffer("CMS.local", 300)
        // This call adds nothing to the list.
        watcher.onDownload(NetSource.HUB, 500, 0)
        assertEquals(
            listOf(
                StreamSample(7, NetSource.CMS, throughputKbps = 4000) to true,
                StreamSample(7, NetSource.CMS, rebufferMs = 300) to true,
            ),
            samples,
        )
    }
}
