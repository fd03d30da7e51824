/*
 * Brings the box's core up from either onStartCommand or onBind, whichever comes first. The
 * synchronized start() opens config and DBs, starts the network, disk, USB, CMS and net-quality
 * watchers, and only then sets ready and hands announceReady to App.appScope. announceReady clears
 * the last network state CoreNetwork reported, so the app hears it all again. startMediaService
 * keeps at most one connection to MediaService and reports it as state 2. onDestroy stops the
 * net-quality prober.
 */
package vn.garrifen.core_service

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory
import vn.garrifen.common.SMCLog
import vn.garrifen.core.ServiceHelper
import vn.garrifen.core_service.cms.CmsLink
import vn.garrifen.core_service.netquality.NetQualityManager
import vn.garrifen.core_service.netquality.NetQualityProber
import vn.garrifen.core_service.netquality.NetSource
import vn.garrifen.player.IMediaService
import vn.garrifen.player.MediaService

/**
 * The core service: it keeps the box's state in [App], and the app reaches it through
 * [CoreBinder] (action "coreservice"). Ready once its config and DBs are open.
 */
class CoreService : Service() {
    private val log = LoggerFactory.getLogger(SMCLog.formatTag("CoreService"))
    private lateinit var binder: CoreBinder
    @Volatile var ready = false
        private set
    private var mediaConnection: ServiceConnection? = null

    override fun onCreate() {
        super.onCreate()
        App.context = applicationContext
        App.startedAtMs = System.currentTimeMillis()
        binder = CoreBinder(this)
        log.debug("created")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.let { i ->
            i.getStringExtra(ServiceHelper.EXTRA_APP_TYPE)?.let { App.appType = it }
            App.apiRootUrl = CoreSettings.apiRootUrl(i.getStringExtra(ServiceHelper.EXTRA_API_ROOT_URL).orEmpty())
        }
        start()
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder {
        start()
        return binder
    }

    /** Brings the core up once: config, DBs, network watch; then tells the app it is ready. */
    @Synchronized
    private fun start() {
        // ready is set only at the end of start(), so a start that throws partway leaves it false,
        // and the next onStartCommand or onBind runs every step again.
        if (ready) return
        if (App.apiRootUrl.isEmpty()) App.apiRootUrl = CoreSettings.apiRootUrl("")
        App.dataDir.mkdirs()
        // The reload flag rereads the file from disk, copying the asset default on first run, and
        // fills App.appConfig before the DBs open.
        CoreConfig.load(true)
        App.deviceUniqueId = deviceId()
        reInitMainDb(App, this, App.dbDir)
        initUserDb(App, this, App.dbDir)
        // An unparsable URL or a null host adds nothing; otherwise the host goes into the CMS
        // hosts in lower case.
        runCatching { android.net.Uri.parse(App.apiRootUrl).host }.getOrNull()?.let { NetSource.CMS.hosts += it.lowercase() }
        CoreNetwork.watch()
        HddWatcher.start()
        UsbVolumes.watch(this)
        App.checkPackageNameWhiteListFile()
        CmsLink.start()
        // Each verdict the prober reaches is passed straight to the app as onNetQualityChanged.
        NetQualityManager.start(App.appScope, NetQualityProber(CoreSettings.probeHosts(), 3_000, port = CoreSettings.probePort()), 30_000) { verdict ->
            App.notifyClient { onNetQualityChanged(verdict) }
        }
        ready = true
        log.debug("ready, api ${App.apiRootUrl}")
        // This is launched after ready is set, so announceReady's own check passes.
        App.appScope.launch { announceReady() }
    }

    /** Tells the app (again) that the core is up, with the network state. */
    fun announceReady() {
        if (!ready) return
        // With the last values cleared, report() below sends all four states (Wi-Fi, Ethernet,
        // internet and IP), not only the ones that changed.
        CoreNetwork.forget()
        App.notifyClient { onServiceStateChanged(1, 1, "core ready") }
        CoreNetwork.report()
        CmsLink.forget()
        CmsLink.beat()
    }

    @Suppress("HardwareIds")
    private fun deviceId(): String =
        android.provider.Settings.Secure.getString(contentResolver, android.provider.Settings.Secure.ANDROID_ID).orEmpty()

    /** Starts or stops the media service, telling the app with onServiceStateChanged(2, 1|0). */
    fun startMediaService(start: Boolean, screenMode: String) {
        if (screenMode.isNotEmpty()) App.screenMode = screenMode
        val intent = Intent(this, MediaService::class.java)
        if (!start) {
            mediaConnection?.let { runCatching { unbindService(it) } }
            mediaConnection = null
            stopService(intent)
            App.mediaService = null
            App.notifyClient { onServiceStateChanged(2, 0, "media stopped") }
            return
        }
        // A kept connection means a bind is already pending or done. If it is connected, the app
        // is told "media ready" again; if it is still pending, onServiceConnected will tell it.
        if (mediaConnection != null) {
            if (App.mediaService != null) App.notifyClient { onServiceStateChanged(2, 1, "media ready") }
            return
        }
        startService(intent)
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                // A null binder returns before anything is set, so no ready notice is sent.
                App.mediaService = IMediaService.Stub.asInterface(service ?: return)
                App.notifyClient { onServiceStateChanged(2, 1, "media ready") }
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                App.mediaService = null
                App.notifyClient { onServiceStateChanged(2, 0, "media disconnected") }
            }
        }
        mediaConnection = connection
        if (!bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            // Clearing the connection lets a later start call try the bind again.
            mediaConnection = null
            log.error("media service bind failed")
        }
    }

    override fun onDestroy() {
        NetQualityManager.stop()
        super.onDestroy()
    }
}
