package vn.garrifen.ktv

import android.content.Intent
import android.os.Handler
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.ref.WeakReference
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus
import org.slf4j.LoggerFactory
import vn.garrifen.common.SMCLog
import vn.garrifen.core.ICoreService
import vn.garrifen.core.ICoreServiceCallback
import vn.garrifen.core.IGameCallback
import vn.garrifen.core.IPathHddWriteCallback
import vn.garrifen.core.model.AppConfig
import vn.garrifen.core.model.MediaInfo
import vn.garrifen.core.model.MediaPlayerInfo
import vn.garrifen.core_service.media.CanvasAction
import vn.garrifen.player.IMediaPlayerCallback
import vn.garrifen.rx.RxBus
import vn.garrifen.rx.RxEvent

class OKtv {

    var playerListener: GarrifenPlayerListener? = null
    var currentAppEvent: AppEvent? = null

    // Media charge / free time
    @Volatile
    var isMediaCharge: Boolean = false

    @Volatile
    var mediaFreeTime: Int = 0

    private var appConfig: AppConfig = AppConfig()

    private var mediaPlayerInfo: MediaPlayerInfo? = null
    private var hddRootPath = ""
    var slideshowShowing = false
        internal set
    /**
     * Handler() binds to the Looper of the thread that creates OKtv, so that thread must have one.
     * Gesture handling and canvas actions run there.
     */
    private val handler = Handler()

    private val _playList = MutableLiveData<List<MediaInfo>>()//api new
    val playList: LiveData<List<MediaInfo>> = _playList

    private val _recentList = MutableLiveData<List<MediaInfo>>()//api new
    val recentList: LiveData<List<MediaInfo>> = _recentList

    // LiveData: thông báo để FloatingView hiển thị.
    val shekDebtToutMsg = MutableLiveData<ShekDebtToutMsg?>()

    var acceptVoiceCommandData: AcceptVoiceCommandData =
        AcceptVoiceCommandData.adapterData(false, "")

    /**
     * Seek commands counted by counterSeekArr.
     */
    val seekArr =
        listOf(Types.PlayerCommand.SEEK_AHEAD_5, Types.PlayerCommand.SEEK_BACK_5)

    // Lưu position sau mỗi [seekArrTimeSave] lần seek tiến/lùi.
    val seekArrTimeSave = 10

    var counterSeekArr = 0

    fun increaseCounterSeekArr() {
        counterSeekArr += 1
    }

    fun resetCounterSeekArr() {
        counterSeekArr = 0
    }

    /**
     * True only at exactly seekArrTimeSave, which is 10. Callers must reset after it, because at
     * 11 and beyond this stays false.
     */
    fun isCounterSeekArr(): Boolean {
        return counterSeekArr == seekArrTimeSave
    }

    /**
     * Returns false only when the core service is not ready. A failed read or parse is swallowed
     * and still returns true.
     */
    fun loadAppConfig(reload: Boolean): Boolean {
        if (isCoreServiceReady()) {
            try {
                val appConfigStr = coreService?.getLocalAppConfig(reload)
                val config = Gson().fromJson(appConfigStr, AppConfig::class.java)
                // A null or empty config string parses to null and keeps the previous appConfig,
                // whose language is then reapplied.
                if (config != null) {
                    this.appConfig = config
                }
                setLanguage(appConfig.language)
                // Cập nhật screen-fit mode
                try { ScreenFitContext.remember(MyApp.instance, appConfig.screenFit) } catch (_: Throwable) {}
                LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("load app config: $appConfig")
            } catch (e: Exception) {
            }
        } else {
            return false
        }

        return true
    }

