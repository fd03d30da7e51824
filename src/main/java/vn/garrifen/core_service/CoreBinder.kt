/*
 * Implements the ICoreService stub that the app binds to, mostly by forwarding to App's shared
 * state and to helper objects such as CoreConfig, DbUpdater, the HDD manager, DownloadManager,
 * LanServer, UsbVolumes, CoreNetwork, VendorApi and the media service. Answers come back either as
 * return values on the binder thread or through the caller's callback. Network work and song
 * queries run on App.appScope through api and songQuery, which keeps them off the binder thread.
 * Most calls that need a song or user DB answer error 101 when App has none.
 * setCoreServiceCallback stores the app's callback and then has the service announce that it is
 * ready.
 */
package vn.garrifen.core_service

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject
import vn.garrifen.common.NativeCrashCatcher
import vn.garrifen.common.SystemCommand
import vn.garrifen.core.HddScanCallback
import vn.garrifen.core.IAppUpdateCallback
import vn.garrifen.core.ICSDownloadSingerImageCallback
import vn.garrifen.core.ICSDownloadSongCallback
import vn.garrifen.core.IChangeAppConfigCallback
import vn.garrifen.core.ICoreService
import vn.garrifen.core.ICoreServiceApiCallback
import vn.garrifen.core.ICoreServiceCallback
import vn.garrifen.core.IGameCallback
import vn.garrifen.core.ILanServerCallback
import vn.garrifen.core.ILanServerDiagnosticCallback
import vn.garrifen.core.ILanguageCountSongCallback
import vn.garrifen.core.IMixCloudCallback
import vn.garrifen.core.IPathHddWriteCallback
import vn.garrifen.core.ISongFileExistsCallback
import vn.garrifen.core.ISoundCloudCallback
import vn.garrifen.core.IUSBCallback
import vn.garrifen.core.R
import vn.garrifen.core.model.AppVersion
import vn.garrifen.core.model.LanServerConfig
import vn.garrifen.core.model.LanguageCountSong
import vn.garrifen.core.model.MediaInfo
import vn.garrifen.core.model.MixCloud
import vn.garrifen.core.model.SoundCloud
import vn.garrifen.core_service.download.DownloadManager
import vn.garrifen.db.ICoreServiceDbCategoriesCallback
import vn.garrifen.db.ICoreServiceDbLanguagesCallback
import vn.garrifen.db.ICoreServiceDbSingersCallback
import vn.garrifen.db.ICoreServiceDbSongsCallback
import vn.garrifen.db.model.Song
import vn.garrifen.player.IMediaPlayerCallback
import vn.garrifen.player.IMediaService
import vn.garrifen.uss.IUssService

/** The core service's binder: what the app calls on [ICoreService]. */
class CoreBinder(private val service: CoreService) : ICoreService.Stub() {
    /**
     * Running song queries keyed by a callId that the caller chooses. A new query under the same
     * id cancels the old one, and cancelGettingListSong cancels by id. The map is concurrent
     * because binder threads and coroutines both change it.
     */
    private val songQueries = ConcurrentHashMap<String, Job>()
    /**
     * Read on every use, so it follows the current resource locale.
     */
    private val notConnected get() = App.context.getString(R.string.core_service_not_connect)

    /** For calls this core does not serve: the same answer as when it is not ready. */
    private fun unavailable(): Nothing = throw IllegalStateException(notConnected)

    /**
     * Player calls fail with the not-connected IllegalStateException until a media service has
     * been stored in App.
     */
    private fun media(): IMediaService = App.mediaService ?: unavailable()

    // ── callbacks and services ──

    override fun setCoreServiceCallback(callback: ICoreServiceCallback?) {
        App.coreCallback = callback
        // The callback is stored first, and only then is the service told to announce readiness. A
        // null callback still sets off the announcement.
        service.announceReady()
    }

    override fun setMediaPlayerCallback(callback: IMediaPlayerCallback?) {
        App.mediaPlayerCallback = callback
    }

    override fun setGameCallback(callback: IGameCallback?) {
        App.gameCallback = callback
    }

    override fun setCSDownloadSongCallback(callback: ICSDownloadSongCallback?) {
        App.downloadSongCallback = callback
    }

    override fun setCSDownloadSingerImageCallback(callback: ICSDownloadSingerImageCallback?) {
        App.singerImageCallback = callback
    }

