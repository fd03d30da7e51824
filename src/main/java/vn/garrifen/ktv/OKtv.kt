/*
 * Keeps one process-wide OKtv that binds the app to a remote core service, gets the media player
 * service through it, and turns their Binder callbacks into LiveData values and RxBus events for
 * the UI. Control runs from bindCoreService through coreServiceConnection to a polling thread and
 * coreServiceCallback. When the core reports ready, coreServiceState moves to 2 and
 * onCoreServiceReady reloads paths and network state. Media readiness arrives separately through
 * applyMediaServiceReady, which mediaReadyGate lets through once per core lifetime. Most public
 * methods check readiness, forward one remote call and report a 101 or 400 error to the caller's
 * callback instead of throwing, so init() must run first and nearly every call needs the core
 * ready.
 */
package vn.garrifen.ktv

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import android.os.SystemClock
import android.util.Log
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.io.File
import java.lang.ref.WeakReference
import java.lang.reflect.Type
import java.util.Date
import java.util.Properties
import kotlin.concurrent.thread
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.slf4j.LoggerFactory
import vn.garrifen.common.FileHelper
import vn.garrifen.common.LocaleManager
import vn.garrifen.common.NonNullMutableLiveData
import vn.garrifen.common.SMCLog
import vn.garrifen.common.StorageInfo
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
import vn.garrifen.core.ServiceHelper
import vn.garrifen.core.getPref
import vn.garrifen.core.model.AppConfig
import vn.garrifen.core.model.AppInstall
import vn.garrifen.core.model.AppVersion
import vn.garrifen.core.model.GameState
import vn.garrifen.core.model.LanServerConfig
import vn.garrifen.core.model.LanguageCountSong
import vn.garrifen.core.model.MediaInfo
import vn.garrifen.core.model.MediaPlayerInfo
import vn.garrifen.core.model.MixCloud
import vn.garrifen.core.model.SoundCloud
import vn.garrifen.core.model.USBFile
import vn.garrifen.core.model.Youtube
import vn.garrifen.core.removePref
import vn.garrifen.core.savePref
import vn.garrifen.core_service.ConfigReapply
import vn.garrifen.core_service.media.CanvasAction
import vn.garrifen.core_service.media.CanvasVisibilityRule
import vn.garrifen.db.ICoreServiceDbCategoriesCallback
import vn.garrifen.db.ICoreServiceDbLanguagesCallback
import vn.garrifen.db.ICoreServiceDbSingersCallback
import vn.garrifen.db.ICoreServiceDbSongsCallback
import vn.garrifen.db.model.Category
import vn.garrifen.db.model.Language
import vn.garrifen.db.model.Singer
import vn.garrifen.db.model.Song
import vn.garrifen.ktv.ads.AdsManager
import vn.garrifen.ktv.ads.dismissUrekaScoringAds
import vn.garrifen.ktv.ads.isShowingSingAd
import vn.garrifen.ktv.screenshot.ProjectionCapture
import vn.garrifen.player.IMediaPlayerCallback
import vn.garrifen.player.IMediaService
import vn.garrifen.rx.RxBus
import vn.garrifen.rx.RxEvent
import vn.garrifen.uss.IUssService
import vn.garrifen.view.ConfirmDialog


/**
 * Built only through init(). Callbacks from the services arrive on Binder threads, so the shared
 * lists below are changed with postValue and guarded by locks on their own LiveData objects.
 */
class OKtv private constructor() {

    /**
     * Holds the single instance and the license-activation listener, so code without an OKtv
     * reference can still reach both.
     */
    companion object {
        /** Set once by [init]; the JVM getter is renamed so that [getInstance] keeps its own name. */
        @get:JvmName("instance")
        lateinit var instance: OKtv
            private set
        /**
         * Makes init() idempotent. It is set before the instance is built and is read only inside
         * the synchronized init(), so a repeated call returns at once.
         */
        private var initialized = false

        /**
         * Values of coreServiceState: 0 when unbound, 1 after the core reports any state other
         * than ready, 2 once it reports ready, and 3 while bindCoreService is binding. Only 2
         * counts as ready.
         */
        const val SERVICE_STATE_STOP = 0
        const val SERVICE_STATE_CONNECTING = 1
        const val SERVICE_STATE_CONNECTED = 2
        const val SERVICE_STATE_RUNNING = 3

        private const val TAG = "App"

        /**
         * (success, message, expiresAt). Volatile so a listener set on one thread is seen by
         * others, but reading it and then invoking it is not atomic.
         */
        @Volatile
        private var licActivateListener: ((Boolean, String, String) -> Unit)? = null

        /**
         * Read on the main looper by onCmsLicActivateResp. With no listener set, that callback
         * shows a long toast instead.
         */
        fun getLicActivateListener() = licActivateListener

        /**
         * Passing null removes the listener, so later activation replies appear as toasts.
         */
        fun setLicActivateListener(listener: ((Boolean, String, String) -> Unit)?) {
            licActivateListener = listener
        }

        /**
         * Throws a plain RuntimeException with a clear message instead of touching an unset
         * lateinit, so a caller that runs before init() sees why it failed.
         */
        fun getInstance(): OKtv {
            if (!::instance.isInitialized) {
                throw RuntimeException("OKtv is not initialized")
            }
            return instance
        }

        /**
         * Creates the instance and fixes playerType, screenMode, the language and the model flags.
         * It is synchronized on the companion, so two threads cannot both construct an instance.
         */
        @Synchronized
        fun init() {
            if (initialized) return
            initialized = true
            Log.i("SMCLog", "init App [A40]")
            instance = OKtv()

            // Brand and model joined by one space, as "BRAND MODEL". The whole string is compared
            // with the model list below.
            val boxName = Build.BRAND + " " + Build.MODEL
            val hardware = Build.MANUFACTURER


            if (hardware.contains("rockchip", true)) {
                val whitelist = listOf("A40W", "A40")
                if (!whitelist.contains("A40")) {
                    instance.playerType = "mediaplayer"
                }
            }

            if (listOf<String?>("A10").contains("A40")) {
                instance.screenMode = "single"
            }

            // A model match picks the hisilicon player with dual hisilicon screens. When it fails,
            // the chain below assigns playerType, and screenMode keeps whatever the earlier steps
            // left, which is null unless one of them set it.
            if (listOf<String?>("Hi3719CV100").contains(boxName) || Build.MODEL == "Hi3719CV100") {
                instance.playerType = "hisilicon"
                instance.screenMode = "dualhisilicon"
            }else if (listOf<String?>("A10", "A33", "A40W", "A40").contains("A40")) {
                instance.playerType = "exoplayer"
            }
            else if (Build.MANUFACTURER.contains("rockchip", true)){
                instance.playerType = "mediaplayer"
            }

            // Called without an argument, so the saved language (default "vi") is read and applied
            // here, before any screen loads strings.
            instance.setLanguage()
            // The model flags are stored only after the instance exists, because they are fields
            // of it. appType and the JVM getter m15i read isM15i later.
            instance.isM15i = checkIsM15i()
            instance.isM50 = checkIsM50()

            Log.i("SMCLog", "Oktv init completed playerType " + instance.playerType)
        }

        /**
         * A case-insensitive substring test on "BRAND MODEL". For example, "X M15I" gives true,
         * and a name containing "haimei2" also counts as M15i.
         */
        private fun checkIsM15i(): Boolean {
            val boxName = Build.BRAND + " " + Build.MODEL
            return boxName.contains("m15i", ignoreCase = true) ||
                    boxName.contains("haimei2", ignoreCase = true)
        }
        /**
         * Also a plain substring test, so any brand or model text containing "m50", such as
         * "M500", sets isM50.
         */
        private fun checkIsM50(): Boolean {
            val boxName = Build.BRAND + " " + Build.MODEL
            return boxName.contains("m50", ignoreCase = true)
        }
    }

    /**
     * Set to !isAutoPlay() when a song reaches READY, and set to true by either button of the
     * autoplay dialog. While it is true, a song queued during autoplay goes straight to the core
     * without the dialog.
     */
    private var isRequestedSingNow: Boolean = false
    /**
     * The logging state that configLogging() last applied. Logging is reconfigured only when
     * appConfig.enableLogging differs from it.
     */
    private var enableLogging = false
    /**
     * Set by the first onAppConfigChanged, so registerKtvConfigActions() registers its
     * ConfigReapply actions only once.
     */
    @Volatile private var ktvConfigActionsRegistered = false
    /**
     * Plain copy of the touch-screen switching flag, written together with its LiveData in
     * setSwitchingPlayerToTouchScreenState. The turn-on and turn-off routines read this copy
     * because a posted LiveData value is applied later, on the main thread.
     */
    private var isSwitchingPlayerToTouchScreenState = false
    /**
     * Loop that posts playback progress to the canvas. The start and stop progress-watch methods
     * replace or cancel it, so at most one is kept.
     */
    private var jobCanvasProgress: Job? = null
    /**
     * Screensaver countdown. resetScreenSaverTimer() cancels it and starts a new one on each call.
     */
    private var jobScreenSaver: Job? = null
    /**
     * Pending delayed switch to full-screen video. Each show or hide call cancels the previous job
     * before acting.
     */
    private var jobShowTouchScreenPlayer: Job? = null
    /**
     * The readiness poller thread. Starting a new check interrupts the old thread first, so one
     * poller is meant to run at a time.
     */
    private var threadCheckingCoreService: Thread? = null
    private var uStreamService: IUssService? = null
    /**
     * Flipped by every moveWebPlayerToTouchScreen() call that passes its readiness check, and then
     * sent to the core as the wanted placement.
     */
    private var webPlayerOnTouchScreen = false

    /**
     * Replaced whole from the core's JSON in loadAppConfig() and onAppConfigChanged(). JSON that
     * parses to null keeps the previous object. ConfigReapply actions and the online-source
     * defaults read it.
     */
    var appConfig: AppConfig = AppConfig()
        private set


    /**
     * The queue and recent lists are fetched from the media service in reloadPlaylist() and
     * posted, because the trigger usually runs on a Binder thread.
     */
    private val _playList = MutableLiveData<List<MediaInfo>>()
    val playList: LiveData<List<MediaInfo>> = _playList

    private val _recentList = MutableLiveData<List<MediaInfo>>()
    val recentList: LiveData<List<MediaInfo>> = _recentList

    /**
     * Set from mediaService.currentMedia by reloadCurrentMediaInfo(). isAutoPlay() and the READY
     * handler read its value, and the canvas and controllers use it during playback.
     */
    private val _currentMediaInfo = MutableLiveData<MediaInfo>()
    val currentMediaInfo: LiveData<MediaInfo> = _currentMediaInfo
    /**
     * Ids of songs marked as downloaded in this session. An id is appended under a lock on this
     * object when a download completes, or when a queued song's file is found with localState 0.
     * Ids are not de-duplicated.
     */
    internal val _listSongDownloaded = MutableLiveData<List<Int>>()

    /** Songs whose download is currently in progress. */
    private val _downloadingSongs = MutableLiveData<List<MediaInfo>>()
    /**
     * Each entry is a MediaInfo built from download-progress JSON. Every progress update,
     * completion, error or cancel posts a new list.
     */
    val downloadingSongs: LiveData<List<MediaInfo>> = _downloadingSongs

    /**
     * These five caches are cleared together on core error 406 and when the enable_hdd_songs
     * config key changes.
     */
    var cachedNewSongs: MutableList<Song> = ArrayList()
    var cachedTopSongs: MutableList<Song> = ArrayList()
    var cachedSingers: MutableList<Singer> = ArrayList()
    var cachedCategories: MutableList<Category> = ArrayList()
    var cachedLanguages: MutableList<Language> = ArrayList()

    /**
     * Posted from the core's IP reports and from each core-ready. A null address becomes an empty
     * string.
     */
    private val _ipAddress = MutableLiveData<String>()
    val ipAddress: LiveData<String> = _ipAddress
    /**
     * Pair code pushed by the core through onRemotePairCodeRequest.
     */
    private val _pairCode = MutableLiveData<String>()
    val pairCode: LiveData<String> = _pairCode

    /**
     * Once startMediaService() has run, every later core-ready report starts the media service
     * again. stopMediaService() leaves this flag set.
     */
    private var mediaServiceStarted = false

    /**
     * One of the SERVICE_STATE_* values. It is written under the instance lock in bind, unbind and
     * disconnect, and from the core's state callback.
     */
    var coreServiceState: Int = 0

    /**
     * Ready means exactly state 2. The JVM name lets Java call coreServiceReady(), while the
     * function form further down keeps the name isCoreServiceReady().
     */
    @get:JvmName("coreServiceReady")
    val isCoreServiceReady: Boolean
        get() = coreServiceState == 2

    /**
     * The getter is synchronized on the instance. The field is set in onServiceConnected and
     * cleared to null on disconnect, so it can turn null between two reads.
     */
    @get:Synchronized
    @get:JvmName("coreService")
    var coreService: ICoreService? = null
        private set

    /**
     * Holds only 0 or 2. Every write goes through postValue, so isMediaServiceReady flips when the
     * main thread applies the post, not at the moment of the write.
     */
    private var _mediaServiceState = NonNullMutableLiveData(0)
    @get:JvmName("mediaServiceReady")
    val isMediaServiceReady: Boolean
        get() = _mediaServiceState.value == 2

    val mediaServiceState: LiveData<Int> = _mediaServiceState

    /**
     * Taken from the core's media service in onServiceConnected, onCoreServiceReady and
     * applyMediaServiceReady. It is cleared when the media service or the core is lost.
     */
    @get:Synchronized
    @get:JvmName("mediaService")
    var mediaService: IMediaService? = null
        private set

    /**
     * Hotspot state from the core. It is read at each core-ready and updated by
     * onHotspotEnableChanged.
     */
    var isHotspotEnable: Boolean = false

    /**
     * Creation time of this instance. Its milliseconds are passed to the core on every start.
     */
    val timeAppStartRunning: Date = Date()



    /**
     * The wifi and ethernet flags are loaded at each core-ready and kept current by the core's
     * change callbacks. Each change also publishes an RxBus event.
     */
    var isWifiConnected: Boolean = false

    var isEtherConnected: Boolean = false
    var canSwitchScreenPlayer: Boolean = false

    // data and log path
    var hddRootPath: String = ""

    /**
     * Writable HDD path from getPathHddWrite. It arrives asynchronously, after hddRootPath is set,
     * and is empty once the HDD is reported gone.
     */
    var hddWritePath: String = ""

    /**
     * Database directory reported by the core at each core-ready. A null answer becomes empty.
     */
    var dbDirPath: String = ""

    /**
     * The core's data directory. It stays null until the core reports one, and while it is null,
     * configLogging() and loadLanServerConfig() do nothing.
     */
    var dataDir: File? = null


    /**
     * Trạng thái mạng hiện tại.
     */
    var internetConnectionStatus: Boolean = false
        private set

    /**
     * Tóm tắt verdict mạng gần nhất. Default "" khi chưa có verdict nào.
     */
    @Volatile
    var lastNetVerdict: String = ""

    /**
     * Mirrors the core's onAlert. While it is true, play, pause, next, replay, volume, vocal
     * switching and shutdown return without acting.
     */
    var isAlerting: Boolean = false
        private set

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the instance. showAlert, canvas actions and the canvas resync all run there.
     */
    private val handler = Handler()


    val listSongDownloaded: LiveData<List<Int>>
        get() = _listSongDownloaded


    /**
     * Both are fixed by init() and are sent to the core each time it is started.
     */
    var playerType: String? = null
        private set
    var screenMode: String? = null
        private set

