package vn.garrifen.core_service

import android.content.Context
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import vn.garrifen.common.SMCLog
import vn.garrifen.core.ICSDownloadSingerImageCallback
import vn.garrifen.core.ICSDownloadSongCallback
import vn.garrifen.core.ICoreServiceCallback
import vn.garrifen.core.IGameCallback
import vn.garrifen.core.model.AppConfig
import vn.garrifen.ktv.BuildConfig
import vn.garrifen.player.IMediaPlayerCallback
import vn.garrifen.player.IMediaService
import vn.garrifen.uss.IUssService

/** The core service's one holder of state. */
object App {
    lateinit var context: Context

    /** The box model, e.g. "A40". */
    var appType: String = BuildConfig.APP_TYPE

    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile var appConfig = AppConfig()

    /** Where the core keeps its config, DBs and caches. */
    val dataDir: File get() = File(context.filesDir, "core")
    val dbDir: File get() = File(dataDir, "db")
    val cacheDir: File get() = File(dataDir, "cache")

    @Volatile var hddRootPath = ""
    val hddManager by lazy { HDDManager(appScope) }
    @Volatile var mainDb: MainDb? = null
    @Volatile var userDb: UserDb? = null
    @Volatile var deviceUniqueId = ""

    /** The vendor API root the core talks to. */
    @Volatile var apiRootUrl = ""
    /** The media service's screens: "dual" (TV and touch screen) or "single". */
    @Volatile var screenMode = "dual"
    @Volatile var startedAtMs = System.currentTimeMillis()

    @Volatile var coreCallback: ICoreServiceCallback? = null
    @Volatile var mediaPlayerCallback: IMediaPlayerCallback? = null
    @Volatile var gameCallback: IGameCallback? = null
    @Volatile var downloadSongCallback: ICSDownloadSongCallback? = null
    @Volatile var singerImageCallback: ICSDownloadSingerImageCallback? = null
    @Volatile var mediaService: IMediaService? = null
    @Volatile var ussService: IUssService? = null

    /** The last command sent to the box's clients (remotes and screens): code, data, extra, data2. */
    @Volatile var lastClientCommand: List<Any>? = null

    /** Sends a command to every client of the box; here the app is the one client, through its log. */
    fun sendCommandToAllClient(cmd: Int, data: String, x: Int, data2: String) {
        lastClientCommand = listOf(cmd, data, x, data2)
        SMCLog.d("CoreService", "command $cmd $data $x $data2")
    }

    /** Runs [block] on the app's callback when there is one; a dead client is dropped. */
    fun notifyClient(block: ICoreServiceCallback.() -> Unit) {
        val cb = coreCallback ?: return
        try {
            cb.block()
        } catch (e: Exception) {
            SMCLog.e("CoreService", "callback error: $e")
        }
    }
}
