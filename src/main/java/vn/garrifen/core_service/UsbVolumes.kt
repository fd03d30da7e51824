package vn.garrifen.core_service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Environment
import android.os.storage.StorageManager
import java.io.File
import vn.garrifen.common.AppInstaller
import vn.garrifen.common.SystemCommand
import vn.garrifen.core.IAppUpdateCallback
import vn.garrifen.core.model.USBFile

/** The mounted USB volumes: the songs on them, and the box's script and app update they may carry. */
object UsbVolumes {
    private val SONG_EXTS = setOf("mp4", "mkv", "avi", "mpg", "vob", "dat", "mp3", "wav")
    @Volatile private var updateCancelled = false

    fun roots(): List<File> {
        val storage = App.context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
        return storage.storageVolumes
            .filter { it.isRemovable && it.state == Environment.MEDIA_MOUNTED }
            .mapNotNull { it.directory }
    }

    /** Tells the app when a volume is mounted (onPlugUsb) or goes (onUnplugUsb). */
    fun watch(context: Context) {
        val filter = IntentFilter(Intent.ACTION_MEDIA_MOUNTED).apply {
            addAction(Intent.ACTION_MEDIA_UNMOUNTED)
            addAction(Intent.ACTION_MEDIA_REMOVED)
            addDataScheme("file")
        }
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                if (intent.action == Intent.ACTION_MEDIA_MOUNTED) App.notifyClient { onPlugUsb() } else App.notifyClient { onUnplugUsb() }
            }
        }, filter)
    }

    /** Runs garrifen/script.sh of the first volume that has one; "" when none does. */
    fun runScript(): String {
        val script = roots().map { File(it, "garrifen/script.sh") }.firstOrNull { it.isFile } ?: return ""
        return try {
            SystemCommand.execSu("sh ${script.path}")
        } catch (e: Exception) {
            "error"
        }
    }

    /** An app update (an .apk in garrifen/) is installed from USB; with none, loading goes on (state 0). */
    fun checkAppUpdate(callback: IAppUpdateCallback?) {
        updateCancelled = false
        val apk = roots().flatMap { File(it, "garrifen").listFiles { f -> f.extension.equals("apk", true) }.orEmpty().toList() }.firstOrNull()
        if (apk == null) {
            callback?.onProcessChange(1, 0, "", "")
            return
        }
        callback?.onProcessChange(1, 1, apk.name, "")
        if (updateCancelled) return callback?.onProcessChange(1, 2, "cancelled", "") ?: Unit
        val (ok, reason) = AppInstaller.install(App.context, apk)
        callback?.onProcessChange(1, if (ok) 3 else 2, reason, apk.nameWithoutExtension)
    }

    fun cancelAppUpdate() {
        updateCancelled = true
    }

    /** The song files on the volumes, numbered in the order found. */
    fun songFiles(): List<USBFile> =
        roots().flatMap { root -> root.walkTopDown().maxDepth(3).filter { it.isFile && it.extension.lowercase() in SONG_EXTS }.toList() }
            .mapIndexed { i, f -> USBFile(i + 1, f.name, f.path) }
}