    var favPhone: String = ""
    var favList: List<Song> = ArrayList()

    var loaded: Int = 0

    /**
     * A seek position applied once, at the next READY, while the player is on the touch screen
     * (playerPosition 1). After use it is reset to 0.
     */
    var playerPendingSeekPosition: Int = 0


    /**
     * When true, next() returns without skipping.
     */
    var isBlockNext: Boolean = false
    var ignoreRenew: Boolean = false

    // Cache cho enable*: (timestamp, flags)
    private val OPS_FLAG_TTL_MS = 50000L
    /**
     * The last flags together with the time they were read. An entry younger than OPS_FLAG_TTL_MS
     * (50 000 ms) is reused; for example, flags read at t=0 serve every call until t=49 999 ms.
     */
    private var opsFlagCache: Pair<Long, Map<String, Boolean>>? = null

    /**
     * enable* gates — flags from the core service, falling back to the persisted
     * ops-flags.json when the core has nothing.
     * Default true → source on.
     */
    private fun opsFlag(source: String): Boolean {
        // One clock reading serves both the cache-age test and the new cache stamp.
        val now = System.currentTimeMillis()
        // A fresh cache answers at once, and a source missing from the map reads as on.
        opsFlagCache?.let { (ts, flags) ->
            if (now - ts < OPS_FLAG_TTL_MS) return flags[source] ?: true
        }
        // Not cached: try core first, then file
        val raw: String? = try {
            // A Binder failure is treated like an empty answer, which sends the lookup to the
            // persisted file.
            coreService?.onlineSourceFlags()
        } catch (_: Exception) {
            null
        }
        // A blank answer and the literal "{}" both mean the core has no flags, so the file is read
        // instead.
        val flags: Map<String, Boolean> = if (!raw.isNullOrBlank() && raw != "{}") {
            // Core returned valid non-empty response
            try {
                val json = JsonParser.parseString(raw).asJsonObject
                // Only the three known keys are kept, each true when absent. For example,
                // {"youtube":false} gives youtube false, soundcloud true and mixcloud true. Any
                // exception while parsing or reading a value gives an empty map instead.
                listOf("youtube", "soundcloud", "mixcloud").associateWith {
                    json[it]?.asBoolean ?: true
                }
            } catch (_: Exception) {
                // Parse failed — no flags
                emptyMap()
            }
        } else {
            // Core offline or empty {} — read from persisted file
            readOpsFlagsFile()
        }
        // Cache only non-empty results; an empty result is retried on the next call
        if (flags.isNotEmpty()) opsFlagCache = now to flags
        // With an empty map, as after a failed parse, every source reads as on. An empty map is
        // not cached, so the next call asks the core again.
        return flags[source] ?: true
    }

    /**
     * Read persisted ops-flags.json from app-scoped storage.
     */
    private fun readOpsFlagsFile(): Map<String, Boolean> {
        // The same three keys as opsFlag. The file's flags are combined with the local config
        // defaults.
        val keys = listOf("youtube", "soundcloud", "mixcloud")
        val defaultFlags = localOnlineSources()
        // getExternalFilesDir returns null when shared storage is unavailable, so internal files
        // storage is used then.
        val base = context.getExternalFilesDir(null) ?: context.filesDir
        val file = File(base, "uss-cache/.meta/ops-flags.json")
        // With no file, only the local config decides.
        if (!file.exists()) return defaultFlags
        return try {
            val json = JsonParser.parseString(file.readText()).asJsonObject
            // A missing ext_flags object gives null, and every key then falls back to its local
            // default alone.
            val extFlags = json.getAsJsonObject("ext_flags")
            keys.associateWith { key ->
                val persisted = extFlags?.get(key)?.asBoolean ?: true
                // Elvis binds tighter than &&, so this reads as persisted && (default ?: true). A
                // source is on only if both the file and the local config allow it; for example,
                // file true with config false gives false.
                persisted && defaultFlags[key] ?: true
            }
        } catch (_: Exception) {
            // An unreadable or malformed file also falls back to the local defaults.
            defaultFlags
        }
    }

    /**
     * Defaults local — theo appConfig.androidEnableOnlineMusic; danh sách rỗng → bật tất cả.
     */
    private fun localOnlineSources(): Map<String, Boolean> {
        val keys = listOf("youtube", "soundcloud", "mixcloud")
        // Wrapped in try, so a failing config getter still yields the all-on defaults.
        val allowed: List<String>? = try {
            appConfig.androidEnableOnlineMusic
        } catch (_: Exception) {
            null
        }
        // For example, ["youtube"] gives youtube true, soundcloud false and mixcloud false, while
        // null behaves like an empty list.
        return if (allowed.isNullOrEmpty()) {
            keys.associateWith { true }
        } else {
            keys.associateWith { allowed.contains(it) }
        }
    }

    /**
     * Each read goes through opsFlag(), so it may make a Binder call or read the file when the
     * cache is older than 50 s.
     */
    val enableYoutube: Boolean
        get() = opsFlag("youtube")
    val enableSoundCloud: Boolean
        get() = opsFlag("soundcloud")
    val enableMixCloud: Boolean
        get() = opsFlag("mixcloud")

    // Screen navigation
    var currentScreen: Int = 0

    /**
     * Set by free(). It stops the disconnect handler from rebinding the core and stops the
     * screensaver loop from showing.
     */
    var destroying: Boolean = false

    /**
     * Always MyApp.instance, the application object, never an activity.
     */
    @get:JvmName("context")
    val context: Context
        get() = MyApp.instance

    /**
     * Number appended to the log file prefix in configLogging(); for example, 3 gives
     * "garrifen_ktv_3".
     */
    var logRunCount: Int = 0

    // Current visible activity
    var currentActivity: WeakReference<FragmentActivity>? = null


    var cacheSearchKeyword: String = ""
        set(value) {
            field = value
            // Reset screen saver timer on every keyword change
            resetScreenSaverTimer()
        }

    var cacheSearchKeywordYoutube: String = ""
        set(value) {
            field = value
            resetScreenSaverTimer()
        }

    var cacheSearchKeywordSoundCloud: String = ""
        set(value) {
            field = value
            resetScreenSaverTimer()
        }

    var cacheSearchKeywordMixCloud: String = ""
        set(value) {
            field = value
            resetScreenSaverTimer()
        }

    /**
     * Backed by _playerPosition, declared further down. It is -1 before any switch, 1 after
     * turnOnTouchScreenPlayer and 0 after turnOffTouchScreenPlayer.
     */
    val playerPosition: LiveData<Int>
        get() = _playerPosition

    /**
     * Starts true and then follows showNavigation().
     */
    val hideNavigation: LiveData<Boolean>
        get() = _hideNavigation

    /**
     * Created and started by the first smart-controller config from the core, and restarted on
     * later ones. It receives media commands and brightness commands during playback.
     */
    var smartController: SmartController? = null
    /**
     * Built under a lock by onBackgroundLinkageConfigChanged. It receives media commands alongside
     * smartController.
     */
    var backgroundLinkageController: BackgroundLinkageController? = null

    /**
     * Set in init() from the build strings. Its JVM getter is named m15i, and appType reads it.
     */
    @get:JvmName("m15i")
    var isM15i: Boolean = false
    var isM50: Boolean = false

    /**
     * Reports "M15i" for boxes that checkIsM15i flagged and "A40" for all others.
     */
    val appType: String get() = if (isM15i) "M15i" else "A40"

    // The same members as called in function form.
    fun isCoreServiceReady() = isCoreServiceReady
    fun isMediaServiceReady() = isMediaServiceReady
    fun getContext() = context
    fun getCoreService() = coreService
    fun getMediaService() = mediaService
    fun isM15i() = isM15i

    /**
     * Binder callbacks call this off the main thread, so the toast is posted to handler's looper
     * rather than shown directly.
     */
    fun showAlert(msg: String) {
        handler.post { toast(context, msg) }
    }

    /**
     * Checks for an alert first, then that both services are ready. A failed remote call is
     * swallowed, so the caller gets no signal. pauseMediaService and playMediaService below follow
     * the same pattern.
     */
    fun playPause() {
        if (isAlerting) return
        if (!isCoreServiceReady || !isMediaServiceReady) return
        try {
            mediaService?.playPause()
        } catch (_: Exception) {
        }
    }

    fun pauseMediaService() {
        if (isAlerting) return
        if (!isCoreServiceReady || !isMediaServiceReady) return
        try {
            mediaService?.pause()
        } catch (_: Exception) {
        }
    }

    fun playMediaService() {
        if (isAlerting) return
        if (!isCoreServiceReady || !isMediaServiceReady) return
        try {
            mediaService?.play()
        } catch (_: Exception) {
        }
    }

    fun next() {
        // Blocked while an alert is up or isBlockNext is set, even before readiness is checked.
        if (isAlerting || isBlockNext) return
        if (!isCoreServiceReady || !isMediaServiceReady) return
        try {
            // Check if UREKA SDK scoring ad is showing
            if (PresentManager.isShowingScoringAds()) {
                LoggerFactory.getLogger(SMCLog.formatTag("App"))
                    .debug("is showing scoring ad => hide ads ")
                // When a scoring ad is up, the ad is dismissed and the media service both hides it
                // and plays the next song. The core's next() is not called on this path.
                dismissUrekaScoringAds(this)
                hideScoringWebviewAdsAndPlayNextSong()
                return
            }
            // A normal skip goes through the core rather than the media service.
            coreService?.next()
        } catch (_: Exception) {
        }
    }


    /**
     * Last state reported for player 0. It starts at 4, the value the state handler treats as
     * ended.
     */
    private var currentMainPlayerState = 4

    /**
     * Changed field by field from the game Binder callback, before the matching RxBus event is
     * published.
     */
    var gameState = GameState()
        private set


    /**
     * Starts true until showNavigation() posts a different value.
     */
    private val _hideNavigation = MutableLiveData<Boolean>().apply {
        value = true
    }


    /**
     * The bindService connection. On connect it casts the Binder, registers the callbacks and
     * starts the readiness poll. On loss it clears both services and binds again, unless free()
     * has run.
     */
    private val coreServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val tag = SMCLog.formatTag("App")
            LoggerFactory.getLogger(tag).debug("Core service connected")

