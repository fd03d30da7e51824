package vn.garrifen.core_service.download

import com.google.gson.Gson
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import vn.garrifen.common.AppInstaller
import vn.garrifen.core.IAppUpdateCallback
import vn.garrifen.core.ICSDownloadSongCallback
import vn.garrifen.core.ICoreServiceApiCallback
import vn.garrifen.core_service.App
import vn.garrifen.core_service.VendorApi
import vn.garrifen.db.model.Song

/**
 * Song downloads to the HDD, one job a song: progress, completion, error and cancel reach the
 * app through its ICSDownloadSongCallback. A finished song is marked local in the main DB.
 */
object DownloadManager {
    sealed class DownloadResult {
        data class Progress(val progress: Float, val bytesDownloaded: Long, val totalBytes: Long) : DownloadResult()

        data class Completed(
            val error: Boolean = false,
            val isCancelled: Boolean = false,
            val errorMessage: String? = null,
            val exception: Throwable? = null,
        ) : DownloadResult()
    }

    private val jobs = ConcurrentHashMap<Int, Job>()

    private fun callback(block: ICSDownloadSongCallback.() -> Unit) {
        runCatching { App.downloadSongCallback?.block() }
    }

    fun queue(songJson: String) {
        val song = Gson().fromJson(songJson, Song::class.java) ?: return
        if (jobs.containsKey(song.id)) return
        if (hddMissing()) return callback { onDownloadError(song.id, song.name, 409, "HDD not found") }
        val ext = song.ext.ifEmpty { "mp4" }
        val target = File(App.hddRootPath, "songs/${song.id}.$ext")
        val part = File(target.path + ".part")
        jobs[song.id] = App.appScope.launch {
            var last = -1
            try {
                part.parentFile?.mkdirs()
                flow<DownloadResult> { downloadFileFlow(VendorApi.url("songs/${song.id}.$ext"), part, true) }.collect { r ->
                    when (r) {
                        is DownloadResult.Progress -> r.progress.toInt().let { p ->
                            if (p != last) { last = p; callback { onDownloadProgressChanged(songJson, p) } }
                        }
                        is DownloadResult.Completed -> when {
                            r.isCancelled -> callback { onDownloadCancel(song.id) }
                            r.error -> callback { onDownloadError(song.id, song.name, 500, r.errorMessage) }
                            part.renameTo(target) -> {
                                App.mainDb?.updateLocalStateSong(listOf(song.id), 1)
                                callback { onDownloadCompleted(song.id) }
                            }
                            else -> callback { onDownloadError(song.id, song.name, 500, "File not saved") }
                        }
                    }
                }
            } finally {
                jobs.remove(song.id)
            }
        }
    }

    /** Saves a singer's picture as singers/<id>.jpg on the HDD; the app hears where, or why not. */
    fun singerImage(singerId: Int) {
        App.appScope.launch {
            val target = File(App.hddRootPath, "singers/$singerId.jpg")
            val error = fetchToHdd("singers/$singerId.jpg", target)
            runCatching {
                App.singerImageCallback?.run { if (error == null) onDownloadCompleted(singerId, target.path) else onDownloadError(singerId, error) }
            }
        }
    }

    /** Keeps a song's thumbnail as thumbs/<id>.jpg on the HDD; the callback gets its path. */
    fun songThumb(songId: Int, callback: ICoreServiceApiCallback?) {
        App.appScope.launch {
            val target = File(App.hddRootPath, "thumbs/$songId.jpg")
            val error = if (target.isFile) null else fetchToHdd("thumb/$songId.jpg", target)
            runCatching { if (error == null) callback?.onSuccess(target.path) else callback?.onError(500, error, "") }
        }
    }

    /** Fetches an app's apk, checks its md5 and installs it with AppInstaller; the app hears type 0 progress. */
    fun app(name: String, file: String, md5: String, callback: IAppUpdateCallback?) {
        App.appScope.launch {
            val apk = File(App.cacheDir, "apps/$name.apk")
            val url = if (file.startsWith("http")) file else VendorApi.url(file)
            var error = fetch(url, apk) { p -> runCatching { callback?.onProcessChange(0, 1, "$p%", name) } }
            if (error == null && md5.isNotEmpty() && !md5.equals(md5Of(apk), true)) error = "md5"
            val (ok, reason) = error?.let { false to it } ?: AppInstaller.install(App.context, apk)
            runCatching { callback?.onProcessChange(0, if (ok) 3 else 2, reason, name) }
        }
    }

    private fun md5Of(file: File): String =
        java.security.MessageDigest.getInstance("MD5").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

    private fun hddMissing() = App.hddRootPath.isEmpty() || !File(App.hddRootPath).isDirectory

    /** Fetches [url] into [target]: null when it came whole, else why not. */
    internal suspend fun fetch(url: String, target: File, progress: (Int) -> Unit = {}): String? {
        target.parentFile?.mkdirs()
        var error: String? = null
        flow<DownloadResult> { downloadFileFlow(url, target, false) }.collect {
            when (it) {
                is DownloadResult.Progress -> progress(it.progress.toInt())
                is DownloadResult.Completed -> if (it.error || it.isCancelled) error = it.errorMessage ?: "error"
            }
        }
        return error
    }

    private suspend fun fetchToHdd(path: String, target: File): String? =
        if (hddMissing()) "HDD not found" else fetch(VendorApi.url(path), target)

    /** Stops a song's download; what was fetched stays for a later resume. */
    fun cancel(songId: Int) {
        jobs.remove(songId)?.let {
            it.cancel()
            callback { onDownloadCancel(songId) }
        }
    }
}