    /** type 1 the core, 2 the media service. */
    override fun isServiceReady(type: Int): Boolean = when (type) {
        // Type 1 reports the service's own ready flag, while type 2 only checks that a media
        // service binder is held.
        1 -> service.ready
        2 -> App.mediaService != null
        else -> false
    }

    override fun getMediaService(): IMediaService? = App.mediaService

    override fun startMediaService(start: Boolean, screenMode: String?) {
        // Posted to the main looper because this call arrives on a binder thread, so the caller
        // returns before the media service has started or stopped. A null screen mode is passed on
        // as an empty string.
        Handler(Looper.getMainLooper()).post { service.startMediaService(start, screenMode.orEmpty()) }
    }

    override fun setUssService(ussService: IUssService?) {
        App.ussService = ussService
    }

    /**
     * Reports 0 and an empty name when no USS service is set.
     */
    override fun getUssServiceVersionCode(): Int = App.ussService?.versionCode ?: 0

    override fun getUssServiceVersionName(): String = App.ussService?.versionName.orEmpty()

    /**
     * Comparing with true turns a missing service into false.
     */
    override fun isUssServiceReady(): Boolean = App.ussService?.isReady == true

    // ── config, device and paths ──

    override fun getLocalAppConfig(reload: Boolean): String = CoreConfig.load(reload)

    override fun changeAppConfig(json: String?, callback: IChangeAppConfigCallback?) {
        // If CoreConfig cannot take the JSON, the caller gets onResult(null) and no listener is
        // told.
        val (merged, keys) = try {
            CoreConfig.change(json.orEmpty())
        } catch (e: Exception) {
            callback?.onResult(null)
            return
        }
        // The caller always gets the merged config. Other listeners hear of it only when change
        // reports at least one key.
        callback?.onResult(merged)
        if (keys.isNotEmpty()) App.notifyClient { onAppConfigChanged(keys, merged) }
    }

    override fun getDataDirPath(): String = App.dataDir.path

    override fun getDbDirPath(): String = App.dbDir.path

    override fun getCacheAppVersion(): String {
        // This package's own version. The build field is left empty, and the display name joins
        // the box model with the version name, e.g. "A40 1.2.3".
        val info = App.context.packageManager.getPackageInfo(App.context.packageName, 0)
        @Suppress("DEPRECATION")
        val code = info.versionCode
        return Gson().toJson(AppVersion(code, info.versionName.orEmpty(), "", "${App.appType} ${info.versionName.orEmpty()}"))
    }

    override fun getCacheDbVersion(): String {
        // With no main DB the version is empty and the code is 0. A version that is not a number
        // also gives code 0, while the name keeps the text.
        val version = App.mainDb?.version().orEmpty()
        return Gson().toJson(AppVersion(version.toIntOrNull() ?: 0, version, "", version))
    }

    /**
     * Milliseconds since App.startedAtMs.
     */
    override fun getRunningTime(): Long = System.currentTimeMillis() - App.startedAtMs

    override fun getDeviceUniqueId(): String = App.deviceUniqueId

    override fun getUUID(): String {
        // A random UUID made on the first call and kept in the core_device prefs, so later calls
        // return the same value.
        val prefs = App.context.getSharedPreferences("core_device", android.content.Context.MODE_PRIVATE)
        return prefs.getString("uuid", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("uuid", it).apply() }
    }

    /**
     * Returns null whenever the command fails or exits non-zero, because SystemCommand throws in
     * both cases. A null command runs an empty string.
     */
    override fun runRootCommand(command: String?): String? = try {
        SystemCommand.execSu(command.orEmpty())
    } catch (e: Exception) {
        null
    }

    /** state 0 power off, else reboot. */
    override fun shutdown(state: Int) {
        // The command's output and any failure are ignored.
        runRootCommand(if (state == 0) "reboot -p" else "reboot")
    }

    override fun crash() {
        // Throwing inside a posted runnable crashes the process on the main thread, rather than
        // returning an error to the caller over the binder.
        Handler(Looper.getMainLooper()).post { throw IllegalStateException("core crash requested") }
    }

    override fun startCheckingUsbScript(): String = UsbVolumes.runScript()

    override fun startUsbAppUpdate(state: Int, callback: IAppUpdateCallback?) = UsbVolumes.checkAppUpdate(callback)

    override fun cancelAppUpdate() = UsbVolumes.cancelAppUpdate()