            // We've bound to CoreService, cast the IBinder and get CoreService instance
            try {
                // asInterface turns the raw Binder into the ICoreService proxy used by every call
                // here.
                coreService = ICoreService.Stub.asInterface(service)
                coreService?.let {
                    try {
                        // These setters share one try, so the first one that throws skips the
                        // rest. The core-state callback below is still registered.
                        it.setCSDownloadSongCallback(csDownloadSongCallback)
                        it.setCSDownloadSingerImageCallback(csDownloadSingerImageCallback)
                        // The media service may not exist yet. In that case it arrives later
                        // through applyMediaServiceReady(), when the core reports it ready.
                        if (it.getMediaService() != null) {
                            mediaService = it.getMediaService()
                            it.setMediaPlayerCallback(getMediaPlayerCallback())
                        }
                        it.setGameCallback(getGameCallback())
                    } catch (e: Exception) {
                        LoggerFactory.getLogger(tag).error("onServiceConnected setters error: ${e.message}")
                    }
                    // Outside the inner try, so state callbacks are registered even when the
                    // setters failed. If this call throws, the outer catch logs it and the poller
                    // below does not start.
                    it.setCoreServiceCallback(getCoreServiceCallback())
                }
                // Polls with the default 30 s timeout. On timeout, the poller unbinds and binds
                // again.
                startCheckingCoreServiceReadyState(true)
            } catch (e: Exception) {
                LoggerFactory.getLogger(tag).error("onServiceConnected error: ${e.message}")
                SMCLog.printStackTrace(e)
            }
        }

        override fun onServiceDisconnected(className: ComponentName) {
            val tag = SMCLog.formatTag("App")
            LoggerFactory.getLogger(tag).error("Core Service has unexpectedly disconnected")
            // Unbinding first resets coreServiceState to 0, stops the poller and resets the gate.
            // The fields are then cleared under the instance lock, the same monitor as the
            // synchronized getters.
            getInstance().unbindCoreService()
            synchronized(OKtv.getInstance()) {
                mediaService = null
                coreService = null
                this@OKtv.coreServiceState = 0
                _mediaServiceState.postValue(0)
            }
            // reset gate sau Core die — lần ready kế tiếp qua onServiceStateChanged
            // → applyMediaServiceReady sẽ fire Rx lại 1 lần.
            mediaReadyGate.reset()
            if (!this@OKtv.destroying) { // On trường hợp music service production crash hoặc lỗi gì đó, hãy thử connect lại
                bindCoreService()
            }
        }
    }

    // IGameCallback
    private val gameCallback: IGameCallback.Stub =
        object : IGameCallback.Stub() {
            // Runs on a Binder thread; only the wheel angle changes before the event.
            override fun onUpdateWheel(angle: Float) {
                gameState.angle = angle
                RxBus.publish(RxEvent.MiniGameUpdateWheel())
            }

            // All four result fields are copied first, and one event is published after that.
            override fun onShowResult(
                isShow: Boolean,
                angle: Float,
                message: String,
                drawable: Int
            ) {
                gameState.showGameResult = isShow
                gameState.angle = angle
                gameState.message = message
                gameState.iconDrawable = drawable
                RxBus.publish(RxEvent.MiniGameShowResult())
            }

            override fun onGameAction(action: Int) {
                val tag = SMCLog.formatTag("App")
                LoggerFactory.getLogger(tag).debug("game action: $action")
                // Actions 1 and 3 show the game on the TV and 2 hides it. Any other action leaves
                // the flag alone, but every action is still published.
                when (action) {
                    1 -> {
                        gameState.stateIsShowOnTv = true
                    }

                    2 -> {
                        gameState.stateIsShowOnTv = false
                    }

                    3 -> {
                        gameState.stateIsShowOnTv = true
                    }

                    else -> {}
                }
                RxBus.publish(RxEvent.MiniGameAction(action))
            }
        }

    /**
     * Its tryApply() decides whether applyMediaServiceReady() may proceed. It is reset on every
     * core or media loss and told through applyFailed() when an attempt does not finish, so the
     * next ready report can apply again.
     */
    private val mediaReadyGate = MediaReadyGate()

    // ICoreServiceCallback via Binder
    private val coreServiceCallback: ICoreServiceCallback.Stub =
        object : ICoreServiceCallback.Stub() {
            override fun onRemotePairCodeRequest(code: String?) {
                _pairCode.postValue(code!!)
            }

            // Parses the full config pushed by the core, then registers the reapply actions before
            // ConfigReapply.applyOnce(), so even the first change finds its handlers.
            override fun onAppConfigChanged(keysChanged: List<String>, newConfigJson: String) {
                SMCLog.d("App", "onAppConfigChanged: $keysChanged \n $newConfigJson")
                val config = Gson().fromJson(newConfigJson, AppConfig::class.java)
                if (config != null) {
                    this@OKtv.appConfig = config
                }
                this@OKtv.registerKtvConfigActions()
                ConfigReapply.applyOnce(keysChanged)
            }

            override fun onIpAddressChanged(newIpAddress: String?) {
                _ipAddress.postValue(newIpAddress ?: "")
            }

            // serviceType 1 is the core. Any other type is treated as the media service, with
            // state 1 meaning ready and any other state meaning lost. Every report that is not
            // dropped is published on RxBus at the end.
            override fun onServiceStateChanged(serviceType: Int, state: Int, message: String) {
                SMCLog.d("App", "coreServiceCallback - Service ID $serviceType, state: $state, message: $message")
                if (serviceType == 1) {  // Core service
                    // A core-ready report is dropped when MediaReadyGate.acceptCoreReady refuses
                    // it, which the log ties to a null coreService. The state stays as it was and
                    // nothing is published, so the poller keeps asking.
                    if (state == 1 && !MediaReadyGate.acceptCoreReady(getCoreService() != null)) {
                        SMCLog.e("App", "CORE READY khi coreService null → bỏ, chờ poll kế")
                        return
                    }
                    // Ready maps to 2 and every other state to 1, never 0, so bindCoreService()
                    // does not rebind after a non-ready report.
                    coreServiceState = if (state == 1) 2 else 1
                    if (isCoreServiceReady()) {
                        // Runs on every ready report, not only the first, so paths, network flags
                        // and the media service are reloaded after each core restart.
                        onCoreServiceReady()
                    }
                    try {
                        // The IP is fetched again whatever the reported state, and failures are
                        // ignored.
                        _ipAddress.postValue(getCoreService()?.getLocalIpAddress() ?: "")
                        SMCLog.d("App", "ipAddress: ${ipAddress.value}")
                    } catch (e: Exception) {
                    }
                } else if (state == 1) {  // Media service ready
                    // Media ready is applied through the gate, which ignores repeated reports.
                    applyMediaServiceReady("callback")
                } else {
                    SMCLog.d("App", "Media service disconnected !!!!!")
                    // The gate is reset first so the next media-ready report applies again; the
                    // field and the state are cleared after that.
                    mediaReadyGate.reset()
                    mediaService = null
                    _mediaServiceState.postValue(0)
                }
                RxBus.publish(RxEvent.ServiceEvent(serviceType, state, message))
            }

            override fun onHDDChanged(hddPath: String) {
                SMCLog.d("App", "onHDDChanged: $hddPath")
                // The root path is set at once. The write path arrives later through the async
                // callback, and a null path becomes an empty string; then subscribers are told.
                hddRootPath = hddPath
                // If coreService is null here, the write path and the event are skipped, and only
                // the root path changes.
                getCoreService()?.getPathHddWrite(object : IPathHddWriteCallback.Stub() {
                    override fun onPathHddWrite(path: String?) {
                        hddWritePath = path ?: ""
                        RxBus.publish(RxEvent.HddChangeEvent())
                    }
                })
            }

            override fun onError(errorCode: Int, message: String?, data: String?) {
                SMCLog.e("App", "coreServiceCallback - onError: code: $errorCode, msg: $message, data: $data")
                // 405 clears both HDD paths, tells subscribers and shows the message (or a default
                // text). 406 empties the five cached lists. Any other code is only logged.
                when (errorCode) {
                    405 -> { // HDD is gone
                        hddRootPath = ""
                        hddWritePath = ""
                        RxBus.publish(RxEvent.HddChangeEvent())
                        // showAlert posts to handler's looper, because this callback runs on a
                        // Binder thread.
                        showAlert(message ?: "HDD not found")
                    }

                    406 -> { // clear cached lists
                        for (list in listOf(
                            cachedCategories, cachedLanguages, cachedNewSongs,
                            cachedSingers, cachedTopSongs
                        )) {
                            list.clear()
                        }
                    }
                }
            }

            override fun onCmsLockChanged(locked: Boolean, reason: String?) {
                SMCLog.d("App", "onCmsLockChanged locked=$locked reason=$reason (no-op: không brick, dùng OTA/USS-key)")
            }

            // Posted to the main looper, so the RxBus event is published from the main thread.
            override fun onSourceFlagsChanged(youtube: Boolean, soundcloud: Boolean, mixcloud: Boolean) {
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
                // The device code is read first, for the toast and the popup. A failure leaves it
                // empty.
                var uid = ""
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
                    // For example, title "T", kind "popup" and device code "123" show "T — OID:
                    // 123", while kind "net" shows just "T".
                    try {
                        PresentManager.showToast(text)
                    } catch (e: Exception) {
                        Log.e("App", "showToast lỗi: ${e.message}")
                    }
                    // A popup also fetches the checkout URL, and any Throwable there leaves it
                    // empty. "net" opens the overlay without a code or URL, and other kinds only
                    // show the toast.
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
                    // Hiding closes the overlay and clears the TV toast by showing empty text.
                    OnlineNoticeOverlay.applyOnlineNotice(getContext(), false, null, null, "")
                    try {
                        PresentManager.showToast("")
                    } catch (e: Exception) {
                    }
                }
                // Action "next" skips to the next song and returns. Any action other than "stop",
                // null included, returns here without stopping.
                try {
                    if (action != "stop") {
                        if (action == "next") {
                            Log.i("App", "online package next → phát bài kế")
                            next()
                        }
                        return
                    }
                    // A failed read gives null, whose type fails the check below, so nothing is
                    // stopped.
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
                // Reached only for "stop" while an online song (type 6, 7 or 8) is current.
                try {
                    getMediaService()?.stop()
                } catch (e: Exception) {
                }
            }

            // Null texts become empty strings and the reply is posted to the main looper. The
            // listener is read there, so the one current when the post runs receives (ok, message,
            // expiry).
            override fun onCmsLicActivateResp(ok: Boolean, message: String?, expiresAt: String?) {
                val msg = message ?: ""
                val exp = expiresAt ?: ""
                Handler(Looper.getMainLooper()).post {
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

            // Besides the event, smartController, if present, rechecks its connection.
            override fun onUnplugUsb() {
                SMCLog.d("App", "onUnplugUsb")
                RxBus.publish(RxEvent.UnplugUsbEvent())
                smartController?.checkConnection(getContext())
            }

            override fun onWifiConnectChanged(connected: Boolean) {
                SMCLog.d("App", "onWifiConnectChanged: $connected")
                isWifiConnected = connected
                RxBus.publish(RxEvent.WifiConnectedChanged())
            }

            override fun onEtherConnectChanged(connected: Boolean) {
                SMCLog.d("App", "onEtherConnectChanged: $connected")
                isEtherConnected = connected
                RxBus.publish(RxEvent.EtherConnectedChanged())
            }

            // A null verdict is both stored and published as "good".
            override fun onNetQualityChanged(verdict: String?) {
                SMCLog.d("App", "onNetQualityChanged: $verdict")
                lastNetVerdict = verdict ?: "good"
                RxBus.publish(RxEvent.NetQualityChanged(verdict ?: "good"))
            }

            // Backdrop errors are logged, so the Binder call returns normally.
            override fun onPartySessionChanged() {
                SMCLog.d("App", "onPartySessionChanged (RC đặt phiên Đón khách mới)")
                try { PresentManager.applyBackdrop() } catch (e: Exception) {
                    SMCLog.e("App", "onPartySessionChanged applyBackdrop lỗi: ${e.message}")
                }
            }

            override fun onHotspotEnableChanged(enabled: Boolean) {
                SMCLog.d("App", "onHotspotEnableChanged: $enabled")
                isHotspotEnable = enabled
                RxBus.publish(RxEvent.HotspotEnableChanged())
            }

            override fun onInternetConnectionStatusChanged(status: Boolean) {
                internetConnectionStatus = status
                RxBus.publish(RxEvent.InternetChanged(status))
            }

            // Posted to the main looper, because switching frees or shows presentations.
            override fun onSwitchSingleDualScreenMode() {
                Handler(Looper.getMainLooper()).post {
                    toggleSingleScreenMode()
                }
            }

            // The first config creates and starts the controller; later ones restart it with the
            // new config and command config.
            override fun onSmartControllerConfigChanged(config: String?, cmdConfig: String?) {
                SMCLog.d("App", "onSmartControllerConfigChanged $config \n $cmdConfig")
                if (smartController == null) {
                    smartController = SmartController()
                    smartController?.start(config, cmdConfig)
                } else {
                    smartController?.restart(config, cmdConfig)
                }
            }

            override fun onBackgroundLinkageConfigChanged(config: String?) {
                SMCLog.d("App", "onBackgroudLinkageConfigChanged $config")
                // `this` here is the callback object, so concurrent linkage-config calls take
                // turns creating or restarting the controller.
                synchronized(this) {
                    if (backgroundLinkageController == null) {
                        val controller = BackgroundLinkageController()
                        controller.start(
                            appConfig.backgroundLinkageControllerConnectionType,
                            appConfig.backgroundLinkageControllerConnectionCode, config
                        )
                        backgroundLinkageController = controller
                    } else {
                        backgroundLinkageController?.restart(
                            appConfig.backgroundLinkageControllerConnectionType,
                            appConfig.backgroundLinkageControllerConnectionCode, config
                        )
                    }
                }
            }

            // While the player is on the touch screen (position 1), the floating button is hidden
            // whatever show says.
            override fun onWebPlayerInit(show: Boolean) {
                SMCLog.d("App", "onWebPlayerInit: $show")
                // player đang ở màn cảm ứng → không hiện nút youtube nổi
                if (_playerPosition.value == 1) {
                    showFloatingYoutubeButton(false)
                    return
                }
                showFloatingYoutubeButton(show)
            }

            // Only index 0 acts: the floating button is hidden on the main dispatcher.
            override fun onWebPlayerScreenIndexChanged(index: Int) {
                if (index == 0) {
                    GlobalScope.launch {
                        withContext(Dispatchers.Main) {
                            showFloatingYoutubeButton(false)
                        }
                    }
                }
            }

            // Leaving the maximized size restarts the screensaver countdown; maximizing leaves it
            // running.
            override fun onTouchScreenPlayerSizeChanged(maximized: Boolean) {
                if (!maximized) {
                    resetScreenSaverTimer()
                }
            }

            override fun onAlert(enable: Boolean, type: Int) {
                SMCLog.debug("onAlert: $enable, $type")
                // The flag gates the playback controls. Turning an alert on also sends the UI to
                // the home screen.
                isAlerting = enable
                if (enable) {
                    RxBus.publish(RxEvent.EventNavFragment(R.id.homeFragment))
                }
            }

            override fun onAlertMessage(message: String?) {
                // Empty and null messages are dropped; others are shown from the main dispatcher.
                if (!message.isNullOrEmpty()) {
                    GlobalScope.launch(Dispatchers.Main) {
                        showAlert(message)
                    }
                }
            }

            override fun onCaptureScreenRequest(outPath: String?) {
                // Without an output path there is nothing to write. Capture errors of any
                // Throwable type are logged, not thrown.
                if (outPath.isNullOrEmpty()) {
                    return
                }
                try {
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
            // Playlist 0 is the queue and 1 the recent list, as in reloadPlaylist(); any other id
            // reloads both.
            override fun onPlaylistChanged(playlistId: Int) {
                SMCLog.debug("onPlaylistChanged: playlist id: $playlistId")
                this@OKtv.reloadPlaylist(playlistId)
            }

            override fun onPlayerInfoChanged(
                playerId: Int,
                mediaPlayerInfo: MediaPlayerInfo?,
                what: String?
            ) {
                // Only player 0 is tracked; info for other players is ignored.
                when (playerId) {
                    0 -> {
                        getInstance().mediaPlayerInfo = mediaPlayerInfo
                        if (what == "pitch") {
                            SMCLog.debug("onPlayerInfoChanged - pitch: ${mediaPlayerInfo?.pitch})")
                        }
                        // The info event goes out before the overlay icons are drawn, so a failing
                        // overlay call cannot hold it back.
                        RxBus.publish(
                            RxEvent.GarrifenPlayerEvent(
                                playerId, 2,
                                1, mediaPlayerInfo, what
                            )
                        )

                        // Hiển thị overlay trên video
                        if (what == "volume_up") {
                            // Icon 5 with the new volume for volume up, and icon 4 for volume
                            // down.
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
                            // Channel 0 shows icon 6 with the vocal label. Any other channel, or
                            // no info, shows icon 7 with the singer label.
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

            // For player 0, each state runs its own work and then a generic event. Player 1 only
            // forwards states 2 and 4.
            override fun onPlayerStateChanged(playerId: Int, state: Int) {
                SMCLog.d("App", "onPlayerStateChanged: playerId: $playerId, state: $state")
                when (playerId) {
                    0 -> {
                        currentMainPlayerState = state
                        when (state) {
                            // Preparing: refresh the current media and show a loading spinner for
                            // up to 135 000 ms.
                            1 -> {  // preparing
                                reloadCurrentMediaInfo()
                                SMCLog.d("App", "PLAYER_STATE_PREPARING, _currentMediaInfo type: ${_currentMediaInfo.value?.type}")
                                PresentManager.showLoading(true, str(R.string.preparing_song), 135_000L)
                            }

                            2 -> {  // ready
                                // Fresh player info is fetched over Binder before the ad and seek
                                // decisions.
                                getInstance().mediaPlayerInfo = getMediaService()?.getMediaPlayerInfo()
                                SMCLog.debug("showBannerFullScreenAds PLAYER_STATE_READY isAutoPlay ${isAutoPlay()}")
                                // isAutoPlay() reads the posted current media. An autoplay song
                                // shows the full-screen banner; a requested song hides it and sets
                                // isRequestedSingNow.
                                showBannerFullScreenAds(isAutoPlay())
                                isRequestedSingNow = !isAutoPlay()
                                if (isRequestedSingNow) {
                                    val currentMedia = getMediaService()?.getCurrentMedia()
                                    if (currentMedia != null) {
                                        SMCLog.d("App", "PLAYER_STATE_READY -> start playing ${currentMedia.name}")
                                    }
                                }
                                PresentManager.showLoading(false)

                                // thiết lập cho smartcontroller
                                this@OKtv.currentMediaInfo.value?.let {
                                    // Both controllers get the media's command; the duration is
                                    // only logged.
                                    this@OKtv.sendSmartControllerCmdByMediaInfo(it)
                                    val finalDuration = getDurationPlayer()
                                    SMCLog.d(
                                        "App",
                                        "onPlayerStateChanged: READY type: " + it.type +
                                            ", location: " + it.location + ", duration: " + finalDuration
                                    )
                                }

                                if (playerPosition.value == 1) {
                                    // For example, a pending 42 calls seekTo(42) and then resets
                                    // to 0, so the seek happens only once.
                                    if (playerPendingSeekPosition > 0) {  // has position to seek when player almost ready for playing
                                        SMCLog.d("App", "PLAYER_STATE_READY -> PLAYER_POSITION_TOUCHSCREEN - resume at ${playerPendingSeekPosition}")
                                        playerSeekTo(playerPendingSeekPosition)
                                        // reset position
                                        playerPendingSeekPosition = 0
                                    }
                                }
                                // Hiện quảng cáo khi video thật bắt đầu play
                                val media = this@OKtv.currentMediaInfo.value
                                // The in-song banner and scoring ads appear only for a song that
                                // is not autoplay.
                                if (media != null && media.isAutoPlay != 1) {  // not in autoplay
                                    AdsManager.getInstance().showInSongBanner(true)
                                    AdsManager.getInstance().showScoringAds(true)
                                }
                                // A song requested while the sing ad is on screen starts paused.
                                if (isShowingSingAd(this@OKtv) && !isAutoPlay()) {  // is directly request sing song!
                                    this@OKtv.pauseMediaService()
                                }

                                // Canvas party: bài đang phát + theo dõi progress
                                this@OKtv.postCanvasAction(readyCanvasAction(this@OKtv))

                                // The progress watch starts here and stops on its own once
                                // isPlaying() turns false.
                                this@OKtv.startCanvasProgressWatch()
                            }

                            // Completed: the ad completion is tracked, seek-bar subscribers are
                            // told, the brightness command is sent, and in-song and scoring ads
                            // are hidden.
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
                                reloadCurrentMediaInfo()
                                PresentManager.showLoading(false)
                                // Ended: this log call and the check below each fetch the autoplay
                                // list over Binder.
                                SMCLog.debug("PLAYER_STATE_ENDED getAutoplaySongs().isEmpty(): ${getAutoplaySongs().isEmpty()}")
                                // Không có bài autoplay hoặc chưa gắn HDD → show quảng cáo full màn
                                if (getAutoplaySongs().isEmpty() || hddRootPath.isEmpty()) {
                                    // Full-screen ads run when there is nothing to autoplay or no
                                    // HDD path.
                                    AdsManager.getInstance().showFullScreenAdsWhenUserNotSing()
                                }
                                AdsManager.getInstance().showInSongBanner(false)
                                AdsManager.getInstance().showScoringAds(false)
                                this@OKtv.stopCanvasProgressWatch()
                                // Canvas party: hết bài & hàng đợi trống
                                if (this@OKtv.isPlayQueueEmpty()) {
                                    // With an empty queue the canvas is told to go idle. The
                                    // decision is computed when the posted action runs.
                                    this@OKtv.postCanvasAction(endedCanvasAction(this@OKtv))
                                }
                            }

                            // Paused: icon 2, refreshed info and the brightness command are
                            // applied, and the progress watch stops.
                            5 -> {  // paused
                                PresentManager.showIcon(
                                    2,
                                    str(R.string.pause)
                                )
                                getInstance().mediaPlayerInfo = getMediaService()?.getMediaPlayerInfo()
                                PresentManager.showLoading(false)
                                sendSmartControllerCmdBright()
                                this@OKtv.stopCanvasProgressWatch()
                            }

                            // Started: icon 3 and fresh info are shown, and the progress watch
                            // restarts.
                            6 -> {  // started
                                PresentManager.showIcon(
                                    3,
                                    str(R.string.play)
                                )
                                getInstance().mediaPlayerInfo = getMediaService()?.getMediaPlayerInfo()
                                PresentManager.showLoading(false)
                                // Trường hợp mở app, chưa có vào bài => ko có dữ liệu
                                currentMediaInfo.value?.let {
                                    sendSmartControllerCmdByMediaInfo(it)
                                }
                                this@OKtv.startCanvasProgressWatch()
                            }

                            7 -> {
                                // State 7 reloads both playlists and replays the current info
                                // through onPlayerInfoChanged with an empty 'what', so no overlay
                                // icon appears.
                                reloadPlaylist()
                                try {
                                    onPlayerInfoChanged(0, getMediaService()?.getMediaPlayerInfo(), "")
                                } catch (e: Exception) {
                                }
                                PresentManager.showLoading(false)
                                if (this@OKtv.isPlayQueueEmpty()) {
                                    this@OKtv.postCanvasAction(endedCanvasAction(this@OKtv))
                                }
                            }

                            // Loading: a spinner for up to 45 000 ms.
                            9 -> {  // loading
                                reloadCurrentMediaInfo()
                                PresentManager.showLoading(true, str(R.string.loading_song), 45_000L)
                            }

                            // Replay shows icon 8. Next, below, shows icon 1 and also hides the
                            // in-song web ads.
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

                            // Score ready: for requested songs only, the current duration is
                            // passed to the ad sing counter.
                            12 -> {  // score ready
                                SMCLog.d("App", "PLAYER_STATE_SCORE_READY, is autoplay: " + isAutoPlay() + ", _currentMediaInfo type: " + _currentMediaInfo.value?.name)
                                if (!isAutoPlay()) {
                                    AdsManager.getInstance().increaseAdSingCount(getDurationPlayer())
                                }
                            }

                            else -> {
                                // State 8 also refreshes the current media; every other unlisted
                                // state only hides the spinner.
                                if (state == 8) {
                                    reloadCurrentMediaInfo()
                                }
                                PresentManager.showLoading(false)
                            }
                        }
                        // Published after the per-state work, so subscribers see the updated
                        // fields.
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
                // For 404 and 409, data carries the media as JSON and its name fills the alert;
                // 409 tolerates bad JSON by using an empty name. 500 shows the raw message and
                // data. Other codes are only logged.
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
        // Called many times per song with the song as JSON. Each call rebuilds the downloading
        // list.
        override fun onDownloadProgressChanged(jsonSong: String, percentage: Int) {
            val song = Gson().fromJson(jsonSong, Song::class.java)
            // Negative percentages are clamped to 0.
            val progress = if (percentage < 0) 0 else percentage
            // Under a lock on the LiveData object, a copy of the current list gets the new
            // progress on the entry with the same id, or the song is appended. With no current
            // list, a one-item list is made. For example, [A 10] then A 40 gives [A 40], and then
            // B 5 gives [A 40, B 5].
            var list = synchronized(_downloadingSongs) {
                var list: MutableList<MediaInfo>? = _downloadingSongs.value?.toMutableList()
                val media = song.toMediaInfo()
                media.downloadProgress = progress
                _downloadingSongs.value?.let { subs ->
                    val index = subs.indexOfFirst { it.id == media.id }
                    val tmpList = subs.toMutableList()
                    if (index > -1) {
                        // This sets progress on the same MediaInfo object that the current value
                        // holds, before the new list is posted.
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
                // Posted outside the lock. The event carries the song id, the progress and 2.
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
            // The song leaves the downloading list and an event with -1 and 3 goes out. The
            // message then picks the alert: "File not found" gets the HDD-save error and anything
            // else the generic one.
            removeDownloadingSongInList(songId)
            RxBus.publish(
                RxEvent.SongDownloadProgressChangedEvent(
                    songId,
                    -1,
                    3
                )
            )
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
            // Appended under the same lock that the queue paths use. The id is added even if it is
            // already present.
            synchronized(_listSongDownloaded) {
                val list: MutableList<Int> = _listSongDownloaded.value?.toMutableList()
                    ?: mutableListOf()
                list.add(songId)
                _listSongDownloaded.postValue(list)
            }
            // Completion events use 1 and cancel events use 4, both with progress -1.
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

    /**
     * Only logs completion and errors of singer image downloads.
     */
    private val csDownloadSingerImageCallback = singerImageDownloadCallback()

    /**
     * Resolves the screen mode passed to startMediaService(), null included, into the mode
     * actually sent to the core.
     */
    private val mediaScreenMode = MediaScreenModeMemory()


    /**
     * Lấy thông tin gần nhất về trạng thái player, xem `MediaPlayerInfo`
     */
    var mediaPlayerInfo: MediaPlayerInfo? = null
        private set
    /**
     * Filled in place by loadLanServerConfig() and sent to the core. queue() reads enabled to
     * relax the HDD checks.
     */
    var lanServerConfig = LanServerConfig()
        private set

    fun queue(youtube: Youtube.YoutubeVideo) {
        SMCLog.info("queue youtube song: " + youtube.snippet.title)
        val mediaInfo = MediaInfo()
        // A random four-digit id, so two videos may share one. Playlist lookups for type 6
        // therefore match on extra, the video id, instead of the id.
        mediaInfo.id = (1000..9999).random().toString()
        mediaInfo.name = youtube.snippet.title
        mediaInfo.singer = "YOUTUBE"
        // Type 6 marks this source, 7 SoundCloud and 8 MixCloud. These three skip the file check
        // in queue(MediaInfo).
        mediaInfo.type = 6
        mediaInfo.extra = youtube.id.videoId

        queue(mediaInfo)
    }

    fun queue(soundCloud: SoundCloud) {
        SMCLog.info("queue sound cloud song: " + soundCloud.title)
        val mediaInfo = MediaInfo()
        // The track id serves as both id and extra, so lookups by id work for type 7.
        mediaInfo.id = soundCloud.id.toString()
        mediaInfo.name = soundCloud.title
        mediaInfo.singer = soundCloud.user.username
        mediaInfo.type = 7
        mediaInfo.extra = soundCloud.id.toString()

        queue(mediaInfo)
    }

    fun queue(mixCloud: MixCloud) {
        SMCLog.info("queue mix cloud song: " + mixCloud.name)
        val mediaInfo = MediaInfo()
        // A random id as for videos. extra holds the URL, which playlist lookups compare for type
        // 8.
        mediaInfo.id = (1000..9999).random().toString()
        mediaInfo.name = mixCloud.name
        mediaInfo.singer = mixCloud.user.name
        mediaInfo.type = 8
        mediaInfo.extra = mixCloud.url

        queue(mediaInfo)
    }

    fun queue(song: Song) {
        LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("before check queue song: " + song.name)
        // If the core is not ready, the last branch hands the song to queue(MediaInfo), which logs
        // and drops it.
        if (isCoreServiceReady) {
            // LAN mode skips the existence check here. queue(MediaInfo) still drops a type 1 or 9
            // song whose file is missing.
            if (lanServerConfig.enabled) {
                // Chế độ LAN -> không quan tâm true false vẫn cho vào
                try {
                    if (isCoreServiceReady) {
                        val mediaInfo = song.toMediaInfo()
                        LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("Queue lan server song: " + song.name)
                        queue(mediaInfo)
                    }
                } catch (exception: Exception) {
                    SMCLog.printStackTrace(exception)
                }
                return
            }
            try {
                // The answer comes on a Binder thread. A missing file starts a download, and
                // unlike queue(MediaInfo) the song is still queued below. A present file with
                // localState 0 is marked local and added to the downloaded list.
                coreService?.isSongFileExists(song.id, song.ext, object : ISongFileExistsCallback.Stub() {
                    @Throws(RemoteException::class)
                    override fun isExists(isExists: Boolean) {
                        // ko có file -> lấy trên mạng = > (File not found)
                        if (!isExists) {
                            SMCLog.debug("File not found in hdd: " + song.id + " -> download")
                            queueDownloadSong(song.id)
                        } else if (song.localState == 0) {
                            // Cờ local_state = 0 -> cập nhật
                            SMCLog.debug("Update song local")
                            try {
                                coreService?.updateSongLocal(song.id, 1)
                            } catch (exception: Exception) {
                                SMCLog.error("updateSongLocal lỗi: " + exception.message)
                            }

                            // Cập nhật lại dánh sách bài hát download
                            synchronized(_listSongDownloaded) {
                                val data = (_listSongDownloaded.value?.toMutableList()
                                    ?: ArrayList()).toMutableList()
                                data.add(song.id)
                                _listSongDownloaded.postValue(data)
                            }
                        }
                        // During autoplay, a song that was not requested to sing now goes through
                        // the confirmation dialog instead of straight to the core.
                        if (isAutoPlay() && !isRequestedSingNow) {
                            // Đang autoplay, ko phải trường hợp gọi hát ngay -> thông báo
                            showWillStopCurrentAutoPlayingSongAlert(song.toMediaInfo())
                        } else {
                            try {
                                coreService?.queue(song.toMediaInfo())
                            } catch (exception: Exception) {
                                SMCLog.error("queue song error: " + exception.message)
                            }
                        }
                    }
                })
            } catch (exception: Exception) {
                // A dead core makes the remote call throw. The error is logged and nothing is
                // queued.
                LoggerFactory.getLogger(SMCLog.formatTag("App"))
                    .error("queue(song) isSongFileExists lỗi (CoreService chết?): ${exception.message}")
            }
        } else {
            // Converted and handed over, where the readiness check fails and the song is dropped.
            queue(song.toMediaInfo())
        }
    }

    /**
     * Type 3, with the USB file path as location; vocal 3 is passed as it is.
     */
    fun queue(usbFile: USBFile) {
        SMCLog.info("queue usb song: " + usbFile.fileName)
        val mediaInfo = MediaInfo()
        mediaInfo.id = usbFile.id.toString()
        mediaInfo.name = usbFile.fileName
        mediaInfo.type = 3
        mediaInfo.location = usbFile.path
        mediaInfo.vocal = 3

        queue(mediaInfo)
    }

    fun queue(mediaInfo: MediaInfo) {
        // Every queue attempt restarts the screensaver countdown, even when the core is not ready.
        resetScreenSaverTimer()
        LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("before check queue song: " + mediaInfo.name)
        if (!isCoreServiceReady) {
            LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("core service is not ready")
            return
        }

        // Nguồn online (YouTube, SoundCloud, MixCloud) -> không cần kiểm tra file
        if (mediaInfo.type == 6 || mediaInfo.type == 7 || mediaInfo.type == 8) {
            // Online sources need no file on the HDD; only the autoplay dialog can stand in the
            // way.
            if (isAutoPlay() && !isRequestedSingNow) {
                // Đang autoplay, ko phải trường hợp gọi hát ngay -> thông báo
                showWillStopCurrentAutoPlayingSongAlert(mediaInfo)
            } else {
                try {
                    coreService?.queue(mediaInfo)
                } catch (exception: Exception) {
                    SMCLog.error("queue song error: " + exception.message)
                }
            }
        } else {
            try {
                // The id must be numeric: toInt() throws for any other id, the outer catch logs
                // it, and nothing is queued.
                coreService?.isSongFileExists(mediaInfo.id.toInt(), mediaInfo.ext, object : ISongFileExistsCallback.Stub() {
                    override fun isExists(isExists: Boolean) {
                        // LAN mode drops types 1 and 9 that have no file and queues everything
                        // else. Outside LAN, only type 1 is checked: a missing file starts a
                        // download and is not queued, and a found file with localState 0 is marked
                        // local. Other types are queued whatever the answer.
                        if (lanServerConfig.enabled) {
                            if ((mediaInfo.type == 1 || mediaInfo.type == 9) && !isExists) {
                                return
                            }
                        } else if (mediaInfo.type == 1) {
                            // ko có file -> lấy trên mạng = > (File not found)
                            if (!isExists) {
                                LoggerFactory.getLogger(SMCLog.formatTag("App"))
                                    .debug("File not found in hdd: " + mediaInfo.id + " -> download")
                                queueDownloadSong(mediaInfo.id.toInt())
                                return
                            }
                            if (mediaInfo.localState == 0) {
                                // Cờ local_state = 0 -> cập nhật
                                LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("Update song local")
                                try {
                                    getCoreService()?.updateSongLocal(mediaInfo.id.toInt(), 1)
                                } catch (exception: Exception) {
                                    LoggerFactory.getLogger(SMCLog.formatTag("App"))
                                        .error("updateSongLocal lỗi: " + exception.message)
                                }

                                // Cập nhật lại dánh sách bài hát download
                                synchronized(_listSongDownloaded) {
                                    val data = _listSongDownloaded.value?.toMutableList()
                                        ?: ArrayList()
                                    data.add(mediaInfo.id.toInt())
                                    _listSongDownloaded.postValue(data)
                                }
                            }
                        }

                        if (isAutoPlay() && !isRequestedSingNow) {
                            // Đang autoplay, ko phải trường hợp gọi hát ngay -> thông báo
                            showWillStopCurrentAutoPlayingSongAlert(mediaInfo)
                        } else {
                            try {
                                getCoreService()?.queue(mediaInfo)
                            } catch (exception: Exception) {
                                SMCLog.error("queue song error: " + exception.message)
                            }
                        }
                    }
                })
            } catch (exception: Exception) {
                LoggerFactory.getLogger(SMCLog.formatTag("App"))
                    .error("queue(media) isSongFileExists lỗi (CoreService chết?): ${exception.message}")
            }
        }
    }

    /**
     * Hiển thị thong báo khi bấm chọn hoặc gọi hát ngay lúc đằng autoplay
     */
    private fun showWillStopCurrentAutoPlayingSongAlert(mediaInfo: MediaInfo) {
        LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("autoplaying => show confirm dialog")

        // Replaces the queue with this song and skips the current one when the player reports any
        // state but 0. Missing player info counts as playing.
        val singNow: () -> Unit = {
            if (isCoreServiceReady && isMediaServiceReady) {
                try {
                    val isPlaying: Boolean = getMediaService()?.mediaPlayerInfo?.playerState != 0
                    getCoreService()?.let {
                        it.removeAll()
                        LoggerFactory.getLogger(SMCLog.formatTag("App"))
                            .debug("sing now: " + mediaInfo.type + " - " + mediaInfo.name)
                        it.queue(mediaInfo)
                        if (isPlaying) {
                            it.next()
                        }
                    }
                } catch (remoteException: Exception) {
                    // ignore
                }
            }
        }
        // With no activity to host a dialog, the song is sung at once. The dialog block below is
        // then skipped, because the same reference is null.
        if (currentActivity?.get() == null) {
            LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("Current activity null??? =>> hat ngay")
            singNow()
        }
        // The answer may come on a binder thread; the dialog is built and shown on the main one.
        currentActivity?.get()?.let { activity -> activity.runOnUiThread {
            val confirmDialog = ConfirmDialog()
            confirmDialog.setText(MyApp.instance.getString(R.string.text_confirm_pin_song_message, mediaInfo.name))
            confirmDialog.setListener(object : ConfirmDialog.ConfirmDialogListener {
                // Yes: sing-now is marked, so later queues skip the dialog, then the queue is
                // replaced and skipped.
                override fun onDialogPositiveClick(dialog: DialogFragment) {
                    isRequestedSingNow = true
                    singNow()
                    dialog.dismiss()
                }

                // No: sing-now is still marked and the queue replaced, but next() is not called,
                // so the current song is not skipped.
                override fun onDialogNegativeClick(dialog: DialogFragment) {
                    isRequestedSingNow = true
                    try {
                        if (isCoreServiceReady) {
                            getCoreService()?.let {
                                it.removeAll()
                                it.queue(mediaInfo)
                            }
                        }
                    } catch (remoteException: Exception) {
                        // ignore
                    }
                    dialog.dismiss()
                }
            })
            // Shown through the activity's fragment manager; the button handlers run on the main
            // thread.
            confirmDialog.show(activity.supportFragmentManager)
        } }
    }

    /**
     * Only type 1 items are handled, each with its own asynchronous existence check. Items of
     * other types are skipped, and so are all items while the core is not ready.
     */
    fun queue(listMedia: List<MediaInfo>) {
        try {
            for (mediaInfo in listMedia) {
                if (isCoreServiceReady && mediaInfo.type == 1) {
                    coreService?.isSongFileExists(mediaInfo.id.toInt(), mediaInfo.ext, object : ISongFileExistsCallback.Stub() {
                        @Throws(RemoteException::class)
                        override fun isExists(isExists: Boolean) {
                            // Missing file: the song is downloaded but not queued. Found with
                            // localState 0: it is marked local and listed as downloaded, then
                            // queued.
                            if (!isExists) {
                                // ko có file -> lấy trên mạng => download
                                queueDownloadSong(mediaInfo.id.toInt())
                                return
                            } else if (mediaInfo.localState == 0) {
                                // Cờ local_state = 0 -> cập nhật
                                LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("Update song local")
                                getCoreService()?.updateSongLocal(mediaInfo.id.toInt(), 1)

                                // Cập nhật lại dánh sách bài hát download
                                synchronized(_listSongDownloaded) {
                                    val data = _listSongDownloaded.value?.toMutableList()
                                        ?: ArrayList()
                                    data.add(mediaInfo.id.toInt())
                                    _listSongDownloaded.postValue(data)
                                }
                            }
                            if (isCoreServiceReady) {
                                LoggerFactory.getLogger(SMCLog.formatTag("App"))
                                    .debug("call service to queue media " + mediaInfo.name)
                                getCoreService()?.queue(mediaInfo)
                            }
                        }
                    })
                }
            }
        } catch (exception: Exception) {
            // A remote failure on one item ends the loop, so the items after it are not checked.
            SMCLog.printStackTrace(exception)
        }
    }

    fun pin(mediaInfo: MediaInfo) {
        // Goes through instance, the same object as this. Pinning restarts the screensaver
        // countdown just as queuing does.
        instance.resetScreenSaverTimer()
        try {
            if (isCoreServiceReady) {
                coreService?.pin(mediaInfo)
            }
        } catch (exception: Exception) {
            // ignore error
        }
    }

    fun increasePlayerVolume() {
        changePlayerVolume(true)
    }

    fun decreasePlayerVolume() {
        changePlayerVolume(false)
    }

    /**
     * Only the direction is sent. Alerts block the call, and both services must be ready.
     */
    private fun changePlayerVolume(isIncrease: Boolean) {
        if (isAlerting) return
        if (isCoreServiceReady && isMediaServiceReady) {
            try {
                mediaService?.changeVolume(isIncrease)
            } catch (exception: Exception) {
                // ignore error
            }
        }
    }

    fun changePitch(increase: Boolean) {
        // There is no alert check here, unlike volume and replay.
        if (isCoreServiceReady && isMediaServiceReady) {
            // Thay doi cao do am
            val step = if (increase) 1 else -1
            try {
                // The new pitch is the last reported pitch plus or minus 1; for example, 2 raised
                // gives 3. With no info yet the base is 0, giving 1 or -1. No range is enforced
                // here.
                val currentPitch = mediaPlayerInfo?.pitch ?: 0
                SMCLog.debug("current pitch: $currentPitch, step: $step, new picth: ${(currentPitch + step)}")
                mediaService?.setPitch(currentPitch + step)
            } catch (exception: Exception) {
                // ignore error
            }
        }
    }

    fun replay() {
        if (isAlerting) return
        if (isCoreServiceReady && isMediaServiceReady) {
            try {
                mediaService?.replay()
            } catch (exception: Exception) {
                // ignore error
            }
        }
    }

    fun vocalSinger() {
        if (isAlerting) return
        try {
            // Channel 0, or no info yet, calls singer(); any other channel calls vocal().
            if (mediaPlayerInfo?.audioChannel ?: 0 == 0) {
                LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("Set channel to 1")
                mediaService?.singer()
            } else {
                LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("Set channel to 0")
                mediaService?.vocal()
            }
        } catch (exception: Exception) {
            // ignore error
        }
    }

    /**
     * All three remove forms return false when there is no media service or the remote call
     * throws.
     */
    fun remove(index: Int): Boolean {
        var result = false
        mediaService?.let {
            result = try {
                it.removeByIndex(index)
            } catch (exception: Exception) {
                false
            }
        }
        return result
    }

    fun remove(id: String, type: Int): Boolean {
        var result = false
        mediaService?.let {
            result = try {
                it.removeById(id, type)
            } catch (exception: Exception) {
                false
            }
        }
        return result
    }

    fun remove(media: MediaInfo): Boolean {
        resetScreenSaverTimer()
        var result = false
        mediaService?.let {
            result = try {
                it.remove(media)
            } catch (exception: Exception) {
                false
            }
        }
        return result
    }

    /**
     * Written on handler's looper by the canvas code; endedCanvasAction reads it.
     */
    var slideshowShowing = false
        internal set

    /**
     * Returns false only when the core is not ready. A failed remote call or parse is caught and
     * still returns true.
     */
    fun loadAppConfig(reload: Boolean = false): Boolean {
        if (isCoreServiceReady()) {
            try {
                val appConfigStr = coreService?.getLocalAppConfig(reload)
                val config = Gson().fromJson(appConfigStr, AppConfig::class.java)
                if (config != null) {
                    this.appConfig = config
                }
                // setLanguage with a non-empty code also saves it to preferences; an empty code
                // falls back to the saved one.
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

    /**
     * Unlike onHDDChanged, a null write path leaves the previous value and publishes no event.
     */
    private fun loadHDDPath() {
        if (!isCoreServiceReady()) return
        try {
            hddRootPath = this.coreService?.getHDDPath() ?: ""
            coreService?.getPathHddWrite(object : IPathHddWriteCallback.Stub() {
                override fun onPathHddWrite(path: String?) {
                    if (path != null) {
                        hddWritePath = path
                        RxBus.publish(RxEvent.HddChangeEvent())
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Each of these three loads publishes its event even when the value did not change, so
     * subscribers get the current value after every core-ready.
     */
    private fun loadIsWifiConnected() {
        try {
            isWifiConnected = this.coreService?.isWifiConnected ?: false
            RxBus.publish(RxEvent.WifiConnectedChanged())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun loadIsEtherConnected() {
        try {
            isEtherConnected = this.coreService?.isEtherConnected ?: false
            RxBus.publish(RxEvent.EtherConnectedChanged())
            LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("isEtherConnected: $isEtherConnected")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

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
        // Asks the remote service to crash, only when it reports ready. Every exception is
        // swallowed; crashMediaService below does the same for the media service.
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
            // Binds only from state 0. Setting 3 first makes a concurrent or repeated call take
            // the else branch and only restart the poller.
            if (coreServiceState == 0) {
                LoggerFactory.getLogger(SMCLog.formatTag("App"))
                    .debug("Binding to core service")
                coreServiceState = 3
                // The service is started before binding because the flags are 0. Without
                // BIND_AUTO_CREATE, the binding does not create the service and connects only once
                // the service is running.
                startCoreService()
                val result = getContext().bindService(
                    Intent(ICoreService::class.java.name).apply {
                        action = "coreservice"
                        // Since Android 5, bindService rejects implicit intents. Setting the
                        // package makes this action-based intent resolve inside this app.
                        `package` = getContext().packageName
                    },
                    coreServiceConnection,
                    0
                )
                // A false result means nothing was bound. The state stays 3 and the poller below
                // times out into an unbind and a new bind.
                LoggerFactory.getLogger(SMCLog.formatTag("App"))
                    .debug("Service bind result: $result")
                startCheckingCoreServiceReadyState()
            } else {

                // Already bound or binding: restarting the poller gives the core another 30 s to
                // report ready.
                startCheckingCoreServiceReadyState()

                LoggerFactory.getLogger(SMCLog.formatTag("App"))
                    .debug("Binding to core service => already bound")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun unbindCoreService() {
        // Locks the instance, the same monitor as bindCoreService and the getters; the nested
        // block below re-enters it.
        synchronized(this) {
            if (this.coreServiceState == 0) {
                LoggerFactory.getLogger(SMCLog.formatTag("App"))
                        .debug("unbindCoreService: Service already unbound => no need unbinding again")
                return
            }

            LoggerFactory.getLogger(SMCLog.formatTag("App"))
                .debug("unbinding core service")

            try {
                // unbindService throws when nothing is bound. The error is logged and the state is
                // reset anyway.
                getContext().unbindService(coreServiceConnection)
            } catch (e: Exception) {
                LoggerFactory.getLogger(SMCLog.formatTag("App"))
                    .error("Unbind service error: ${e.message}")
                SMCLog.printStackTrace(e)
            }
            synchronized(this) {
                coreServiceState = 0

                _mediaServiceState.postValue(0)

                this.mediaService = null
            }
            mediaReadyGate.reset()

            // The poller is stopped, so it cannot time out and rebind after this unbind.
            startCheckingCoreServiceReadyState(false)
        }
    }

    @Synchronized
    private fun startCheckingCoreServiceReadyState(
        start: Boolean = true,
        timeOutChecking: Long = 30000
    ) {
        LoggerFactory.getLogger(SMCLog.formatTag("App"))
            .debug("startCheckingCoreServiceReadyState $start $timeOutChecking")

        if (start) {
            // With the defaults, 30 000 ms in 200 ms steps gives at most 150 polls, plus the time
            // the remote checks take.
            var timeOut = timeOutChecking.toLong()
            val sleepInterval = 200L

            // The previous poller is interrupted. If it is sleeping, it catches the interrupt and
            // breaks out, and it normally skips the rebind because its timeout is still positive.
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

                // Loops until the core is ready or the time runs out. A null coreService is only
                // logged, and that time counts against the timeout.
                while (!isCoreServiceReady() && timeOut > 0) {
                    try {

                        if (getCoreService() == null) {
                            LoggerFactory.getLogger(SMCLog.formatTag("App"))
                                .error("Error checking service ready: core service null")
                        } else {

                            var running = false

                            try {
                                // checkServiceReady runs on the IO dispatcher while this thread
                                // waits. When the core says ready, it feeds the report through
                                // onServiceStateChanged, which moves the state to 2.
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

                    // Ready may come from this poll or from the core's own callback.
                    if (isCoreServiceReady()) {
                        LoggerFactory.getLogger(SMCLog.formatTag("App"))
                            .debug("CheckingCoreServiceReadyState => Ready")

                        break
                    }

                    try {
                        timeOut -= sleepInterval
                        Thread.sleep(sleepInterval)
                    } catch (e: Exception) {
                        break
                    }
                }

                LoggerFactory.getLogger(SMCLog.formatTag("App"))
                    .debug("Exit CheckingCoreServiceReadyState: $timeOut => ${isCoreServiceReady()}")

                // On timeout, unbinding resets the state to 0, so the bind that follows starts the
                // core again and a fresh poller replaces this one.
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

    fun getGameCallback(): IGameCallback.Stub {
        return gameCallback
    }

    /**
     * Áp dụng media service ready từ core: lấy mediaService, đăng ký mediaPlayerCallback,
     * tải lại playlist và thông tin media hiện tại.
     */
    fun applyMediaServiceReady(source: String) {
        val core = coreService
        val coreReady = core != null
        // tryApply refuses a second application or a null core, and this log line covers both
        // cases.
        if (!mediaReadyGate.tryApply(coreReady)) {
            LoggerFactory.getLogger(SMCLog.formatTag("App"))
                .debug("Media service ready ($source) — đã áp dụng hoặc coreService null (core=$coreReady), bỏ qua")
            return
        }
        LoggerFactory.getLogger(SMCLog.formatTag("App"))
            .debug("Media service ready !!!!! ($source)")
        try {
            // A core that has not started its media service yet answers null. The gate is then
            // told to allow the next attempt.
            val service = core!!.mediaService
            if (service == null) {
                LoggerFactory.getLogger(SMCLog.formatTag("App"))
                    .error(
                        "applyMediaServiceReady($source): Core trả mediaService null → chờ lần kế",
                    )
                mediaReadyGate.applyFailed()
                return
            }

            // The player callback is registered before the service is stored and the ready state
            // is posted.
            core.setMediaPlayerCallback(mediaPlayerCallback)

            this.mediaService = service

            // State 2 is posted; isMediaServiceReady turns true only when the main thread applies
            // it.
            _mediaServiceState.postValue(2)

            reloadPlaylist()

            reloadCurrentMediaInfo()

            instance.mediaPlayerInfo = this.mediaService?.mediaPlayerInfo

            // A synthetic player-info event tagged "ready", in the same form as
            // onPlayerInfoChanged sends, so subscribers refresh as if the player had reported.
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
            // Argument 2 asks about the media service, as 1 asks about the core in
            // checkServiceReady. A Binder failure counts as not ready.
            core.isServiceReady(2)
        } catch (e: Exception) {
            LoggerFactory.getLogger(SMCLog.formatTag("App"))
                .error("pollMediaServiceReady error: $e")
            false
        }
        // The core says ready but the state here has not followed, so the media service is applied
        // and the core callback registered again.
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

    fun getCoreServiceCallback(): ICoreServiceCallback.Stub {
        return coreServiceCallback
    }

    fun getMediaPlayerCallback(): IMediaPlayerCallback.Stub {
        return mediaPlayerCallback
    }

    /**
     * Each branch locks its LiveData object, the same lock getMediaIndexInPlaylist takes. Remote
     * errors are ignored and nothing is posted then.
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
                // Any other id, the default -1 included, reloads both lists.
                reloadPlaylist(0)
                reloadPlaylist(1)
            }
        }
    }
    //api new
    fun getMediaIndexInPlaylist(id: String, type: Int, playlistId:Int = 0): Int {//0: Playlist, 1: Recent playlist
        var index = -1

        // Playlist 0 searches the queue and any other id the recent list. The first match's index
        // is returned, or -1 when nothing matches or no list has arrived yet.
        when (playlistId) {
            0 -> {
                synchronized(_playList) {
                    // Types 6 and 8 carry random ids, so they match on type and extra, compared
                    // case-sensitively. Other types use equalsTo(id, type). For example, with a
                    // queue [song "12" type 1, video extra "abc" type 6], ("abc", 6) gives 1.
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
        // The action is computed on handler's looper when the post runs, so it sees the state at
        // that moment, not at the time of posting.
        handler.post {
            val action = compute()
            applyCanvasAction(action)
        }
    }

    private fun applyCanvasAction(a: CanvasAction) {
        // Only SHOW and HIDE change anything: each sets slideshowShowing and shows or hides the
        // slideshow over 1000 ms.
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

    // ── Quản lý video canvas & slideshow ─────────────────────────────────────

    // Mỗi 250ms đẩy vị trí/thời lượng bài đang phát cho canvas, dừng khi hết phát
    private fun startCanvasProgressWatch() {
        // The old watcher is cancelled first, so only one loop posts progress.
        jobCanvasProgress?.cancel()
        jobCanvasProgress = GlobalScope.launch(Dispatchers.Default) {
            // Runs while the coroutine is active and a song plays. Errors are logged and the loop
            // continues after the 250 ms delay.
            while (isActive && isPlaying()) {
                try {
                    val positionMs = currentPositionPlayer
                    val durationMs = getDurationPlayer()
                    postCanvasAction{CanvasProgressAction(positionMs, durationMs, this@OKtv)}
                } catch (e: Exception) {
                    LoggerFactory.getLogger(SMCLog.formatTag("App")).error("canvas progress watch error: ${e.message}")
                }
                delay(250)
            }
        }
    }

    private fun stopCanvasProgressWatch() {
        jobCanvasProgress?.cancel()
        jobCanvasProgress = null
    }

    // ── Đồng bộ video canvas trên màn hình rebuild ────────────────────────────────────────
    // Gọi khi màn rebuild xong: bỏ cờ slideshow, nếu không phát thì đưa canvas về trạng thái idle.
    fun resyncCanvasAfterScreenRebuild() {
        handler.post {
            // The flag is cleared first, so the idle rule decides as if no slideshow were showing.
            slideshowShowing = false
            if (!isPlaying()) applyCanvasAction(CanvasVisibilityRule.onIdle(slideshowShowing))
        }
    }

    fun reloadCurrentMediaInfo () {
        try {
            if (mediaService != null) {
                // A null current media is posted too, clearing the value.
                val media = mediaService!!.currentMedia
                _currentMediaInfo.postValue(media)
            }
        } catch (e : Exception){
            SMCLog.printStackTrace(e)
        }
    }


    /**
     * A not-ready core reports 101 to the callback. A remote failure is only logged, and the
     * callback is not called.
     */
    fun searchYoutubeOnline(keyword: String, pageToken: String, enableVerbose: Boolean, callback: ICoreServiceApiCallback) {
        if (isCoreServiceReady()) {
            try {
                coreService?.searchYoutubeOnline(keyword, pageToken, enableVerbose, callback)
            } catch (e: Exception) {
                LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("searchYoutubeOnline error: ${e.message}")
            }
        } else {
            callback.onError(101, "", "")
        }
    }

    fun cancelSearchYoutubeOnline() {
        if (isCoreServiceReady()) {
            try {
                coreService?.cancelSearchYoutubeOnline()
            } catch (e: Exception) {
                LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("cancelSearchYoutubeOnline error: ${e.message}")
            }
        }
    }

    /**
     * Empty when the core is not ready or the call fails; null only if coreService turns null
     * after the check. getLocalWifiIpAddress below works the same way.
     */
    fun getUUID(): String? = if (isCoreServiceReady()) {
        try {
            coreService?.uuid
        } catch (_: Exception) {
            ""
        }
    } else ""

    fun getLocalWifiIpAddress(): String? = if (isCoreServiceReady()) {
        try {
            coreService?.localIpAddress
        } catch (_: Exception) {
            ""
        }
    } else ""

    /**
     * A fresh Binder call on every use, so code that tests it twice, as the ended state does, asks
     * twice.
     */
    fun getAutoplaySongs(): List<Song> = if (isCoreServiceReady()) {
        try {
            coreService?.autoplaySongs ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    } else emptyList()

    /**
     * An unknown queue counts as empty: not ready, no service or a failed read all give true,
     * which lets the canvas go idle.
     */
    private fun isPlayQueueEmpty() : Boolean {
        return if (isCoreServiceReady() && isMediaServiceReady()) {
            try {
                mediaService?.playlist?.isEmpty()?: true
            } catch (_: Exception) {
                true
            }
        } else true
    }


    /**
     * Remote failures are swallowed without calling the callback; only the not-ready path reports
     * 101. addAutoplaySong below behaves the same.
     */
    fun removeAutoplaySong(songId: Int, callback: ICoreServiceDbSongsCallback) {
        if (isCoreServiceReady()) {
            try {
                coreService?.removeAutoplaySong(songId, callback)
            } catch (e: Exception) {}
        } else callback.onError(101, "", "")
    }

    fun addAutoplaySong(songId: Int, callback: ICoreServiceDbSongsCallback) {
        if (isCoreServiceReady()) {
            try {
                coreService?.addAutoplaySong(songId, callback)
            } catch (e: Exception) {}
        } else callback.onError(101, "", "")
    }

    fun cancelGettingSongs(callId: String) {
        LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("cancelGettingSongs: $callId")
        if (isCoreServiceReady()) {
            try {
                coreService?.cancelGettingListSong(callId)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Each public song query fills one filter and passes -1 for the rest, with an empty id array.
     * All of them end in the private getSongs, which checks readiness again.
     */
    fun getSongs(keyword: String, offset: Int, limit: Int, callback: ICoreServiceDbSongsCallback, callId: String = "get-songs-by-keyword") {
        if (isCoreServiceReady()) {
            getSongs(callId, keyword, -1, -1, -1, -1, -1, IntArray(0), limit, offset, callback)
        } else {
            callback.onError(101, "", "")
        }
    }
    fun getSongs(singerId: Int, offset: Int, limit: Int, callback: ICoreServiceDbSongsCallback, callId: String = "get-songs-by-singer"){
        if (isCoreServiceReady()) {
            getSongs(callId, "", -1, -1, singerId, -1, -1, IntArray(0), limit, offset, callback)
        } else {
            callback.onError(101, "", "")
        }
    }
    /**
     * New songs pass ordering 3, while top hits and id lists pass ordering 1. The values go to the
     * core as they are.
     */
    fun getNewSongs(keyword: String, offset: Int, limit: Int, callback: ICoreServiceDbSongsCallback, callId: String = "get-new-songs") = getSongs(callId, keyword, -1, -1, -1, -1, 3, IntArray(0), limit, offset, callback)

    fun getTopHit(offset: Int, limit: Int, callback: ICoreServiceDbSongsCallback, callId: String = "get-tophit") = getSongs(callId, "", -1, -1, -1, -1, 1, IntArray(0), limit, offset, callback)

    fun getSongByCategory(keyword: String, categoryID: Int, offset: Int, limit: Int, callback: ICoreServiceDbSongsCallback, callId: String = "get-songs-by-category") = getSongs(callId, keyword, categoryID, -1, -1, -1, -1, IntArray(0), limit, offset, callback)

    fun getSongByLanguage(keyword: String, languageId: Int, offset: Int, limit: Int, callback: ICoreServiceDbSongsCallback, callId: String = "get-songs-by-language") = getSongs(callId, keyword, -1, languageId, -1, -1, -1, IntArray(0), limit, offset, callback)

    fun getSongByArrayId(arrayId: IntArray, offset: Int, limit: Int, callback: ICoreServiceDbSongsCallback, callId: String = "get-songs-by-array-id") = getSongs(callId, "", -1, -1, -1, -1, 1, arrayId, limit, offset, callback)

    /**
     * Both a remote failure and a not-ready core reach the callback as 101.
     */
    private fun getSongs(callId: String, keyword: String, categoryId: Int, languageId: Int, singerId: Int, genderId: Int, ordering: Int, arrayId: IntArray, limit: Int, offset: Int, callback: ICoreServiceDbSongsCallback) {
        LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("getSongs callId: $callId - keyword: $keyword, offset: $offset, limit: $limit")
        if (isCoreServiceReady()) {
            try {
                coreService?.getListSong(callId, keyword, categoryId, languageId, singerId, genderId, ordering, arrayId, limit, offset, callback)
            } catch (e: Exception) {
                callback.onError(101, "", "")
            }
        } else {
            callback.onError(101, "", "")
        }
    }
    /**
     * A remote failure is swallowed; only a not-ready core reports 101. getLanguages and
     * getSingerById below follow the same pattern.
     */
    @Throws(RemoteException::class)
    fun getSingers(keyword: String, offset: Int, limit: Int, callback: ICoreServiceDbSingersCallback) {
        if (isCoreServiceReady()) {
            try {
                coreService?.getListSinger(keyword, offset, limit, callback)
            } catch (e: Exception) {
            }
        } else {
            callback.onError(101, "", "")
        }
    }

    /**
     * A remote failure reports 101 with the text "service error".
     */
    fun getCategories(callback: ICoreServiceDbCategoriesCallback) {
        if (isCoreServiceReady()) {
            try {
                coreService?.getCategories(callback)
            } catch (e: Exception) {
                callback.onError(101, "service error", "")
            }
        } else {
            callback.onError(101, "", "")
        }
    }

    fun getLanguages(callback: ICoreServiceDbLanguagesCallback) {
        if (isCoreServiceReady()) {
            try {
                coreService?.getLanguages(callback)
            } catch (e: Exception) {}
        } else {
            callback.onError(101, "", "")
        }
    }

    fun getSingerById(singerId: Int, callback: ICoreServiceDbSingersCallback) {
        if (isCoreServiceReady()) {
            try {
                coreService?.getSingerById(singerId, callback)
            } catch (e: Exception) {
            }
        } else {
            callback.onError(101, "", "")
        }
    }
    @Throws(RemoteException::class)
    fun searchSoundCloud(q: String, limit: Int, offset: Int, callback: ISoundCloudCallback) {
        if (isCoreServiceReady()) {
            try {
                coreService?.searchSoundCloud(q, limit, offset, callback)
            } catch (e: Exception) {
            }
        } else {
            callback.onError(101, "")
        }
    }

    /**
     * A remote failure is logged and reported as 101 with the exception message, unlike
     * searchSoundCloud above, which swallows it.
     */
    @Throws(RemoteException::class)
    fun searchMixCloud(q: String, limit: Int, offset: Int, callback: IMixCloudCallback) {
        if (isCoreServiceReady()) {
            try {
                coreService?.searchMixCloud(q, limit, offset, callback)
            } catch (e: Exception) {
                LoggerFactory.getLogger(SMCLog.formatTag("App")).error("searchMixCloud lỗi: ${e.message}")
                callback.onError(101, e.message ?: "")
            }
        } else {
            callback.onError(101, "")
        }
    }

    /**
     * The result reaches the optional callback on a Binder thread. A not-ready core or a failed
     * call gives null.
     */
    fun changeAppConfig(json: String, callback: OnChangeAppConfigCallback? = null) {
        if (isCoreServiceReady()) {
            try {
                coreService?.changeAppConfig(json, object : IChangeAppConfigCallback.Stub() {
                    override fun onResult(result: String?) {
                        callback?.onResult(result)
                    }
                })
            } catch (ex: Exception) {
                LoggerFactory.getLogger("SMCLog").error("change AppConfig error: ${ex.message}")
                callback?.onResult(null)
            }
        } else callback?.onResult(null)
    }

    // Lấy bài theo id rồi đưa vào hàng chờ tải
    fun queueDownloadSong(songId: Int) {
        // Looks the song up by id and queues the first result for download. No result, an error or
        // a not-ready core leaves nothing queued and reports nothing.
        if (isCoreServiceReady()) {
            try {
                coreService?.getSongById(songId, object : ICoreServiceDbSongsCallback.Stub() {
                    override fun onSuccess(songs: List<Song>?) {
                        if (!songs.isNullOrEmpty()) queueDownloadSong(songs[0])
                    }
                    override fun onError(code: Int, message: String?, traceId: String?) {}
                })
            } catch (_: Exception) {}
        }
    }

    /**
     * A one-shot flag carried in the next LanguageChanged event, then cleared by setLanguage().
     */
    var isChangeLanguageFromAdmin = false

    private fun setLanguage(language: String = "") {
        // An empty code reads the saved one (default "vi"). A non-empty code is saved first, so it
        // survives restarts.
        val newLanguage = if (language.isEmpty()) {
            getPref(context, "language", "vi", "garrifen_ktv")
        } else {
            savePref(context, "language", language, "garrifen_ktv")
            language
        }

        SMCLog.d(TAG, "setLanguage: $newLanguage")
        LocaleManager.updateResources(context, newLanguage)
        // Resources are updated before the event, so subscribers can reload strings in the new
        // language.
        RxBus.publish(RxEvent.LanguageChanged(newLanguage, isChangeLanguageFromAdmin))

        // Reset cờ sau khi đã publish
        isChangeLanguageFromAdmin = false
    }


    private fun registerKtvConfigActions() {
        // This runs on every config change, so the flag limits registration to the first call.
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

    /**
     * The song goes to the core as Gson JSON. There is no readiness check, only the null-safe
     * call, and failures are ignored.
     */
    fun queueDownloadSong(song: Song) {
        SMCLog.d(TAG, "queueDownloadSong: ${song.name}")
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
        // Only the first entry that is not type 6 and has this id is removed, from a copy. For
        // example, ids ["5","7"] with 7 give ["5"].
        var newList: MutableList<MediaInfo>? = null

        synchronized(_downloadingSongs) {
            val current = _downloadingSongs.value
            if (current != null) {
                // Ids are stored as strings, so the number is compared as its decimal text.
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
            // Posted outside the lock, and only when something was removed.
            _downloadingSongs.postValue(newList!!)
        }

        SMCLog.d(TAG, "removeDownloadingSongInList: $songId")
        // The removed entry, or null when the id was not in the downloading list.
        return removed
    }


    /**
     * A not-ready core reports 101; a remote failure is swallowed.
     */
    fun getUSBFile(callback: IUSBCallback) {
        try {
            if (isCoreServiceReady) {
                coreService?.getUSBFile(callback)
            } else {
                callback.onError(101, "")
            }
        } catch (e: Exception) {

        }

    }

    fun shutdown(state: Int) {
        // Ignored during an alert; otherwise the state value goes to the core unchanged.
        if (isAlerting) return
        try {
            coreService?.shutdown(state)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * true means the request was sent; false means there is no core or the call threw. downloadDb
     * and downloadUserDb below behave the same.
     */
    fun updateDb(): Boolean {
        try {
            coreService?.let {
                it.startUpdateDb()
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

    /**
     * Both a not-ready core and a remote failure report process state 2, with the not-connected
     * text and 0.
     */
    fun startScanHdd(callback: HddScanCallback) {
        if (isCoreServiceReady) {
            try {
                coreService?.startScanHdd(callback)
            } catch (e: Exception) {
                SMCLog.e(TAG, "startScanHdd lỗi: ${e.message}")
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
                // The core's answer. It is false when the core is not ready, absent or the call
                // fails.
                return coreService?.enableHotspot(isEnable, name, password) ?: false

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return false
    }

    /**
     * Any failure leaves the empty AppVersion(). The value is computed anew on each read, and
     * cacheDbVersion below does the same.
     */
    val cacheAppVersion: AppVersion get() {
        var cacheVersion = AppVersion()
        try {
            val gson = Gson()
            cacheVersion = gson.fromJson(coreService?.cacheAppVersion, AppVersion::class.java)
        } catch (_: Exception) {
        }
        return cacheVersion
    }

    val cacheDbVersion: AppVersion get() {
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
            // A null path is sent as empty. No core or a failure gives the localized not-found
            // text.
            return coreService?.getHDDInfo(path ?: "") ?: str(R.string.hdd_not_found)
        } catch (e: Exception) {
            e.printStackTrace()
            str(R.string.hdd_not_found)
        }
    }

    val deviceUniqueId: String get() {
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
            // The CMS code is preferred. When it is blank, deviceUniqueId is used, which is itself
            // empty on failure.
            mac = coreService?.cmsDeviceCode() ?: ""
        } catch (_: Exception) {
        }
        if (mac.isBlank()) {
            mac = deviceUniqueId
        }
        // Bỏ mọi ký tự không phải số.
        val digits = mac.filter { it.isDigit() }
        // For example, "AB12-3456-78" keeps the digits "12345678" and becomes "123-456-78", while
        // "AB12" has 2 digits and is returned unchanged.
        if (digits.length == 8) {
            mac = "${digits.substring(0, 3)}-${digits.substring(3, 6)}-${digits.substring(6, 8)}"
        }
        return mac
    }

    fun getHddList(): MutableList<StorageInfo> {
        val listHdd = mutableListOf<StorageInfo>()
        try {
            // The core returns a JSON array of StorageInfo. Any failure leaves the list empty.
            val json = coreService?.hddList
            if (json != null) {
                LoggerFactory.getLogger("SMCLog").debug("hdd list: $json")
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
        // The admin flag is set before the request, so the next setLanguage() call, such as the
        // action registered for the "language" key, carries it. The JSON sent is
        // {"language":"<code>"}.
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
        // A not-ready core reports 101; a failed call reports 400.
        if (isCoreServiceReady) {
            try {
                coreService?.cacheThumbSongHdd(songId, callback)
            } catch (e: Exception) {
                e.printStackTrace()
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
                // The core's answer, which may be null; "0" when the core is not ready or the call
                // fails.
                return coreService?.ping(server, count)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return "0"
    }

    /**
     * 0 when the core is not ready, absent or the call fails. getCacheDirSize and
     * getTotalCacheFiles below give 0 the same way.
     */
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

    /**
     * Remote failures are swallowed; a not-ready core reports 101.
     */
    @Throws(RemoteException::class)
    fun getLanguagesForCleanUp(callback: ILanguageCountSongCallback) {
        if (isCoreServiceReady) {
            try {
                coreService?.getLanguagesForCleanUp(callback)
            } catch (e: Exception) {
            }
        } else callback.onError(101, "")

    }

    /**
     * Errors are reported the same way as in startScanHdd.
     */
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


    /** Gọi media service: stop. */
    fun stopMediaService() {
        // Stopping goes through the core with false and an empty mode. mediaServiceStarted stays
        // true, so the next core-ready starts the media service again.
        LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("Stop media service")
        try {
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
        val uptime = SystemClock.uptimeMillis()
        // The device must have been up for more than 120 000 ms (2 min) to report a crash; for
        // example, 90 000 ms gives false whatever the flag says.
        val longUptime = uptime > 2 * 60 * 1000
        // The flag defaults to true when absent, and free() writes false. It is removed right
        // after reading, so each start sees one value: a start after free() reports no crash, and
        // a start without one reports a crash once uptime is long enough.
        val crashedPref = getPref(context, "crashed", true, "garrifen_ktv")
        val crashed = longUptime && crashedPref
        removePref(
            context,
            "crashed",
            "garrifen_ktv"
        )
        LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("Start core service, crashed: $crashed - uptime: $uptime")
        // Passes fixed identifying strings, the chosen screen mode and player type, the crash
        // verdict and the instance's creation time in milliseconds.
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
        // A not-ready core reports 101; remote failures are swallowed. removeFile below behaves
        // the same.
        if (isCoreServiceReady) {
            try {
                coreService?.removeSong(id, ext, callback)
            } catch (e: Exception) {
            }
        } else {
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

    fun startMediaService(screenMode: String? = null): Boolean {
        // The resolved mode, not the argument, is what the core receives.
        val actual = mediaScreenMode.resolve(screenMode)
        LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("Start media service: $actual (yêu cầu: ${screenMode ?: "giữ"})")
        // Set before the call, so even a failed start is retried at the next core-ready.
        mediaServiceStarted = true
        try {
            coreService?.startMediaService(true, actual)
            LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("Start media service ok")
            // Also true when coreService is null, because the null-safe call simply skips.
            return true
        } catch (e: Exception) {
            LoggerFactory.getLogger(SMCLog.formatTag("App")).error("startMediaService", e)
        }
        return false
    }

    /**
     * Both a not-ready core and a failed call report 101. start and count go to the core as given.
     */
    fun clearCache(start: Boolean, count: Int = 0, callback: ICoreServiceApiCallback) {
        if (isCoreServiceReady) {
            try {
                coreService?.clearCache(start, count, callback)
            } catch (e: Exception) {
                callback.onError(101, e.message, "")
            }
        } else {
            callback.onError(101, "", "")
        }

    }

    /** Get cache file count. */
    fun youtubeCacheFileCount(): Int {

        // 0 when there is no core or the call fails; youtubeCacheSize below gives 0L the same way.
        return try {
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


    /**
     * Empty, after logging, when there is no core or the call fails.
     */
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
            // The JSON's themes array becomes (code, name, enabled) triples, with missing fields
            // giving "" and false. For example,
            // {"themes":[{"code":"a","name":"A","enabled":true}]} gives [("a","A",true)]. With no
            // core, JSONObject("") throws and the list is empty.
            val arr = JSONObject(coreService?.pickAnyThemesJson() ?: "").optJSONArray("themes") ?: JSONArray()
            (0 until arr.length()).map {
                val obj = arr.getJSONObject(it)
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
        // Runs on every core-ready report, so each step below must tolerate repeats.
        LoggerFactory.getLogger(SMCLog.formatTag("App"))
            .debug("ON CORE SERVICE READY, loaded: $loaded, coreService: $coreService")

        // always start media if it was started before
        if (mediaServiceStarted) {
            // A media service that was started before is started again first.
            startMediaService()
        }

        // sẽ re-load những field này mỗi khi core service sẵn sàng
        LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("load hdd")
        // Paths, network flags, hotspot state and LAN config are reloaded, each guarding its own
        // failures.
        loadHDDPath()
        LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("loadIsWifiConnected")
        loadIsWifiConnected()
        LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("loadIsEtherConnected")
        loadIsEtherConnected()
        LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("loadIsHotspotEnable")
        loadIsHotspotEnable()
        loadLanServerConfig()

        coreService?.let { service ->

            LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("_ipAddress")
            try {
                // Each remote read below is wrapped on its own, so one failure does not skip the
                // rest.
                _ipAddress.postValue(service.localIpAddress ?: "")
                LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("ipAddress: ${ipAddress.value}")
            } catch (e: Exception) {
            }


            try {
                dbDirPath = service.dbDirPath ?: ""
            } catch (e: Exception) {
            }
            LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("dbDirPath : $dbDirPath")

            try {
                val dataDirPath = service.dataDirPath
                if (dataDirPath != null) {
                    dataDir = File(dataDirPath)
                }
            } catch (e: Exception) {
            }
            LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("dataDirPath: $dataDir")

            LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("setMediaPlayerCallback")
            // The media service is picked up directly and its callback registered, but
            // _mediaServiceState is not posted here. isMediaServiceReady changes only through
            // applyMediaServiceReady() and the loss paths.
            service.setMediaPlayerCallback(mediaPlayerCallback)

            LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("mediaService")
            mediaService = service.mediaService
        }
    }

    /**
     * Cancel update app.
     */
    fun cancelUpdateApp() {
        // Does nothing when the core is not ready; failures are swallowed.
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
        // A not-ready core or a failed call reports (1, 2, "Service error") to the optional
        // callback.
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
        // A not-ready core and a failed call both report 101.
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

        // A null answer is not equal to true, so it counts as false, as do a not-ready core and
        // failures.
        return try {
            if (isCoreServiceReady) {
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
        // This call and the package, gift-code, login, license, QR and transaction calls below all
        // report 400 with empty texts, both when the core is not ready and when the call throws.
        if (isCoreServiceReady) {
            try {
                coreService?.getListPackage(callback)
            } catch (e: Exception) {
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
        // Failures are reported as a success with an empty string rather than as an error.
        if (isCoreServiceReady) {
            try {
                coreService?.getSuggestSearch(q, callback)
            } catch (e: Exception) {
                callback.onSuccess("")
            }
        } else {
            callback.onSuccess("")
        }
    }

    @Synchronized
    fun configLogging() {
        val enable: Boolean = appConfig.enableLogging
        // Reconfigured only on a change and only once dataDir is known. With no dataDir the stored
        // state is left as it was, so a later call tries again.
        if (enableLogging != enable) {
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
                // Config lives in <dataDir>/config and logs in <dataDir>/logs, with the run count
                // in the file prefix.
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
                // The same filters as getSongs, with two extra flags passed as false and true.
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
                callback.onError(101, "", "")
            }
        } else {
            callback.onError(101, "", "")
        }
    }


    /**
     * Returns display string for USS version.
     * Shows the version name, else the version code, else whether USS is ready.
     */
    fun getUssVersionInfo(): String {
        // For example, code 12 with a blank name gives "USS: 12", code 0 with USS ready gives
        // "USS: Ready (error)", and code 0 when not ready gives "USS: Not Ready". The version code
        // is asked for again when the name is blank.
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

        // Set right after the flag write, so a later disconnect does not rebind the core and the
        // screensaver loop stops showing.
        destroying = true

        // Stop canvas progress watcher before freeing anything else
        stopCanvasProgressWatch()

        // Stop backgroundLinkageController controller first
        kotlinx.coroutines.runBlocking {
            // Both controllers are stopped inside runBlocking, so this call waits for them. Their
            // errors are ignored.
            try { backgroundLinkageController?.stop() } catch (_: Exception) {}
            try { smartController?.stop() } catch (_: Exception) {}
        }

        // Free the presentation manager
        PresentManager.free()

        // Stop media service
        stopMediaService()

        // Stop core service ready checks
        startCheckingCoreServiceReadyState(false)
        // The readiness poller is stopped just before this, so a timeout cannot rebind the core
        // while it is being stopped.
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
        // Reads the posted current media. It is true only when that media's isAutoPlay is 1, and
        // false when there is no media.
        return currentMediaInfo.value != null && currentMediaInfo.value!!.isAutoPlay == 1
    }

    /**
     * Check if media is currently playing
     */
    fun isPlaying(): Boolean {
        // Player state 1 counts as playing. A not-ready service or a failed read gives false.
        return isCoreServiceReady() && isMediaServiceReady() && try {
            mediaService?.getMediaPlayerInfo()?.playerState == 1
        } catch (_: Exception) { false }
    }

    /**
     * A not-ready core and a failed call both report 400 with the not-connected text.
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
            // Without dataDir there is nothing to read, and no config is saved or published.
            val dir = dataDir ?: return
            val enableLanServerPropertiesFile = FileHelper.buildPath(dir, "config", "enablelanserver.cfg")
            if (enableLanServerPropertiesFile.exists()) {
                enableLanServerPropertiesFile.inputStream().use { stream ->
                    val props = Properties()
                    props.load(stream)

                    val enabled = props.getProperty("lanserver.enabled", "false")
                    // Fields are set on the existing object, so when a file is absent its fields
                    // keep their previous values. Within a file, missing keys take the defaults,
                    // enabled false and port 8076.
                    lanServerConfig.enabled = enabled.toBoolean()

                    val port = props.getProperty("lanserver.port", "8076")

                    // A port that is not a number throws. The catch then skips everything after
                    // it, including saving and publishing.
                    lanServerConfig.port = port.toInt()
                }
            }

            val lanserverPropertiesFile = FileHelper.buildPath(dir, "config", "lanserver.cfg")
            if (lanserverPropertiesFile.exists()) {
                lanserverPropertiesFile.inputStream().use { stream ->
                    val props = Properties()
                    props.load(stream)

                    val serverIps = props.getProperty("lanserver.ips", "")
                    // A comma list, trimmed, with blanks dropped; for example, " a , ,b" gives
                    // ["a","b"].
                    lanServerConfig.serverIps = serverIps.split(",").map { it.trim() }.filter { it.isNotEmpty() }

                    val backupIp = props.getProperty("lanserver.backupip", "")
                    lanServerConfig.backupIp = backupIp.trim()
                }
            }
            LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("Lan server config 2: $lanServerConfig")

            // Published even when neither config file exists; the core takes it first.
            saveLanServerConfig(lanServerConfig)
            RxBus.publish(RxEvent.LanServerConfigChanged())
        } catch (e: Exception) {
            LoggerFactory.getLogger(SMCLog.formatTag("App")).error(
                "Error copying lan server config file from [assets] dir: ${e.message}"
            )
        }
    }

    /**
     * Sent only when the core is ready; failures are ignored.
     */
    fun saveLanServerConfig(config: LanServerConfig) {
        if (isCoreServiceReady()) {
            try {
                coreService?.saveLanServerConfig(config)
            } catch (_: Exception) {
            }
        }
    }

    suspend fun runRootCommand(command: String): String? {
        // Bridges the Binder call into a suspend function. It runs on the IO dispatcher and
        // resumes with the result, or with null on failure or when there is no core.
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
     * A not-ready core and a failed call both answer with an empty list and empty text.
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
        // false when the core is not ready, absent or the call fails.
        return if (isCoreServiceReady()) try { coreService?.isLanServerActive() ?: false } catch (_: Exception) { false } else false
    }

    /**
     * Failures go to onError with the IP and the exception message; a not-ready core gets a fixed
     * text.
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
                // An empty first argument is passed to the core. This call and the two favourite
                // calls below report 400 with the not-connected text on any failure.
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

    fun getPaymentMethodName(method: String): String {
        // Known method codes map to localized names; any other code gives "".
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
        // 0 when either service is not ready, there is no media service or the call fails.
        return if (isCoreServiceReady() && isMediaServiceReady()) try { if (mediaService != null) mediaService!!.getDuration() else 0 } catch (_: Exception) { 0 } else 0
    }


    /**
     * -1 until a touch-screen switch finishes; then 1 after turning it on and 0 after turning it
     * off.
     */
    internal val _playerPosition = NonNullMutableLiveData(-1)

    /**
     * The switch methods flip it after their work, even if a step in that work threw.
     */
    var singleScreenMode = false


    private var _isSwitchingPlayerToTouchScreen = NonNullMutableLiveData(false)
    var isSwitchingPlayerToTouchScreen: NonNullMutableLiveData<Boolean> = _isSwitchingPlayerToTouchScreen
    /**
     * Writes both the plain flag and the LiveData under the instance lock.
     */
    @Synchronized
    private fun setSwitchingPlayerToTouchScreenState(value: Boolean) {
        isSwitchingPlayerToTouchScreenState = value
        _isSwitchingPlayerToTouchScreen.postValue(value)
    }

    val currentPositionPlayer: Long
        get() {
            var currentPosition = 0L
            if (isCoreServiceReady && isMediaServiceReady) {
                try {
                    currentPosition = mediaService?.currentPosition ?: 0L
                } catch (e: Exception) {
                }
            }
            return currentPosition
        }

    /**
     * The value goes to the media service unchanged; the pending-seek path passes its stored value
     * here.
     */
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

    /**
     * Sets the media service's pitch directly, unlike changePitch, which adds a step. Errors are
     * logged.
     */
    fun setPitch(pitch: Int) {
        try {
            mediaService?.pitch = pitch
        } catch (e: Exception) {
            SMCLog.printStackTrace(e)
        }
    }

    /**
     * The linkage controller gets the command first, then the smart controller; either may be
     * absent.
     */
    fun sendSmartControllerCmdByMediaInfo(mediaInfo: MediaInfo) {
        backgroundLinkageController?.sendCmdByMediaInfo(mediaInfo)
        smartController?.sendCmdByMediaInfo(mediaInfo)
    }

    /**
     * Only the smart controller gets the brightness command, which is sent on completed and
     * paused.
     */
    fun sendSmartControllerCmdBright() {
        smartController?.sendCmdBright()
    }

    @Throws(RemoteException::class)
    fun getStringFromUrl(url: String, callback: ICoreServiceApiCallback) {
        if (isCoreServiceReady) {
            try {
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
            // A null answer and a failure both give "error".
            val checkingUsbScript = coreService?.startCheckingUsbScript()
            return checkingUsbScript?: "error"
        } catch (e: Exception) {
            SMCLog.printStackTrace(e)
        }
        return "error"
    }

    @Throws(RemoteException::class)
    fun refreshLicenseToken(callback: ICoreServiceApiCallback) {
        // Failures report 400 with the exception message, and a not-ready core reports it with the
        // not-connected text. getOnlineAppConfig below does the same.
        if (isCoreServiceReady) {
            try {
                coreService?.refreshLicenseToken(callback)
            } catch (e: Exception) {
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

    /**
     * coreService!! throws if the field turned null after the check; that is caught and reported
     * as 400.
     */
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
        // Local broadcasts reach only receivers inside this process.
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
            // Stopping a service that is not running has no effect; stopService just returns
            // false.
            MyApp.getInstance()?.let { it.stopService(Intent(it, FloatingYoutubeButtonService::class.java)) }
        }
    }

    fun moveWebPlayerToTouchScreen() {
        if (!isCoreServiceReady || !isMediaServiceReady) {
            return
        }
        // The flag flips on every call that passes the check, whether or not the core accepts it.
        webPlayerOnTouchScreen = !webPlayerOnTouchScreen
        LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("moveWebPlayerToTouchScreen: $webPlayerOnTouchScreen")
        // Moving to the touch screen hides the floating web-player button first.
        if (webPlayerOnTouchScreen) {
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
        // Acts only from single mode and with the core ready. The presentation is rebuilt and the
        // core is asked to show its player.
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
        singleScreenMode = false
    }

    fun switchToSingleScreenMode() {
        LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("switchToSingleScreenMode singleScreenMode: $singleScreenMode")
        // Acts only from dual mode and with the core ready. The presentation is freed and the core
        // is asked to hide its player.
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
        singleScreenMode = true
    }

    suspend fun turnOnTouchScreenPlayer() {
        withContext(Dispatchers.Default) {
            LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("turnOnTouchScreenPlayer - isShowingPlayerOnTouchScreen: ${playerPosition.value}, isSwitchingPlayerToTouchScreen: $isSwitchingPlayerToTouchScreenState")
            // Runs only when the player is not on the touch screen (position not 1, the initial -1
            // included) and no switch is running.
            if (!(_playerPosition.value != 1 && !isSwitchingPlayerToTouchScreenState)) return@withContext
            setSwitchingPlayerToTouchScreenState(true)

            LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("turnOnTouchScreenPlayer - stopping Media service")
            // Restarts the media service in "single" mode. It waits in 100 ms steps until the old
            // service reports not ready, then until the new one is ready. There is no timeout;
            // only cancellation ends the waits.
            stopMediaService()
            while (isActive && isMediaServiceReady) {
                delay(100)
            }
            LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("turnOnTouchScreenPlayer - starting Media service")
            startMediaService("single")
            while (isActive && !isMediaServiceReady) {
                delay(100)
            }

            // Position 1 is posted only after the new media service is ready, and the switching
            // flag is cleared after that.
            _playerPosition.postValue(1)
            setSwitchingPlayerToTouchScreenState(false)
            LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("turnOnTouchScreenPlayer - completed")
        }
    }

    suspend fun turnOffTouchScreenPlayer() {
        withContext(Dispatchers.Default) {
            LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("turnOffTouchScreenPlayer - isShowingPlayerOnTouchScreen: ${playerPosition.value}, isSwitchingPlayerToTouchScreen: $isSwitchingPlayerToTouchScreenState")
            // Mirrors the turn-on routine: runs unless the position is already 0 or a switch is
            // running, restarts media in "dual" mode and ends at position 0.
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
                // Show sets the navigation policy without the wildcard and zero overscan. Hide
                // sets a negative 70-pixel bottom overscan and immersive navigation for all apps
                // (=*). Each branch then posts the matching hideNavigation value.
                SystemCommand.exec("settings put global policy_control immersive.navigation")
                SystemCommand.exec("wm overscan 0,0,0,0")
                _hideNavigation.postValue(false)
            } else {
                SystemCommand.exec("wm overscan 0,0,0,-70")
                SystemCommand.exec("settings put global policy_control immersive.navigation=*")
                _hideNavigation.postValue(true)
            }
        } catch (e: Exception) {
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



    fun setTouchScreenVideoViewPosition(width: Int, height: Int, x: Int, y: Int) {
        // Runs off the main thread. The rectangle is reordered on the way: (w, h, x, y) here
        // becomes (x, y, w, h) for applyPipVideoPosition and (w, h, x, y) again for the service.
        // For example, (640, 360, 10, 20) arrives as 640, 360, 10, 20.
        GlobalScope.launch(Dispatchers.Default) {
            applyPipVideoPosition(x, y, width, height)
        }
    }

    fun showTouchScreenVideoView(show: Boolean) {
        if (!isCoreServiceReady() || !isMediaServiceReady()) return
        // Cancelling the pending full-screen switch keeps it from overriding this hide.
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
        // Only cancels a pending full-screen switch.
        jobShowTouchScreenPlayer?.cancel()
    }

    fun showTouchScreenFullScreenVideo() {
        if (!isCoreServiceReady() || !isMediaServiceReady()) return

        // Không hiển thị toàn màn khi không có bài đang phát.
        if (!isPlaying()) {
            SMCLog.debug("showTouchScreenFullScreenVideo bỏ qua (không đang phát)")
            return
        }

        // A newer call cancels the pending one, so rapid calls end in a single switch 100 ms after
        // the last call.
        jobShowTouchScreenPlayer?.cancel()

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
                // A not-ready core or a failed call reports (0, 2, "Service error") to the
                // optional callback.
                coreService?.startDownloadAndInstallApp(app.name, app.file, app.md5, callback,instalMethod)
            } catch (e: Exception) {
                callback?.onProcessChange(0, 2, "Service error", "")
            }
        } else {
            callback?.onProcessChange(0, 2, "Service error", "")
        }
    }


    @Throws(Exception::class)
    fun getListAppInstall(callback: ICoreServiceApiCallback) {
        // Failures report 400 with the exception message; a not-ready core reports it with a fixed
        // text.
        if (isCoreServiceReady()) {
            try {
                coreService?.getListAppInstall(callback)
            } catch (e: Exception) {
                callback.onError(400, e.message, "Catch exception")
            }
        } else {
            callback.onError(400, "Core service does not ready", "")
        }
    }

    fun toggleTouchScreenPlayerSize(maximize: Boolean) {
        SMCLog.debug("toggleTouchScreenPlayerSize " + maximize)

        // Both services must be ready; errors are logged.
        if (!isCoreServiceReady() || !isMediaServiceReady()) return

        try {
            mediaService?.toggleTouchScreenPlayerSize(maximize)
        } catch (e: Exception) {
            SMCLog.error("toggleTouchScreenPlayerSize error", e)
        }
    }

    fun getImageLanServerPath(singerDir: String = "singers", singerId: Int, locationId: Int): String {
        // Empty unless both services are ready and the call succeeds.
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
                // A blank or "{}" answer, like a not-ready core or a failure, falls back to the
                // stored value (default false).
                if (!raw.isNullOrBlank() && raw != "{}") {
                    val json = JSONObject(raw)
                    val hasEntitlement = json.optBoolean("has_entitlement", false)
                    val fullLock = json.optBoolean("full_lock", false)
                    val expiresAt = json.optString("expires_at", "")
                    val daysLeft = json.optInt("days_left", -1)
                    val hasExpiry = expiresAt.isNotBlank()
                    // Activation needs an entitlement, no full lock, and either no expiry date or
                    // days_left ≥ 0. For example, an expiry date with days_left missing (default
                    // -1) gives false, while an entry with no expiry date ignores days_left.
                    val activated = hasEntitlement && !fullLock && (!hasExpiry || daysLeft >= 0)
                    // The fresh result is stored as the fallback for later calls.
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
            // The old countdown is cancelled first, so every call restarts it. With the
            // screensaver turned off, no new countdown starts.
            jobScreenSaver?.cancel()

            if (!appConfig.enableScreensaver) return

            jobScreenSaver = GlobalScope.launch(Dispatchers.Default) {
                while (isActive) {
                    // The timeout is read in seconds on each cycle; for example, 60 means a check
                    // every 60 000 ms while the loop runs.
                    delay(appConfig.screensaverTimeout * 1000L)

                    // Shows only while not shutting down, not on the admin screen and while a song
                    // plays. The loop keeps going afterwards.
                    if (!destroying && currentScreen != R.id.adminFragment && isPlaying()) {
                        LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("resetScreenSaverTimer max")
                        launch(Dispatchers.Main) {
                            showScreenSaver()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            SMCLog.error("resetScreenSaverTimer error: " + e.message)
        }

    }

    fun showBannerFullScreenAds(isShow: Boolean) {
        // false hides the full-screen web ads; true shows the default ads only if full-screen ads
        // are not already up.
        if (!isShow) {
            PresentManager.hideFullScreenWebViewAds()
        } else {
            if (!PresentManager.isShowingFullScreenAds()) {
                AdsManager.getInstance().showDefaultScreenAds(true)
            }
        }
    }

    fun hideScoringWebviewAdsAndPlayNextSong() {
        // Needs only the media service; errors are logged.
        if (!isMediaServiceReady()) return
        try {
            mediaService?.hideScoringWebviewAdsAndPlayNextSong()
        } catch (e: Exception) {
            LoggerFactory.getLogger(SMCLog.formatTag("App")).error("hideScoringWebviewAdsAndPlayNextSong error", e)
        }

    }

    fun setUStreamService(service: IUssService?) {
        // Passed to the core only when it is ready; otherwise only logged.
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
        // The USS code, name and readiness give 0, "" and false when the core is not ready or the
        // call fails, each logging an error.
        return if (isCoreServiceReady()) {
            try {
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
            coreService?.loadBackgroundLinkageControllerConfig()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    fun loadRequiredTask(){

    }

    fun startFloatingButtonService() {

    }

    /** Forwards the touch-screen (PIP) video rectangle to the player, which takes it as w, h, x, y. */
    private fun applyPipVideoPosition(x: Int, y: Int, width: Int, height: Int) {
        if (!isCoreServiceReady || !isMediaServiceReady) return
        try {
            mediaService?.setTouchScreenVideoViewPosition(width, height, x, y)
        } catch (e: Exception) {
            SMCLog.error("applyPipVideoPosition error", e)
        }
    }

    /** PIP is off, so the touch screen shows the video full size. */
    private fun showPipVideoFullScreenMode() {
        if (!isCoreServiceReady || !isMediaServiceReady) return
        try {
            mediaService?.toggleTouchScreenPlayerSize(true)
        } catch (e: Exception) {
            SMCLog.error("showPipVideoFullScreenMode error", e)
        }
    }

    /** The screensaver is the playing video, full screen on the touch screen. */
    private fun showScreenSaver() {
        showTouchScreenFullScreenVideo()
        RxBus.publish(RxEvent.ScreenSaverShown())
    }

    /**
     * Returns a new callback that only logs. It is created once, for
     * csDownloadSingerImageCallback.
     */
    private fun singerImageDownloadCallback() = object : ICSDownloadSingerImageCallback.Stub() {
        override fun onDownloadCompleted(singerId: Int, path: String?) {
            SMCLog.d(TAG, "singer image $singerId downloaded: $path")
        }

        override fun onDownloadError(singerId: Int, message: String?) {
            SMCLog.e(TAG, "singer image $singerId error: $message")
        }
    }

    /**
     * Asks the core whether it is ready; when it is and the state here has not followed yet, the
     * core's ready signal is applied as if its callback had come.
     */
    private suspend fun checkServiceReady(ref: WeakReference<OKtv>): Boolean = withContext(Dispatchers.IO) {
        // With the instance gone, the check answers false.
        val ktv = ref.get() ?: return@withContext false
        // Argument 1 asks about the core. A null coreService counts as not ready.
        val ready = ktv.coreService?.isServiceReady(1) == true
        // A ready core that has not been applied here goes through the normal callback path, gate
        // and onCoreServiceReady included.
        if (ready && !ktv.isCoreServiceReady) ktv.coreServiceCallback.onServiceStateChanged(1, 1, "poll")
        ready
    }

    /** Re-applies the welcome text on the TV. */
    private fun textScreenAction(handler: Handler): () -> Unit = {
        handler.post { PresentManager.setWelcomeText() }
    }

    /** Re-applies the hotspot from the app config; the TV shows it while it is on. */
    private fun hotspotAction(handler: Handler): () -> Unit = {
        handler.post {
            // Reads appConfig when the post runs, so the latest config is used.
            val config = appConfig
            // The core is asked to set the hotspot as configured, including turning it off. It
            // counts as on only when the call succeeds and the config enables it.
            val on = enableHotspot(config.enableHotspot, config.hotspotName, config.hotspotPassword) && config.enableHotspot
            // When the hotspot is off, a null config hides the WiFi info on the TV; otherwise the
            // config and the current IP are shown.
            PresentManager.setWifiInfo(config.takeIf { on }, ipAddress.value.orEmpty())
        }
    }

    /** HDD songs turned on or off: the cached song lists are stale. */
    private val enableHddSongsAction: () -> Unit = {
        listOf(cachedCategories, cachedLanguages, cachedNewSongs, cachedSingers, cachedTopSongs).forEach { it.clear() }
        RxBus.publish(RxEvent.HddChangeEvent())
    }
}

/** A song is ready to play: the slideshow gives way to the video. */
@Suppress("UNUSED_PARAMETER")
fun readyCanvasAction(ktv: OKtv): () -> CanvasAction = { CanvasAction.HIDE }

/** The song ended and the queue is empty: the canvas goes idle. */
fun endedCanvasAction(ktv: OKtv): () -> CanvasAction = { CanvasVisibilityRule.onIdle(ktv.slideshowShowing) }

/** The playing song's progress, for the canvas. */
@Suppress("UNUSED_PARAMETER")
class CanvasProgressAction(val positionMs: Long, val durationMs: Long, ktv: OKtv) : CanvasAction
