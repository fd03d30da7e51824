package vn.garrifen.ktv

import android.content.Context
import android.os.Handler
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import com.google.gson.JsonParser
import java.io.File
import java.lang.ref.WeakReference
import java.util.Date
import org.slf4j.LoggerFactory
import vn.garrifen.common.NonNullMutableLiveData
import vn.garrifen.common.SMCLog
import vn.garrifen.core.ICoreService
import vn.garrifen.core.model.AppConfig
import vn.garrifen.core.model.GameState
import vn.garrifen.core.model.LanServerConfig
import vn.garrifen.core.model.MediaInfo
import vn.garrifen.core.model.MediaPlayerInfo
import vn.garrifen.db.model.Category
import vn.garrifen.db.model.Language
import vn.garrifen.db.model.Singer
import vn.garrifen.db.model.Song
import vn.garrifen.ktv.ads.dismissUrekaScoringAds
import vn.garrifen.player.IMediaService

// This file shows one part of the OKtv class: its state holders, the cached
// lists, the ops-flag lookups and the playback controls. Other parts hold the rest.
// Members used here, declared in other parts:
//   private val _playList: MutableLiveData<List<MediaInfo>>
//   private val _recentList: MutableLiveData<List<MediaInfo>>
//   private val _currentMediaInfo: MutableLiveData<MediaInfo>
//   val _listSongDownloaded: MutableLiveData<List<Int>>
//   private val _downloadingSongs: MutableLiveData<List<MediaInfo>>
//   private val _ipAddress: MutableLiveData<String>
//   private val _pairCode: MutableLiveData<String>
//   fun resetScreenSaverTimer()
//   fun hideScoringWebviewAdsAndPlayNextSong()
object OKtv {
    var coreServiceState: Int = 0

    /**
     * Only state value 2 counts as ready.
     */
    val isCoreServiceReady: Boolean
        get() = coreServiceState == 2

    @get:Synchronized
    var coreService: ICoreService? = null
        private set

    private var _mediaServiceState = NonNullMutableLiveData(0)
    val isMediaServiceReady: Boolean
        get() = _mediaServiceState.value == 2

    val mediaServiceState: LiveData<Int> = _mediaServiceState

    @get:Synchronized
    var mediaService: IMediaService? = null
        private set

    var isHotspotEnable: Boolean = false

    val timeAppStartRunning: Date = Date()

    var appConfig: AppConfig = AppConfig()

    var mediaPlayerInfo: MediaPlayerInfo? = null

    var isWifiConnected: Boolean = false

    var isEtherConnected: Boolean = false
    var canSwitchScreenPlayer: Boolean = false

    // data and log path
    var hddRootPath: String = ""

    var hddWritePath: String = ""

    var dbDirPath: String = ""

    var dataDir: File? = null

    var lanServerConfig: LanServerConfig = LanServerConfig()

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

    var isAlerting: Boolean = false
        private set

    /**
     * The no-argument Handler binds to the Looper of the thread that first initializes OKtv.
     * showAlert toasts run on that thread.
     */
    private val handler = Handler()

    val playList: LiveData<List<MediaInfo>>
        get() = _playList

    val recentList: LiveData<List<MediaInfo>>
        get() = _recentList

    val currentMediaInfo: LiveData<MediaInfo>
        get() = _currentMediaInfo

    val listSongDownloaded: LiveData<List<Int>>
        get() = _listSongDownloaded

    val downloadingSongs: LiveData<List<MediaInfo>>
        get() = _downloadingSongs

    // Cache
    var cachedNewSongs: List<Song> = ArrayList()
    var cachedTopSongs: List<Song> = ArrayList()
    var cachedSingers: List<Singer> = ArrayList()

    var cachedCategories: List<Category> = ArrayList()
    var cachedLanguages: List<Language> = ArrayList()

    val ipAddress = _ipAddress as LiveData<String>
    val pairCode = _pairCode as LiveData<String>

    var playerType: String? = null
        private set
    var screenMode: String? = null
        private set

    var favPhone: String = ""
    var favList: List<Song> = ArrayList()

    var loaded: Int = 0

    var playerPendingSeekPostion: Int = 0

    var currentMainPlayerState = -1

    var isBlockNext: Boolean = false
    var ignoreRenew: Boolean = false

    // Cache cho enable*: (timestamp, flags)
    private val OPS_FLAG_TTL_MS = 50000L
    /**
     * Holds the fetch time in milliseconds and the flag map; it stays null until a non-empty
     * result is fetched.
     */
    private var opsFlagCache: Pair<Long, Map<String, Boolean>>? = null