    /**
     * Null name, file and md5 become empty strings before DownloadManager gets them.
     */
    override fun startDownloadAndInstallApp(name: String?, file: String?, md5: String?, callback: IAppUpdateCallback?, installMethod: Int) =
        DownloadManager.app(name.orEmpty(), file.orEmpty(), md5.orEmpty(), callback)

    override fun loadSmartControllerConfig() {
        val config = App.appConfig
        // Sends the current config's two smart-controller strings to the app, and does nothing
        // when no app callback is set.
        App.notifyClient { onSmartControllerConfigChanged(config.smartControllerConfig, config.smartControllerCmdConfig) }
    }

    override fun loadBackgroundLinkageControllerConfig() {
        val config = App.appConfig
        App.notifyClient { onBackgroundLinkageConfigChanged(config.backgroundLinkageControllerConfig) }
    }

    /** Sends the crash reports that ACRA and the native catcher left, then deletes them. */
    override fun sendCrashLogs() {
        // Runs on the IO scope. Nothing is sent when there are no crash files and the native
        // report text is blank.
        App.appScope.launch {
            val dir = File(App.context.filesDir, "crash")
            val files = dir.listFiles().orEmpty().filter { it.isFile }
            val native = NativeCrashCatcher.reports(App.context)
            if (files.isEmpty() && native.isBlank()) return@launch
            val body = JSONObject().put("device", App.deviceUniqueId).put("native", native)
                .put("files", org.json.JSONArray(files.map { JSONObject().put("name", it.name).put("text", it.readText().takeLast(20_000)) }))
            // The crash files are deleted only after the post succeeds, so a failed send keeps
            // them for a later call.
            runCatching { VendorApi.post("support/crash-logs", body.toString()) }.onSuccess { files.forEach { it.delete() } }
        }
    }

    // ── network ──

    override fun getLocalIpAddress(): String = CoreNetwork.localIpAddress()

    override fun isWifiConnected(): Boolean = CoreNetwork.isWifiConnected()

    override fun isEtherConnected(): Boolean = CoreNetwork.isEtherConnected()

    override fun isHotspotEnable(): Boolean = CoreNetwork.isHotspotEnabled()

    override fun enableHotspot(enable: Boolean, name: String?, password: String?): Boolean =
        CoreNetwork.enableHotspot(enable, name.orEmpty(), password.orEmpty())

    override fun ping(server: String?, count: Int): String = CoreNetwork.ping(server.orEmpty(), count)

    // ── song DBs ──

    override fun doesDBExists(dbName: String?): Boolean = DbUpdater.exists(dbName.orEmpty())

    override fun downloadDb(edition: Int) = DbUpdater.downloadMain(edition)

    override fun downloadUserDb() = DbUpdater.downloadUser()

    override fun startUpdateDb() = DbUpdater.update()

    override fun cancelDownloadOrUpdateDb() = DbUpdater.cancel()

    /**
     * Runs song queries for the binder. With no main DB it answers 101 at once on the binder
     * thread. Otherwise it starts the query on App.appScope and records its Job under callId. A
     * failure answers 500 with that callId, while a success sends only the list.
     */
    private fun songQuery(callId: String, callback: ICoreServiceDbSongsCallback?, query: (MainDb) -> List<Song>) {
        val db = App.mainDb
        if (db == null) {
            callback?.onError(101, App.context.getString(R.string.file_db_not_found), callId)
            return
        }
        // Cancelling first means only the newest request under a callId keeps running.
        songQueries.remove(callId)?.cancel()
        songQueries[callId] = App.appScope.launch {
            try {
                callback?.onSuccess(query(db))
            } catch (e: Exception) {
                callback?.onError(500, e.message, callId)
            } finally {
                // Removing the entry in finally keeps the map from holding finished jobs.
                songQueries.remove(callId)
            }
        }
    }

    /**
     * getListSong is getSongs with both the favourite and local filters off.
     */
    override fun getListSong(
        callId: String?, keyword: String?, categoryId: Int, languageId: Int, singerId: Int, genderId: Int, ordering: Int,
        arrayId: IntArray?, limit: Int, offset: Int, callback: ICoreServiceDbSongsCallback?,
    ) = getSongs(callId, keyword, categoryId, languageId, singerId, genderId, ordering, arrayId, false, false, limit, offset, callback)

