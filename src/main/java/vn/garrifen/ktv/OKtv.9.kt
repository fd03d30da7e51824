package vn.garrifen.ktv

import android.os.RemoteException
import androidx.lifecycle.LiveData
import java.io.File
import java.util.Properties
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory
import vn.garrifen.common.FileHelper
import vn.garrifen.common.SMCLog
import vn.garrifen.core.ICoreService
import vn.garrifen.core.ICoreServiceApiCallback
import vn.garrifen.core.ILanServerCallback
import vn.garrifen.core.ILanServerDiagnosticCallback
import vn.garrifen.core.model.LanServerConfig
import vn.garrifen.core.model.MediaInfo
import vn.garrifen.core.model.MediaPlayerInfo
import vn.garrifen.core.savePref
import vn.garrifen.player.IMediaService
import vn.garrifen.rx.RxBus
import vn.garrifen.rx.RxEvent

class OKtv private constructor() {

    private var backgroundLinkageController: BackgroundLinkageController? = null
    private var coreService: ICoreService? = null
    /**
     * Mutated in place by loadLanServerConfig. Fields are only overwritten when their file exists,
     * so values from an earlier load stay otherwise.
     */
    private var lanServerConfig          : LanServerConfig = LanServerConfig()
    private var dataDir: File? = null
    private var destroying = false
    private var mediaPlayerInfo: MediaPlayerInfo? = null
    private var mediaService: IMediaService? = null
    private var smartController: SmartController? = null
    val currentMediaInfo: LiveData<MediaInfo> = _currentMediaInfo

    /**
     * Returns display string for USS version.
     * Shows the version name, else the version code, else whether USS is ready.
     */
    fun getUssVersionInfo(): String {
        // The name is preferred and the code is the fallback. For example, code 12 with a blank
        // name gives "USS: 12". A code of 0 or less falls through to the readiness text.
        val out: String = if (getUssVersionCode() > 0) {
            val name = getUssVersionName()
            if (name.isNotBlank()) "USS: $name" else "USS: ${getUssVersionCode()}"
        } else if (isUssReady()) {
            "USS: ${"Ready (error)"}"
        } else "USS: ${"Not Ready"}"
        return out
    }

    /**
     * Stops the controllers, presentations and services held by this instance.
     */
    fun free() {
        LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("!!!! free !!!!")
        // Writes false to the "crashed" flag in the "garrifen_ktv" preferences before anything is
        // torn down.
        savePref(getContext(), "crashed", false, "garrifen_ktv")

        destroying = true

        // Stop canvas progress watcher before freeing anything else
        stopCanvasProgressWatch()

        // Stop backgroundLinkageController controller first
        kotlinx.coroutines.runBlocking {
            try { getBackgroundLinkageController()?.stop() } catch (_: Exception) {}
            try { getSmartController()?.stop() } catch (_: Exception) {}
        }

        // Free the presentation manager
        PresentManager.free()

        // Stop media service
        stopMediaService()

        // Stop core service ready checks
        startCheckingCoreServiceReadyState(false)
        stopCoreService()

        // Cancel RxBus coroutines
        RxBus.cancel()
    }

    /**
     * Check if app uses KaraokeTV Lite flavor
     */
    fun isLiteFlavor(): Boolean {
        return "a40" == "lite"
    }


    fun isAutoPlay(): Boolean {
        // Reads the LiveData value twice, and both reads must see a non-null value.
        return currentMediaInfo.value != null && currentMediaInfo.value!!.isAutoPlay == 1
    }

    /**
     * Check if media is currently playing
     */
    fun isPlaying(): Boolean {
        // Short-circuits, so the player is only queried when both services are ready. Only
        // playerState 1 counts as playing, and a failed query counts as not playing.
        return isCoreServiceReady() && isMediaServiceReady() && try {
            mediaService?.getMediaPlayerInfo()?.playerState == 1
        } catch (_: Exception) { false }
    }

    /**
     * A failed call and a service that is not ready give the same onError(400, ...), so the
     * callback always hears back.
     */
    fun reportError(callback: ICoreServiceApiCallback) {
        if (isCoreServiceReady()) {
            try {
                coreService!!.reportError(callback)
            }
            catch (e: Exception) {
                callback.onError(400, getContext().getString(R.string.core_service_not_connect), "")
            }
        }
        else {
            callback.onError(400, getContext().getString(R.string.core_service_not_connect), "")
        }
    }

    fun loadLanServerConfig() {
        try {
            // Without a data dir nothing is loaded and no change event is published.
            val dir = dataDir ?: return
            val enableLanServerPropertiesFile = FileHelper.buildPath(dir, "config", "enablelanserver.cfg")
            if (enableLanServerPropertiesFile.exists()) {
                enableLanServerPropertiesFile.inputStream().use { stream ->
                    val props = Properties()
                    props.load(stream)

                    val enabled = props.getProperty("lanserver.enabled", "false")
                    lanServerConfig.enabled = enabled.toBoolean()

                    val port = props.getProperty("lanserver.port", "8076")

                    // A non-numeric port throws here and the catch below ends the load. The
                    // enabled flag has then already been set, lanserver.cfg is not read, and no
                    // change event is published. For example, "lanserver.port=abc" keeps the old
                    // port.
                    lanServerConfig.port = port.toInt()
                }
            }

            val lanserverPropertiesFile = FileHelper.buildPath(dir, "config", "lanserver.cfg")
            if (lanserverPropertiesFile.exists()) {
                lanserverPropertiesFile.inputStream().use { stream ->
                    val props = Properties()
                    props.load(stream)

                    val serverIps = props.getProperty("lanserver.ips", "")
                    lanServerConfig.serverIps = serverIps.split(",").map { it.trim() }

                    val backupIp = props.getProperty("lanserver.backupip", "")
                    lanServerConfig.backupIp = backupIp.trim()
                }
            }
            LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("Lan server config 2: $lanServerConfig")

            // Published even when neither config file exists.
            RxBus.publish(RxEvent.LanServerConfigChanged())
        } catch (e: Exception) {
            LoggerFactory.getLogger(SMCLog.formatTag("App")).error(
                "Error copying lan server config file from [assets] dir: ${e.message}"
            )
        }
    }

