package vn.garrifen

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.provider.Settings
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import vn.garrifen.core_service.CoreService
import vn.garrifen.core_service.CoreSettings
import vn.garrifen.player.MediaService
import vn.garrifen.standin.VendorServer
import vn.garrifen.uss.UssService

/**
 * The host's part that Android does on a box: it creates the manifest's services and registers
 * their binders for bindService; it also starts the stand-in server and points the core at it.
 */
object Host {
    fun start(app: Application): VendorServer {
        // What Android gives the app on a box: a connected Wi-Fi network with internet, and an ANDROID_ID.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        )
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5e1f0c2a9b7d3468")
        val server = VendorServer.start(app)
        CoreSettings.set(app, CoreSettings.API_ROOT_URL, server.url)
        CoreSettings.set(app, CoreSettings.PROBE_HOSTS, "127.0.0.1")
        CoreSettings.set(app, CoreSettings.PROBE_PORT, server.port.toString())
        val core = Robolectric.buildService(CoreService::class.java).create().get()
        bind(app, Intent("coreservice").setPackage(app.packageName), ComponentName(app, CoreService::class.java), core.onBind(null))
        val media = Robolectric.buildService(MediaService::class.java).create().get()
        bind(app, Intent(app, MediaService::class.java), ComponentName(app, MediaService::class.java), media.onBind(null))
        val uss = Robolectric.buildService(UssService::class.java).create().get()
        bind(app, Intent(app, UssService::class.java), ComponentName(app, UssService::class.java), uss.onBind(null))
        // The box decodes media; here every source plays for three minutes.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(180_000, 0) }
        return server
    }

    private fun bind(app: Application, intent: Intent, name: ComponentName, binder: android.os.IBinder) =
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder)
}