    /** [onlyFavourite]: songs the box's favourites hold; [onlyLocal]: songs on the HDD. */
    override fun getSongs(
        callId: String?, keyword: String?, categoryId: Int, languageId: Int, singerId: Int, genderId: Int, ordering: Int,
        arrayId: IntArray?, onlyFavourite: Boolean, onlyLocal: Boolean, limit: Int, offset: Int, callback: ICoreServiceDbSongsCallback?,
    ) = songQuery(callId.orEmpty(), callback) { db ->
        val ids = if (onlyFavourite) App.userDb?.favouriteIds().orEmpty().toIntArray() else arrayId ?: IntArray(0)
        // When only favourites are wanted and there are none, including when there is no user DB,
        // the answer is an empty list and db.songs is never called with an empty id list.
        if (onlyFavourite && ids.isEmpty()) emptyList()
        else db.songs(keyword.orEmpty(), categoryId, languageId, singerId, genderId, ordering, ids, onlyLocal, limit, offset)
    }

    override fun cancelGettingListSong(callId: String?) {
        // An unknown or null id does nothing.
        songQueries.remove(callId.orEmpty())?.cancel()
    }

    override fun getListSinger(keyword: String?, offset: Int, limit: Int, callback: ICoreServiceDbSingersCallback?) {
        // These lookups run directly on the binder thread. With no main DB they answer 101 with
        // the not-connected text and an empty callId, and ?: Unit lets the early return type-check
        // when the callback is null.
        val db = App.mainDb ?: return callback?.onError(101, notConnected, "") ?: Unit
        callback?.onSuccess(db.singers(keyword.orEmpty(), offset, limit))
    }

    override fun getSingerById(singerId: Int, callback: ICoreServiceDbSingersCallback?) {
        val db = App.mainDb ?: return callback?.onError(101, notConnected, "") ?: Unit
        callback?.onSuccess(db.singerById(singerId))
    }

    /**
     * Goes through songQuery under the id song-<id>, so a repeated request for the same song
     * cancels the earlier one. A song that is not found gives an empty list.
     */
    override fun getSongById(songId: Int, callback: ICoreServiceDbSongsCallback?) =
        songQuery("song-$songId", callback) { db -> listOfNotNull(db.songById(songId)) }

    override fun getCategories(callback: ICoreServiceDbCategoriesCallback?) {
        val db = App.mainDb ?: return callback?.onError(101, notConnected, "") ?: Unit
        callback?.onSuccess(db.categories())
    }

    override fun getLanguages(callback: ICoreServiceDbLanguagesCallback?) {
        val db = App.mainDb ?: return callback?.onError(101, notConnected, "") ?: Unit
        callback?.onSuccess(db.languages())
    }

    override fun getAutoplaySongs(): List<Song> {
        // Autoplay ids come from the user DB and are looked up in the main DB. A missing DB on
        // either side gives an empty list.
        val ids = App.userDb?.autoplayIds().orEmpty()
        return App.mainDb?.songsByIds(ids).orEmpty()
    }

    override fun addAutoplaySong(songId: Int, callback: ICoreServiceDbSongsCallback?) {
        val userDb = App.userDb ?: return callback?.onError(101, notConnected, "") ?: Unit
        // The callback gets the whole refreshed autoplay list, not just the changed song.
        userDb.addAutoplay(songId)
        callback?.onSuccess(getAutoplaySongs())
    }

    override fun removeAutoplaySong(songId: Int, callback: ICoreServiceDbSongsCallback?) {
        val userDb = App.userDb ?: return callback?.onError(101, notConnected, "") ?: Unit
        userDb.removeAutoplay(songId)
        callback?.onSuccess(getAutoplaySongs())
    }

    override fun getLanguagesForCleanUp(callback: ILanguageCountSongCallback?) {
        val db = App.mainDb ?: return callback?.onError(101, notConnected) ?: Unit
        // Each DB triple maps in order to the id, name and count of a LanguageCountSong.
        callback?.onSuccess(db.languageLocalCounts().map { (code, name, count) -> LanguageCountSong(code, name, count) })
    }

    // ── HDD and files ──

    override fun getHDDPath(): String = App.hddRootPath

    override fun getPathHddWrite(callback: IPathHddWriteCallback?) {
        // Songs are written under <hdd root>/songs, and the answer is an empty string when no HDD
        // is chosen.
        callback?.onPathHddWrite(if (App.hddRootPath.isEmpty()) "" else File(App.hddRootPath, "songs").path)
    }

    private val hdd get() = App.hddManager