    fun saveLanServerConfig(config: LanServerConfig) {
        if (isCoreServiceReady()) {
            try {
                coreService?.saveLanServerConfig(config)
            } catch (_: Exception) {
            }
        }
    }

    suspend fun runRootCommand(command: String): String? {
        // Bridges the blocking service call onto the IO dispatcher. Each path resumes exactly
        // once, with null when the service is unset or the call throws.
        return suspendCoroutine { cont ->
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    val result = getCoreService()?.runRootCommand(command)
                    cont.resume(result)
                } catch (_: Exception) {
                    cont.resume(null)
                }
            }
        }
    }

    /**
     * On any failure the callback gets an empty list and an empty string instead of an error.
     */
    fun scanNas(callback: ILanServerCallback.Stub) {
        LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("start scanNas")
        if (isCoreServiceReady()) {
            try {
                coreService?.scanNas(callback)
            } catch (e: Exception) {
                LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("scanNas error ${e.message}")
                callback.onScanNas(arrayListOf(), "")
            }
        }
        else {
            LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("scanNas core service not ready")
            callback.onScanNas(arrayListOf(), "")
        }
    }

    fun isLanServerActive(): Boolean {
        return if (isCoreServiceReady()) try { coreService?.isLanServerActive() ?: false } catch (_: Exception) { false } else false
    }

    /**
     * callback.onError in the catch and not-ready branches is outside any try, so its
     * RemoteException reaches the caller.
     */
    @Throws(RemoteException::class)
    fun diagnosticNas(ip: String, callback: ILanServerDiagnosticCallback.Stub) {
        LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("start scanNas")
        if (isCoreServiceReady()) {
            try {
                coreService?.diagnosticNas(ip, callback)
            } catch (e: Exception) {
                LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("scanNas error ${e.message}")
                callback.onError(ip, e.message.toString())
            }
        }
        else {
            LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("scanNas core service not ready")
            callback.onError(ip, "Core service is not ready")
        }
    }

    fun getLanServerConfigFromCloud(callback: ICoreServiceApiCallback) {
        if (isCoreServiceReady()) {
            try {
                coreService?.getLanServerConfigFromCloud(callback)
            } catch (e: Exception) {
                callback.onError(400, "", "")
            }
        }
        else {
            callback.onError(400, "", "")
        }

    }


    fun setupBarInfo(macNas: String, deviceMac: String, deviceName: String, barName: String, callback: ICoreServiceApiCallback) {
        if (isCoreServiceReady()) {
            try {
                coreService?.setupBarInfo(macNas, deviceMac, deviceName, barName, callback)
            } catch (e: Exception) {
                callback.onError(400, "", "")
            }
        }
        else {
            callback.onError(400, "", "")
        }
    }

    fun getFavList(phone: String, callback: ICoreServiceApiCallback) {
        if (isCoreServiceReady()) {
            try {
                // The first argument is always passed as an empty string.
                coreService!!.getFavList("", phone, callback)
            }
            catch (e: Exception) {
                callback.onError(400, getContext().getString(R.string.core_service_not_connect), "")
            }
        }
        else {
            callback.onError(400, getContext().getString(R.string.core_service_not_connect), "")
        }
    }

    fun removeFavSong(phone: String, songId: Int, callback: ICoreServiceApiCallback) {
        if (isCoreServiceReady()) {
            try {
                coreService!!.removeFavSong("", phone, songId, callback)
            }
            catch (e: Exception) {
                callback.onError(400, getContext().getString(R.string.core_service_not_connect), "")
            }
        }
        else {
            callback.onError(400, getContext().getString(R.string.core_service_not_connect), "")
        }
    }

    fun addFavSong(phone: String, songId: String, callback: ICoreServiceApiCallback) {
        if (isCoreServiceReady()) {
            try {
                coreService!!.addFavSong("", phone, songId, callback)
            }
            catch (e: Exception) {
                callback.onError(400, getContext().getString(R.string.core_service_not_connect), "")
            }
        }
        else {
            callback.onError(400, getContext().getString(R.string.core_service_not_connect), "")
        }
    }

    /**
     * Unknown method keys map to an empty string.
     */
    fun getPaymentMethodName(method: String): String {
        return when(method) {
            "VIETTEL_PAY" -> str(R.string.viettelpay)
            "MOMO" -> str(R.string.momo)
            "VINID" -> str(R.string.vinid)
            "VNPAY" -> str(R.string.vnpay)
            "GRABPAY" -> str(R.string.grabpay)
            "AIRPAY" -> str(R.string.airpay)
            "ZALO_PAY" -> str(R.string.zalopay)
            else -> {
                ""
            }
        }
    }

    /**
     * Get current player duration
     */
    fun getDurationPlayer(): Long {
        // Returns 0 when either service is not ready or the duration call throws.
        return if (isCoreServiceReady() && isMediaServiceReady()) try { if (mediaService != null) mediaService!!.getDuration() else 0 } catch (_: Exception) { 0 } else 0
    }

}