    /**
     * enable* gates — flags from the core service, falling back to the persisted
     * ops-flags.json when the core has nothing.
     * Default true → source on.
     */
    private fun opsFlag(source: String): Boolean {
        val now = System.currentTimeMillis()
        // Within 50 000 ms of a non-empty fetch the cached map is used. A source missing from it
        // counts as enabled.
        opsFlagCache?.let { (ts, flags) ->
            if (now - ts < OPS_FLAG_TTL_MS) return flags[source] ?: true
        }
        // Not cached: try core first, then file
        val raw: String? = try {
            coreService?.onlineSourceFlags()
        } catch (_: Exception) {
            null
        }
        // A blank reply or "{}" is treated like an offline core and falls through to the persisted
        // file.
        val flags: Map<String, Boolean> = if (!raw.isNullOrBlank() && raw != "{}") {
            // Core returned valid non-empty response
            try {
                val json = JsonParser.parseString(raw).asJsonObject
                // Only these three keys are kept. A key absent from the core JSON counts as
                // enabled.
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
        return flags[source] ?: true
    }

    /**
     * Read persisted ops-flags.json from app-scoped storage.
     */
    private fun readOpsFlagsFile(): Map<String, Boolean> {
        val keys = listOf("youtube", "soundcloud", "mixcloud")
        val defaultFlags = localOnlineSources()
        // If external app storage is unavailable, this falls back to internal files storage.
        val base = context.getExternalFilesDir(null) ?: context.filesDir
        val file = File(base, "uss-cache/.meta/ops-flags.json")
        // With no persisted file, the result follows only the local config.
        if (!file.exists()) return defaultFlags
        return try {
            val json = JsonParser.parseString(file.readText()).asJsonObject
            val extFlags = json.getAsJsonObject("ext_flags")
            keys.associateWith { key ->
                val persisted = extFlags?.get(key)?.asBoolean ?: true
                // Elvis binds tighter than &&, so this is persisted && (defaultFlags[key] ?:
                // true). A source stays on only if both the file and the local config allow it,
                // e.g. persisted true with androidEnableOnlineMusic = ["youtube"] turns soundcloud
                // off.
                persisted && defaultFlags[key] ?: true
            }
        } catch (_: Exception) {
            defaultFlags
        }
    }

    /**
     * Defaults local — theo appConfig.androidEnableOnlineMusic; danh sách rỗng → bật tất cả.
     */
    private fun localOnlineSources(): Map<String, Boolean> {
        val keys = listOf("youtube", "soundcloud", "mixcloud")
        val allowed: List<String>? = try {
            appConfig.androidEnableOnlineMusic
        } catch (_: Exception) {
            null
        }
        // A null or empty list enables all three sources. Otherwise a source is on only if the
        // list names it.
        return if (allowed.isNullOrEmpty()) {
            keys.associateWith { true }
        } else {
            keys.associateWith { allowed.contains(it) }
        }
    }

    val enableYoutube: Boolean
        get() = opsFlag("youtube")
    val enableSoundCloud: Boolean
        get() = opsFlag("soundcloud")
    val enableMixCloud: Boolean
        get() = opsFlag("mixcloud")

    // Screen navigation
    var currentScreen: Int = 0

    var destroying: Boolean = false

    val context: Context
        get() = MyApp.instance

    var logRunCount: Int = 0

    // Current visible activity
    var currentActivity: WeakReference<FragmentActivity>? = null

    lateinit var gameState: GameState

    var cacheSearchKeyword: String = ""
        set(value) {
            // The screen saver timer is reset on every assignment, even when the keyword is
            // unchanged.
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

    val playerPosition: LiveData<Int>
        get() = _playerPosition

    val hideNavigation: LiveData<Boolean>
        get() = _hideNavigation

    var smartController: SmartController? = null
    var backgroundLinkageController: BackgroundLinkageController? = null

    var isM15i: Boolean = false
    var isM50: Boolean = false

    /**
     * Any device not flagged M15i reports "A40", including when isM50 is true.
     */
    val appType: String get() = if (isM15i) "M15i" else "A40"

    fun showAlert(msg: String) {
        handler.post { toast(context, msg) }
    }

    fun playPause() {
        if (isAlerting) return
        // Playback commands are dropped unless both services report state 2. Exceptions from the
        // service calls are swallowed, so callers get no failure signal.
        if (!isCoreServiceReady || !isMediaServiceReady) return
        try {
            mediaService?.playPlause()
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
        // isBlockNext suppresses next() only. Play and pause still work.
        if (isAlerting || isBlockNext) return
        if (!isCoreServiceReady || !isMediaServiceReady) return
        try {
            // Check if UREKA SDK scoring ad is showing
            if (PresentManager.isShowingScoringAds()) {
                LoggerFactory.getLogger(SMCLog.formatTag("App"))
                    .debug("is showing scoring ad => hide ads ")
                dismissUrekaScoringAds(this)
                hideScoringWebviewAdsAndPlayNextSong()
                return
            }
            coreService?.next()
        } catch (_: Exception) {
        }
    }

}