    /**
     * A null or empty path falls back to the current HDD root.
     */
    override fun getHDDInfo(path: String?): String = hdd.getHDDInfo(App.context, path?.ifEmpty { null } ?: App.hddRootPath)

    /** The volumes that can be the HDD, as a JSON list of StorageInfo. */
    override fun getHddList(): String = Gson().toJson(hdd.getHddList(App.context))

    override fun selectHdd(path: String?) {
        // HddWatcher moves to the new path only when the manager has accepted it.
        if (!path.isNullOrEmpty() && hdd.selectHdd(path)) HddWatcher.select(path)
    }

    override fun startScanHdd(callback: HddScanCallback?) {
        // Without a callback the scan is never started.
        hdd.startScanHdd(App.context, callback ?: return)
    }

    override fun stopScanHdd() = hdd.stopScanHdd(App.context, App.dbDir)

    override fun countFileSongInHdd(): Int = hdd.countSongFileInHdd()

    override fun startCleanUpHdd(fileCount: Int, languages: MutableList<LanguageCountSong>?, callback: HddScanCallback?) {
        // Without a callback the clean-up is never started, and null languages count as an empty
        // list.
        hdd.cleanUpHdd(App.context, fileCount, languages.orEmpty(), callback ?: return)
    }

    override fun stopCleanUpHdd() = hdd.cancelCleanUpHdd(App.context)

    /** Deletes the song's file and marks the song not on the HDD. */
    override fun removeSong(id: Int, ext: String?, callback: ICoreServiceApiCallback?) {
        // The song is marked not local only after its file was deleted. With no main DB the
        // callback still reports success.
        if (hdd.removeSongFile(id, ext.orEmpty())) {
            App.mainDb?.updateLocalStateSong(listOf(id), 0)
            callback?.onSuccess("")
        } else callback?.onError(500, "delete failed", "")
    }

    /** Deletes the song's file only. */
    override fun removeFile(id: Int, ext: String?, callback: ICoreServiceApiCallback?) {
        if (hdd.removeSongFile(id, ext.orEmpty())) callback?.onSuccess("") else callback?.onError(500, "delete failed", "")
    }

    /** On the HDD, or in LAN mode on the LAN server, asked in the background. */
    override fun isSongFileExists(songId: Int, ext: String?, callback: ISongFileExistsCallback?) {
        // In LAN mode the check goes to the LAN server, so it runs on App.appScope and any failure
        // is swallowed without an answer. Otherwise the HDD file is checked on the binder thread.
        if (LanServer.config.enabled) App.appScope.launch { runCatching { callback?.isExists(LanServer.songUrl(songId.toString(), ext.orEmpty()) != null) } }
        else callback?.isExists(hdd.songFile(songId.toString(), "$ext")?.exists() == true)
    }

    override fun updateSongLocal(songId: Int, localState: Int) {
        App.mainDb?.updateLocalStateSong(listOf(songId), localState)
    }

    override fun queueDownloadSong(songJson: String?) = DownloadManager.queue(songJson.orEmpty())

    override fun cancelDownloadingSong(songId: Int) = DownloadManager.cancel(songId)
    override fun downloadSingerImageToHdd(singerId: Int) = DownloadManager.singerImage(singerId)

    override fun cacheThumbSongHdd(songId: Int, callback: ICoreServiceApiCallback?) =
        DownloadManager.songThumb(songId, callback)

    override fun getImageLanServerPath(singerDir: String?, singerId: Int, locationId: Int): String =
        LanServer.imagePath(singerDir.orEmpty(), singerId, locationId)

    override fun getUSBFile(callback: IUSBCallback?) {
        // USB song files are listed on the binder thread.
        callback?.onSuccess(UsbVolumes.songFiles())
    }

    override fun updateDataFromUSB() = DbUpdater.fromUsb()

    override fun cancelUpdateDataFromUSB() = DbUpdater.cancel()

    /**
     * Every regular file under dir at any depth, with directories left out.
     */
    private fun cacheFiles(dir: File = App.cacheDir) = dir.walkTopDown().filter { it.isFile }.toList()

    private val youtubeCache get() = File(App.cacheDir, "youtube")

