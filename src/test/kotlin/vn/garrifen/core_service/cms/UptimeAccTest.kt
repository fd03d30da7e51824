/*
 * Tests UptimeAcc, which adds up uptime across reboots from pairs of boot id and clock reading and
 * survives a JSON round trip. Worked example: starting at 1,000 on b1 and advancing to 5,000 adds
 * 4,000. After restoring, the new boot b2 at 3,000 adds the whole reading, which gives 7,000.
 */
package vn.garrifen.core_service.cms

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import vn.garrifen.core_service.cms.ussbundle.UptimeAcc

class UptimeAccTest {
    @Test
    fun uptimeSurvivesARebootAndItsJson() {
        val afterBoot = UptimeAcc.start("b1", 1_000).advance("b1", 5_000)
        assertEquals(4_000, afterBoot.accMs)
        val restored = UptimeAcc.fromJson(afterBoot.toJson())!!
        assertEquals(7_000, restored.advance("b2", 3_000).accMs)
    }

    @Test
    fun clockGoingBackAddsNothingOnTheSameBootButCountsAsRebootWhenUnknown() {
        // On the same boot, a clock going from 5,000 back to 3,000 adds nothing. With NO_BOOT_ID
        // the drop counts as a reboot, so 3,000 is added.
        assertEquals(0, UptimeAcc.start("b1", 5_000).advance("b1", 3_000).accMs)
        assertEquals(3_000, UptimeAcc.start(UptimeAcc.NO_BOOT_ID, 5_000).advance(UptimeAcc.NO_BOOT_ID, 3_000).accMs)
        // JSON that has only "acc" is rejected with null.
        assertNull(UptimeAcc.fromJson("{\"acc\":1}"))
    }
}
