package vn.garrifen.uss

import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONObject
import vn.garrifen.core.model.MediaInfo
import vn.garrifen.core_service.VendorApi
import vn.garrifen.uss.youtube.YtDlpFormat

/**
 * The USS (stream) service: where an online item plays from. A YouTube video plays from the
 * richest of its yt-dlp formats that carries video and sound; SoundCloud and MixCloud items from the
 * stream their service gives.
 */
class UssService : Service() {
    @Volatile private var ready = false

    override fun onCreate() {
        super.onCreate()
        ready = true
    }

    override fun onBind(intent: Intent?): IBinder = binder

    private val binder = object : IUssService.Stub() {
        override fun getStreamUrl(mediaInfo: MediaInfo?): String? {
            val media = mediaInfo ?: return null
            return try {
                when (media.type) {
                    6 -> youtubeStream(media.extra)
                    7 -> JSONObject(VendorApi.get("sc/stream?id=${Uri.encode(media.extra)}")).optString("url").ifEmpty { null }
                    8 -> JSONObject(VendorApi.get("mc/stream?url=${Uri.encode(media.extra)}")).optString("url").ifEmpty { null }
                    else -> null
                }
            } catch (e: Exception) {
                null
            }
        }

        override fun getVersionCode(): Int = packageInfo().let {
            @Suppress("DEPRECATION")
            it.versionCode
        }

        override fun getVersionName(): String = packageInfo().versionName.orEmpty()

        override fun isReady(): Boolean = ready
    }

    private fun packageInfo() = packageManager.getPackageInfo(packageName, 0)

    private fun youtubeStream(videoId: String): String? {
        val formats: List<YtDlpFormat> =
            Gson().fromJson(VendorApi.get("yt/formats?id=${Uri.encode(videoId)}"), object : TypeToken<List<YtDlpFormat>>() {}.type) ?: return null
        // A video-only format would play silent: only those with sound are taken.
        return formats.filter { it.acodec.isNotEmpty() && it.acodec != "none" }.map { it.toAdaptiveFormat() }
            .filter { it.url.isNotEmpty() && it.mimeType.startsWith("video/") }
            .maxByOrNull { it.bitrate }?.url
    }
}
