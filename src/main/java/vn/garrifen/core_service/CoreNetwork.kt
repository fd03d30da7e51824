package vn.garrifen.core_service

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import java.net.Inet4Address
import java.net.NetworkInterface
import vn.garrifen.common.SystemCommand

/** The box's network as the core reports it, and Android's changes passed on to the app. */
object CoreNetwork {
    private var lastWifi: Boolean? = null
    private var lastEther: Boolean? = null
    private var lastInternet: Boolean? = null
    private var lastIp: String? = null

    private fun connectivity() = App.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private fun hasTransport(transport: Int): Boolean {
        val cm = connectivity()
        val network = cm.activeNetwork ?: return false
        return cm.getNetworkCapabilities(network)?.hasTransport(transport) == true
    }

    fun isWifiConnected() = hasTransport(NetworkCapabilities.TRANSPORT_WIFI)

    fun isEtherConnected() = hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)

    fun isInternetConnected(): Boolean {
        val cm = connectivity()
        val caps = cm.getNetworkCapabilities(cm.activeNetwork ?: return false) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /** The first IPv4 address of an interface that is up, not the loopback one. */
    fun localIpAddress(): String =
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address }?.hostAddress ?: ""

    /** Whether the Wi-Fi hotspot is on; the platform hides this call, so a failure counts as off. */
    fun isHotspotEnabled(): Boolean = try {
        val wifi = App.context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifi.javaClass.getMethod("isWifiApEnabled").invoke(wifi) as Boolean
    } catch (e: Exception) {
        false
    }

    /** Turns the hotspot on or off with the box's shell; false when the box refuses. */
    fun enableHotspot(enable: Boolean, name: String, password: String): Boolean = try {
        if (enable) SystemCommand.execSu("cmd wifi start-softap \"$name\" wpa2 \"$password\"") else SystemCommand.execSu("cmd wifi stop-softap")
        App.notifyClient { onHotspotEnableChanged(enable) }
        true
    } catch (e: Exception) {
        false
    }

    fun ping(server: String, count: Int): String = try {
        SystemCommand.exec(listOf("ping", "-c", count.coerceAtLeast(1).toString(), server))
    } catch (e: Exception) {
        e.message ?: "ping failed"
    }

    /** Tells the app what changed since it was last told. */
    @Synchronized
    fun report() {
        val wifi = isWifiConnected()
        if (wifi != lastWifi) App.notifyClient { onWifiConnectChanged(wifi) }.also { lastWifi = wifi }
        val ether = isEtherConnected()
        if (ether != lastEther) App.notifyClient { onEtherConnectChanged(ether) }.also { lastEther = ether }
        val internet = isInternetConnected()
        if (internet != lastInternet) App.notifyClient { onInternetConnectionStatusChanged(internet) }.also { lastInternet = internet }
        val ip = localIpAddress()
        if (ip != lastIp) App.notifyClient { onIpAddressChanged(ip) }.also { lastIp = ip }
    }

    /** The app is new: it hears the whole state again. */
    @Synchronized
    fun forget() {
        lastWifi = null; lastEther = null; lastInternet = null; lastIp = null
    }

    fun watch() {
        connectivity().registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = report()
            override fun onLost(network: Network) = report()
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = report()
        })
    }
}
