package vn.garrifen.ktv

import android.content.Intent
import android.os.RemoteException
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory
import vn.garrifen.common.NonNullMutableLiveData
import vn.garrifen.common.SMCLog
import vn.garrifen.common.SystemCommand
import vn.garrifen.core.ICoreService
import vn.garrifen.core.ICoreServiceApiCallback
import vn.garrifen.core.model.MediaInfo
import vn.garrifen.player.IMediaService

class OKtv {
    private var coreService: ICoreService? = null
    private var mediaService: IMediaService? = null
    private var backgroundLinkageController: BackgroundLinkageController? = null
    private var smartController: SmartController? = null

    /**
     * -1 until the first switch completes, then 1 for the touch screen or 0 for dual.
     */
    private val _playerPosition = NonNullMutableLiveData(-1)

    var singleScreenMode = false

    private val _hideNavigation = MutableLiveData<Boolean>(false)

    private var _isSwitchingPlayerToTouchScreen = NonNullMutableLiveData(false)
    var isSwitchingPlayerToTouchScreen: NonNullMutableLiveData<Boolean> = _isSwitchingPlayerToTouchScreen
    private var isSwitchingPlayerToTouchScreenState: Boolean = false
    /**
     * Synchronized so the plain field and the posted LiveData value change together. The field
     * exists because postValue applies later on the main thread, while the guards in the turn-on
     * and turn-off methods need the current value right away.
     */
    @Synchronized
    private fun setSwitchingPlayerToTouchScreenState(value: Boolean) {
        isSwitchingPlayerToTouchScreenState = value
        _isSwitchingPlayerToTouchScreen.postValue(value)
    }

    val currentPositionPlayer: Long
        get() {
            var currentPosition = 0L
            // Returns 0 when either service is not ready, when the media service is null, or when
            // the call throws.
            if (isCoreServiceReady && isMediaServiceReady) {
                try {
                    currentPosition = mediaService?.currentPosition ?: 0L
                } catch (e: Exception) {
                }
            }
            return currentPosition
        }

    fun playerSeekTo(second: Int) {
        try {
            mediaService?.seekTo(second)
        } catch (e: Exception) {
            SMCLog.printStackTrace(e)
        }
    }

    fun getPitch(): Int {
        var pitch = 0
        try {
            pitch = mediaService?.pitch ?: 0
        } catch (e: Exception) {
            SMCLog.printStackTrace(e)
        }
        return pitch
    }

    fun setPitch(pitch: Int) {
        try {
            mediaService?.pitch = pitch
        } catch (e: Exception) {
            SMCLog.printStackTrace(e)
        }
    }

    fun sendSmartControllerCmdByMediaInfo(mediaInfo: MediaInfo) {
        // Either controller may be null, and each present one receives the same media info.
        backgroundLinkageController?.sendCmdByMediaInfo(mediaInfo)
        smartController?.sendCmdByMediaInfo(mediaInfo)
    }

    fun sendSmartControllerCmdBright() {
        smartController?.sendCmdBright()
    }

    @Throws(RemoteException::class)
    fun getStringFromUrl(url: String, callback: ICoreServiceApiCallback) {
        if (isCoreServiceReady) {
            try {
                // A thrown exception and a service that is not ready both reach the callback as
                // code 400 with the not-connected message.
                coreService!!.getStringFromUrl(url, callback)
            } catch (e: Exception) {
                callback.onError(400, context.getString(R.string.core_service_not_connect), "")
            }
        } else {
            callback.onError(400, context.getString(R.string.core_service_not_connect), "")
        }
    }

    fun checkUsbScript() : String {
        try {
            val checkingUsbScript = coreService?.startCheckingUsbScript()
            // Returns "error" when the service is null, when it returns null, or when the call
            // throws.
            return checkingUsbScript?: "error"
        } catch (e: Exception) {
            SMCLog.printStackTrace(e)
        }
        return "error"
    }

