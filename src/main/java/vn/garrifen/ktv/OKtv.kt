package vn.garrifen.ktv

import android.content.ServiceConnection
import android.os.Handler
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.io.File
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Date
import kotlin.Pair
import kotlin.Unit
import kotlinx.coroutines.Job
import vn.garrifen.common.NonNullMutableLiveData
import vn.garrifen.core.ICoreService
import vn.garrifen.core.ICoreServiceCallback
import vn.garrifen.core.IGameCallback
import vn.garrifen.core.model.AppConfig
import vn.garrifen.core.model.GameState
import vn.garrifen.core.model.LanServerConfig
import vn.garrifen.core.model.MediaInfo
import vn.garrifen.core.model.MediaPlayerInfo
import vn.garrifen.db.model.Category
import vn.garrifen.db.model.Language
import vn.garrifen.db.model.Singer
import vn.garrifen.db.model.Song
import vn.garrifen.player.IMediaPlayerCallback
import vn.garrifen.player.IMediaService
import vn.garrifen.uss.IUssService

class OKtv {

    companion object {
        private var instance: OKtv? = null
        private var initialized = false

        /**
         * Values rise in the order the core service connection progresses, from stopped through
         * connecting and connected to running.
         */
        const val SERVICE_STATE_STOP = 0
        const val SERVICE_STATE_CONNECTING = 1
        const val SERVICE_STATE_CONNECTED = 2
        const val SERVICE_STATE_RUNNING = 3

        private const val TAG = "App"

        /**
         * Volatile so a listener set on one thread is seen by others, but reading it and then
         * invoking it is not atomic.
         */
        @Volatile
        private var licActivateListener: ((Boolean, String?, String?) -> Unit)? = null
    }

    private var dataDir: File? = null
    /**
     * Held weakly so this object does not keep a finished activity in memory; get() can return
     * null once the activity is collected.
     */
    private var currentActivity: WeakReference<FragmentActivity>? = null
    private var isRequestedSingNow: Boolean = false
    private val timeAppStartRunning = Date()
    private var enableLogging = false
    /**
     * Volatile so a flag set on one thread is visible to checks made on another.
     */
    @Volatile private var ktvConfigActionsRegistered = false

    private var backgroundLinkageController: BackgroundLinkageController? = null
    private var canSwitchScreenPlayer = false
    private var coreService: ICoreService? = null
    /**
     * Starts at 0, which equals SERVICE_STATE_STOP.
     */
    private var coreServiceState = 0
    private var currentScreen = 0
    private var destroying = false
    private var ignoreRenew = false
    private var internetConnectionStatus = false
    private var isAlerting = false
    private var isBlockNext = false
    private var isChangeLanguageFromAdmin = false
    private var isEtherConnected = false
    private var isHotspotEnable = false
    private var isM15i = false
    private var isM50 = false
    private var isSwitchingPlayerToTouchScreenState = false
    private var isWifiConnected = false
    private var jobCanvasProgress: Job? = null
    private var jobScreenSaver: Job? = null
    private var jobShowTouchScreenPlayer: Job? = null
    private var loaded = 0
    private var logRunCount = 0
    private var mediaPlayerInfo: MediaPlayerInfo? = null

    // Cached ops flags together with the time they were stored
    private var opsFlagCache: Pair<Long, Map<String, Boolean>>? = null
    private var playerPendingSeekPostion = 0
    private var singleScreenMode = false
    internal var slideshowShowing = false
    private var smartController: SmartController? = null
    private var threadCheckingCoreService: Thread? = null
    private var uStreamService: IUssService? = null
    private var webPlayerOnTouchScreen = false

    var appConfig: AppConfig = AppConfig()
        private set

    private var hddRootPath = ""

    private var hddWritePath = ""
    private var dbDirPath = ""

    private var lanServerConfig = LanServerConfig()

    /** Last internet connection check verdict. */
    @Volatile
    private var lastNetVerdict = ""

    /**
     * A no-argument Handler binds to the Looper of the thread that constructs this class, so
     * construction must happen on a thread that has a Looper.
     */
    private val handler = Handler()

    /**
     * Only this class writes the mutable holder; observers get the read-only view below, which
     * holds null until the first value is set.
     */
    private val _playList = MutableLiveData<List<MediaInfo>>()
    val playList: LiveData<List<MediaInfo>> = _playList

    private val _recentList = MutableLiveData<List<MediaInfo>>()
    val recentList: LiveData<List<MediaInfo>> = _recentList

    private val _currentMediaInfo = MutableLiveData<MediaInfo>()
    val currentMediaInfo: LiveData<MediaInfo> = _currentMediaInfo
    internal var _listSongDownloaded = MutableLiveData<List<Int>>()
    /**
     * This is bound once, at construction, so it keeps observing the object that
     * _listSongDownloaded held then; assigning a new MutableLiveData to _listSongDownloaded does
     * not reach its observers.
     */
    internal val listSongDownloaded: LiveData<List<Int>> = _listSongDownloaded

    /** Songs whose download is currently in progress. */
    private val _downloadingSongs = MutableLiveData<List<MediaInfo>>()
    val downloadingSongs: LiveData<List<MediaInfo>> = _downloadingSongs

    /**
     * These caches start as empty lists rather than null.
     */
    var cachedNewSongs: List<Song> = ArrayList()
    var cachedTopSongs: List<Song> = ArrayList()
    var cachedSingers: List<Singer> = ArrayList()
    var cachedCategories: List<Category> = ArrayList()
    var cachedLanguages: List<Language> = ArrayList()

    private val _ipAddress = MutableLiveData<String>()
    val ipAddress: LiveData<String> = _ipAddress
    private val _pairCode = MutableLiveData<String>()
    val pairCode: LiveData<String> = _pairCode

    private var mediaService: IMediaService? = null

    private var mediaServiceStarted = false

    private var _mediaServiceState: NonNullMutableLiveData<Int>
    private val mediaServiceState: LiveData<Int>
    private var playerType: String? = null
    private var screenMode: String? = null
    private var favPhone: String? = null
    private var favList: List<Song>? = null
    private val OPS_FLAG_TTL_MS: Long
    private var currentMainPlayerState = 0
    private var gameState: GameState? = null
    private var cacheSearchKeyword: String? = null
    private var cacheSearchKeywordYoutube: String? = null
    private var cacheSearchKeywordSoundCloud: String? = null
    private var cacheSearchKeywordMixCloud: String? = null
    internal val _playerPosition: NonNullMutableLiveData<Int>
    private val playerPosition: LiveData<Int>
    private val _hideNavigation: MutableLiveData<Boolean>
    private val hideNavigation: LiveData<Boolean>
    private val conCoreService: ServiceConnection
    private val gameCallback: IGameCallback.Stub
    private val mediaReadyGate: MediaReadyGate
    private val coreServiceCallback: ICoreServiceCallback.Stub
    private val mediaPlayerCallback: IMediaPlayerCallback.Stub
    private val csDownloadSongCallback: Any
    private val csDownloadSingerImageCallback: Any
    private val mediaScreenMode: MediaScreenModeMemory
    private var _isSwitchingPlayerToTouchScreen: NonNullMutableLiveData<Boolean>
    private var isSwitchingPlayerToTouchScreen: NonNullMutableLiveData<Boolean>

}
