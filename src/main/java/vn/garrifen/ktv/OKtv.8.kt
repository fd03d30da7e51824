package vn.garrifen.ktv

import android.os.RemoteException
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.io.File
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject
import org.slf4j.LoggerFactory
import vn.garrifen.common.FileHelper
import vn.garrifen.common.SMCLog
import vn.garrifen.core.IAppUpdateCallback
import vn.garrifen.core.ICoreService
import vn.garrifen.core.ICoreServiceApiCallback
import vn.garrifen.core.ServiceHelper
import vn.garrifen.core.getPref
import vn.garrifen.core.removePref
import vn.garrifen.core.model.AppConfig
import vn.garrifen.db.ICoreServiceDbSongsCallback
import vn.garrifen.player.IMediaPlayerCallback
import vn.garrifen.player.IMediaService

class OKtv {

    private var coreService: ICoreService? = null
    private var dataDir: File? = null
    private var enableLogging = false
    private var loaded = 0
    private var logRunCount = 0
    private var mediaService: IMediaService? = null
    private var mediaServiceStarted = false
    private val timeAppStartRunning = Date()
    private var appConfig = AppConfig()
    private var dbDirPath = ""
    private val _ipAddress = MutableLiveData<String>()
    private val ipAddress: LiveData<String> = _ipAddress
    private var playerType: String? = null
    private var screenMode: String? = null
    private val mediaPlayerCallback: IMediaPlayerCallback.Stub
    private val mediaScreenMode: MediaScreenModeMemory

    /** Gọi media service: stop. */
    fun stopMediaService() {
        LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("Stop media service")
        try {
            // Failures are swallowed. mediaServiceStarted is not cleared here, so a later
            // onCoreServiceReady starts media again.
            coreService?.startMediaService(false, "")
        } catch (e: Exception) {
        }
    }

    /** Gọi core service: stop. */
    fun stopCoreService() {
        LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("Stop core service")
        ServiceHelper.stopCoreService(context)
    }

    /** Gọi core service: start. */
    fun startCoreService() {
        // SystemClock.uptimeMillis counts from boot, so this is 120000 ms. A start within the
        // first two minutes after boot is never reported as a crash, even if the stored flag is
        // set.
        val uptime = SystemClock.uptimeMillis()
        val longUptime = uptime > 2 * 60 * 1000
        // Reads the flag before it is removed below, so this value carries over from the previous
        // run. The default of true applies when no flag is stored.
        val crashedPref = getPref(context, "crashed", true, "garrifen_ktv")
        val crashed = longUptime && crashedPref
        // Clears the flag after reading so a later start reads it afresh.
        removePref(
            context,
            "crashed",
            "garrifen_ktv"
        )
        LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("Start core service, crashed: $crashed - uptime: $uptime")
        ServiceHelper.startCoreService(
            context,
            "MERCHANT_ID_PLACEHOLDER",
            "http://api.service.example/",
            "A40",
            screenMode,
            playerType,
            "release",
            crashed,
            "a40",
            "A40",
            timeAppStartRunning.time
        )
    }

    /** Xóa bài hát. */
    fun removeSong(id: Int, ext: String, callback: ICoreServiceApiCallback) {
        if (isCoreServiceReady) {
            try {
                coreService?.removeSong(id, ext, callback)
            } catch (e: Exception) {
            }
        } else {
            // Calls without a connection report error 101. In removeSong and removeFile, an
            // exception from the service is swallowed and the callback is not called.
            callback.onError(101, "", "")
        }
    }

    /** Xóa file bài hát. */
    fun removeFile(id: Int, ext: String, callback: ICoreServiceApiCallback) {
        if (isCoreServiceReady) {
            try {
                coreService?.removeFile(id, ext, callback)
            } catch (e: Exception) {
            }
        } else {
            callback.onError(101, "", "")
        }
    }

