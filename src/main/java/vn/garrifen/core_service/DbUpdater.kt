package vn.garrifen.core_service

import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject
import vn.garrifen.common.SMCLog
import vn.garrifen.common.unzip
import vn.garrifen.core_service.download.DownloadManager

/**
 * Fetches the song DBs from the vendor server: a zip each, unpacked into the DB dir. The app
 * hears onDbUpdateProcess(db, 1, step, message) while it runs, then 0 when done or 2 on error.
 */
object DbUpdater {
    private var job: Job? = null

    fun exists(name: String) = File(App.dbDir, name).exists()

    fun downloadMain(edition: Int) = fetch("data.db", "db/data.zip?edition=$edition")

    fun downloadUser() = fetch("user.db", "db/user.zip")

    /** Fetches the main DB again when the server has a newer version than the one here. */
    fun update() {
        job?.cancel()
        job = App.appScope.launch {
            val online = try {
                JSONObject(VendorApi.get("db/version")).optString("version")
            } catch (e: Exception) {
                App.notifyClient { onDbUpdateProcess("data.db", 2, "version", e.message ?: "error") }
                return@launch
            }
            if (online.isNotEmpty() && online != App.mainDb?.version()) downloadMain(1)
            else App.notifyClient { onDbUpdateProcess("data.db", 0, "latest", online) }
        }
    }

    fun cancel() {
        job?.cancel()
        job = null
    }

    private fun fetch(name: String, path: String) {
        job?.cancel()
        job = App.appScope.launch {
            val zip = File(App.dbDir, name.removeSuffix(".db") + ".zip")
            val error = DownloadManager.fetch(VendorApi.url(path), zip) { p -> App.notifyClient { onDbUpdateProcess(name, 1, "download", "$p%") } }
            if (error == null) install(name, zip) else App.notifyClient { onDbUpdateProcess(name, 2, "download", error) }
        }
    }

    /** Takes the main DB from garrifen/data.zip on the first USB volume that has one. */
    fun fromUsb() {
        job?.cancel()
        job = App.appScope.launch {
            val source = UsbVolumes.roots().map { File(it, "garrifen/data.zip") }.firstOrNull { it.isFile }
                ?: return@launch App.notifyClient { onDbUpdateProcess("data.db", 2, "usb", "data.zip not found") }
            App.dbDir.mkdirs()
            App.notifyClient { onDbUpdateProcess("data.db", 1, "copy", source.path) }
            install("data.db", source.copyTo(File(App.dbDir, "data.zip"), true))
        }
    }

    private fun install(name: String, zip: File) {
        try {
            App.notifyClient { onDbUpdateProcess(name, 1, "unzip", "") }
            if (name == "data.db") markMainDbQuickCheckPending(App.context)
            closeDatabase(App, name)
            zip.unzip(App.dbDir)
            zip.delete()
            if (name == "data.db") reInitMainDb(App, App.context, App.dbDir) else initUserDb(App, App.context, App.dbDir)
            App.notifyClient { onDbUpdateProcess(name, 0, "done", "") }
        } catch (e: Exception) {
            SMCLog.e("CoreService", "$name unzip error: $e")
            App.notifyClient { onDbUpdateProcess(name, 2, "unzip", e.message ?: "error") }
        }
    }
}
