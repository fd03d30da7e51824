package vn.garrifen.ktv

import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import org.slf4j.LoggerFactory
import vn.garrifen.common.LocaleManager
import vn.garrifen.common.SMCLog
import vn.garrifen.common.StorageInfo
import vn.garrifen.core.HddScanCallback
import vn.garrifen.core.ICoreService
import vn.garrifen.core.ICoreServiceApiCallback
import vn.garrifen.core.ILanguageCountSongCallback
import vn.garrifen.core.IUSBCallback
import vn.garrifen.core.getPref
import vn.garrifen.core.savePref
import vn.garrifen.core.model.AppVersion
import vn.garrifen.core.model.LanguageCountSong
import vn.garrifen.core.model.MediaInfo
import vn.garrifen.core_service.ConfigReapply
import vn.garrifen.db.model.Song
import vn.garrifen.player.IMediaService
import vn.garrifen.rx.RxBus
import vn.garrifen.rx.RxEvent

private const val TAG = "App"

class OKtv {

    private var coreService: ICoreService? = null
    private var mediaService: IMediaService? = null
    var isChangeLanguageFromAdmin = false

    // ── LiveData update state ────────────────────────────────────────────

    private val _downloadingSongs = MutableLiveData<List<MediaInfo>>()

    private var isAlerting = false

    private fun setLanguage(language: String = "") {
        // An empty argument means "reapply the saved language". It reads the preference, which
        // defaults to "vi", and does not save anything.
        val newLanguage = if (language.isEmpty()) {
            getPref(context, "language", "vi", "garrifen_ktv")
        } else {
            savePref(context, "language", language, "garrifen_ktv")
            language
        }

        SMCLog.d(TAG, "setLanguage: $newLanguage")
        LocaleManager.updateResources(context, newLanguage)
        RxBus.publish(RxEvent.LanguageChanged(newLanguage, isChangeLanguageFromAdmin))

        // Reset cờ sau khi đã publish
        isChangeLanguageFromAdmin = false
    }

    @Volatile
    private var ktvConfigActionsRegistered = false

    private fun registerKtvConfigActions() {
        // Registering twice would add duplicate reapply actions, so each config change would run
        // its handler more than once.
        if (ktvConfigActionsRegistered) return
        ktvConfigActionsRegistered = true

        // Handler chung posting lên main thread cho các action tác động UI
        val mainHandler = Handler(Looper.getMainLooper())

        // Nhóm 1: text screen / announcement — gộp 1 action xử lý cả 3 key
        ConfigReapply.register(
            listOf("text_screen_line_1", "enable_announcement", "text_screen_params"),
            textScreenAction(mainHandler),
        )

        // Nhóm 2: hotspot — gộp 1 action xử lý cả 5 key
        ConfigReapply.register(
            listOf(
                "hotspot_name",
                "hotspot_password",
                "is_show_password_on_screen",
                "enable_hotspot",
                "is_show_qr_code_on_screen",
            ),
            hotspotAction(mainHandler),
        )

        // Các key đơn lẻ
        ConfigReapply.register("language") { setLanguage(appConfig.language) }
        ConfigReapply.register("enable_logging") { configLogging() }
        ConfigReapply.register("enable_hdd_songs", enableHddSongsAction)
    }

    fun queueDownloadSong(song: Song) {
        SMCLog.d(TAG, "queueDownloadSong: ${song.name}")
        // The song crosses the service boundary as a JSON string, not as an object.
        val jsonStringSong = Gson().toJson(song)
        try {
            coreService?.queueDownloadSong(jsonStringSong)
        } catch (_: Exception) {

        }
    }

    fun cancelDownloadingSong(songId: Int) {
        if (!isCoreServiceReady) return
        try {
            coreService?.cancelDownloadingSong(songId)
        } catch (_: Exception) {

        }
    }

    /**
     * Xóa bài hát khỏi snapshot list theo id.
     */
    private fun removeDownloadingSongInList(songId: Int): MediaInfo? {
        // only remove known downloading item (type != 6) by id
        var removed: MediaInfo? = null
        var newList: MutableList<MediaInfo>? = null

        // The lock makes reading the current value and building the copy one step, so two removals
        // cannot both start from the same snapshot. The LiveData list itself is never changed in
        // place.
        synchronized(_downloadingSongs) {
            val current = _downloadingSongs.value
            if (current != null) {
                // Only entries whose type is not 6 can be removed. Ids are stored as strings, so
                // songId is converted before comparing, and only the first match is removed.
                val foundIndex = current.indexOfFirst { it.type != 6 && it.id == songId.toString()}
                if (foundIndex > -1) {
                    SMCLog.d(TAG, "removeDownloadingSongInList: $songId => found index: $foundIndex")
                    newList = current.toMutableList()
                    removed = newList!!.removeAt(foundIndex)
                }
            }
        }

        // postValue only if modified
        if (newList != null) {
            // postValue is called outside the lock and is delivered later on the main thread.
            // Nothing is posted when no item matched, so observers are not woken for no change.
            _downloadingSongs.postValue(newList!!)
        }

        SMCLog.d(TAG, "removeDownloadingSongInList: $songId")
        return removed
    }


