/*
 * Tests OtaDownloader.download against a local Loopback HTTP server. One case leaves a partial
 * download and its ETag next to the destination, then expects a single ranged request that resumes
 * from byte 4000, passes the SHA-256 check and deletes the .part file. The other case expects a
 * hash mismatch to be retried once before it fails with "sha_mismatch", and a 403 to end in
 * Result.Forbidden.
 */
package vn.garrifen.core_service.cms

import java.io.File
import java.security.MessageDigest
import java.nio.file.Files
import okhttp3.OkHttpClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import vn.garrifen.Loopback
import vn.garrifen.Loopback.Companion.reply

class OtaDownloaderTest {
    /**
     * The bytes cycle through 0..250, so a wrong resume offset would change both the file and its
     * digest.
     */
    private val body = ByteArray(10_000) { (it % 251).toByte() }
    /**
     * The expected hash as lowercase hex, which is the form download takes.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(body).joinToString("") { "%02x".format(it) }
    private val dest = File(Files.createTempDirectory("ota").toFile(), "app.apk")
    /**
     * sleep and log do nothing, so retries run at once and print nothing.
     */
    private val downloader = OtaDownloader(OkHttpClient(), sleep = {}, log = {})

    @Test
    fun resumesFromPartAndChecksSha256() {
        val ranges = mutableListOf<String?>()
        Loopback { ex ->
            val range = ex.requestHeaders.getFirst("Range").also { ranges += it }
            // The server sends 206 only when the client asks to resume at 4000 and sends the
            // stored ETag as If-Range; any other request gets the whole body with 200.
            if (range == "bytes=4000-" && ex.requestHeaders.getFirst("If-Range") == "\"v1\"") {
                ex.reply(206, body.copyOfRange(4000, body.size), "Content-Range" to "bytes 4000-9999/10000", "ETag" to "\"v1\"")
            } else ex.reply(200, body, "ETag" to "\"v1\"")
        }.use { server ->
            File("${dest.path}.part").writeBytes(body.copyOf(4000))
            File("${dest.path}.etag").writeText("\"v1\"")
            assertEquals(OtaDownloader.Result.Ok, downloader.download(server.url, dest, sha, { false }))
        }
        // Exactly one request was made, and it was ranged, so the download did not start over.
        assertEquals(listOf("bytes=4000-"), ranges)
        assertArrayEquals(body, dest.readBytes())
        assertFalse(File("${dest.path}.part").exists())
    }

    @Test
    fun wrongSha256IsRetriedOnceThenFailsAndForbiddenStops() {
        var calls = 0
        Loopback { ex -> calls++; ex.reply(200, body) }.use { server ->
            val result = downloader.download(server.url, dest, "00".repeat(32), { false })
            assertEquals("sha_mismatch", (result as OtaDownloader.Result.Failed).reason)
        }
        // Two requests: the first attempt plus one retry after the mismatch.
        assertEquals(2, calls)
        Loopback { ex -> ex.reply(403, ByteArray(0)) }.use { server ->
            assertEquals(OtaDownloader.Result.Forbidden, downloader.download(server.url, dest, sha, { false }))
        }
    }
}