    /** Deletes the [count] oldest cached files (all when [count] is 0); [start] false only counts them. */
    override fun clearCache(start: Boolean, count: Int, callback: ICoreServiceApiCallback?) {
        // Files are sorted oldest first by modification time. A count of 7 picks the 7 oldest, and
        // a count of 0 or below picks them all.
        val files = cacheFiles().sortedBy { it.lastModified() }.let { if (count > 0) it.take(count) else it }
        // Only files whose delete returned true are counted. With start false nothing is deleted
        // and the answer reports 0.
        val deleted = if (start) files.count { it.delete() } else 0
        // The answer is JSON such as {"files":7,"deleted":7}.
        callback?.onSuccess(JSONObject().put("files", files.size).put("deleted", deleted).toString())
    }

    /**
     * The YouTube cache is the youtube folder inside the core cache, so it is also part of the
     * cache totals below.
     */
    override fun youtubeCacheFileCount(): Int = cacheFiles(youtubeCache).size

    /**
     * Total bytes of the cached YouTube files.
     */
    override fun youtubeCacheSize(): Long = cacheFiles(youtubeCache).sumOf { it.length() }

    override fun getCacheDirSize(): Long = cacheFiles().sumOf { it.length() }

    override fun getTotalCacheFiles(): Int = cacheFiles().size

    // ── player, through the media service ──

    override fun showPlayer() = media().showPlayer()

    override fun hidePlayer() = media().hidePlayer()

    override fun togglePlayerScreen() = media().togglePlayerScreen()

    override fun moveWebPlayerToTouchScreen(onTouchScreen: Boolean) = media().moveWebPlayerToTouchScreen(onTouchScreen)

    override fun next() = media().next()

    override fun queue(mediaInfo: MediaInfo?) = media().queue(mediaInfo)

    override fun pin(mediaInfo: MediaInfo?) = media().pin(mediaInfo)

    override fun removeAll() = media().removeAll()

    // ── vendor API ──

    /** POSTs [json] to the vendor API; a refusal (HTTP 4xx) answers 400, no answer 101. */
    private fun ICoreServiceApiCallback.post(path: String, json: JSONObject) =
        api({ code, msg -> onError(if (code in 400..499) 400 else code, msg, "") }) {
            // The device id is added to every posted body, so callers never pass it themselves.
            onSuccess(VendorApi.post(path, json.put("device", App.deviceUniqueId).toString()))
        }

