package vn.garrifen.ktv

import android.content.Context
import android.os.Build
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.slf4j.LoggerFactory
import vn.garrifen.common.SMCLog
import vn.garrifen.core.IAppUpdateCallback
import vn.garrifen.core.ICoreService
import vn.garrifen.core.ICoreServiceApiCallback
import vn.garrifen.core.model.AppConfig
import vn.garrifen.core.model.AppInstall
import vn.garrifen.ktv.ads.AdsManager
import vn.garrifen.player.IMediaService
import vn.garrifen.uss.IUssService

// This file is an excerpt of the OKtv class. It holds the touch screen player,
// screensaver, service forwarding and companion setup code.
// Members declared elsewhere in OKtv that this code uses:
//   constructor()
//   fun getAppConfig(): AppConfig
//   fun getCurrentScreen(): Int
//   fun isCoreServiceReady(): Boolean
//   fun isMediaServiceReady(): Boolean
//   fun getDestroying(): Boolean
//   fun getPlayerType(): String
//   fun getContext(): Context
//   fun setM15i(isM15i: Boolean)
//   fun setM50(isM50: Boolean)
//   fun setLanguage(s: String? = ...)
//   fun isPlaying(): Boolean
class OKtv() {
    private var coreService: ICoreService? = null

    private var jobScreenSaver: Job? = null
    private var playerType: String? = null
    private var screenMode:String? = null

    private var appConfig: AppConfig = AppConfig()


    private var jobShowTouchScreenPlayer: Job? = null
    private var mediaService: IMediaService? = null




    fun setTouchScreenVideoViewPosition(width: Int, height: Int, x: Int, y: Int) {
        // Not tracked in jobShowTouchScreenPlayer, so hide calls do not cancel it. Note that the
        // argument order changes to x, y, width, height.
        GlobalScope.launch(Dispatchers.Default) {
            applyPipVideoPosition(x, y, width, height)
        }
    }

    fun showTouchScreenVideoView(show: Boolean) {
        if (!isCoreServiceReady() || !isMediaServiceReady()) return
        // Drops any pending full-screen switch so it cannot reopen the video after this hide.
        jobShowTouchScreenPlayer?.cancel()

        // PIP (cửa sổ video nhỏ) đã bị tắt — video chỉ hiển thị toàn màn.
        // Vẫn gọi vào mediaService để ép ẩn PIP boolean trong service.
        SMCLog.debug("showTouchScreenVideoView(show=$show) => HIDE (PIP disabled)")
        try {
            mediaService?.showTouchScreenVideoView(false)
        } catch (e: Exception) {
            SMCLog.error("showTouchScreenVideoView error", e)
        }
    }
    fun showTouchScreenVideoViewForM50(){
        if (!isCoreServiceReady() || !isMediaServiceReady()) return
        // Only cancels a pending full-screen switch; nothing is shown here.
        jobShowTouchScreenPlayer?.cancel()
    }

    fun showTouchScreenFullScreenVideo() {
        if (!isCoreServiceReady() || !isMediaServiceReady()) return

        // Không hiển thị toàn màn khi không có bài đang phát.
        if (!isPlaying()) {
            SMCLog.debug("showTouchScreenFullScreenVideo bỏ qua (không đang phát)")
            return
        }

        jobShowTouchScreenPlayer?.cancel()

        // Stored so a later call, or a hide, can cancel a switch still waiting out its 100 ms
        // delay.
        jobShowTouchScreenPlayer = GlobalScope.launch(Dispatchers.Default) {
            delay(100)
            launch(Dispatchers.Main) {
                showPipVideoFullScreenMode()
            }
        }
    }



    @Throws(Exception::class)
    fun startDownloadAndInstallApp(app: AppInstall, callback: IAppUpdateCallback?,instalMethod:Int) {
        if (isCoreServiceReady()) {
            try {
                coreService?.startDownloadAndInstallApp(app.name, app.file, app.md5, callback,instalMethod)
            } catch (e: Exception) {
                // Both failure paths report the same progress and status values, so callers see a
                // single error shape.
                callback?.onProcessChange(0, 2, "Service error", "")
            }
        } else {
            callback?.onProcessChange(0, 2, "Service error", "")
        }
    }


