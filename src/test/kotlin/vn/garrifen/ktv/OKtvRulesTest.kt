/*
 * Checks small decision rules on their own, without the screens. These are: a gate that lets one
 * ready signal through per cycle; a wait limit of 180 s without DB progress; a memory of the last
 * screen mode that starts at "dual"; actions registered per config key on the shared
 * ConfigReapply; and online-source switches read from ops-flags.json in the USS cache without a
 * core service.
 */
package vn.garrifen.ktv

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vn.garrifen.core_service.ConfigReapply

@RunWith(RobolectricTestRunner::class)
class OKtvRulesTest {
    @Test
    fun mediaReadyGateLetsOneSignalThroughPerCycle() {
        val gate = MediaReadyGate()
        // When the core is not ready the gate refuses, and the cycle's one pass is not used up.
        assertFalse(gate.tryApply(coreReady = false))
        assertTrue(gate.tryApply(coreReady = true))
        // A second ready signal in the same cycle is refused until applyFailed or reset opens the
        // gate again.
        assertFalse(gate.tryApply(coreReady = true))
        gate.applyFailed()
        assertTrue(gate.tryApply(coreReady = true))
        gate.reset()
        assertTrue(gate.tryApply(coreReady = true))
        // Without a core binder, a core-ready signal is not accepted.
        assertFalse(MediaReadyGate.acceptCoreReady(coreBinderPresent = false))
    }

    @Test
    fun dbWaitStopsAfter180sWithoutProgress() {
        // 179,999 ms since the last progress still waits; at exactly 180,000 ms the wait ends.
        // With false as the first argument it never waits.
        assertTrue(DbWaitPolicy.keepWaiting(true, 500_000, 500_000 - 179_999))
        assertFalse(DbWaitPolicy.keepWaiting(true, 500_000, 500_000 - 180_000))
        assertFalse(DbWaitPolicy.keepWaiting(false, 500_000, 500_000))
    }

    @Test
    fun screenModeMemoryKeepsTheLastMode() {
        val memory = MediaScreenModeMemory()
        // With nothing remembered yet, null resolves to "dual".
        assertEquals("dual", memory.resolve(null))
        assertEquals("single", memory.resolve("single"))
        // null gives back the last non-null mode that was passed in.
        assertEquals("single", memory.resolve(null))
    }

    @Test
    fun configReapplyRunsEachActionOnceForTheKeysThatChanged() {
        var hotspot = 0
        var language = 0
        // One action is registered for two keys.
        ConfigReapply.register(listOf("t_hotspot_name", "t_hotspot_password"), { hotspot++ })
        ConfigReapply.register("t_language") { language++ }
        // Both hotspot keys changed in one call, yet their shared action runs once; t_other has no
        // action, and the language action does not run.
        ConfigReapply.applyOnce(listOf("t_hotspot_name", "t_hotspot_password", "t_other"))
        assertEquals(1, hotspot)
        assertEquals(0, language)
        ConfigReapply.applyOnce(listOf("t_language"))
        assertEquals(1, language)
    }

    @Test
    fun onlineSourcesFollowThePersistedOpsFlagsWithoutACoreAndAreCached() {
        val ktv = OKtv.instance
        val base = ktv.context.getExternalFilesDir(null) ?: ktv.context.filesDir
        // The file sits under the external files directory, or under the internal one when that is
        // null.
        val file = File(base, "uss-cache/.meta/ops-flags.json").apply { parentFile!!.mkdirs() }
        file.writeText("""{"ext_flags":{"youtube":true,"soundcloud":false}}""")
        assertTrue(ktv.enableYoutube)
        assertFalse(ktv.enableSoundCloud)
        // mixcloud is absent from the file and reads as enabled.
        assertTrue(ktv.enableMixCloud)
        file.writeText("""{"ext_flags":{"soundcloud":true}}""")
        // After the file changes, soundcloud still reads false, so the first value read is cached.
        assertFalse(ktv.enableSoundCloud)
    }
}
