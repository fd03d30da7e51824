package vn.garrifen.ktv

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory
import vn.garrifen.common.NonNullMutableLiveData
import vn.garrifen.common.SMCLog
import vn.garrifen.core.ICSDownloadSongCallback
import vn.garrifen.core.ICoreService
import vn.garrifen.core.ICoreServiceCallback
import vn.garrifen.core.IGameCallback
import vn.garrifen.core.IPathHddWriteCallback
import vn.garrifen.core.model.AppConfig
import vn.garrifen.core.model.GameState
import vn.garrifen.core.model.MediaInfo
import vn.garrifen.core.model.MediaPlayerInfo
import vn.garrifen.core_service.ConfigReapply
import vn.garrifen.db.model.Song
import vn.garrifen.ktv.ads.AdsManager
import vn.garrifen.ktv.ads.isShowingSingAd
import vn.garrifen.ktv.screenshot.ProjectionCapture
import vn.garrifen.player.IMediaPlayerCallback
import vn.garrifen.player.IMediaService
import vn.garrifen.rx.RxBus
import vn.garrifen.rx.RxEvent

/**
 * Process-wide holder for the binder connections to the core and media services, the LiveData the
 * UI observes, and the callbacks that turn service events into RxBus events and on-screen
 * overlays. getInstance throws a RuntimeException while no instance has been set, so nothing may
 * call it before initialization.
 */
class OKtv {

    companion object {
        private var instance: OKtv? = null

        /** (success, message, expiresAt) */
        @Volatile
        var licActivateListener: ((Boolean, String, String) -> Unit)? = null

        fun getInstance(): OKtv {
            if (instance == null) {
                throw RuntimeException("OKtv is not initialized")
            }
            return instance!!
        }

    }
    /**
     * The no-argument Handler binds to the Looper of the constructing thread and throws if that
     * thread has none, so this object must be created on a Looper thread.
     */
    private val handler: Handler = Handler()

    private var backgroundLinkageController: BackgroundLinkageController? = null
    private var smartController: SmartController? = null
    private var coreService: ICoreService? = null
    private var mediaService: IMediaService? = null

    private var isRequestedSingNow = false
    private var isAlerting = false
    private var internetConnectionStatus: Boolean = false

    private val _currentMediaInfo = MutableLiveData<MediaInfo>()
    internal lateinit var _listSongDownloaded: MutableLiveData<List<Int>>
    private val _downloadingSongs = MutableLiveData<List<MediaInfo>>()
    private val _ipAddress = MutableLiveData<String>()
    private val _pairCode = MutableLiveData<String>()
    /**
     * Starts at 0 and is posted back to 0 whenever the core or media service goes away.
     */
    private var _mediaServiceState =
        NonNullMutableLiveData<Int>(0)
    private val mediaServiceState: LiveData<Int> = _mediaServiceState

    private var playerType: String = "exoplayer"
    private var screenMode: String = "dual"
    private var favPhone: String = ""
    private var favList: List<Song> = emptyList()

    private val OPS_FLAG_TTL_MS = 3_000L
    /**
     * The initial value 4 is the same code that onPlayerStateChanged handles as "ended", so the
     * player counts as ended until the first state arrives.
     */
    private var currentMainPlayerState = 4

    private var gameState = GameState()

    private var mediaPlayerInfo: MediaPlayerInfo? = null


    private var cacheSearchKeyword: String = ""
    private var cacheSearchKeywordYoutube: String = ""
    private var cacheSearchKeywordSoundCloud: String = ""
    private var cacheSearchKeywordMixCloud: String = ""

    internal val _playerPosition = NonNullMutableLiveData<Int>(0)
    private val playerPosition: LiveData<Int> = _playerPosition

    /**
     * Navigation starts hidden.
     */
    private val _hideNavigation = MutableLiveData<Boolean>().apply {
        value = true
    }
    private val hideNavigation: LiveData<Boolean> = _hideNavigation


    /**
     * Binder callbacks are registered before startCheckingCoreServiceReadyState runs, so the first
     * ready signal can reach every listener.
     */
    private val conCoreService = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val tag = SMCLog.formatTag("App")
            LoggerFactory.getLogger(tag).debug("Core service connected")

