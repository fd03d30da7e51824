package vn.garrifen.core_service.cms

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Tải file OTA **nền lâu, chịu 429/503, resume bằng Range**.
 *
 * Hợp đồng (kiểm sha256, ghi đè [dest]):
 * - Có `<dest>.part` + `<dest>.etag` → gửi `Range: bytes=<số byte .part>-` + `If-Range: <etag>`.
 *   `If-Range` KHÔNG khớp (file đã đổi) → server phát lại 200 full → bắt đầu lại từ 0.
 * - 200 (bắt đầu lại) → ghi đè .part; 206 (tiếp tục) → nối đuôi. Stream xong phải ĐỦ tới
 *   tổng dung lượng server báo.
 * - **429/503 = NGỦ theo Retry-After (không có thì ngẫu nhiên 30–120s), RỒI TIẾP TỤC ĐÚNG .part**.
 *   Ngủ tích luỹ vượt [maxBusyWaitMs] → [Result.Busy].
 * - 403 → [Result.Forbidden]. 403 SAU chuỗi redirect → tính như lỗi mạng.
 * - 416: xoá .part/.etag → lần thử kế tự làm lại từ đầu.
 * - Lỗi mạng [MAX_NET_FAILURES] lần liên tiếp mà CHƯA nhích được byte nào → `download_fail`.
 * - Xong: sha256 đúng → xoá tạm, rename sang [dest]. Sai → xoá tạm, thử lại từ 0 MỘT lần, sai nữa thì `sha_mismatch`.
 * - Bị HUỶ → [Result.Cancelled]; **.part GIỮ NGUYÊN** nên lần chạy sau chạy tiếp.
 */
