/*
 * Tests downloadFileFlow, collected to a list from inside a flow builder, against a local Loopback
 * server under Robolectric. A plain download must give strictly rising Progress results that end
 * at 100 with the byte total, then a Completed with no error. Resuming must append only when the
 * server answers a range with 206; a full 200 reply must leave the file equal to the body. A 404
 * or a transfer that stops sending must end in a Completed that carries an error message.
 */
package vn.garrifen.core_service.download

import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vn.garrifen.Loopback
import vn.garrifen.Loopback.Companion.reply
import vn.garrifen.core_service.download.DownloadManager.DownloadResult

@RunWith(RobolectricTestRunner::class)
class DownloadFileFlowTest {
    /**
     * 20,000 bytes from it.toByte(), wrapping every 256, so bytes written at the wrong offset
     * would fail the content check.
     */
    private val body = ByteArray(20_000) { it.toByte() }
    private val file = File(Files.createTempDirectory("dl").toFile(), "song.mp4")

    /**
     * runBlocking returns only once the flow has ended, with every DownloadResult it emitted.
     */
    private fun download(url: String, resume: Boolean) = runBlocking {
        flow<DownloadResult> { downloadFileFlow(url, file, resume) }.toList()
    }

    @Test
    fun reportsProgressThenCompletion() {
        val results = Loopback { ex -> ex.reply(200, body) }.use { download(it.url, false) }
        val progress = results.filterIsInstance<DownloadResult.Progress>()
        assertEquals(100f, progress.last().progress)
        assertEquals(20_000L, progress.last().totalBytes)
        assertTrue(progress.zipWithNext().all { (a, b) -> b.progress > a.progress })
        // Completed() with default arguments is the no-error result.
        assertEquals(DownloadResult.Completed(), results.last())
        assertArrayEquals(body, file.readBytes())
    }

    @Test
    fun resumeAppendsOnlyWhenTheServerSendsARange() {
        file.writeBytes(body.copyOf(5_000))
        // The handler replies only when the client asks for bytes from 5000 on; only the
        // 15,000-byte tail is sent.
        Loopback { ex ->
            if (ex.requestHeaders.getFirst("Range") == "bytes=5000-") ex.reply(206, body.copyOfRange(5_000, body.size))
        }.use { download(it.url, true) }
        assertArrayEquals(body, file.readBytes())

        file.writeBytes(body.copyOf(5_000))
        // The server ignores the range and sends the full body, so the 5,000 bytes already on disk
        // must be replaced rather than appended.
        Loopback { ex -> ex.reply(200, body) }.use { download(it.url, true) }
        assertArrayEquals(body, file.readBytes())
    }

    @Test(timeout = 60_000)
    fun missingFileOrAStalledTransferEndsInAnError() {
        // A 404 ends in a Completed with error set and "File not found".
        val last = Loopback { ex -> ex.reply(404, ByteArray(0)) }.use { download(it.url, false) }.last()
        assertEquals("File not found", (last as DownloadResult.Completed).errorMessage)
        assertTrue(last.error)

        // The server sends part of the body, then nothing more.
        val release = CountDownLatch(1)
        // The handler announces 20,000 bytes, sends 5,000, then blocks on the latch, so the client
        // stops receiving data and has to give up on its own.
        val stalled = Loopback { ex ->
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.write(body, 0, 5_000)
            ex.responseBody.flush()
            release.await(60, TimeUnit.SECONDS)
        }.use { download(it.url, false).last().also { release.countDown() } }
        assertEquals("File not downloaded", (stalled as DownloadResult.Completed).errorMessage)
    }
}