    @Throws(RemoteException::class)
    fun refreshLicenseToken(callback: ICoreServiceApiCallback) {
        if (isCoreServiceReady) {
            try {
                coreService?.refreshLicenseToken(callback)
            } catch (e: Exception) {
                // Unlike getStringFromUrl, a thrown exception passes its own message to the
                // callback, not the not-connected text.
                callback.onError(400, e.message, "")
            }
        } else {
            callback.onError(400, context.getString(R.string.core_service_not_connect), "")
        }
    }

    @Throws(RemoteException::class)
    fun getOnlineAppConfig(callback: ICoreServiceApiCallback) {
        if (isCoreServiceReady) {
            try {
                coreService?.getOnlineAppConfig(callback)
            } catch (e: Exception) {
                callback.onError(400, e.message, "")
            }
        } else {
            callback.onError(400, context.getString(R.string.core_service_not_connect), "")
        }
    }

    fun getOnlineVersion(callback: ICoreServiceApiCallback) {
        if (isCoreServiceReady) {
            try {
                coreService!!.getOnlineVersion(callback)
            } catch (e: Exception) {
                callback.onError(400, context.getString(R.string.core_service_not_connect), "")
            }
        } else {
            callback.onError(400, context.getString(R.string.core_service_not_connect), "")
        }
    }