    /**
     * Each vendor call below maps one AIDL method to one vendor path, and a null callback skips
     * the request altogether.
     */
    override fun appInit(callback: ICoreServiceApiCallback?) { callback?.post("app/init", JSONObject().put("app_type", App.appType)) }
    override fun getLicenseInfo(code: String?, callback: ICoreServiceApiCallback?) { callback?.post("license/info", JSONObject().put("code", code)) }
    override fun applyLicense(code: String?, userId: Int, callback: ICoreServiceApiCallback?) {
        callback?.post("license/apply", JSONObject().put("code", code).put("user_id", userId))
    }
    override fun refreshLicenseToken(callback: ICoreServiceApiCallback?) { callback?.post("license/refresh", JSONObject()) }
    /**
     * A GET error passes the HTTP code on unchanged, while post folds every 4xx code into 400.
     */
    override fun getListPackage(callback: ICoreServiceApiCallback?) { callback?.get("packages") }
    override fun getListPackageWithType(type: Int, callback: ICoreServiceApiCallback?) { callback?.get("packages?type=$type") }
    override fun getGiftCodeInfo(code: String?, callback: ICoreServiceApiCallback?) { callback?.post("giftcode/info", JSONObject().put("code", code)) }
    override fun applyGiftCode(packageId: Int, userId: Int, code: String?, callback: ICoreServiceApiCallback?) {
        callback?.post("giftcode/apply", JSONObject().put("package_id", packageId).put("user_id", userId).put("code", code))
    }
    override fun getQRCode(packageId: Int, userId: Int, method: String?, code: String?, callback: ICoreServiceApiCallback?) {
        callback?.post("payment/qr", JSONObject().put("package_id", packageId).put("user_id", userId).put("method", method).put("code", code))
    }
    override fun checkTransaction(transId: Int, callback: ICoreServiceApiCallback?) { callback?.post("payment/check", JSONObject().put("trans_id", transId)) }
    override fun userLogin(phone: String?, callback: ICoreServiceApiCallback?) { callback?.post("user/login", JSONObject().put("phone", phone)) }
    override fun userLoginConfirm(phone: String?, code: String?, callback: ICoreServiceApiCallback?) {
        callback?.post("user/login/confirm", JSONObject().put("phone", phone).put("code", code))
    }
    /**
     * The phone number is URL-encoded into the query string.
     */
    override fun getFavList(token: String?, phone: String?, callback: ICoreServiceApiCallback?) { callback?.get("fav?phone=${q(phone)}") }
    override fun addFavSong(token: String?, phone: String?, songId: String?, callback: ICoreServiceApiCallback?) {
        callback?.post("fav/add", JSONObject().put("phone", phone).put("song_id", songId))
    }
    override fun removeFavSong(token: String?, phone: String?, songId: Int, callback: ICoreServiceApiCallback?) {
        // The song id is sent as a string, in the same form that addFavSong sends it.
        callback?.post("fav/remove", JSONObject().put("phone", phone).put("song_id", songId.toString()))
    }
    override fun getOnlineAppConfig(callback: ICoreServiceApiCallback?) { callback?.get("app/config") }
    override fun getOnlineVersion(callback: ICoreServiceApiCallback?) { callback?.get("app/version") }
    override fun getListAppInstall(callback: ICoreServiceApiCallback?) { callback?.get("app/installs") }
    override fun getStringFromUrl(url: String?, callback: ICoreServiceApiCallback?) {
        callback ?: return
        // Fetches any URL with the vendor's OkHttp client. The body is handed over whatever the
        // HTTP status, and a response with no body gives null.
        api({ code, msg -> callback.onError(code, msg, "") }) {
            VendorApi.client.newCall(okhttp3.Request.Builder().url(url.orEmpty()).build()).execute().use { callback.onSuccess(it.body?.string()) }
        }
    }
    /** Sends the box's state to the vendor so that support can look at it. */
    override fun reportError(callback: ICoreServiceApiCallback?) {
        // The stored config is parsed, so it travels as a nested JSON object rather than as a
        // string.
        callback?.post("support/report", JSONObject().put("app_type", App.appType).put("config", JSONObject(CoreConfig.load(false))))
    }
    override fun getLanServerConfigFromCloud(callback: ICoreServiceApiCallback?) { callback?.get("lan/config") }
    override fun setupBarInfo(macNas: String?, deviceMac: String?, deviceName: String?, barName: String?, callback: ICoreServiceApiCallback?) {
        callback?.post("bar/setup", JSONObject().put("mac_nas", macNas).put("device_mac", deviceMac).put("device_name", deviceName).put("bar_name", barName))
    }

    // ── CMS ──

    /** The CMS's view of this box's online package (has_entitlement, active, expires_at, days_left …). */
    override fun cmsEntitlementInfo(): String = VendorApi.get("cms/entitlement?device=${q(App.deviceUniqueId)}")

    /**
     * Each of these fetches the entitlement again. A missing field gives an empty string, and a
     * request failure throws to the caller.
     */
    override fun cmsDeviceCode(): String = JSONObject(cmsEntitlementInfo()).optString("device_code")

    override fun cmsCheckoutUrl(): String = JSONObject(cmsEntitlementInfo()).optString("checkout_url")

    /** The answer comes through onCmsLicActivateResp. */
    override fun cmsLicActivate(otp: String?) {
        // Runs in the background and always answers through the callback. An HTTP error takes the
        // body's message field, or the raw body when the body is not JSON. Any other failure takes
        // its own message or the not-connected text, and in both error cases the expiry is empty.
        App.appScope.launch {
            val (ok, message, expires) = try {
                val answer = JSONObject(VendorApi.post("cms/lic-activate", JSONObject().put("otp", otp).put("device", App.deviceUniqueId).toString()))
                Triple(answer.optBoolean("ok"), answer.optString("message"), answer.optString("expires_at"))
            } catch (e: VendorApi.HttpError) {
                Triple(false, runCatching { JSONObject(e.body).optString("message") }.getOrNull() ?: e.body, "")
            } catch (e: Exception) {
                Triple(false, e.message ?: notConnected, "")
            }
            App.notifyClient { onCmsLicActivateResp(ok, message, expires) }
        }
    }

    /** The online sources the CMS allows, as {"youtube":…,"soundcloud":…,"mixcloud":…}; "" when unknown. */
    override fun onlineSourceFlags(): String = try {
        // Any failure gives an empty string, the same answer as unknown.
        VendorApi.get("cms/source-flags")
    } catch (e: Exception) {
        ""
    }