    @Throws(java.lang.Exception::class)
    fun getListAppInstall(callback: ICoreServiceApiCallback) {
        if (isCoreServiceReady()) {
            try {
                coreService?.getListAppInstall(callback)
            } catch (e: java.lang.Exception) {
                // A thrown call and a not-ready service both report code 400; only the message
                // tells them apart.
                callback.onError(400, e.message, "Catch exception")
            }
        } else {
            callback.onError(400, "Core service does not ready", "")
        }
    }

    fun toggleTouchScreenPlayerSize(maximize: Boolean) {
        SMCLog.debug("toggleTouchScreenPlayerSize " + maximize)

        if (!isCoreServiceReady() || !isMediaServiceReady()) return

        try {
            mediaService?.toggleTouchScreenPlayerSize(maximize)
        } catch (e: Exception) {
            SMCLog.error("toggleTouchScreenPlayerSize error", e)
        }
    }

    fun getImageLanServerPath(singerDir: String = "singers", singerId: Int, locationId: Int): String {
        // Returns an empty path when either service is not ready, the call throws or the service
        // returns null.
        if (!isCoreServiceReady() || !isMediaServiceReady()) return ""
        return try {
            coreService?.getImageLanServerPath(singerDir, singerId, locationId) ?: ""
        } catch (e: Exception) {
            SMCLog.error("getImageLanServerPath error", e)
            ""
        }
    }

    fun isOnlineActivated(): Boolean {
        val prefs = getContext().getSharedPreferences("garrifen_ktv_prefs", Context.MODE_PRIVATE)
        try {
            if (isCoreServiceReady()) {
                val raw = coreService?.cmsEntitlementInfo()
                // An empty object is treated like no answer, so the last stored value is returned
                // instead of a false result.
                if (!raw.isNullOrBlank() && raw != "{}") {
                    val json = JSONObject(raw)
                    val hasEntitlement = json.optBoolean("has_entitlement", false)
                    val fullLock = json.optBoolean("full_lock", false)
                    val expiresAt = json.optString("expires_at", "")
                    val daysLeft = json.optInt("days_left", -1)
                    val hasExpiry = expiresAt.isNotBlank()
                    // Activation needs an entitlement and no full lock. An expiry date only counts
                    // when present: with "expires_at" set, "days_left" 0 still passes but -1
                    // fails. With no expiry, a missing "days_left" (-1) does not matter.
                    val activated = hasEntitlement && !fullLock && (!hasExpiry || daysLeft >= 0)
                    // The result is cached on every successful read so the fallback below reflects
                    // the latest known state.
                    prefs.edit().putBoolean("online_activated", activated).apply()
                    return activated
                }
            }
        } catch (e: Exception) {
            SMCLog.error("isOnlineActivated error", e)
        }
        // Fallback về giá trị đã lưu nếu không đọc được dữ liệu mới.
        return prefs.getBoolean("online_activated", false)
    }

    fun resetScreenSaverTimer() {
        try {
            // Cancelled before the enable check, so turning the screensaver off also stops a timer
            // already running.
            jobScreenSaver?.cancel()

            if (!appConfig.enableScreensaver) return

            jobScreenSaver = GlobalScope.launch(Dispatchers.Default) {
                while (isActive) {
                    // The timeout is read in seconds on every pass, so a config change applies
                    // from the next wait. For example, 60 gives 60000 ms. The Long multiply keeps
                    // large values from overflowing Int.
                    delay(getAppConfig().screensaverTimeout * 1000L)

                    // The loop does not stop after showing the screensaver. It fires again every
                    // timeout until cancelled, but only while something is playing and the admin
                    // screen is not open.
                    if (!getDestroying() && getCurrentScreen() != R.id.adminFragment && isPlaying()) {
                        LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("resetScreenSaverTimer max")
                        launch(Dispatchers.Main) {
                            showScreenSaver()
                        }
                    }
                }
            }
        } catch (e: java.lang.Exception) {
            SMCLog.error("resetScreenSaverTimer error: " + e.message)
        }

    }

    fun showBannerFullScreenAds(isShow: Boolean) {
        if (!isShow) {
            PresentManager.hideFullScreenWebViewAds()
        } else {
            // Keeps the default ads from being shown over full-screen ads that are already up.
            if (!PresentManager.isShowingFullScreenAds()) {
                AdsManager.getInstance().showDefaultScreenAds(true)
            }
        }
    }