class OtaDownloader(
    private val client: OkHttpClient,
    private val sleep: (Long) -> Unit = { Thread.sleep(it) },
    private val random: () -> Double = { Math.random() },
    private val log: (String) -> Unit = { android.util.Log.i("OtaDownloader", it) },
    private val maxBusyWaitMs: Long = MAX_BUSY_WAIT_MS,
    private val progress: (downloadedBytes: Long, totalBytes: Long) -> Unit = { _, _ -> },
    /** Gọi mỗi lần GẶP busy 429/503, trước khi ngủ. Mặc định no-op. */
    private val onBusy: (code: Int, retryAfterMs: Long) -> Unit = { _, _ -> },
) {
    sealed class Result {
        object Ok : Result()
        /** Đã ngủ tích luỹ vượt trần — file **.part giữ nguyên**. */
        data class Busy(val waitedMs: Long) : Result()

        /** Server trả 403 (không qua redirect). */
        object Forbidden : Result()

        object Cancelled : Result()
        data class Failed(val reason: String, val detail: String) : Result()
    }

    fun download(url: String, dest: File, sha256: String, isCancelled: () -> Boolean): Result =
        try {
            downloadOrThrow(url, dest, sha256, isCancelled)
        } catch (e: Throwable) {
            // Any exception not turned into a Step, such as file errors outside the request, ends
            // as download_fail.
            Result.Failed("download_fail", e.message ?: e.javaClass.simpleName)
        }

    private fun downloadOrThrow(
        url: String,
        dest: File,
        sha256: String,
        isCancelled: () -> Boolean,
    ): Result {
        // The hash is compared in lowercase, to match sha256Hex output.
        val expected = sha256.lowercase()

        // dest đã đúng → xong luôn.
        if (dest.exists() && dest.length() > 0 && sha256Hex(dest) == expected) return Result.Ok
        // A wrong or empty dest is removed before downloading. If dest is missing, this does
        // nothing.
        dest.delete()

        dest.parentFile?.takeIf { !it.exists() }?.mkdirs()

        val part = partOf(dest)
        val etag = etagOf(dest)

        var busyWaitedMs = 0L
        var netFailures = 0
        var shaRetried = false

        while (true) {
            if (isCancelled()) return Result.Cancelled

            val had = if (part.exists()) part.length() else 0L
            // Range is sent only with a non-empty .part and a non-blank ETag. Without both, the
            // request asks for the whole file.
            val savedEtag = if (had > 0 && etag.exists()) etag.readText().trim().ifEmpty { null } else null

            val reqBuilder = Request.Builder().url(url)
            if (had > 0 && savedEtag != null) {
                reqBuilder.header("Range", "bytes=${had}-")
                reqBuilder.header("If-Range", savedEtag)
            }

            // Lỗi IO khi gọi/đọc → NetError: vòng lặp backoff rồi tiếp tục từ .part.
            val step = try {
                client.newCall(reqBuilder.build()).execute().use { resp ->
                    handle(resp, part, etag, savedEtag != null, isCancelled)
                }
            } catch (e: IOException) {
                Step.NetError(e.message ?: e.javaClass.simpleName)
            }

            when (step) {
                Step.Cancelled -> return Result.Cancelled
                Step.Forbidden -> return Result.Forbidden
                is Step.Busy -> {
                    // With no usable Retry-After, the wait is from 30_000 up to just under 120_000
                    // ms.
                    val wait = step.retryAfterMs
                        ?: (30_000L + (random() * 90_000L).toLong())
                    // The cap is checked before sleeping, so Busy reports only time already slept.
                    // With a 30-minute cap, 28 minutes slept and a 3-minute wait gives Busy(28
                    // min).
                    if (busyWaitedMs + wait > maxBusyWaitMs) {
                        return Result.Busy(busyWaitedMs)
                    }
                    log("server bận HTTP ${step.code} → chờ ${wait}ms (không tính lỗi)")
                    // A throwing callback must not cut the wait short.
                    runCatching { onBusy(step.code, wait) } // báo TRƯỚC khi ngủ
                    if (!sleepSliced(wait, isCancelled)) return Result.Cancelled
                    busyWaitedMs += wait
                    // part GIỮ NGUYÊN trên mọi nhánh busy — lần gọi sau resume đúng chỗ.
                }
                is Step.NetError -> {
                    val nowHad = if (part.exists()) part.length() else 0L
                    // A round that added bytes resets the counter before the increment, so it
                    // counts as 1, not 0. Only stalled rounds in a row can reach MAX_NET_FAILURES.
                    if (nowHad > had) netFailures = 0 // lượt này có nhích byte → reset bộ đếm
                    netFailures++
                    if (netFailures >= MAX_NET_FAILURES) return Result.Failed("download_fail", step.detail)
                    // Failures 1–4 wait 5s, 15s, 30s and 60s. The fifth returns above before any
                    // wait.
                    val pause = BACKOFF_MS[minOf(netFailures - 1, BACKOFF_MS.size - 1)]
                    log("tải đứt (${step.detail}) lần $netFailures → chờ ${pause}ms rồi tải tiếp từ byte ${if (part.exists()) part.length() else 0}")
                    if (!sleepSliced(pause, isCancelled)) return Result.Cancelled
                }
                Step.Complete -> {
                    val got = sha256Hex(part)
                    if (got == expected) {
                        etag.delete()
                        // If rename fails, dest is overwritten by a copy and .part is removed.
                        if (!part.renameTo(dest)) { // rename trước, copy là đường lùi
                            part.copyTo(dest, overwrite = true)
                            part.delete()
                        }
                        return Result.Ok
                    }
                    part.delete()
                    etag.delete()
                    // .part and .etag are already gone, so a later call starts from byte 0.
                    if (shaRetried) return Result.Failed("sha_mismatch", "got=$got want=$expected")
                    shaRetried = true
                    log("sha256 lệch (got=$got) → xoá, tải lại từ đầu một lần")
                }
            }
        }
    }

    private sealed class Step {
        object Complete : Step()
        data class Busy(val code: Int, val retryAfterMs: Long?) : Step()
        data class NetError(val detail: String) : Step()
        object Cancelled : Step()
        object Forbidden : Step()
    }

    private fun handle(
        resp: Response,
        part: File,
        etag: File,
        askedRange: Boolean,
        isCancelled: () -> Boolean,
    ): Step {
        val code = resp.code
        // 403 sau chuỗi redirect → tính như lỗi mạng.
        if (code == 403 && resp.priorResponse != null) {
            // priorResponse is set when OkHttp followed a redirect or another follow-up request.
            return Step.NetError("http_403_sau_redirect")
        }
        if (code == 403) {
            return Step.Forbidden
        }
        // The 416 is passed on as NetError, so it uses up one of the stalled-round failures.
        if (code == 416) {
            // 416 = .part không khớp kích thước thật của object → xoá cả .part LẪN .etag để lần
            // gọi kế tải lại từ byte 0, không gửi Range nữa.
            part.delete()
            etag.delete()
            return Step.NetError("http_416")
        }
        if (code == 429 || code == 503) {
            return Step.Busy(code, parseRetryAfterMs(resp.header("Retry-After")))
        }
        if (code != 200 && code != 206) {
            // KHÔNG delete .part: mã lỗi không chứng minh phần đã tải bị hỏng.
            return Step.NetError("http_$code")
        }

        // A 206 counts as a resume only if Range was sent. Any other success rewrites .part from
        // byte 0.
        val resume = code == 206 && askedRange
        if (!resume) part.delete()
        // A new ETag is stored whenever one is sent. If none is sent and this is a restart, the
        // old ETag is removed so the next Range request can't carry a validator for other content.
        // On a 206 with no ETag, the old one is kept.
        resp.header("ETag")?.let { etag.writeText(it) } ?: if (!resume) etag.delete() else Unit

        val body = resp.body ?: return Step.NetError("empty_body")
        var written = 0L
        val total: Long? = if (resume) {
            parseContentRangeTotal(resp.header("Content-Range"))
        } else {
            body.contentLength().takeIf { it >= 0 }
        }
        // This is read after a possible delete, so on a restart progress counts from 0.
        val base = if (resume && part.exists()) part.length() else 0L
        body.byteStream().use { input ->
            FileOutputStream(part, resume).use { out ->
                val buf = ByteArray(BUF)
                while (true) {
                    // Bytes written so far stay in .part.
                    if (isCancelled()) return Step.Cancelled // .part giữ — lần sau tự tiếp
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    written += n
                    runCatching { progress(base + written, total ?: -1) } // lỗi callback bỏ qua
                }
                out.flush()
            }
        }
        // Chỉ tin khi đã nhận đủ tổng dung lượng server báo.
        if (total != null && part.length() < total) {
            return Step.NetError("thiếu byte ${part.length()}/$total")
        }
        return Step.Complete
    }

    private fun sleepSliced(ms: Long, isCancelled: () -> Boolean): Boolean {
        var left = ms
        while (left > 0) {
            if (isCancelled()) return false
            // Cancellation is checked at least once per second. A wait of 0 or less returns true
            // at once.
            val piece = minOf(left, SLICE_MS)
            sleep(piece)
            left -= piece
        }
        return true
    }

    companion object {
        private const val BUF = 64 * 1024
        private const val SLICE_MS = 1_000L

        /** Số lần lỗi mạng liên tiếp (không nhích được byte nào) trước khi bỏ cuộc. */
        const val MAX_NET_FAILURES = 5

        /** Trần tổng thời gian ngủ busy của download. */
        const val MAX_BUSY_WAIT_MS = 30L * 60 * 1000

        /** 5/15/30/60s; lần lỗi vượt bảng dùng phần tử cuối. */
        private val BACKOFF_MS = longArrayOf(5_000, 15_000, 30_000, 60_000)

        internal fun partOf(dest: File) = File("${dest.path}.part")
        internal fun etagOf(dest: File) = File("${dest.path}.etag")

        /** Delta-seconds → ms, kẹp [5s..15p]. Không parse được → null để caller backoff mặc định. */
        internal fun parseRetryAfterMs(v: String?): Long? =
            v?.trim()?.toLongOrNull()?.coerceIn(5, 15 * 60)?.times(1000)

        /** "bytes 950272-2818047/2818048" → tổng 2818048. */
        internal fun parseContentRangeTotal(v: String?): Long? =
            v?.substringAfterLast('/', "")?.trim()?.toLongOrNull()

        fun sha256Hex(f: File): String {
            val md = MessageDigest.getInstance("SHA-256")
            f.inputStream().use { ins ->
                val buf = ByteArray(8192)
                while (true) {
                    val n = ins.read(buf)
                    if (n < 0) break
                    md.update(buf, 0, n)
                }
            }
            return md.digest().joinToString("") { "%02x".format(it) }
        }
    }
}
