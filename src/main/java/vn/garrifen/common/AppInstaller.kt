/*
 * Installs an APK file without user interaction and returns a success flag paired with a short
 * reason code. `install` first rejects a missing or empty file. When `canInstallSilently` reports
 * the INSTALL_PACKAGES permission, it tries a PackageInstaller session: the APK is streamed into
 * the session, committed with a broadcast callback, and a latch blocks the caller until that
 * broadcast arrives or the wait expires. Any failure on that path, including the timeout, falls
 * back to `SystemCommand.installApp`.
 */
package vn.garrifen.common

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build

import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import org.slf4j.LoggerFactory

/** Cài APK không hỏi người. */
object AppInstaller {
    private const val TAG = "AppInstaller"
    private const val ACTION_RESULT = "vn.garrifen.core.INSTALL_RESULT"
    /**
     * Upper bound in seconds that `installViaPackageInstaller` blocks the calling thread while
     * waiting for the commit result broadcast.
     */
    private const val WAIT_SEC = 180L

    private val log get() = LoggerFactory.getLogger(SMCLog.formatTag(TAG))

    /**
     * Đã có quyền CÀI SILENT chưa? Chỉ true khi được cấp INSTALL_PACKAGES.
     */
    fun canInstallSilently(ctx: Context): Boolean {
        // Below API 21 there is no PackageInstaller session API, so silent install is reported as
        // unavailable.
        if (Build.VERSION.SDK_INT < 21) return false
        return try {
            ctx.checkPermission(
                "android.permission.INSTALL_PACKAGES",
                android.os.Process.myPid(), android.os.Process.myUid()
            ) == PackageManager.PERMISSION_GRANTED
        } catch (t: Throwable) { log.error("không đọc được quyền INSTALL_PACKAGES: ${t.message}"); false }
    }

    /**
     * Cài [apk]. Thử PackageInstaller khi có quyền cài silent,
     * không được thì rơi về đường CŨ (SystemCommand.installApp).
     *
     * @return (thành công, lý do cụ thể).
     */
    fun install(ctx: Context, apk: File): Pair<Boolean, String> {
        // A missing or zero-length file is rejected before either install path is tried.
        if (!apk.exists() || apk.length() == 0L) return false to "apk_khong_ton_tai"
        if (Build.VERSION.SDK_INT >= 21 && canInstallSilently(ctx)) {
            val (ok, reason) = installViaPackageInstaller(ctx, apk)
            if (ok) return true to reason
            log.error("PackageInstaller không cài được ($reason) → thử đường cũ")
        }
        // Đường cũ.
        return try {
            // A thrown exception here yields false with the exception message as the reason, or
            // "error" when the message is null.
            val ok = SystemCommand.installApp(apk)
            ok to (if (ok) "ok" else "duong_cu_that_bai")
        } catch (t: Throwable) { log.error("đường cũ lỗi: ${t.message}"); false to (t.message ?: "error") }
    }

    private fun installViaPackageInstaller(ctx: Context, apk: File): Pair<Boolean, String> {
        var session: PackageInstaller.Session? = null
        var sessionId = -1
        var receiver: BroadcastReceiver? = null
        return try {
            val pi = ctx.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            // `sessionId` stays -1 until this succeeds, and the catch block uses that to decide
            // whether there is a session to abandon.
            sessionId = pi.createSession(params)
            val s = pi.openSession(sessionId)
            session = s
            apk.inputStream().use { inp ->
                s.openWrite("apk", 0, apk.length()).use { out ->
                    inp.copyTo(out, 65536)
                    // `fsync` flushes the written bytes to disk before the stream closes and the
                    // session is committed.
                    s.fsync(out)
                }
            }
            val latch = CountDownLatch(1)
            val result = AtomicReference(InstallStatus.of(PackageInstaller.STATUS_FAILURE, "chưa có kết quả"))
            // Mỗi lần cài 1 action riêng theo sessionId → không lẫn kết quả giữa nhiều apk.
            val action = "$ACTION_RESULT.$sessionId"
            receiver = object : BroadcastReceiver() {
                override fun onReceive(c: Context?, i: Intent?) {
                    result.set(InstallStatus.of(
                        i?.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                            ?: PackageInstaller.STATUS_FAILURE,
                        i?.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                    ))
                    latch.countDown()
                }
            }
            @Suppress("UnspecifiedRegisterReceiverFlag")
            ctx.registerReceiver(receiver, IntentFilter(action))
            // From API 31 a PendingIntent must declare its mutability, and it must be mutable so
            // the installer can add the status extras.
            val flags = if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
            // Using `sessionId` as the request code, together with the per-session action, keeps
            // callbacks from concurrent installs in separate PendingIntents.
            val cb = PendingIntent.getBroadcast(ctx, sessionId, Intent(action).setPackage(ctx.packageName), flags)
            s.commit(cb.intentSender)
            if (!latch.await(WAIT_SEC, TimeUnit.SECONDS)) return false to "het_gio_cho"
            val status = result.get()
            log.error("PackageInstaller: ${apk.name} → ${status.reason} ${status.detail}")
            status.ok to status.reason
        } catch (t: Throwable) {
            log.error("PackageInstaller ném: ${t.message}")
            // The session is abandoned only if it was actually created before the exception.
            if (sessionId >= 0) runCatching { ctx.packageManager.packageInstaller.abandonSession(sessionId) }
            false to (t.javaClass.simpleName)
        } finally {
            // This runs on every exit, including the timeout return, so the session is closed and
            // the receiver unregistered.
            runCatching { session?.close() }
            // Gỡ receiver để không leak.
            receiver?.let { runCatching { ctx.unregisterReceiver(it) } }
        }
    }
}
