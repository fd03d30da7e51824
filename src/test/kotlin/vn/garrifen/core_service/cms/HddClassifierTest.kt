/*
 * Tests HddClassifier.classify, which turns a drive probe and the previous state into an HddState.
 * The probe helper builds a 20,000 MB drive and varies only its free space, stat, read-only flag
 * and root. The first case shows that the previous state matters: 150 MB free becomes FULL, 250 MB
 * stays FULL if the drive was already FULL, and it returns to OK only at 300 MB. The second case
 * shows that a blank root, a stat other than "ok" or a read-only mount wins over free space.
 */
package vn.garrifen.core_service.cms

import org.junit.Assert.assertEquals
import org.junit.Test
import vn.garrifen.core_service.cms.hdd.HddClassifier
import vn.garrifen.core_service.cms.hdd.HddMount
import vn.garrifen.core_service.cms.hdd.HddProbe
import vn.garrifen.core_service.cms.hdd.HddState

class HddClassifierTest {
    private val mb = 1024L * 1024
    private fun probe(free: Long, stat: String = "ok", readOnly: Boolean = false, root: String = "/mnt/hdd") =
        HddProbe(root, stat, true, 0, HddMount(readOnly), null, 20_000 * mb, free)

    @Test
    fun fullStaysFullUntilOneAndAHalfTimesTheThreshold() {
        assertEquals(HddState.FULL, HddClassifier.classify(probe(150 * mb), HddState.OK))
        assertEquals(HddState.FULL, HddClassifier.classify(probe(250 * mb), HddState.FULL))
        // 250 MB gives OK when coming from OK but FULL when coming from FULL, so between the two
        // limits the previous state decides.
        assertEquals(HddState.OK, HddClassifier.classify(probe(250 * mb), HddState.OK))
        assertEquals(HddState.OK, HddClassifier.classify(probe(300 * mb), HddState.FULL))
    }

    @Test
    fun missingDeadAndReadOnlyDrivesComeBeforeFull() {
        // Each probe has 0 bytes free, which alone would give FULL, so NONE, ERROR and READONLY
        // prove these checks run before the free-space check.
        assertEquals(HddState.NONE, HddClassifier.classify(probe(0, root = ""), null))
        assertEquals(HddState.ERROR, HddClassifier.classify(probe(0, stat = "eio"), null))
        assertEquals(HddState.READONLY, HddClassifier.classify(probe(0, readOnly = true), null))
    }
}