    /**
     * Sets mediaServiceStarted before calling the service. If coreService is null or the call
     * throws, onCoreServiceReady still restarts media on the next connection.
     */
    fun startMediaService(screenMode: String? = null): Boolean {
        val actual = mediaScreenMode.resolve(screenMode)
        LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("Start media service: $actual (yêu cầu: ${screenMode ?: "giữ"})")
        mediaServiceStarted = true
        try {
            coreService?.startMediaService(true, actual)
            LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("Start media service ok")
            return true
        } catch (e: Exception) {
            LoggerFactory.getLogger(SMCLog.formatTag("App")).error("startMediaService", e)
        }
        return false
    }

    fun clearCache(start: Boolean, count: Int = 0, callback: ICoreServiceApiCallback) {
        if (isCoreServiceReady) {
            try {
                coreService?.clearCache(start, count, callback)
            } catch (e: Exception) {
                // Forwards the exception message. The not-ready branch sends an empty one.
                callback.onError(101, e.message, "")
            }
        } else {
            callback.onError(101, "", "")
        }

    }

    /** Get cache file count. */
    fun youtubeCacheFileCount(): Int {

        return try {
            // Returns 0 both when there is no connection and on failure, so a 0 cannot be told
            // apart from an empty cache.
            coreService?.youtubeCacheFileCount() ?: 0
        } catch (e: Exception) {
            0
        }

    }

    /** Get cache size. */
    fun youtubeCacheSize(): Long {

        return try {
            coreService?.youtubeCacheSize() ?: 0L
        } catch (e: Exception) {
            0L
        }

    }


    fun pickAny(themeCode: String): String {
        return try {
            coreService?.pickAny(themeCode) ?: ""
        } catch (e: Exception) {
            val msg = "pickAny lỗi: ${e.message}"
            LoggerFactory.getLogger(SMCLog.formatTag("App")).error(msg)
            ""
        }
    }

    /**
     * Danh sách theme (code, name, enabled) từ core service.
     * Lỗi => danh sách rỗng.
     */
    fun pickAnyThemes(): List<Triple<String, String, Boolean>> {
        return try {
            // With no service the text is empty, and JSONObject("") throws. That exception is
            // caught below and yields an empty list.
            val arr = JSONObject(coreService?.pickAnyThemesJson() ?: "").optJSONArray("themes") ?: JSONArray()
            (0 until arr.length()).map {
                val obj = arr.getJSONObject(it)
                // A missing code or name becomes "", and a missing enabled becomes false. A
                // non-object entry makes getJSONObject throw, which drops the whole list.
                Triple(obj.optString("code"), obj.optString("name"), obj.optBoolean("enabled"))
            }
        } catch (e: Exception) {
            LoggerFactory.getLogger(SMCLog.formatTag("App")).error("pickAnyThemes lỗi: ${e.message}")
            emptyList()
        }
    }


    /**
     * CoreService is connected.
     * --> Gọi api core service.
     */
    @Throws(RemoteException::class)
    private fun onCoreServiceReady() {
        // Runs on every connection, not only the first. All fields below are reloaded each time.
        LoggerFactory.getLogger(SMCLog.formatTag("App"))
            .debug("ON CORE SERVICE READY, loaded: $loaded, coreService: $coreService")

        // always start media if it was started before
        if (mediaServiceStarted) {
            // Restarts media first, with no screen mode, so mediaScreenMode.resolve decides which
            // mode is used.
            startMediaService()
        }

        // sẽ re-load những field này mỗi khi core service sẵn sàng
        LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("load hdd")
        loadHDDPath()
        LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("loadIsWifiConnected")
        loadIsWifiConnected()
        LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("loadIsEtherConnected")
        loadIsEtherConnected()
        LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("loadIsHotspotEnable")
        loadIsHotspotEnable()
        loadLanServerConfig()

        // Each getter has its own try, so one failing call does not stop the fields after it from
        // loading.
        coreService?.let { service ->

            LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("_ipAddress")
            try {
                // postValue hands the value to the main thread later, so the log line below may
                // still show the previous value.
                _ipAddress.postValue(service.localIpAddress ?: "")
                LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("ipAddress: ${ipAddress.value}")
            } catch (e: Exception) {
            }


            try {
                // A null path is stored as an empty string. On failure the previous path is kept.
                dbDirPath = service.dbDirPath ?: ""
            } catch (e: Exception) {
            }
            LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("dbDirPath : $dbDirPath")

            try {
                val dataDirPath = service.dataDirPath
                // On a null path or a failure, dataDir keeps its previous value, which may be
                // null.
                if (dataDirPath != null) {
                    dataDir = File(dataDirPath)
                }
            } catch (e: Exception) {
            }
            LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("dataDirPath: $dataDir")

            LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("setMediaPlayerCallback")
            // Unlike the getters above, these two calls are not wrapped. A RemoteException
            // propagates to the caller, as declared by @Throws.
            service.setMediaPlayerCallback(mediaPlayerCallback)

            LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("mediaService")
            mediaService = service.mediaService
        }
    }

