/*
 * Downloads a URL into a file from inside a flow, emitting Progress results as bytes arrive and
 * then a Completed result that carries the success, cancellation or error state. An existing file
 * is either resumed with an HTTP Range request or deleted first, depending on canResume. The catch
 * blocks turn each failure kind into its own Completed result. The finally block closes the
 * streams and the connection on every path and logs the total run time.
 */
package vn.garrifen.core_service.download

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.FlowCollector
import org.slf4j.LoggerFactory
import vn.garrifen.common.SMCLog
import vn.garrifen.core_service.App
import vn.garrifen.core_service.netquality.NetQualityManager
import vn.garrifen.core_service.netquality.NetSource
import vn.garrifen.core_service.ragen.RagenTls

internal suspend fun FlowCollector<DownloadManager.DownloadResult>.downloadFileFlow(
    url: String, savePath: File, canResume: Boolean
) {
    val tag = SMCLog.formatTag("DownloadManager")
    // These locals feed both the Completed result built in the catch blocks and the summary log
    // written in finally.
    var error = false
    var errorMessage: String? = null
    var isCancelled = false
    var exception: Throwable? = null
    var urlConnection: HttpURLConnection? = null
    var inputStream: InputStream? = null
    var outputFileStream: FileOutputStream? = null
    // Holds a nanosecond start mark; finally reuses the same variable for the elapsed
    // milliseconds.
    var runTime = System.nanoTime()
    LoggerFactory.getLogger(tag).debug("Start downloading file: $url")
    try {
        (URL(url).openConnection() as HttpURLConnection).also { connection ->
            urlConnection = connection
            if (connection is HttpsURLConnection) {
                // A non-null factory replaces the connection's socket factory, while null keeps
                // the default one.
                RagenTls.httpsSocketFactory(App.context)
                    ?.let { connection.sslSocketFactory = it }
            }
            // Counts the whole file, resumed bytes included, so progress covers the full size.
            var bytesDownloaded = 0L
            // Counts only bytes read in this run, which is the figure used for the speed report.
            var fetched = 0L
            if (savePath.exists()) {
                if (canResume) {
                    // Example: a 1000-byte partial file sends "bytes=1000-", asking only for the
                    // remainder.
                    bytesDownloaded = savePath.length()
                    connection.setRequestProperty("Range", "bytes=$bytesDownloaded-")
                    LoggerFactory.getLogger(tag).debug("resume: [$savePath]")
                } else {
                    savePath.delete()
                    LoggerFactory.getLogger(tag).debug("delete and then download: $savePath")
                }
            }

            // 20 seconds each, so a server that stalls mid-transfer ends the download in an error.
            connection.connectTimeout = 2 * 10 * 1000
            connection.readTimeout = 2 * 10 * 1000
            // Reading inputStream sends the request, so the Range header and timeouts must already
            // be set.
            inputStream = connection.inputStream
            // A server that ignores Range sends the whole file (200): start again from empty.
            if (bytesDownloaded > 0 && connection.responseCode != HttpURLConnection.HTTP_PARTIAL) bytesDownloaded = 0
            // Example: 1000 resumed bytes and a 206 reply with Content-Length 500 give 1500; after
            // a 200 reply the total is just the content length.
            val totalBytes = connection.contentLengthLong + bytesDownloaded
            // Append mode keeps resumed bytes in front; otherwise writing starts from empty.
            outputFileStream = FileOutputStream(savePath, bytesDownloaded > 0)
            val buffer = ByteArray(4 * 1024)
            var bytesRead = 0
            var currentProgress = -1f
            yield()
            // The yield() calls check for cancellation, which surfaces as CancellationException
            // between reads and writes.
            while (run {
                    yield()
                    inputStream.read(buffer)
                }.also {
                    bytesRead = it
                    yield()
                } > 0) {
                outputFileStream.write(buffer, 0, bytesRead)
                yield()
                bytesDownloaded += bytesRead
                fetched += bytesRead
                val progress = (bytesDownloaded.toDouble() / totalBytes.toDouble() * 100.0)
                // Example: 512 of 2048 bytes gives 25.0, and 1 of 3 bytes rounds 33.33 to 33.3.
                val roundedProgress = BigDecimal(progress).setScale(1, RoundingMode.HALF_EVEN).toFloat()
                // Only a rise in the rounded value emits, so there is at most one Progress per 0.1
                // percent step rather than one per 4 KiB read.
                if (roundedProgress > currentProgress) {
                    currentProgress = roundedProgress
                    emit(DownloadManager.DownloadResult.Progress(currentProgress, bytesDownloaded, totalBytes))
                }
            }

            // The vendor's server serves every download: its speed goes to the diagnostics.
            NetQualityManager.streamWatcher.onDownload(NetSource.CMS, fetched, (System.nanoTime() - runTime) / 1000000)
            emit(DownloadManager.DownloadResult.Completed())
        }
    } catch (e: CancellationException) {
        // This catch sits before the Exception one because CancellationException is an Exception
        // subclass; cancellation is reported with error false.
        LoggerFactory.getLogger(tag).debug("File downloading cancelled: $url")
        error = false
        isCancelled = true
        errorMessage = "Cancelled"
        exception = e
        emit(DownloadManager.DownloadResult.Completed(error, isCancelled, errorMessage, exception))
    } catch (e: FileNotFoundException) {
        // HttpURLConnection throws this for missing-resource replies such as 404, and
        // FileOutputStream throws it when savePath cannot be opened.
        error = true
        errorMessage = "File not found"
        exception = e
        LoggerFactory.getLogger(tag).error("error downloading file [$url]", e)
        emit(DownloadManager.DownloadResult.Completed(error, isCancelled, errorMessage, exception))
    } catch (e: Exception) {
        error = true
        errorMessage = "File not downloaded"
        exception = e
        LoggerFactory.getLogger(tag).error("error downloading file [$url]", e)
        emit(DownloadManager.DownloadResult.Completed(error, isCancelled, errorMessage, exception))
    } finally {
        // Each close sits in its own try, so a failing flush or close still lets the other
        // resources be released.
        try {
            outputFileStream?.flush()
        } catch (_: Exception) {
        }
        try {
            outputFileStream?.close()
        } catch (_: Exception) {
        }
        try {
            inputStream?.close()
        } catch (_: Exception) {
        }
        urlConnection?.disconnect()
        // Dividing the elapsed nanoseconds by 1,000,000 gives milliseconds.
        runTime = (System.nanoTime() - runTime) / 1000000
        LoggerFactory.getLogger(tag)
            .debug("Stop downloading file: $url - error: $error - cancelled: $isCancelled - runtime: ${runTime}ms")
    }
}