    fun showFloatingButton(show: Boolean) {
        SMCLog.d("showFloatingButton: $show")
        if (show) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("show_float_view"))
        } else {
            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("hide_float_view"))
        }
    }

    fun showFloatingYoutubeButton(show: Boolean) {
        SMCLog.d("showFloatingYoutubeButton: $show")
        if (show) {
            MyApp.getInstance().startService(Intent(MyApp.getInstance(), FloatingYoutubeButtonService::class.java))
        } else {
            MyApp.getInstance()?.let { it.stopService(Intent(it, FloatingYoutubeButtonService::class.java)) }
        }
    }

    private var webPlayerOnTouchScreen = false
    fun moveWebPlayerToTouchScreen() {
        if (!isCoreServiceReady || !isMediaServiceReady) {
            return
        }
        // Each call flips the target screen. The early return above leaves the flag unchanged
        // while either service is not ready.
        webPlayerOnTouchScreen = !webPlayerOnTouchScreen
        LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("moveWebPlayerToTouchScreen: $webPlayerOnTouchScreen")
        if (webPlayerOnTouchScreen) {
            // The floating YouTube button is hidden whenever the web player goes to the touch
            // screen.
            showFloatingYoutubeButton(false)
        }
        try {
            coreService?.moveWebPlayerToTouchScreen(webPlayerOnTouchScreen)
        } catch (e: Exception) {
        }
    }

    fun toggleSingleScreenMode() {
        LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("toggleSingleScreenMode singleScreenMode: $singleScreenMode")
        if (singleScreenMode) {
            switchToDualScreenMode()
        } else {
            switchToSingleScreenMode()
        }
    }

    fun switchToDualScreenMode() {
        LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("switchToDualScreenMode singleScreenMode: $singleScreenMode")
        // Does nothing unless the app is currently in single-screen mode and the core service is
        // ready.
        if (!singleScreenMode) return

        LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("switchToDualScreenMode isCoreServiceReady: $isCoreServiceReady")
        if (!isCoreServiceReady) return

        try {
            PresentManager.init()
            PresentManager.show()
            PresentManager.setWelcomeText()
            LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("switchToDualScreenMode coreService showPlayer")
            coreService?.showPlayer()
        } catch (e: Exception) {
            SMCLog.printStackTrace(e)
        }

        LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("switchToDualScreenMode finish")
        // Set after the try block, so the mode flag changes even if a step above throws.
        singleScreenMode = false
    }

    fun switchToSingleScreenMode() {
        LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("switchToSingleScreenMode singleScreenMode: $singleScreenMode")
        if (singleScreenMode) return

        LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("switchToSingleScreenMode isCoreServiceReady: $isCoreServiceReady")
        if (!isCoreServiceReady) return

        try {
            PresentManager.free()
            LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("switchToSingleScreenMode coreService hidePlayer")
            coreService?.hidePlayer()
        } catch (e: Exception) {
            SMCLog.printStackTrace(e)
        }
        LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("switchToSingleScreenMode finish")
        // Set after the try block, so the mode flag changes even if freeing the presentation or
        // hiding the player throws.
        singleScreenMode = true
    }

    suspend fun turnOnTouchScreenPlayer() {
        withContext(Dispatchers.Default) {
            LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("turnOnTouchScreenPlayer - isShowingPlayerOnTouchScreen: ${playerPosition.value}, isSwitchingPlayerToTouchScreen: $isSwitchingPlayerToTouchScreenState")
            // Proceeds only when the player is not already on the touch screen (position 1) and no
            // switch is in progress. The initial position of -1 lets both turn-on and turn-off
            // run.
            if (!(_playerPosition.value != 1 && !isSwitchingPlayerToTouchScreenState)) return@withContext
            // Raised before the service restart so a second call returns at the guard while this
            // one is still running.
            setSwitchingPlayerToTouchScreenState(true)

            LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("turnOnTouchScreenPlayer - stopping Media service")
            stopMediaService()
            // The service is stopped and started again in the other mode. This loop polls every
            // 100 ms with no timeout until the service stops reporting ready, so the old instance
            // is gone before the new one starts.
            while (isActive && isMediaServiceReady) {
                delay(100)
            }
            LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("turnOnTouchScreenPlayer - starting Media service")
            startMediaService("single")
            // Waits, again with no timeout, until the restarted service is ready, so position 1 is
            // posted only once the player runs in "single" mode.
            while (isActive && !isMediaServiceReady) {
                delay(100)
            }

            _playerPosition.postValue(1)
            setSwitchingPlayerToTouchScreenState(false)
            LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("turnOnTouchScreenPlayer - completed")
        }
    }

    suspend fun turnOffTouchScreenPlayer() {
        withContext(Dispatchers.Default) {
            LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("turnOffTouchScreenPlayer - isShowingPlayerOnTouchScreen: ${playerPosition.value}, isSwitchingPlayerToTouchScreen: $isSwitchingPlayerToTouchScreenState")
            // Mirror of the turn-on guard. It proceeds only when the position is not 0 (dual) and
            // no switch is in progress.
            if (!(playerPosition.value != 0 && !isSwitchingPlayerToTouchScreenState)) return@withContext
            setSwitchingPlayerToTouchScreenState(true)

            LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("turnOffTouchScreenPlayer - stopping Media service")
            stopMediaService()
            while (isActive && isMediaServiceReady) {
                delay(100)
            }
            LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("turnOffTouchScreenPlayer - starting Media service")
            startMediaService("dual")
            while (isActive && !isMediaServiceReady) {
                delay(100)
            }

            _playerPosition.postValue(0)
            setSwitchingPlayerToTouchScreenState(false)
            LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("turnOffTouchScreenPlayer - completed")
        }
    }

    fun togglePlayerScreen() {
        LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("togglePlayerScreen")
        try {
            coreService?.togglePlayerScreen()
        } catch (e: Exception) {
        }
    }

    // update du lieu tu USB
    fun updateDataFromUSB() {
        try {
            coreService?.updateDataFromUSB()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // huy update du lieu tu USB
    fun cancelUpdateDataFromUSB() {
        try {
            coreService?.cancelUpdateDataFromUSB()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun showNavigation(show: Boolean) {
        try {
            if (show) {
                // Showing the navigation bar sets the immersive policy and clears the overscan.
                SystemCommand.exec("settings put global policy_control immersive.navigation")
                SystemCommand.exec("wm overscan 0,0,0,0")
                _hideNavigation.postValue(true)
            } else {
                // Hiding the navigation bar applies the bottom overscan first, then the policy.
                // This is the reverse of the show order.
                SystemCommand.exec("wm overscan 0,0,0,-70")
                SystemCommand.exec("settings put global policy_control immersive.navigation=*")
                _hideNavigation.postValue(false)
            }
        } catch (e: java.lang.Exception) {
            SMCLog.e("hideNavigation error", e)
        }
    }

    fun loadSmartControllerConfig() {
        try {
            coreService?.loadSmartControllerConfig()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        private var instance: OKtv? = null
    }
}
