package vn.garrifen.core_service.cms

import android.content.pm.PackageManager
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import kotlinx.coroutines.launch
import org.json.JSONObject
import vn.garrifen.common.AppInstaller
import vn.garrifen.core.getSdCardDir
import vn.garrifen.core_service.App
import vn.garrifen.core_service.VendorApi

/**
 * The OTA the CMS asks for at a heartbeat: a component (its package), the version it wants, the
 * apk's url and sha256. A newer version than the one installed is noted in pending-desired.json,
 * fetched with [OtaDownloader] and installed with [AppInstaller] once nothing plays; the outcome goes to
 * installer-result.json, as the admin screens read them.
 */
object Ota {
    @Volatile private var running = false

    private val dir: File get() = File(getSdCardDir(App.context), "garrifen/ota")

    fun onDesired(desired: JSONObject) {
        val component = desired.optString("component")
        val versionCode = desired.optLong("version_code", -1)
        if (component.isEmpty() || installedVersion(component) >= versionCode || running) return
        running = true
        App.appScope.launch {
            // A storage fault leaves the OTA for a later beat.
            runCatching { update(component, versionCode, desired.optString("url"), desired.optString("sha256")) }
            running = false
        }
    }

    private fun installedVersion(pkg: String): Long = try {
        PackageInfoCompat.getLongVersionCode(App.context.packageManager.getPackageInfo(pkg, 0))
    } catch (e: PackageManager.NameNotFoundException) {
        -1
    }

    private fun update(component: String, versionCode: Long, url: String, sha256: String) {
        dir.mkdirs()
        val pending = File(dir, "pending-desired.json")
        pending.writeText(JSONObject().put("component", component).put("version_code", versionCode).toString())
        val apk = File(dir, "$component-$versionCode.apk")
        val (ok, message) = when (val r = OtaDownloader(VendorApi.client).download(url, apk, sha256) { false }) {
            // While something plays, the checked apk and the pending note wait for an idle beat.
            OtaDownloader.Result.Ok -> if (runCatching { App.mediaService?.currentMedia }.getOrNull() != null) return
                else AppInstaller.install(App.context, apk)
            OtaDownloader.Result.Forbidden -> false to "forbidden"
            is OtaDownloader.Result.Failed -> false to r.reason
            // The server is busy: the pending note and the .part stay, and a later beat resumes.
            else -> return
        }
        File(dir, "installer-result.json").writeText(
            JSONObject().put("ok", ok).put("message", message).put("component", component).put("version_code", versionCode).toString()
        )
        pending.delete()
        apk.delete()
    }
}
