/*
 * Checks the core service as the app sees it. Once bound, the core's state and network facts reach
 * the app's ktv object. A config change is answered, applied, re-applied to the TV's welcome text
 * and stored. Probe windows recorded at given times become a verdict, with incident records in the
 * diagnostics tail.
 */
package vn.garrifen.core_service

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vn.garrifen.AppRun
import vn.garrifen.core_service.netquality.NetQualityManager
import vn.garrifen.core_service.netquality.ProbeWindow

@RunWith(RobolectricTestRunner::class)
class CoreServiceTest {
    @Test
    fun coreBecomesReadyAndTheAppsStateFollows() {
        val run = AppRun()
        run.bindCore()
        // The state is expected to read 2 straight after binding, with no waiting.
        assertEquals(2, run.ktv.coreServiceState)
        // The IP arrives after binding, so it is awaited and then compared with what CoreNetwork
        // reads directly.
        run.waitUntil(what = "ip") { run.ktv.ipAddress.value != null }
        assertEquals(CoreNetwork.localIpAddress(), run.ktv.ipAddress.value)
        assertEquals(CoreNetwork.isWifiConnected(), run.ktv.isWifiConnected)
        assertEquals(CoreNetwork.isEtherConnected(), run.ktv.isEtherConnected)
        assertTrue(run.ktv.getLocalWifiIpAddress()!!.isNotEmpty())
    }

    @Test
    fun configChangeReachesTheAppWithItsKeysAndIsReapplied() {
        val run = AppRun()
        run.bindCore()
        run.ktv.loadAppConfig(true)
        var answer: String? = null
        run.ktv.changeAppConfig(JSONObject().put("text_screen_line_1", "Xin chào").put("enable_announcement", true).put("language", "vi").toString()) { answer = it }
        assertEquals("Xin chào", JSONObject(answer!!).getString("text_screen_line_1"))
        // Applying the change is asynchronous: first the app's config follows, then the welcome
        // text on the TV.
        run.waitUntil(what = "config applied") { run.ktv.appConfig.textScreenLine1 == "Xin chào" }
        run.waitUntil(what = "welcome text re-applied") { vn.garrifen.ktv.PresentManager.welcomeText == "Xin chào" }
        assertTrue(run.ktv.appConfig.enableAnnouncement)
        // Stored: the core reads the same after a reload.
        assertEquals("Xin chào", JSONObject(CoreConfig.load(true)).getString("text_screen_line_1"))
    }

    @Test
    fun probeWindowsBecomeAVerdictAndIncidents() {
        val seen = mutableListOf<String>()
        // The callback fires only when the verdict changes. Four windows give three verdicts,
        // because the loss window at 3_000 keeps the verdict bad.
        NetQualityManager.record(ProbeWindow(20, 0f, 5, 6), 1_000) { seen += it }
        NetQualityManager.record(ProbeWindow(400, 0f, 5, 6), 2_000) { seen += it }
        NetQualityManager.record(ProbeWindow(20, 50f, 5, 6), 3_000) { seen += it }
        NetQualityManager.record(ProbeWindow(20, 0f, 5, 6), 4_000) { seen += it }
        assertEquals(listOf("weak", "bad", "good"), seen)
        assertEquals("good", NetQualityManager.currentVerdict())
        // Each incident names its cause: one for the 400 latency window and one for the 50 loss
        // window.
        val causes = NetQualityManager.pullTail(10).map { JSONObject(it) }.filter { it.getString("kind") == "incident" }.map { it.getString("cause") }
        assertEquals(listOf("latency", "loss"), causes)
        // Entries are still there after the first pull, so pullTail does not drain the tail.
        assertFalse(NetQualityManager.pullTail(1).none())
    }
}