    private fun loadHDDPath() {
        if (!isCoreServiceReady()) return
        try {
            // Empty string when the core reports no path.
            hddRootPath = this.coreService?.getHDDPath() ?: ""
            // The write path arrives asynchronously. HddChangeEvent is published only after it is
            // stored, and a null path keeps the old one.
            coreService?.getPathHddWrite(object : IPathHddWriteCallback.Stub() {
                override fun onPathHddWrite(path: String?) {
                    if (path != null) {
                        setHddWritePath(path)
                        RxBus.publish(RxEvent.HddChangeEvent())
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private var isWifiConnected = false
    private fun loadIsWifiConnected() {
        try {
            // A missing core counts as disconnected. The change event is published after the field
            // is updated, so subscribers read the new value.
            isWifiConnected = this.coreService?.isWifiConnected ?: false
            RxBus.publish(RxEvent.WifiConnectedChanged())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private var isEtherConnected = false
    private fun loadIsEtherConnected() {
        try {
            isEtherConnected = this.coreService?.isEtherConnected ?: false
            RxBus.publish(RxEvent.EtherConnectedChanged())
            LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("isEtherConnected: $isEtherConnected")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private var isHotspotEnable = false
    private fun loadIsHotspotEnable() {
        try {
            isHotspotEnable = this.coreService?.isHotspotEnable ?: false
            RxBus.publish(RxEvent.HotspotEnableChanged())
            LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("isHotspotEnable: $isHotspotEnable")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //crash test
    fun crashCoreService() {
        try {
            if (isCoreServiceReady()) {
                this.coreService?.crash()
            }
        } catch (e: Exception) {
        }
    }

    fun crashMediaService() {
        try {
            if (isMediaServiceReady()) {
                this.mediaService?.crash()
            }
        } catch (e: Exception) {
        }
    }

    fun crashApp() {
        throw RuntimeException("This is a demo crash for Ktv app")
    }

    @Synchronized
    fun bindCoreService() {
        try {
            if (coreServiceState == 0) {
                LoggerFactory.getLogger(SMCLog.formatTag("App"))
                    .debug("Binding to core service")
                // State 3 is set before bindService, so a repeated call while the bind is pending
                // takes the else branch instead of binding twice.
                coreServiceState = 3
                startCoreService()
                // Flags 0: without BIND_AUTO_CREATE this bind does not create the service on its
                // own.
                val result = getContext().bindService(
                    Intent(ICoreService::class.java.name).apply {
                        action = "coreservice"
                        `package` = getContext().packageName
                    },
                    conCoreService,
                    0
                )
                LoggerFactory.getLogger(SMCLog.formatTag("App"))
                    .debug("Service bind result: $result")
                startCheckingCoreServiceReadyState()
            } else {

                // Already bound or binding, so only the readiness checker is restarted.
                startCheckingCoreServiceReadyState()

                LoggerFactory.getLogger(SMCLog.formatTag("App"))
                    .debug("Binding to core service => already bound")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun unbindCoreService() {
        synchronized(this) {
            if (this.coreServiceState == 0) {
                LoggerFactory.getLogger(SMCLog.formatTag("App"))
                        .debug("unbindCoreService: Service already unbound => no need unbinding again")
                return
            }

            LoggerFactory.getLogger(SMCLog.formatTag("App"))
                .debug("unbinding core service")

            try {
                // State is reset below even when unbinding throws, so the next bindCoreService
                // starts from scratch.
                getContext().unbindService(conCoreService)
            } catch (e: Exception) {
                LoggerFactory.getLogger(SMCLog.formatTag("App"))
                    .error("Unbind service error: ${e.message}")
                SMCLog.printStackTrace(e)
            }
            // Reentrant: this thread already holds the same monitor.
            synchronized(this) {
                coreServiceState = 0

                _mediaServiceState.postValue(0)

                this.mediaService = null
            }
            // Reset so that the next media-ready signal after rebinding is applied again.
            mediaReadyGate.reset()

            // With start = false this only interrupts the checker thread and starts none.
            startCheckingCoreServiceReadyState(false)
        }
    }

    private var threadCheckingCoreService: Thread? = null
    @Synchronized
    private fun startCheckingCoreServiceReadyState(
        start: Boolean = true,
        timeOutChecking: Long = 30000
    ) {
        LoggerFactory.getLogger(SMCLog.formatTag("App"))
            .debug("startCheckingCoreServiceReadyState $start $timeOutChecking")

        if (start) {
            var timeOut = timeOutChecking.toLong()
            val sleepInterval = 200L

            // The previous checker is interrupted so only one polling thread runs per bind
            // attempt.
            threadCheckingCoreService?.let {
                if (!it.isInterrupted) {
                    try {
                        threadCheckingCoreService?.interrupt()
                    } catch (e: Exception) {

                    }
                }
            }

            threadCheckingCoreService = thread {
                LoggerFactory.getLogger(SMCLog.formatTag("App"))
                    .debug("Start CheckingCoreServiceReadyState")

                // Polls every 200 ms; with the default 30000 ms budget that is at most 150 rounds.
                while (!isCoreServiceReady() && timeOut > 0) {
                    try {

                        if (getCoreService() == null) {
                            LoggerFactory.getLogger(SMCLog.formatTag("App"))
                                .error("Error checking service ready: core service null")
                        } else {

                            var running = false

                            try {
                                // runBlocking keeps the suspend check on this worker thread, so
                                // the caller of bindCoreService is not blocked by it.
                                runBlocking {
                                    running = checkServiceReady(WeakReference(this@OKtv))
                                }
                            } catch (e: Exception) {
                                LoggerFactory.getLogger(SMCLog.formatTag("App"))
                                    .debug("error isServiceReady: ${e.message}")
                            }
                        }

                    } catch (e: Exception) {
                        LoggerFactory.getLogger(SMCLog.formatTag("App"))
                            .error("checking service ready error: ${e.message}")
                    }

                    if (isCoreServiceReady()) {
                        LoggerFactory.getLogger(SMCLog.formatTag("App"))
                            .debug("CheckingCoreServiceReadyState => Ready")

                        break
                    }

                    try {
                        timeOut -= sleepInterval
                        Thread.sleep(sleepInterval)
                    } catch (e: Exception) {
                        // An interrupt from a newer checker or from unbindCoreService ends the
                        // loop.
                        break
                    }
                }

                LoggerFactory.getLogger(SMCLog.formatTag("App"))
                    .debug("Exit CheckingCoreServiceReadyState: $timeOut => ${isCoreServiceReady()}")

                // Rebinds once the budget is spent; unbind followed by bind starts a fresh checker
                // through bindCoreService.
                if (timeOut <= 0) {
                    LoggerFactory.getLogger(SMCLog.formatTag("App"))
                        .error("CheckingCoreServiceReadyState => timeout")
                    unbindCoreService()
                    bindCoreService()
                }
            }
        } else {
            threadCheckingCoreService?.let {
                if (!it.isInterrupted) {
                    try {
                        threadCheckingCoreService?.interrupt()
                    } catch (e: Exception) {

                    }
                }
            }
        }
    }

    private val gameCallback = object : IGameCallback.Stub() {
        // A null payload is ignored.
        override fun onGameUpdate(p0: String?) {
            LoggerFactory.getLogger(SMCLog.formatTag("gameCallback")).debug("onGameUpdate $p0")
            p0?.let {
                val gameDataObj = Gson().fromJson(it, GameData::class.java)
                RxBus.publish(RxEvent.GameDataChanged(gameDataObj))
            }
        }

        override fun onGiftUpdate(p0: String?) {
        }
    }

    fun getGameCallback(): IGameCallback.Stub {
        return gameCallback
    }

    /**
     * Chắn việc áp dụng media service ready nhiều lần
     */
    private lateinit var mediaReadyGate: MediaReadyGate

    /**
     * Áp dụng media service ready từ core: lấy mediaService, đăng ký mediaPlayerCallback,
     * tải lại playlist và thông tin media hiện tại.
     */
    fun applyMediaServiceReady(source: String) {
        val core = coreService
        val coreReady = core != null
        // The gate lets one ready signal through per cycle, whether it comes from the callback or
        // from the poll; unbindCoreService resets it and a media drop reports to it through
        // onMediaDropped.
        if (!mediaReadyGate.tryApply(coreReady)) {
            LoggerFactory.getLogger(SMCLog.formatTag("App"))
                .debug("Media service ready ($source) — đã áp dụng hoặc coreService null (core=$coreReady), bỏ qua")
            return
        }
        LoggerFactory.getLogger(SMCLog.formatTag("App"))
            .debug("Media service ready !!!!! ($source)")
        try {
            // If core was null, this !! throws and the catch below reopens the gate through
            // applyFailed.
            val service = core!!.mediaService
            if (service == null) {
                LoggerFactory.getLogger(SMCLog.formatTag("App"))
                    .error(
                        "applyMediaServiceReady($source): Core trả mediaService null → chờ lần kế",
                    )
                // Reopens the gate so the next callback or poll can retry.
                mediaReadyGate.applyFailed()
                return
            }

            // Registered before mediaService is stored, so a failure here leaves mediaService
            // unchanged and the gate reopened.
            core.setMediaPlayerCallback(mediaPlayerCallback)

            this.mediaService = service

            _mediaServiceState.postValue(2)

            // Must follow the assignment above: reloadPlaylist posts nothing while mediaService is
            // null.
            reloadPlaylist()

            reloadCurrentMediaInfo()

            instance.mediaPlayerInfo = this.mediaService?.mediaPlayerInfo

            // Published last so subscribers receive the player info read just above.
            RxBus.publish(
                RxEvent.GarrifenPlayerEvent(
                    0,
                    2,
                    1,
                    instance.mediaPlayerInfo,
                    "ready",
                )
            )
        } catch (e: Exception) {
            LoggerFactory.getLogger(SMCLog.formatTag("App"))
                .error("applyMediaServiceReady($source) error: $e")
            mediaReadyGate.applyFailed()
        }
    }

    /**
     * Kiểm tra thủ công trạng thái media-service từ core; nếu core đã báo READY mà media
     * service chưa được áp dụng thì áp dụng qua poll và đăng ký lại [coreServiceCallback].
     *
     * Trả về true nếu core báo media đang ready.
     */
    fun pollMediaServiceReadyFromCore(): Boolean {
        val core = coreService ?: return false
        val ready = try {
            // A remote failure counts as not ready.
            core.isServiceReady(2)
        } catch (e: Exception) {
            LoggerFactory.getLogger(SMCLog.formatTag("App"))
                .error("pollMediaServiceReady error: $e")
            false
        }
        // Applies and re-registers only when the core reports ready but media has not been applied
        // here. The return value is the core's report, not whether applying succeeded.
        if (ready && !isMediaServiceReady()) {
            LoggerFactory.getLogger(SMCLog.formatTag("App"))
                .error("Core báo media READY nhưng callback chưa tới → áp dụng qua poll + đăng ký lại callback")
            applyMediaServiceReady("poll")
            reRegisterCoreCallback("poll")
        }
        return ready
    }

    /**
     * Đăng ký lại `coreServiceCallback` tới core, để phục hồi callback bị miss.
     */
    fun reRegisterCoreCallback(source: String) {
        try {
            coreService?.setCoreServiceCallback(coreServiceCallback)
            LoggerFactory.getLogger(SMCLog.formatTag("App"))
                .debug("reRegisterCoreCallback ($source)")
        } catch (e: Exception) {
            LoggerFactory.getLogger(SMCLog.formatTag("App"))
                .error("reRegisterCoreCallback($source) error: $e")
        }
    }

    private val coreServiceCallback: ICoreServiceCallback.Stub = object :  ICoreServiceCallback.Stub() {
        override fun onServiceReady(type: Int, isReady: Boolean) {
            LoggerFactory.getLogger(SMCLog.formatTag("onServiceReady"))
                .debug("onServiceReady: $type $isReady")
            when (type) {
                // Core readiness needs no handling in this callback.
                SERVICE_TYPE_CORE -> {}
                SERVICE_TYPE_MEDIA -> {
                    if (isReady) {
                        applyMediaServiceReady("callback")
                    } else {
                        // Reopens the gate so the next ready signal is applied again.
                        mediaReadyGate.onMediaDropped()
                        _mediaServiceState.postValue(SERVICE_UNBIND)
                    }
                }
            }
        }

        override fun onPowerOff(p0: Boolean) {
            LoggerFactory.getLogger(SMCLog.formatTag("S")).debug("OKtv onPowerOff $p0")
            MyApp.instance.garrifenPlayer.powerOff()
        }

        override fun onEqDataChanged(p0: String?, p1: IntArray?) {
            FileHelper.saveListFrequencyLabel(listFrequencyLabel = p0)
        }

        override fun onDisplayDataChanged(p0: String?, p1: IntArray?) {
            FileHelper.saveListDisplayLabel(listDisplayLabel = p0)
        }

        override fun onEthernetConnected(isConnected: Boolean, message: String?) {
            isEtherConnected = isConnected
            LoggerFactory.getLogger(SMCLog.formatTag("onEther"))
                .debug("onEthernetConnected: $isConnected => $message")
            RxBus.publish(RxEvent.EtherConnectedChanged())
        }

        override fun onHotspotEnableChanged(p0: Boolean) {
            isHotspotEnable = p0
            LoggerFactory.getLogger(SMCLog.formatTag("onHotspot"))
                .debug("onHotspotEnableChanged: $p0")
            RxBus.publish(RxEvent.HotspotEnableChanged())
        }

        override fun onWifiConnected(isConnected: Boolean, message: String?) {
            isWifiConnected = isConnected
            LoggerFactory.getLogger(SMCLog.formatTag("onWifiConnected"))
                .debug("onWifiConnected: $isConnected => $message")
            RxBus.publish(RxEvent.WifiConnectedChanged())
        }

        override fun onHDDMessage(message: String?) {
            LoggerFactory.getLogger(SMCLog.formatTag("onHDDMessage")).debug("message: $message")
            try {

                if (!isCoreServiceReady()) return
                hddRootPath = this@OKtv.coreService?.getHDDPath() ?: ""

                coreService?.getPathHddWrite(object: IPathHddWriteCallback.Stub() {
                    override fun onPathHddWrite(p0: String?) {
                        if (p0 != null) {
                            setHddWritePath(p0)
                            RxBus.publish(RxEvent.HddChangeEvent())
                        }
                    }

                })

            } catch (e: Exception) {

            }
        }

        override fun SetBannerStatus(p0: Boolean) {
            LoggerFactory.getLogger(SMCLog.formatTag("S")).debug("SetBannerStatus: $p0")
            WebManagerController.getInstance().setLogoStatus(p0)
        }

        override fun onRequestCASStatus(p0: Boolean, p1: String?) {
            LoggerFactory.getLogger(SMCLog.formatTag("S")).debug("onRequestCASStatus $p0 $p1 ")
            val intentToSend = Intent()
            with(intentToSend) {
                action = "MMW.DiavigoKTV.Request.CASStatus"
                addCategory(Intent.CATEGORY_DEFAULT)
                putExtra("KEY_CAS_STATUS", p0)
                putExtra("KEY_CAS_EXPIRED_TIME", p1)
            }
            MyApp.instance.sendBroadcast(intentToSend)
        }

        override fun sendGesture(arc: Float, command: Int, type: String?) {
            LoggerFactory.getLogger(SMCLog.formatTag("sendGesture")).debug("$command -- $type")

            // Binder callbacks arrive off the handler thread. The work is posted so that
            // currentAppEvent and the bus posts change on that thread only.
            instance
                .handler
                .post {

                    // A stale gesture event is dropped before the new one replaces it.
                    if (currentAppEvent != null && currentAppEvent!!.appCode == Constants.APP_CODE.KEY_EVENT_GESTURE) {
                        currentAppEvent = null
                    }

                    // A numeric type gives an event with the gesture name and the accuracy
                    // formatted with "0.00". A null or non-numeric type falls back to the
                    // command-only event.
                    val probAccuracy = type?.toDoubleOrNull()


                    val event: AppEvent =
                        if (probAccuracy != null)
                            AppEvent(
                                Constants.APP_CODE.KEY_EVENT_GESTURE,
                                "Fling",
                                " ${Types.Gesture(command).name}",
                                getNumber(probAccuracy, "0.00")
                            )
                        else AppEvent(Constants.APP_CODE.KEY_EVENT_GESTURE, "Fling", command)

                    currentAppEvent = event

                    RxBus.publish(RxEvent.EventOKTVReceived(event))


                    EventBus.getDefault().post(event)

                    // The event just posted is also cleared from sticky storage, so no stale copy
                    // reaches later subscribers.
                    EventBus.getDefault().removeStickyEvent(event)

                    //GestureEvent command : (0 => 7 dây) (1 => 9 dây)
                    EventBus.getDefault()
                        .postSticky(
                            GestureEvent(
                                appConfig.command_gesture,
                                command,
                                arc.toInt()
                            )
                        )

                    // gestureId repeats command.
                    handleSendGesture(
                        command,
                        mediaService,
                        appConfig.command_gesture,
                        type,
                        gestureId = command
                    )
                }
        }


        override fun onAudioDataChanged(p0: String?, p1: Boolean, p2: Boolean) {

            FileHelper.saveVolumeAudioCo(
                p1,
                p2,
                Gson().fromJson(p0, object : TypeToken<List<Int>>() {}.type)
            )
            RxBus.publish(RxEvent.AudioDataChanged())
        }

        override fun on2Key220TypeChanged(p0: String?) {
            LoggerFactory.getLogger(SMCLog.formatTag("2key")).debug("on2Key220TypeChanged $p0")
            // Only the exact string "220" counts; null or any other text stores false.
            FileHelper.saveStatus2Key220VoltageStartedUp(p0 == "220")
        }

        override fun on2KeyLanguagechanged(p0: String?) {
            LoggerFactory.getLogger(SMCLog.formatTag("2key")).debug("on2KeyLanguagechanged $p0")
            val event = AppEvent(
                Constants.APP_CODE.KEY_EVENT_LANGUAGE_2_KEY,
                "",
                when (p0) {
                    Constants.LOCALE.ENGLISH_CODE -> 1
                    Constants.LOCALE.CHINESE_CODE -> 2
                    Constants.LOCALE.KOREAN_CODE -> 3
                    Constants.LOCALE.JAPANESE_CODE -> 4
                    Constants.LOCALE.FRENCH_CODE -> 5
                    Constants.LOCALE.THAI_CODE -> 6
                    Constants.LOCALE.MALAY_CODE -> 7
                    Constants.LOCALE.HAWAII_CODE -> 8
                    else -> 0
                }
            )
            currentAppEvent = event
            EventBus.getDefault().post(event)
            EventBus.getDefault().removeStickyEvent(event)
        }

        override fun on2KeyActionDown(p0: Int) {
            LoggerFactory.getLogger(SMCLog.formatTag("2key")).debug("on2KeyActionDown: $p0")
                    // Key code 3 is handled apart: voice command acceptance is cleared and a
                    // language-key event with no value is posted. Every other code goes out as a
                    // 2-key event carrying p0.
                    if (p0 == 3) {
                        acceptVoiceCommandData = AcceptVoiceCommandData.adapterData(false, "")

                        seReplaceVoiceIn(false)

                        val event = AppEvent(
                            Constants.APP_CODE.KEY_EVENT_LANGUAGE_2_KEY,
                            "Fling"
                        )
                        currentAppEvent = event
                        EventBus.getDefault().post(event)
                        EventBus.getDefault().removeStickyEvent(event)

                        //FLAG_SOME_BUTTON_DOWN
                        RxBus.publish(RxEvent.FocusOKtvEvent(2))

                        RxBus.publish(
                                RxEvent.EventOKTVReceived(
                                        event
                                )
                        )
                    } else {
                        val event = AppEvent(
                            Constants.APP_CODE.KEY_EVENT_2_KEY,
                            "Fling",
                            p0
                        )
                        currentAppEvent = event
                        EventBus.getDefault().post(event)
                        EventBus.getDefault().removeStickyEvent(event)

                        RxBus.publish(
                            RxEvent.EventOKTVReceived(
                                event
                            )
                        )
                    }
        }

        override fun on2KeyLongPressed() {
        }

        override fun onKaraServiceCrashed() {
            LoggerFactory.getLogger(SMCLog.formatTag("onKaraServiceCrashed")).debug("onKaraServiceCrashed")

            dashboardViewModel.showSupportContent(getContext(), true)

            var count = 0

            try {
                threadCheckingCoreService?.let {
                    try {
                        it.interrupt()
                    } catch (e: Exception) {

                    }
                }

                // Takes the checker slot, so unbindCoreService and bindCoreService treat this
                // thread as the current checker.
                threadCheckingCoreService = thread {
                    LoggerFactory.getLogger(SMCLog.formatTag("onKaraServiceCrashed")).debug("bindCoreService")
                    // Unbinds and rebinds every 400 ms while the core is not ready and the media
                    // binder is either absent or still answers ping. A dead media binder ends the
                    // loop, and the count bound keeps the counter from overflowing Int.
                    while (!isCoreServiceReady() && (mediaService==null || mediaService!!.asBinder().pingBinder()) && count < Int.MAX_VALUE) {
                        count += 1
                        LoggerFactory.getLogger(SMCLog.formatTag("onKaraServiceCrashed")).debug("bindCoreService $count")

                        unbindCoreService()
                        bindCoreService()

                        try {
                            Thread.sleep(400)
                        } catch (e: Exception) {
                            break
                        }
                    }

                    // Hides the support content shown at the start, whether the loop ended by
                    // readiness, a dead media binder or an interrupted sleep.
                    dashboardViewModel.showSupportContent(getContext(), false)
                }

            } catch (e: Exception) {
                LoggerFactory.getLogger(SMCLog.formatTag("onKaraServiceCrashed")).error(e.toString())
            }

        }

        override fun onKaraServiceReady() {
            LoggerFactory.getLogger(SMCLog.formatTag("onKaraServiceReady")).debug("onKaraServiceReady")

            dashboardViewModel.showSupportContent(getContext(), false)
        }

    }

    fun getCoreServiceCallback(): ICoreServiceCallback.Stub {
        return coreServiceCallback
    }

    private val mediaPlayerCallback = object : IMediaPlayerCallback.Stub() {
        override fun onRequestMediaPath(type: Int, extra: String?, path: String?) {
            LoggerFactory.getLogger(SMCLog.formatTag("onRequestMediaPath"))
                .debug("onRequestMediaPath $type $extra $path")
            // A null path is ignored for both media types.
            if (path == null) return
            if (type == SMCConst.MEDIA_VIDEO_TYPE) {
                LocalHelper.updatePathVideo(extra, path)
                PlayerFactory.getPlayerInstance().url = path
            } else if (type == SMCConst.MEDIA_AUDIO_TYPE) {
                LocalHelper.updatePathAudio(extra, path)
                // The audio path is stored even when noModel is null; only the model update is
                // skipped.
                if (noModel != null) {
                    noModel?.updateAudioPath(path)
                }
            }

        }

        override fun onRequestTransferMedia(
            type: Int,
            uuidOfRequest: String?,
            mediaResource: String?,
            query: String?,
            qualityStr: String?,
            description: String?
        ) {
            LoggerFactory.getLogger(SMCLog.formatTag("onRequestTransferMedia")).debug("mediaResource $mediaResource query $query")
        }

        override fun reviceCommand(p0: String?) {
            LoggerFactory.getLogger(SMCLog.formatTag("S")).debug("reviceCommand")
            WebManagerController.getInstance().sendCommandWeb(p0)
        }

        override fun onChangeVideoPosition(p0: Int, p1: Int, p2: Int, p3: Int) {
            LoggerFactory.getLogger(SMCLog.formatTag("onChangeVideoPosition")).debug("onChangeVideoPosition")
        }

        override fun reviceToast(p0: Int) {
            LoggerFactory.getLogger(SMCLog.formatTag("reviceToast")).debug("reviceToast $p0")
            MyApp.instance.sniperDashBoard?.handlerShowToast(p0 != 0)
            AppLaunch.handConfigLightning()
            NetworkUtils.checkStateWifi(MyApp.instance.netWorkListenerWifi)
        }

        override fun sendToLocal(command: Int, info: String?) {
            try {
                LoggerFactory.getLogger(SMCLog.formatTag("sendToLocal")).debug("sendToLocal $command $info")
                when (command) {
                    BaseConstant.ACTION_SHOW_MIC_SOUND -> {
                        val data = Gson().fromJson(info, MicStateView::class.java)
                        MyApp.instance.sniperDashBoard?.handerShowMicState(data)
                    }
                    BaseConstant.ACTION_SHOW_STREAM_CONCERT -> {
                        val data = Gson().fromJson(info, ChargeModel::class.java)
                        MyApp.instance.showBillingPage(data)
                    }
                    BaseConstant.ACTION_SEND_COIN_SERVER -> {
                        val event = AppEvent(
                            Constants.APP_CODE.KEY_EVENT_COIN_HTTP,
                            info
                        )
                        currentAppEvent = event
                        EventBus.getDefault().post(event)
                        EventBus.getDefault().removeStickyEvent(event)
                    }
                    BaseConstant.ACTION_BLUETOOTH -> {
                        val data = Gson().fromJson(info, BluetoothNotify::class.java)
                        MyApp.instance.sniperDashBoard?.handleShowBluetoothView(data)
                        // Thông báo bluetooth loại 2 => cập nhật hoặc gỡ sticky BluetoothStatusEvent
                        if (data != null && data.type == 2) {
                            if (data.status == null) {
                                EventBus.getDefault().removeStickyEvent(BluetoothStatusEvent(data.type))
                            } else {
                                EventBus.getDefault().postSticky(BluetoothStatusEvent(data.status))
                            }
                        }
                    }
                    BaseConstant.ACTION_MODIFIED_TABLET -> {
                        MyApp.instance.sniperDashBoard?.handlerShowModified()
                    }
                    BaseConstant.SYNC_NAME_DISK -> {
                        synSongHelper.syncFileToDisk(info)
                    }
                    BaseConstant.CHARGE_START -> {
                        // Order: isolated service first, then playback stops, then the charging
                        // popup and the pay counter.
                        startIsolatedService()

                        mediaService?.stopPlayer()

                        MyApp.instance.floatingBiggerFragment.handlePopupChargingView(true)

                        registerCountPayStart()
                    }
                    BaseConstant.CHARGE_END -> {
                        stopIsolatedService()

                        MyApp.instance.floatingBiggerFragment.handlePopupChargingView(false)
                    }
                    // Media charge / free time. Flag = info == "1".
                    BaseConstant.COMMAND_MEDIA_CHARGE -> {
                        // Only "1" turns charging on; null or any other text turns it off.
                        isMediaCharge = info == "1"
                    }
                    BaseConstant.COMMAND_MEDIA_FREE_TIME -> {
                        // Null or non-numeric info becomes 0. The notice is spoken only when the
                        // value is exactly 5, so a jump from 6 straight to 4 stays silent.
                        mediaFreeTime = info?.toIntOrNull() ?: 0
                        val freeTimeEndsOn = 5
                        if (mediaFreeTime == freeTimeEndsOn) {
                            Speaker.speak(R.string.sound_free_time_ended, diskNumber = 1, interruptCurrent = true)
                        }
                    }
                    BaseConstant.COMMAND_ACCUMULATIVE_SHEK -> {
                        // Cập nhật LiveData shekDebtToutMsg với info nhận được.
                        try {
                            // A null model throws inside this try and is only logged, and the
                            // LiveData is not updated then. postValue is used because this runs on
                            // a binder thread.
                            val model = Gson().fromJson(info, ShekDebtToutModel::class.java)
                            instance.shekDebtToutMsg.postValue(
                                ShekDebtToutMsg(
                                    info = info.orEmpty(),
                                    isKokatta = model.isKokattaAccumulate,
                                )
                            )
                        } catch (e: Exception) {
                            LoggerFactory.getLogger(SMCLog.formatTag("ACCUMULATIVE_SHEK"))
                                .error("parse error: ${e.message}")
                        }
                    }
                }
            } catch (e: Exception) {}
        }
    }

    fun getMediaPlayerCallback(): IMediaPlayerCallback.Stub {
        return mediaPlayerCallback
    }

    /**
     * -1 (the default), or any id other than 0 and 1, reloads both lists. postValue is used
     * because callers may be on binder threads.
     */
    private fun reloadPlaylist(playlistId: Int = -1) {//api new
        LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("reloadPlaylist: $playlistId")
        when (playlistId) {
            0 -> {
                synchronized(_playList) {
                    if (this.mediaService != null) {
                        LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("reloadPlaylist: $playlistId => post")
                        try {
                            _playList.postValue(this.mediaService!!.playlist)
                        } catch (e: Exception) {
                        }
                    }
                }

            }
            1 -> {
                synchronized(_recentList) {
                    if (this.mediaService != null) {
                        LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("reloadPlaylist: $playlistId => post")
                        try {
                            _recentList.postValue(this.mediaService!!.recentPlaylist)
                        } catch (e: Exception) {
                        }
                    }
                }
            }
            else -> {
                reloadPlaylist(0)
                reloadPlaylist(1)
            }
        }
    }
    //api new
    fun getMediaIndexInPlaylist(id: String, type: Int, playlistId:Int = 0): Int {//0: Playlist, 1: Recent playlist
        // Returns the index of the first match, or -1 when nothing matches or the list has no
        // value yet. value only reflects posts already delivered to the main thread, so it can lag
        // a pending reload.
        var index = -1

        when (playlistId) {
            0 -> {
                synchronized(_playList) {
                    // Types 6 and 8 match on type plus extra, case-sensitive; every other type
                    // defers to equalsTo.
                    _playList.value?.forEachIndexed { i, mediaInfo ->
                        if (when (type) {
                                in listOf(6, 8) ->
                                    mediaInfo.type == type && mediaInfo.extra.equals(id, false)
                                else -> {
                                    mediaInfo.equalsTo(id, type)
                                }
                            }) {

                            index = i

                            return index
                        }

                    }
                }
            }
            else -> {
                // Any playlistId other than 0 searches the recent list.
                synchronized(_recentList) {
                    _recentList.value?.forEachIndexed { i, mediaInfo ->
                        if (when (type) {
                                in listOf(6, 8) ->
                                    mediaInfo.type == type && mediaInfo.extra.equals(id, false)
                                else -> {
                                    mediaInfo.equalsTo(id, type)
                                }
                            }) {

                            index = i

                            return index
                        }

                    }
                }
            }
        }

        return index
    }

    private fun postCanvasAction(compute: () -> CanvasAction) {
        handler.post {
            // compute runs on the handler thread when the post is dispatched, not on the caller's
            // thread.
            val action = compute()
            applyCanvasAction(action)
        }
    }

    private fun applyCanvasAction(a: CanvasAction) {
        // Only SHOW and HIDE change slideshowShowing; other actions are ignored.
        when (a) {
            CanvasAction.SHOW -> {
                slideshowShowing = true
                PresentManager.showSlideshow(1000L)
            }
            CanvasAction.HIDE -> {
                slideshowShowing = false
                PresentManager.hideSlideshow(1000L)
            }
            else -> {}
        }
    }

}