    /**
     * Cancel update app.
     */
    fun cancelUpdateApp() {
        if (isCoreServiceReady) {
            try {
                coreService?.cancelAppUpdate()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Start usb update app.
     */
    fun checkUsbAppUpdate(state: Int, callback: IAppUpdateCallback?) {
        if (isCoreServiceReady) {
            try {
                coreService?.startUsbAppUpdate(state, callback)
            } catch (e: Exception) {
                callback?.onProcessChange(1, 2, "Service error", "")
            }
        } else {
            callback?.onProcessChange(1, 2, "Service error", "")
        }
    }

    /** App init.  */
    @Throws(RemoteException::class)
    fun appInit(callback: ICoreServiceApiCallback) {
        if (isCoreServiceReady) {
            try {
                LoggerFactory.getLogger(SMCLog.formatTag("App"))
                    .debug("core ready => checking lic")
                coreService?.appInit(callback)
            } catch (e: Exception) {
                callback.onError(101, "", "")
            }
        } else {
            LoggerFactory.getLogger(SMCLog.formatTag("App"))
                .debug("core not ready => skip checking lic")
            callback.onError(101, "", "")
        }
    }

    /** Check db exists. */
    fun doesDbExists(dbName: String): Boolean {

        return try {
            if (isCoreServiceReady) {
                // == true turns a null result (no service) into false.
                coreService?.doesDBExists(dbName) == true
            } else {
                LoggerFactory.getLogger(SMCLog.formatTag("App"))
                    .error("doesDbExists: isCoreServiceReady")
                false
            }
        } catch (e: Exception) {
            LoggerFactory.getLogger(SMCLog.formatTag("App"))
                .error("doesDbExists error: ${e.message}")
            false
        }

    }

    /** Get list package. */
    @Throws(RemoteException::class)
    fun getPackage(callback: ICoreServiceApiCallback) {
        if (isCoreServiceReady) {
            try {
                coreService?.getListPackage(callback)
            } catch (e: Exception) {
                // Account, package, gift-code, license and payment calls report error 400, whereas
                // song and cache calls use 101.
                callback.onError(400, "", "")
            }
        } else {
            callback.onError(400, "", "")
        }
    }


    /** Get list package with type. */
    fun getPackageWithType(type: Int, callback: ICoreServiceApiCallback) {
        if (isCoreServiceReady) {
            try {
                coreService?.getListPackageWithType(type, callback)
            } catch (e: Exception) {
                callback.onError(400, "", "")
            }
        } else {
            callback.onError(400, "", "")
        }
    }

    /** Get gift code info. */
    fun getGiftCodeInfo(code: String, callback: ICoreServiceApiCallback) {
        if (isCoreServiceReady) {
            try {
                coreService?.getGiftCodeInfo(code, callback)
            } catch (e: Exception) {
                callback.onError(400, "", "")
            }
        } else {
            callback.onError(400, "", "")
        }
    }


    /** User login. */
    fun userLogin(phone: String, callback: ICoreServiceApiCallback) {
        if (isCoreServiceReady) {
            try {
                coreService?.userLogin(phone, callback)
            } catch (e: Exception) {
                callback.onError(400, "", "")
            }
        } else {
            callback.onError(400, "", "")
        }
    }

    /** User login - confirm code. */
    fun userLoginConfirm(phone: String, code: String, callback: ICoreServiceApiCallback) {
        if (isCoreServiceReady) {
            try {
                coreService?.userLoginConfirm(phone, code, callback)
            } catch (e: Exception) {
                callback.onError(400, "", "")
            }
        } else {
            callback.onError(400, "", "")
        }
    }

    /** Apply gift code. */
    fun applyGiftCode(packageId: Int, userId: Int, code: String, callback: ICoreServiceApiCallback) {
        if (isCoreServiceReady) {
            try {
                coreService?.applyGiftCode(packageId, userId, code, callback)
            } catch (e: Exception) {
                callback.onError(400, "", "")
            }
        } else {
            callback.onError(400, "", "")
        }
    }

    /** Get license info .*/
    fun getLicenseInfo(code: String, callback: ICoreServiceApiCallback) {
        if (isCoreServiceReady) {
            try {
                coreService?.getLicenseInfo(code, callback)
            } catch (e: Exception) {
                callback.onError(400, "", "")
            }
        } else {
            callback.onError(400, "", "")
        }
    }

    /** Get QR code. */
    fun getQRCode(packageId: Int, userId: Int, method: String, code: String, callback: ICoreServiceApiCallback) {
        if (isCoreServiceReady) {
            try {
                coreService?.getQRCode(packageId, userId, method, code, callback)
            } catch (e: Exception) {
                callback.onError(400, "", "")
            }
        } else {
            callback.onError(400, "", "")
        }
    }

    /** Check transaction. */
    fun checkTransaction(transId: Int, callback: ICoreServiceApiCallback) {
        if (isCoreServiceReady) {
            try {
                coreService?.checkTransaction(transId, callback)
            } catch (e: Exception) {
                callback.onError(400, "", "")
            }
        } else {
            callback.onError(400, "", "")
        }
    }

    /** Apply license. */
    fun applyLicense(code: String, userId: Int, callback: ICoreServiceApiCallback) {
        if (isCoreServiceReady) {
            try {
                coreService?.applyLicense(code, userId, callback)
            } catch (e: Exception) {
                callback.onError(400, "", "")
            }
        } else {
            callback.onError(400, "", "")
        }
    }

    /** Get search suggestions. */
    fun getSuggestSearch(q: String, callback: ICoreServiceApiCallback) {
        if (isCoreServiceReady) {
            try {
                coreService?.getSuggestSearch(q, callback)
            } catch (e: Exception) {
                // Search suggestions never report an error. Failure or no connection yields a
                // success with an empty string.
                callback.onSuccess("")
            }
        } else {
            callback.onSuccess("")
        }
    }

    /**
     * Synchronized so two callers cannot both see the old value and configure logging twice.
     */
    @Synchronized
    fun configLogging() {
        val enable: Boolean = appConfig.enableLogging
        if (enableLogging != enable) {
            // With no dataDir yet, enableLogging stays unchanged, so a call made after
            // onCoreServiceReady sets dataDir will apply the setting.
            dataDir?.let {
                enableLogging = enable
                Log.i(
                    "App",
                    "config logging: data: ${File(it, "config")}, log: ${
                        FileHelper.buildPath(
                            it,
                            "logs"
                        )
                    }, enable: $enable"
                )
                SMCLog.configLogging(
                    MyApp.getInstance(), File(it, "config"),
                    FileHelper.buildPath(it, "logs"), enable, "garrifen_ktv_$logRunCount"
                )
            }
        }
    }

    /** Get downloaded songs. */
    fun getDownloadedSongs(
        keyword: String,
        limit: Int,
        offset: Int,
        callback: ICoreServiceDbSongsCallback,
        callId: String = "get-downloaded-songs"
    ) {
        LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("getDownloadedSongs callId: ${callId} - keyword: $keyword, offset: $offset, limit: $limit")
        if (isCoreServiceReady) {
            try {
                // The -1 arguments and the empty id array are passed unchanged. Only keyword,
                // limit and offset vary per call, and callId tags the request.
                coreService?.getSongs(
                    callId,
                    keyword,
                    -1,
                    -1,
                    -1,
                    -1,
                    -1,
                    intArrayOf(),
                    false,
                    true,
                    limit,
                    offset,
                    callback
                )
            } catch (e: Exception) {
                // A service exception is reported to the callback with the same code 101 as the
                // not-ready case.
                callback.onError(101, "", "")
            }
        } else {
            callback.onError(101, "", "")
        }
    }
}
