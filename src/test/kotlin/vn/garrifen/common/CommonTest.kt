/*
 * Checks small helpers on the plain JVM: AES string round trips with a key alone and with a key
 * and an IV, the arithmetic of AdbTtl deadlines, the mapping of installer status codes to results,
 * and zip extraction with progress reports. Each test builds its inputs in place and checks the
 * exact values that come back.
 */
package vn.garrifen.common

import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CommonTest {
    @Test
    fun aesRoundTripsWithAndWithoutIv() {
        val key = "0123456789abcdef".toByteArray()
        val enc = AESHelper.encryptString(key, "bài hát")
        assertEquals("bài hát", AESHelper.decryptString(key, enc))
        val encIv = AESHelper.encryptString("bài hát", "0123456789abcdef", "fedcba9876543210")
        assertEquals("bài hát", String(AESHelper.decryptString(encIv, "0123456789abcdef", "fedcba9876543210")))
    }

    @Test
    fun adbTtlDeadline() {
        val deadline = AdbTtl.deadlineFor(1_000)
        // A deadline made from 1_000 is still open at time 2_000, and the delay left is the plain
        // difference.
        assertFalse(AdbTtl.expired(deadline, 2_000))
        assertEquals(deadline - 2_000, AdbTtl.scheduleDelayMs(deadline, 2_000))
        // A deadline already counts as expired at its own instant, not only after it.
        assertTrue(AdbTtl.expired(deadline, deadline))
        assertEquals(0L, AdbTtl.scheduleDelayMs(deadline + 1, 0))
        // NO_DEADLINE gives null rather than a delay, so nothing needs to be scheduled.
        assertNull(AdbTtl.scheduleDelayMs(AdbTtl.NO_DEADLINE, 0))
    }

    @Test
    fun installStatusMapping() {
        assertEquals(InstallStatus.Result(true, "ok", ""), InstallStatus.of(InstallStatus.SUCCESS, null))
        // Status 6 maps to the reason het_dung_luong, and the installer's message is carried
        // through as the third field.
        assertEquals(InstallStatus.Result(false, "het_dung_luong", "no space"), InstallStatus.of(6, "no space"))
        assertFalse(InstallStatus.of(InstallStatus.PENDING_USER_ACTION, null).ok)
        // A code with no mapping falls back to a reason built from the number, ma_la_ followed by
        // the code.
        assertEquals("ma_la_42", InstallStatus.of(42, null).reason)
    }

    @Test
    fun unzipWritesEveryEntryAndReportsProgress() {
        val dir = Files.createTempDirectory("zip").toFile()
        val zip = File(dir, "db.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            out.putNextEntry(ZipEntry("data/")); out.closeEntry()
            out.putNextEntry(ZipEntry("data/data.db")); out.write(byteArrayOf(1, 2, 3)); out.closeEntry()
        }
        val percents = mutableListOf<Int>()
        zip.unzipWithProgress(File(dir, "out"), object : ZipHelper.UnzipProgressListener {
            override fun onUnzipProgress(percent: Int) { percents += percent }
        })
        assertArrayEquals(byteArrayOf(1, 2, 3), File(dir, "out/data/data.db").readBytes())
        assertEquals(listOf(50, 100), percents)
    }
}