            // We've bound to CoreService, cast the IBinder and get CoreService instance
            try {
                coreService = ICoreService.Stub.asInterface(service)
                coreService?.let {
                    // A failure in any of these setters is logged and swallowed, so
                    // setCoreServiceCallback below still runs and readiness checking still starts.
                    try {
                        it.setCSDownloadSongCallback(csDownloadSongCallback)
                        it.setCSDownloadSingerImageCallback(csDownloadSingerImageCallback)
                        // The media player callback is registered only when the core service
                        // already has a media service. Otherwise mediaService stays null here.
                        if (it.getMediaService() != null) {
                            mediaService = it.getMediaService()
                            it.setMediaPlayerCallback(getMediaPlayerCallback())
                        }
                        it.setGameCallback(getGameCallback())
                    } catch (e: Exception) {
                        LoggerFactory.getLogger(tag).error("onServiceConnected setters error: ${e.message}")
                    }
                    it.setCoreServiceCallback(getCoreServiceCallback())
                }
                startCheckingCoreServiceReadyState(true)
            } catch (e: Exception) {
                LoggerFactory.getLogger(tag).error("onServiceConnected error: ${e.message}")
                SMCLog.printStackTrace(e)
            }
        }

        override fun onServiceDisconnected(className: ComponentName) {
            val tag = SMCLog.formatTag("App")
            LoggerFactory.getLogger(tag).error("Core Service has unexpectedly disconnected")
            // The old binding is dropped first, so bindCoreService below starts a fresh
            // connection.
            getInstance().unbindCoreService()
            // Both binder references and both state values are cleared together under the
            // singleton's monitor.
            synchronized(OKtv.getInstance()) {
                mediaService = null
                coreService = null
                this@OKtv.setCoreServiceState(0)
                _mediaServiceState.postValue(0)
            }
            // reset gate sau Core die — lần ready kế tiếp qua onServiceStateChanged
            // → applyMediaServiceReady sẽ fire Rx lại 1 lần.
            mediaReadyGate.reset()
            // A rebind happens only when the app is not being destroyed, so shutting down does not
            // reconnect.
            if (!this@OKtv.getDestroying()) { // On trường hợp music service production crash hoặc lỗi gì đó, hãy thử connect lại
                bindCoreService()
            }
        }
    }

    // IGameCallback
    private val gameCallback: IGameCallback.Stub =
        object : IGameCallback.Stub() {
            override fun onUpdateWheel(angle: Float) {
                getGameState().angle = angle
                RxBus.publish(RxEvent.MiniGameUpdateWheel())
            }

            override fun onShowResult(
                isShow: Boolean,
                angle: Float,
                message: String,
                drawable: Int
            ) {
                getGameState().showGameResult = isShow
                getGameState().angle = angle
                getGameState().message = message
                getGameState().iconDrawable = drawable
                RxBus.publish(RxEvent.MiniGameShowResult())
            }

            // Actions 1 and 3 show the game on the TV and 2 hides it. Any other value leaves the
            // flag unchanged, but the action is still published.
            override fun onGameAction(action: Int) {
                val tag = SMCLog.formatTag("App")
                LoggerFactory.getLogger(tag).debug("game action: $action")
                when (action) {
                    1 -> {
                        getGameState().stateIsShowOnTv = true
                    }

                    2 -> {
                        getGameState().stateIsShowOnTv = false
                    }

                    3 -> {
                        getGameState().stateIsShowOnTv = true
                    }

                    else -> {}
                }
                RxBus.publish(RxEvent.MiniGameAction(action))
            }
        }

    /**
     * Declared after the callback objects, but those only touch it from method bodies, which run
     * after construction. Reading it from an initializer placed above this line would see null.
     */
    private val mediaReadyGate = MediaReadyGate()

    // ICoreServiceCallback via Binder
    private val coreServiceCallback: ICoreServiceCallback.Stub =
        object : ICoreServiceCallback.Stub() {
            override fun onRemotePairCodeRequest(code: String?) {
                _pairCode.postValue(code!!)
            }

            override fun onAppConfigChanged(keysChanged: List<String>, newConfigJson: String) {
                SMCLog.d("App", "onAppConfigChanged: $keysChanged \n $newConfigJson")
                // Gson returns null for empty JSON input. In that case the previous config is
                // kept, but actions are still re-registered and the changed keys are still
                // reapplied.
                val config = Gson().fromJson(newConfigJson, AppConfig::class.java)
                if (config != null) {
                    this@OKtv.setAppConfig(config)
                }
                this@OKtv.registerKtvConfigActions()
                ConfigReapply.applyOnce(keysChanged)
            }

            override fun onIpAddressChanged(newIpAddress: String?) {
                _ipAddress.postValue(newIpAddress ?: "")
            }

            // Service type 1 is the core service. Any other type with state 1 counts as media
            // ready, and any other state counts as media gone.
            override fun onServiceStateChanged(serviceType: Int, state: Int, message: String) {
                SMCLog.d("App", "coreServiceCallback - Service ID $serviceType, state: $state, message: $message")
                if (serviceType == 1) {  // Core service
                    // A core ready signal that arrives before the binder is set returns early. For
                    // that signal, no state change happens and no ServiceEvent is published.
                    if (state == 1 && !MediaReadyGate.acceptCoreReady(getCoreService() != null)) {
                        SMCLog.e("App", "CORE READY khi coreService null → bỏ, chờ poll kế")
                        return
                    }
                    // Incoming state 1 is stored as 2, and every other incoming state is stored as
                    // 1. For example, a core state of 0 becomes 1.
                    setCoreServiceState(if (state == 1) 2 else 1)
                    if (isCoreServiceReady()) {
                        onCoreServiceReady()
                    }
                    // A failed IP lookup is ignored, so the ServiceEvent below is still published.
                    try {
                        _ipAddress.postValue(getCoreService()?.getLocalIpAddress() ?: "")
                        SMCLog.d("App", "ipAddress: ${getIpAddress()}")
                    } catch (e: Exception) {
                    }
                } else if (state == 1) {  // Media service ready
                    applyMediaServiceReady("callback")
                } else {
                    SMCLog.d("App", "Media service disconnected !!!!!")
                    // The gate is reset so that the next media ready signal fires its Rx event
                    // again.
                    mediaReadyGate.reset()
                    mediaService = null
                    _mediaServiceState.postValue(0)
                }
                // Reached for every service type and state, except a core ready signal that was
                // rejected above.
                RxBus.publish(RxEvent.ServiceEvent(serviceType, state, message))
            }

            override fun onHDDChanged(hddPath: String) {
                SMCLog.d("App", "onHDDChanged: $hddPath")
                // The root path is set at once. The write path arrives later through the async
                // callback, and a null path becomes an empty string.
                setHddRootPath(hddPath)
                getCoreService()?.getPathHddWrite(object : IPathHddWriteCallback.Stub() {
                    override fun onPathHddWrite(path: String?) {
                        setHddWritePath(path ?: "")
                    }
                })
            }

            override fun onError(errorCode: Int, message: String?, data: String?) {
                SMCLog.e("App", "coreServiceCallback - onError: code: $errorCode, msg: $message, data: $data")
                when (errorCode) {
                    // Both paths are cleared before HddChangeEvent is published, so subscribers
                    // read empty paths.
                    405 -> { // HDD is gone
                        setHddRootPath("")
                        setHddWritePath("")
                        RxBus.publish(RxEvent.HddChangeEvent())
                        showAlert(message ?: "HDD not found")
                    }

                    406 -> { // clear cached lists
                        // The cached lists are cleared in place, so every holder of those list
                        // objects sees them empty.
                        for (list in listOf(
                            getCachedCategories(), getCachedLanguages(), getCachedNewSongs(),
                            getCachedSingers(), getCachedTopSongs()
                        )) {
                            list.clear()
                        }
                    }
                }
            }

            override fun onCmsLockChanged(locked: Boolean, reason: String?) {
                SMCLog.d("App", "onCmsLockChanged locked=$locked reason=$reason (no-op: không brick, dùng OTA/USS-key)")
            }

            override fun onSourceFlagsChanged(youtube: Boolean, soundcloud: Boolean, mixcloud: Boolean) {
                // Binder callbacks run on a binder thread, so the Rx publish is posted to the main
                // looper.
                Handler(Looper.getMainLooper()).post {
                    RxBus.publish(RxEvent.EnableOnlineMusicChanged(youtube, soundcloud, mixcloud))
                }
            }

            override fun onOnlinePackageNotice(
                show: Boolean,
                title: String?,
                message: String?,
                action: String?,
                kind: String?
            ) {
                var uid = ""
                // A failed device code lookup leaves uid empty, and the toast then omits the OID.
                try {
                    uid = getCoreService()?.cmsDeviceCode() ?: ""
                } catch (e: Exception) {
                }
                Log.i("App", "onOnlinePackageNotice show=$show kind=$kind action=$action uid=$uid title=$title")
                if (show) {
                    val isNet = kind == "net"
                    // Không phải "net" và có mã thiết bị → kèm OID vào toast
                    val text = if (!isNet && uid.isNotBlank()) "${title ?: ""} — OID: $uid" else title ?: ""
                    Log.i("App", "TV toast init=${PresentManager.initialized} text='$text'")
                    try {
                        PresentManager.showToast(text)
                    } catch (e: Exception) {
                        Log.e("App", "showToast lỗi: ${e.message}")
                    }
                    // A popup overlay carries the device code and checkout URL. A "net" overlay
                    // carries neither, and any other kind only shows the toast.
                    if (kind == "popup") {
                        var checkoutUrl = ""
                        try {
                            checkoutUrl = getCoreService()?.cmsCheckoutUrl() ?: ""
                        } catch (e: Throwable) {
                        }
                        OnlineNoticeOverlay.applyOnlineNotice(getContext(), true, title, message, uid, checkoutUrl)
                    } else if (isNet) {
                        OnlineNoticeOverlay.applyOnlineNotice(getContext(), true, title, message, "", "")
                    }
                } else {
                    // Hiding clears both the overlay and the toast, the toast by passing empty
                    // text.
                    OnlineNoticeOverlay.applyOnlineNotice(getContext(), false, null, null, "")
                    try {
                        PresentManager.showToast("")
                    } catch (e: Exception) {
                    }
                }
                try {
                    // Any action other than "stop" ends here, after calling next() when the action
                    // is "next".
                    if (action != "stop") {
                        if (action == "next") {
                            Log.i("App", "online package next → phát bài kế")
                            next()
                        }
                        return
                    }
                    // A failed lookup counts as no current media, which returns below without
                    // stopping anything.
                    val currentMedia = try {
                        getMediaService()?.getCurrentMedia()
                    } catch (e: Exception) {
                        null
                    }
                    // chỉ dừng bài Online (type 6, 7, 8)
                    if (currentMedia?.type != 6 && currentMedia?.type != 7 && currentMedia?.type != 8) {
                        return
                    }
                    Log.i("App", "online package stop → dừng bài Online type=${currentMedia?.type}")
                } catch (e: Exception) {
                    SMCLog.e("App", "onOnlinePackageNotice action lỗi: ${e.message}")
                    return
                }
                // Reached only for "stop" while an Online track of type 6, 7 or 8 is playing. A
                // failure to stop is ignored.
                try {
                    getMediaService()?.stop()
                } catch (e: Exception) {
                }
            }

            override fun onCmsLicActivateResp(ok: Boolean, message: String?, expiresAt: String?) {
                // Null fields become empty strings before the post, because the listener and the
                // toast run later on the main thread.
                val msg = message ?: ""
                val exp = expiresAt ?: ""
                Handler(Looper.getMainLooper()).post {
                    // The listener is read at delivery time, so a listener set or cleared before
                    // the post runs is honoured.
                    val listener = OKtv.licActivateListener
                    if (listener != null) {
                        listener(ok, msg, exp)
                    } else {
                        try {
                            Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show()
                        } catch (e: Exception) {
                        }
                    }
                }
            }

            override fun onDbUpdateProcess(dbName: String?, state: Int, step: String?, message: String?) {
                RxBus.publish(RxEvent.DbUpdateProgressEvent(dbName, state, step, message))
            }

            override fun onPlugUsb() {
                SMCLog.d("App", "onPlugUsb")
                RxBus.publish(RxEvent.PlugUsbEvent())
            }

            override fun onUnplugUsb() {
                SMCLog.d("App", "onUnplugUsb")
                RxBus.publish(RxEvent.UnplugUsbEvent())
                getSmartController()?.checkConnection(getContext())
            }

            override fun onWifiConnectChanged(connected: Boolean) {
                SMCLog.d("App", "onWifiConnectChanged: $connected")
                setWifiConnected(connected)
                RxBus.publish(RxEvent.WifiConnectedChanged())
            }

            override fun onEtherConnectChanged(connected: Boolean) {
                SMCLog.d("App", "onEtherConnectChanged: $connected")
                setEtherConnected(connected)
                RxBus.publish(RxEvent.EtherConnectedChanged())
            }

            override fun onNetQualityChanged(verdict: String?) {
                SMCLog.d("App", "onNetQualityChanged: $verdict")
                // A null verdict counts as "good", both for the stored value and for the published
                // event.
                setLastNetVerdict(verdict ?: "good")
                RxBus.publish(RxEvent.NetQualityChanged(verdict ?: "good"))
            }

            override fun onPartySessionChanged() {
                SMCLog.d("App", "onPartySessionChanged (RC đặt phiên Đón khách mới)")
                try { PresentManager.applyBackdrop() } catch (e: Exception) {
                    SMCLog.e("App", "onPartySessionChanged applyBackdrop lỗi: ${e.message}")
                }
            }

            override fun onHotspotEnableChanged(enabled: Boolean) {
                SMCLog.d("App", "onHotspotEnableChanged: $enabled")
                setHotspotEnable(enabled)
                RxBus.publish(RxEvent.HotspotEnableChanged())
            }

            override fun onInternetConnectionStatusChanged(status: Boolean) {
                internetConnectionStatus = status
                RxBus.publish(RxEvent.InternetChanged(status))
            }

            override fun onSwitchSingleDualScreenMode() {
                // The screen mode toggle runs on the main thread.
                Handler(Looper.getMainLooper()).post {
                    toggleSingleScreenMode()
                }
            }

            override fun onSmartControllerConfigChanged(config: String?, cmdConfig: String?) {
                SMCLog.d("App", "onSmartControllerConfigChanged $config \n $cmdConfig")
                // The first config creates and starts a controller, and later configs restart that
                // same instance.
                if (getSmartController() == null) {
                    setSmartController(SmartController())
                    getSmartController()?.start(config, cmdConfig)
                } else {
                    getSmartController()?.restart(config, cmdConfig)
                }
            }

            override fun onBackgroundLinkageConfigChanged(config: String?) {
                SMCLog.d("App", "onBackgroudLinkageConfigChanged $config")
                // The lock is the callback object itself. It serializes concurrent binder calls so
                // that only one controller is ever created.
                synchronized(this) {
                    if (getBackgroundLinkageController() == null) {
                        val controller = BackgroundLinkageController()
                        // The connection type and code come from the current app config, while
                        // only the config string comes from this callback.
                        controller.start(
                            getAppConfig().backgroundLinkageControllerConnectionType,
                            getAppConfig().backgroundLinkageControllerConnectionCode, config
                        )
                        setBackgroundLinkageController(controller)
                    } else {
                        getBackgroundLinkageController()?.restart(
                            getAppConfig().backgroundLinkageControllerConnectionType,
                            getAppConfig().backgroundLinkageControllerConnectionCode, config
                        )
                    }
                }
            }

            override fun onWebPlayerInit(show: Boolean) {
                SMCLog.d("App", "onWebPlayerInit: $show")
                // player đang ở màn cảm ứng → không hiện nút youtube nổi
                if (_playerPosition.value == 1) {
                    showFloatingYoutubeButton(false)
                    return
                }
                showFloatingYoutubeButton(show)
            }

            override fun onWebPlayerScreenIndexChanged(index: Int) {
                // Only index 0 hides the floating button. Other indices leave it as it is.
                if (index == 0) {
                    GlobalScope.launch {
                        withContext(Dispatchers.Main) {
                            showFloatingYoutubeButton(false)
                        }
                    }
                }
            }

            override fun onTouchScreenPlayerSizeChanged(maximized: Boolean) {
                // Only shrinking the touch-screen player resets the screen saver timer.
                if (!maximized) {
                    resetScreenSaverTimer()
                }
            }

            override fun onAlert(enable: Boolean, type: Int) {
                SMCLog.debug("onAlert: $enable, $type")
                isAlerting = enable
                // Turning an alert on forces navigation to the home fragment. Turning it off does
                // not navigate anywhere.
                if (enable) {
                    RxBus.publish(RxEvent.EventNavFragment(R.id.homeFragment))
                }
            }

            override fun onAlertMessage(message: String?) {
                // Null or empty messages are dropped. The alert is shown on the main dispatcher.
                if (!message.isNullOrEmpty()) {
                    GlobalScope.launch(Dispatchers.Main) {
                        showAlert(message)
                    }
                }
            }

            override fun onCaptureScreenRequest(outPath: String?) {
                if (outPath.isNullOrEmpty()) {
                    return
                }
                try {
                    // Any Throwable from the capture is logged, so a failed capture does not
                    // propagate into the binder call.
                    ProjectionCapture.capture(MyApp.getInstance(), outPath)
                } catch (e: Throwable) {
                    SMCLog.e("App", "chụp màn qua chiếu màn lỗi: ${e.message}")
                }
            }

            override fun onShowScoringWebviewAds() {
                SMCLog.debug("onShowScoringWebviewAds called")
                AdsManager.getInstance().showScoringWebviewAds()
            }

            override fun onLogoBarChanged() {}

            override fun onVideoLanServerChanged() {}
        }

    // IMediaPlayerCallback via Binder
    private val mediaPlayerCallback: IMediaPlayerCallback.Stub =
        object : IMediaPlayerCallback.Stub() {
            override fun onPlaylistChanged(playlistId: Int) {
                SMCLog.debug("onPlaylistChanged: playlist id: $playlistId")
                this@OKtv.reloadPlaylist(playlistId)
            }

            override fun onPlayerInfoChanged(
                playerId: Int,
                mediaPlayerInfo: MediaPlayerInfo?,
                what: String?
            ) {
                // Only player 0 updates the shared player info and overlays. Info from other
                // players is ignored.
                when (playerId) {
                    0 -> {
                        getInstance().setMediaPlayerInfo(mediaPlayerInfo)
                        if (what == "pitch") {
                            SMCLog.debug("onPlayerInfoChanged - pitch: ${mediaPlayerInfo?.pitch})")
                        }
                        RxBus.publish(
                            RxEvent.GarrifenPlayerEvent(
                                playerId, 2,
                                1, mediaPlayerInfo, what
                            )
                        )

                        // Hiển thị overlay trên video
                        if (what == "volume_up") {
                            PresentManager.showIcon(
                                5,
                                mediaPlayerInfo?.volume.toString()
                            )
                        } else if (what == "volume_down") {
                            PresentManager.showIcon(
                                4,
                                mediaPlayerInfo?.volume.toString()
                            )
                        } else if (what == "channel") {
                            // audioChannel 0 gives icon 6 with the vocal label. Any other channel,
                            // or missing info, gives icon 7 with the singer label.
                            val iconCode =
                                if (mediaPlayerInfo != null && mediaPlayerInfo.audioChannel == 0) {
                                    6
                                } else {
                                    7
                                }
                            val msg =
                                if (iconCode == 6) str(R.string.vocal) else str(
                                    R.string.singer
                                )
                            PresentManager.showIcon(iconCode, msg)
                        }
                    }
                }
            }

            override fun onPlayerStateChanged(playerId: Int, state: Int) {
                SMCLog.d("App", "onPlayerStateChanged: playerId: $playerId, state: $state")
                // Player 0 records its state first and then handles it. Player 1 only forwards
                // states 2 and 4.
                when (playerId) {
                    0 -> {
                        setCurrentMainPlayerState(state)
                        when (state) {
                            1 -> {  // preparing
                                reloadCurrentMediaInfo()
                                SMCLog.d("App", "PLAYER_STATE_PREPARING, _currentMediaInfo type: ${_currentMediaInfo.value?.type}")
                                PresentManager.showLoading(true, str(R.string.preparing_song), 135_000L)
                            }

                            2 -> {  // ready
                                getInstance().setMediaPlayerInfo(getMediaService()?.getMediaPlayerInfo())
                                SMCLog.debug("showBannerFullScreenAds PLAYER_STATE_READY isAutoPlay ${isAutoPlay()}")
                                showBannerFullScreenAds(isAutoPlay())
                                // This is set on every ready event, and is true only when the
                                // track is not autoplay.
                                isRequestedSingNow = !isAutoPlay()
                                if (isRequestedSingNow) {
                                    val currentMedia = getMediaService()?.getCurrentMedia()
                                    if (currentMedia != null) {
                                        SMCLog.d("App", "PLAYER_STATE_READY -> start playing ${currentMedia.name}")
                                    }
                                }
                                PresentManager.showLoading(false)

                                // thiết lập cho smartcontroller
                                this@OKtv.getCurrentMediaInfo().value?.let {
                                    this@OKtv.sendSmartControllerCmdByMediaInfo(it)
                                    val finalDuration = getDurationPlayer()
                                    SMCLog.d(
                                        "App",
                                        "onPlayerStateChanged: READY type: " + it.type +
                                            ", location: " + it.location + ", duration: " + finalDuration
                                    )
                                }

                                if (getPlayerPosition().value == 1) {
                                    // A pending seek applies only while the player is on the touch
                                    // screen. It is consumed once and then reset to 0, so a later
                                    // ready does not seek again.
                                    if (getPlayerPendingSeekPostion() > 0) {  // has postion to seek when player almost ready for playing
                                        SMCLog.d("App", "PLAYER_STATE_READY -> PLAYER_POSITION_TOUCHSCREEN - resume at ${getPlayerPendingSeekPostion()}")
                                        playerSeekTo(getPlayerPendingSeekPostion())
                                        // reset position
                                        setPlayerPendingSeekPostion(0)
                                    }
                                }
                                // Hiện quảng cáo khi video thật bắt đầu play
                                val media = this@OKtv.getCurrentMediaInfo().value
                                // In-song and scoring ads are enabled only for tracks whose
                                // isAutoPlay is not 1. States 3 and 4 switch them off again.
                                if (media != null && media.isAutoPlay != 1) {  // not in autoplay
                                    AdsManager.getInstance().showInSongBanner(true)
                                    AdsManager.getInstance().showScoringAds(true)
                                }
                                // While a sing ad is showing for a directly requested song,
                                // playback is paused right after it becomes ready.
                                if (isShowingSingAd(this@OKtv) && !isAutoPlay()) {  // is directly request sing song!
                                    this@OKtv.pauseMediaService()
                                }

                                // Canvas party: bài đang phát + theo dõi progress
                                this@OKtv.postCanvasAction(readyCanvasAction(this@OKtv))

                                // The progress watch is started on ready (2) and started (6), and
                                // stopped on ended (4) and paused (5).
                                this@OKtv.startCanvasProgressWatch()
                            }

                            3 -> {  // completed
                                AdsManager.getInstance().trackAdsCompleted()
                                reloadCurrentMediaInfo()
                                PresentManager.showLoading(false)
                                RxBus.publish(RxEvent.PlayerCompletedForSeekBar())
                                sendSmartControllerCmdBright()
                                AdsManager.getInstance().showInSongBanner(false)
                                AdsManager.getInstance().showScoringAds(false)
                            }

                            4 -> {  // ended
                                RxBus.publish(RxEvent.GarrifenPlayerEvent(playerId, state))
                                reloadCurrentMediaInfo()
                                PresentManager.showLoading(false)
                                SMCLog.debug("PLAYER_STATE_ENDED getAutoplaySongs().isEmpty(): ${getAutoplaySongs().isEmpty()}")
                                // Không có bài autoplay hoặc chưa gắn HDD → show quảng cáo full màn
                                if (getAutoplaySongs().isEmpty() || getHddRootPath().isEmpty()) {
                                    AdsManager.getInstance().showFullScreenAdsWhenUserNotSing()
                                }
                                AdsManager.getInstance().showInSongBanner(false)
                                AdsManager.getInstance().showScoringAds(false)
                                this@OKtv.stopCanvasProgressWatch()
                                // Canvas party: hết bài & hàng đợi trống
                                if (this@OKtv.isPlayQueueEmpty()) {
                                    this@OKtv.postCanvasAction(endedCanvasAction(this@OKtv))
                                }
                            }

                            5 -> {  // paused
                                PresentManager.showIcon(
                                    2,
                                    str(R.string.pause)
                                )
                                getInstance().setMediaPlayerInfo(getMediaService()?.getMediaPlayerInfo())
                                PresentManager.showLoading(false)
                                sendSmartControllerCmdBright()
                                this@OKtv.stopCanvasProgressWatch()
                            }

                            6 -> {  // started
                                PresentManager.showIcon(
                                    3,
                                    str(R.string.play)
                                )
                                getInstance().setMediaPlayerInfo(getMediaService()?.getMediaPlayerInfo())
                                PresentManager.showLoading(false)
                                // Trường hợp mở app, chưa có vào bài => ko có dữ liệu
                                getCurrentMediaInfo().value?.let {
                                    sendSmartControllerCmdByMediaInfo(it)
                                }
                                this@OKtv.startCanvasProgressWatch()
                            }

                            7 -> {
                                reloadPlaylist()
                                try {
                                    // The current info is replayed through this callback's own
                                    // handler with an empty "what", so no overlay icon is shown.
                                    // Failures are ignored.
                                    onPlayerInfoChanged(0, getMediaService()?.getMediaPlayerInfo(), "")
                                } catch (e: Exception) {
                                }
                                PresentManager.showLoading(false)
                                if (this@OKtv.isPlayQueueEmpty()) {
                                    this@OKtv.postCanvasAction(endedCanvasAction(this@OKtv))
                                }
                            }

                            9 -> {  // loading
                                reloadCurrentMediaInfo()
                                PresentManager.showLoading(true, str(R.string.loading_song), 45_000L)
                            }

                            10 -> {  // replaying
                                PresentManager.showIcon(
                                    8,
                                    str(R.string.replay)
                                )
                                PresentManager.showLoading(false)
                            }

                            11 -> {  // nexting
                                PresentManager.showIcon(
                                    1,
                                    str(R.string.next)
                                )
                                PresentManager.showLoading(false)
                                PresentManager.hideInSongWebViewAds()
                            }

                            12 -> {  // score ready
                                SMCLog.d("App", "PLAYER_STATE_SCORE_READY, is autoplay: " + isAutoPlay() + ", _currentMediaInfo type: " + _currentMediaInfo.value?.name)
                                if (!isAutoPlay()) {
                                    AdsManager.getInstance().increaseAdSingCount(getDurationPlayer())
                                }
                            }

                            else -> {
                                // State 8 also reloads the media info. Every other unlisted state
                                // only hides the loading overlay.
                                if (state == 8) {
                                    reloadCurrentMediaInfo()
                                }
                                PresentManager.showLoading(false)
                            }
                        }
                        RxBus.publish(RxEvent.GarrifenPlayerEvent(playerId, state))
                    }

                    1 -> {
                        if (state == 2 || state == 4) {
                            RxBus.publish(RxEvent.GarrifenPlayerEvent(playerId, state))
                        }
                    }
                }
            }

            override fun onError(playerId: Int, errorCode: Int, message: String, data: String) {
                SMCLog.e("App", "Player on error: player id: $playerId, code: $errorCode, message: $message, data: $data")
                when (errorCode) {
                    404 -> { // local source is not found!
                        val mediaInfo = Gson().fromJson(data, MediaInfo::class.java)
                        val msg = String.format(
                            str(R.string.error_msg_local_file_not_found),
                            mediaInfo.name
                        )
                        this@OKtv.showAlert(msg)
                    }

                    409 -> { // local HDD source is not found!
                        val mediaInfo =
                            try {
                                Gson().fromJson(data, MediaInfo::class.java)
                            } catch (e: Exception) {
                                null
                            }
                        val msg = String.format(
                            str(R.string.error_msg_hdd_unavailable),
                            mediaInfo?.name ?: ""
                        )
                        this@OKtv.showAlert(msg)
                    }

                    500 -> { // other error
                        this@OKtv.showAlert("Media player[$playerId] unknown error: $message, data: $data")
                    }
                }

            }

        }

    private val csDownloadSongCallback: ICSDownloadSongCallback.Stub = object :
        ICSDownloadSongCallback.Stub() {
        // The RxBus events use progress -1 plus a final code on every terminal path: 1 completed,
        // 3 error, 4 cancel. Code 2 marks an in-progress update that carries the clamped
        // percentage.
        override fun onDownloadProgressChanged(jsonSong: String, percentage: Int) {
            val song = Gson().fromJson(jsonSong, Song::class.java)
            // Negative percentages are clamped to 0. For example, -5 is reported as 0.
            val progress = if (percentage < 0) 0 else percentage
            // The read-modify-write runs under the LiveData's monitor, so concurrent binder
            // callbacks build their lists one at a time.
            var list = synchronized(_downloadingSongs) {
                var list: MutableList<MediaInfo>? = _downloadingSongs.value?.toMutableList() ?: mutableListOf()
                val media = song.toMediaInfo()
                media.downloadProgress = progress
                _downloadingSongs.value?.let { subs ->
                    val index = subs.indexOfFirst { it.id == media.id }
                    val tmpList = subs.toMutableList()
                    // A song that is already listed has its progress updated in place. A new song
                    // is appended to the end.
                    if (index > -1) {
                        tmpList[index].downloadProgress = progress
                    } else {
                        tmpList.add(media)
                    }
                    list = tmpList
                }
                if (list == null) {
                    list = mutableListOf(song.toMediaInfo().apply { downloadProgress = progress })
                }
                return@synchronized list
            }
            list?.apply {
                _downloadingSongs.postValue(this)
                if (progress > -1) {
                    RxBus.publish(
                        RxEvent.SongDownloadProgressChangedEvent(
                            song.getId(),
                            progress,
                            2
                        )
                    )
                }
            }
        }

        override fun onDownloadError(songId: Int, songName: String, code: Int, mess: String?) {
            SMCLog.debug("download song error: id=$songId, code=$code, mess=$mess")
            removeDownloadingSongInList(songId)
            RxBus.publish(
                RxEvent.SongDownloadProgressChangedEvent(
                    songId,
                    -1,
                    3
                )
            )
            // Only the exact message "File not found" shows the save-to-HDD error. Any other
            // message, including null, shows the generic download error.
            when (mess) {
                "File not found" -> {
                    showAlert(str(R.string.save_song_to_hdd_error))
                }

                else -> {
                    showAlert(str(R.string.download_song_error))
                }
            }
        }

        override fun onDownloadCompleted(songId: Int) {
            SMCLog.debug("download song completed: id=$songId")
            // The id is appended under the lock without a duplicate check, so completing the same
            // song twice lists it twice.
            synchronized(_listSongDownloaded) {
                val list: MutableList<Int> = _listSongDownloaded.value?.toMutableList()
                    ?: mutableListOf()
                list.add(songId)
                _listSongDownloaded.postValue(list)
            }
            removeDownloadingSongInList(songId)
            RxBus.publish(
                RxEvent.SongDownloadProgressChangedEvent(
                    songId,
                    -1,
                    1
                )
            )
        }

        override fun onDownloadCancel(songId: Int) {
            SMCLog.debug("download song cancel: id=$songId")
            removeDownloadingSongInList(songId)
            RxBus.publish(
                RxEvent.SongDownloadProgressChangedEvent(
                    songId,
                    -1,
                    4
                )
            )
        }
    }

    private val csDownloadSingerImageCallback = singerImageDownloadCallback()

    private val mediaScreenMode = MediaScreenModeMemory()

    private var _isSwitchingPlayerToTouchScreen: NonNullMutableLiveData<Boolean> =
        NonNullMutableLiveData(false)
    private var isSwitchingPlayerToTouchScreen = _isSwitchingPlayerToTouchScreen
}