    /** 1 while online play is not open yet (its key not synced). */
    override fun onlinePlayGate(): Int = try {
        // A missing gate field or any failure counts as 1, closed.
        JSONObject(VendorApi.get("cms/gate")).optInt("gate", 1)
    } catch (e: Exception) {
        1
    }

    override fun requestKeySync() {
        // The result and any failure are both dropped.
        App.appScope.launch { runCatching { VendorApi.post("cms/key-sync", JSONObject().put("device", App.deviceUniqueId).toString()) } }
    }

    // ── online music ──

    private var youtubeSearch: Job? = null

    /** Runs [request] off the binder thread; its answer or its failure goes to the callback. */
    private fun api(onError: (Int, String) -> Unit, request: () -> Unit): Job = App.appScope.launch {
        // A vendor HTTP error passes its status and body. Any other exception, including one from
        // parsing inside request, becomes 101 with its message.
        try {
            request()
        } catch (e: VendorApi.HttpError) {
            onError(e.code, e.body)
        } catch (e: Exception) {
            onError(101, e.message ?: notConnected)
        }
    }

    private fun ICoreServiceApiCallback.get(path: String) = api({ code, msg -> onError(code, msg, "") }) { onSuccess(VendorApi.get(path)) }

    /**
     * Null becomes empty, so a missing page token is sent as pageToken= with no value.
     */
    private fun q(value: String?) = android.net.Uri.encode(value.orEmpty())

    /** YouTube's answer as it is: {items: [{id: {videoId}, snippet: {title, …}}], nextPageToken}. */
    override fun searchYoutubeOnline(keyword: String?, pageToken: String?, enableVerbose: Boolean, callback: ICoreServiceApiCallback?) {
        // Only one YouTube search is kept at a time, because a new one cancels the previous job. A
        // null callback starts nothing and sets youtubeSearch to null.
        youtubeSearch?.cancel()
        youtubeSearch = callback?.get("yt/search?q=${q(keyword)}&pageToken=${q(pageToken)}")
    }

    override fun cancelSearchYoutubeOnline() {
        youtubeSearch?.cancel()
    }

    /** A JSON array of suggested searches. */
    override fun getSuggestSearch(q: String?, callback: ICoreServiceApiCallback?) {
        // q(q) calls the URL-encoding helper on the parameter that has the same name.
        callback?.get("yt/suggest?q=${q(q)}")
    }

    override fun searchSoundCloud(q: String?, limit: Int, offset: Int, callback: ISoundCloudCallback?) {
        callback ?: return
        api({ code, msg -> callback.onError(code, msg) }) {
            val body = VendorApi.get("sc/search?q=${q(q)}&limit=$limit&offset=$offset")
            // Gson reads a JSON array straight into SoundCloud objects. A body that is not such an
            // array throws, and the failure reaches the callback as error 101.
            callback.onSuccess(Gson().fromJson(body, Array<SoundCloud>::class.java).toList())
        }
    }

    override fun searchMixCloud(q: String?, limit: Int, offset: Int, callback: IMixCloudCallback?) {
        callback ?: return
        api({ code, msg -> callback.onError(code, msg) }) {
            val body = VendorApi.get("mc/search?q=${q(q)}&limit=$limit&offset=$offset")
            // Decoded the same way as searchSoundCloud, but into MixCloud objects.
            callback.onSuccess(Gson().fromJson(body, Array<MixCloud>::class.java).toList())
        }
    }

    // ── LAN server and themes ──

    override fun saveLanServerConfig(config: LanServerConfig?) = LanServer.save(config ?: LanServerConfig())
    override fun isLanServerActive(): Boolean = LanServer.isActive()

    override fun scanNas(callback: ILanServerCallback?) {
        App.appScope.launch {
            // A success sends the found list with an empty error text, and a failure sends an
            // empty list with the failure's message.
            runCatching { LanServer.scan() }.fold({ callback?.onScanNas(it, "") }, { callback?.onScanNas(emptyList(), it.message.orEmpty()) })
        }
    }

    override fun diagnosticNas(ip: String?, callback: ILanServerDiagnosticCallback?) {
        // Only a non-null result from LanServer.diagnose is sent, through onError, and a null
        // result sends nothing.
        App.appScope.launch { LanServer.diagnose(ip.orEmpty())?.let { callback?.onError(ip, it) } }
    }
    override fun pickAny(themeCode: String?): String = unavailable()
    override fun pickAnyThemesJson(): String = unavailable()
}