    fun hideScoringWebviewAdsAndPlayNextSong() {
        if (!isMediaServiceReady()) return
        try {
            mediaService?.hideScoringWebviewAdsAndPlayNextSong()
        } catch (e: Exception) {
            LoggerFactory.getLogger(SMCLog.formatTag("App")).error("hideScoringWebviewAdsAndPlayNextSong error", e)
        }

    }

    fun setUStreamService(service: IUssService?) {
        if (isCoreServiceReady()) {
            try {
                coreService?.setUssService(service)
            } catch (e: Exception) {
                SMCLog.error("setUStreamService error", e)
            }
        } else {
            SMCLog.error("setUStreamService error: core service not ready")
        }
    }



    fun getUssVersionCode(): Int {
        return if (isCoreServiceReady()) {
            try {
                // 0 is returned whenever the version cannot be read.
                coreService?.getUssServiceVersionCode() ?: 0
            } catch (e: Exception) {
                SMCLog.error("getUssVersionCode error", e)
                0
            }
        } else {
            SMCLog.error("getUssVersionCode error: core service not ready")
            0
        }
    }

    fun getUssVersionName(): String {
        return if (isCoreServiceReady()) {
            try {
                coreService?.getUssServiceVersionName() ?: ""
            } catch (e: Exception) {
                SMCLog.error("getUssVersionName error", e)
                ""
            }
        } else {
            SMCLog.error("getUssVersionName error: core service not ready")
            ""
        }
    }

    fun isUssReady(): Boolean {
        return if (isCoreServiceReady()) {
            try {
                coreService?.isUssServiceReady() ?: false
            } catch (e: Exception) {
                SMCLog.error("isUssReady error", e)
                false
            }
        } else {
            SMCLog.error("isUssReady error: core service not ready")
            false
        }
    }



    fun loadBackgroundLinkageControllerConfig() {
        try {
            // No readiness check here; a null service skips the call silently.
            coreService?.loadBackgroundLinkageControllerConfig()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    fun loadRequiredTask(){

    }

    fun startFloatingButtonService() {

    }

    companion object {
        private var initialized: Boolean = false
        private lateinit var instance: OKtv

        /**
         * Throws if init() has not run yet, because instance is lateinit.
         */
        fun getInstance(): OKtv {
            return instance
        }


        /**
         * Volatile so a listener set on one thread is seen by others; the JvmStatic accessors let
         * Java code reach it directly.
         */
        @get:JvmStatic
        @Volatile
        var licActivateListener: ((Boolean, String, String) -> Unit)? = null
            @JvmStatic set

        /**
         * Synchronized with the flag, so only the first call builds the instance; later calls
         * return at once.
         */
        @Synchronized
        fun init() {
            if (initialized) return
            initialized = true
            Log.i("SMCLog", "init App [A40]")
            instance = OKtv()

            val boxName = Build.BRAND + " " + Build.MODEL
            val hardware = Build.MANUFACTURER


            if (hardware.contains("rockchip", true)) {
                val whilelist = listOf("A40W", "A40")
                if (!whilelist.contains("A40")) {
                    instance.playerType = "mediaplayer"
                }
            }

            if (listOf<String?>("A10").contains("A40")) {
                instance.screenMode = "single"
            }

            // Matches on brand plus model or on the model alone.
            if (listOf<String?>("Hi3719CV100").contains(boxName) || Build.MODEL == "Hi3719CV100") {
                instance.playerType = "hisilicon"
                instance.screenMode = "dualhisilicon"
            }else if (listOf<String?>("A10", "A33", "A40W", "A40").contains("A40")) {
                instance.playerType = "exoplayer"
            }
            else if (Build.MANUFACTURER.contains("rockchip", true)){
                instance.playerType = "mediaplayer"
            }

            instance.setLanguage()
            instance.setM15i(checkIsM15i())
            instance.setM50(checkIsM50())

            Log.i("SMCLog", "Oktv init completed playerType " + instance.getPlayerType())
        }

        private fun checkIsM15i(): Boolean {
            val boxName = Build.BRAND + " " + Build.MODEL
            // A case-insensitive substring test, so a name such as "Acme M15i Pro" matches.
            return boxName.contains("m15i", ignoreCase = true) ||
                    boxName.contains("haimei2", ignoreCase = true)
        }
        private fun checkIsM50(): Boolean {
            val boxName = Build.BRAND + " " + Build.MODEL
            // A substring test, so any brand or model text containing "m50" matches, including
            // longer model names.
            return boxName.contains("m50", ignoreCase = true)
        }
    }
}