    fun getUSBFile(callback: IUSBCallback) {
        try {
            if (isCoreServiceReady) {
                coreService?.getUSBFile(callback)
            } else {
                // Code 101 is reported to the callback when the core service is not ready.
                callback.onError(101, "")
            }
        } catch (e: Exception) {

        }

    }

    fun shutdown(state: Int) {
        // Shutdown requests are dropped while isAlerting is true.
        if (isAlerting) return
        try {
            coreService?.shutdown(state)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun updateDb(): Boolean {
        try {
            coreService?.let {
                it.startUpdateDb()
                // true only means the request reached the service without throwing. A null
                // coreService returns false.
                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    fun downloadDb(edition: Int = 1): Boolean {
        try {
            coreService?.let {
                it.downloadDb(edition)
                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }


    fun downloadUserDb(): Boolean {
        try {
            coreService?.let {
                it.downloadUserDb()
                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    fun cancelDownloadOrUpdateDb() {
        try {
            coreService?.cancelDownloadOrUpdateDb()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun startScanHdd(callback: HddScanCallback) {
        if (isCoreServiceReady) {
            try {
                coreService?.startScanHdd(callback)
            } catch (e: Exception) {
                SMCLog.e(TAG, "startScanHdd lỗi: ${e.message}")
                // Status 2 reports failure with the "not connected" message, both for a thrown
                // call and for a service that is not ready.
                callback.onScanHddProcess(2, str(R.string.core_service_not_connect), 0)
            }
        } else callback.onScanHddProcess(2, str(R.string.core_service_not_connect), 0)

    }

    fun stopScanHdd() {
        try {
            coreService?.stopScanHdd()
        } catch (e: Exception) {
            SMCLog.e(TAG, "stopScanHdd lỗi: ${e.message}")
        }
    }

    fun enableHotspot(isEnable: Boolean, name: String, password: String): Boolean {
        if (isCoreServiceReady) {
            try {
                return coreService?.enableHotspot(isEnable, name, password) ?: false

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return false
    }

    fun getCacheAppVersion(): AppVersion {
        var cacheVersion = AppVersion()
        try {
            val gson = Gson()
            cacheVersion = gson.fromJson(coreService?.cacheAppVersion, AppVersion::class.java)
        } catch (_: Exception) {
        }
        return cacheVersion
    }

    fun getCacheDbVersion(): AppVersion {
        var cacheVersion = AppVersion()
        try {
            val gson = Gson()
            cacheVersion = gson.fromJson(coreService?.cacheDbVersion, AppVersion::class.java)
        } catch (_: Exception) {
        }
        return cacheVersion
    }

    fun getHDDInfo(path: String? = null): String {
        return try {
            // A null path is sent as "". A null result or an exception both fall back to the "HDD
            // not found" text.
            return coreService?.getHDDInfo(path ?: "") ?: str(R.string.hdd_not_found)
        } catch (e: Exception) {
            e.printStackTrace()
            str(R.string.hdd_not_found)
        }
    }

    fun getDeviceUniqueId(): String {
        return try {
            coreService?.deviceUniqueId ?: ""
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * Chuỗi device id hiển thị cho người dùng.
     *
     * Lấy `cmsDeviceCode()`; nếu rỗng fallback `getDeviceUniqueId()`.
     * Nếu phần chữ số có đúng **8 chữ số** thì format `XXX-XXX-XX` (3-3-2),
     * ngược lại trả về nguyên chuỗi.
     */
    fun deviceIdDisplay(): String {
        var mac = ""
        try {
            mac = coreService?.cmsDeviceCode() ?: ""
        } catch (_: Exception) {
        }
        // A blank CMS code, or a failed call that left mac empty, falls back to the device unique
        // id, which may itself be "".
        if (mac.isBlank()) {
            mac = getDeviceUniqueId()
        }
        // Bỏ mọi ký tự không phải số.
        val digits = mac.filter { it.isDigit() }
        // Only an id with exactly 8 digits is reformatted. For example, "12:34:56:78" becomes
        // "123-456-78". Any other digit count returns the original string, separators included.
        if (digits.length == 8) {
            mac = "${digits.substring(0, 3)}-${digits.substring(3, 6)}-${digits.substring(6, 8)}"
        }
        return mac
    }

    fun getHddList(): MutableList<StorageInfo> {
        val listHdd = mutableListOf<StorageInfo>()
        try {
            val json = coreService?.hddList
            if (json != null) {
                LoggerFactory.getLogger("SMCLog").debug("hdd list: $json")
                // A TypeToken keeps the generic List<StorageInfo> type for Gson at runtime. A
                // plain class literal cannot do that.
                val type: Type = object : TypeToken<List<StorageInfo>>() {}.type
                listHdd.addAll(Gson().fromJson(json, type))
            }
        } catch (_: Exception) {
        }
        return listHdd
    }

    fun selectHdd(path: String) {
        LoggerFactory.getLogger("SMCLog").debug("select hdd: $path")
        try {
            coreService?.selectHdd(path)
        } catch (_: Exception) {
        }
    }


    fun changeAppConfigLanguage(language: String, isFromAdmin: Boolean) {
        // This must be set before changeAppConfig, because the language reapply path calls
        // setLanguage, which reads and then clears this flag.
        isChangeLanguageFromAdmin = isFromAdmin
        val jsonObjectChange = JsonObject()
        jsonObjectChange.addProperty("language", language)
        SMCLog.d(TAG, "App config json change: $jsonObjectChange")
        getInstance().changeAppConfig(jsonObjectChange.toString())
    }


    /**
     * Yêu cầu core service cache thumbnail của bài hát vào HDD.
     */
    fun cacheThumbSongHdd(songId: Int, callback: ICoreServiceApiCallback) {
        if (isCoreServiceReady) {
            try {
                coreService?.cacheThumbSongHdd(songId, callback)
            } catch (e: Exception) {
                e.printStackTrace()
                // Code 400 means the service was ready but the remote call threw.
                callback.onError(400, "", "")
            }
        } else {
            callback.onError(101, "", "")
        }
    }

    /**
     * Tải ảnh ca sĩ vào HDD. Lỗi bị bỏ qua.
     */
    fun downloadSingerImage(singerId: Int) {
        if (isCoreServiceReady) {
            try {
                coreService?.downloadSingerImageToHdd(singerId)
            } catch (_: Exception) {
            }
        }
    }

    fun ping(server: String, count: Int = 1): String? {
        try {
            if (isCoreServiceReady) {
                return coreService?.ping(server, count)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Returns "0" when the service is not ready or the call throws. If the service is ready
        // but coreService is null, this returns null.
        return "0"
    }

    fun countSongFileInHdd(): Int {
        if (isCoreServiceReady) {
            try {
                coreService?.let {
                    return it.countFileSongInHdd()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return 0
    }

    @Throws(RemoteException::class)
    fun getLanguagesForCleanUp(callback: ILanguageCountSongCallback) {
        if (isCoreServiceReady) {
            try {
                coreService?.getLanguagesForCleanUp(callback)
            } catch (e: Exception) {
            }
        } else callback.onError(101, "")

    }

    fun startCleanUpHdd(fileCount: Int, listLanguage: List<LanguageCountSong>, callback: HddScanCallback) {
        if (isCoreServiceReady) {
            try {
                coreService?.startCleanUpHdd(fileCount, listLanguage, callback)
            } catch (e: Exception) {
                SMCLog.e(TAG, "startCleanUpHdd lỗi: ${e.message}")
                callback.onScanHddProcess(2, str(R.string.core_service_not_connect), 0)
            }
        } else callback.onScanHddProcess(2, str(R.string.core_service_not_connect), 0)
    }

    fun stopCleanUpHdd() {
        try {
            coreService?.stopCleanUpHdd()
        } catch (e: Exception) {
            SMCLog.e(TAG, "stopCleanUpHdd lỗi: ${e.message}")
        }
    }

    fun getAppRunTime(appName: String): Long {
        // Only "garrifen_player" and "garrifen_core_service" are recognised. Any other name, an unready
        // service, or a failed call gives 0.
        if (appName == "garrifen_player") {
            if (isMediaServiceReady) {
                try {
                    return  mediaService?.runningTime ?: 0L
                } catch (_: Exception) {
                }
            }
            return 0L
        } else if  (appName == "garrifen_core_service") {
            if (isCoreServiceReady) {
                try {
                    return  coreService?.runningTime ?: 0L
                } catch (_: Exception) {
                }
            }
            return 0L
        }
        return 0L
    }

    fun getCacheDirSize(): Long {
        if (isCoreServiceReady) {
            try {
                coreService?.let {
                    // 0 means either an empty cache or that the size could not be read; the two
                    // cases are not distinguished.
                    return it.cacheDirSize
                }
            } catch (_: Exception) {
            }
        }
        return 0L
    }

    fun getTotalCacheFiles(): Int {
        if (isCoreServiceReady) {
            try {
                coreService?.let {
                    return it.totalCacheFiles
                }
            } catch (_: Exception) {
            }
        }
        return 0
    }
}
