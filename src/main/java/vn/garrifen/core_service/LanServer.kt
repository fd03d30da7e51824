package vn.garrifen.core_service

import android.content.Context
import com.google.gson.Gson
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import vn.garrifen.core.model.LanServerConfig

/** The LAN servers (NAS) the box can take its songs and pictures from, as the app configures them. */
object LanServer {
    private const val PREFS = "core_lan"
    private const val DEFAULT_PORT = 8076
    private const val TIMEOUT_MS = 500

    private fun prefs() = App.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    val config: LanServerConfig
        get() = prefs().getString("config", null)?.let { Gson().fromJson(it, LanServerConfig::class.java) } ?: LanServerConfig()

    fun save(config: LanServerConfig) = prefs().edit().putString("config", Gson().toJson(config)).apply()

    private fun port() = config.port.takeIf { it > 0 } ?: DEFAULT_PORT

    /** Why [ip] does not answer on the server port, or null when it does. */
    fun diagnose(ip: String, port: Int = port()): String? = try {
        Socket().use { it.connect(InetSocketAddress(ip, port), TIMEOUT_MS) }
        null
    } catch (e: Exception) {
        e.message ?: e.javaClass.simpleName
    }

    /** The servers, the backup last. */
    private fun servers() = (config.serverIps + config.backupIp).filter { it.isNotBlank() }

    fun isActive(): Boolean = config.enabled && servers().any { diagnose(it) == null }

    /** A singer's picture on the server at [location] in the list. */
    fun imagePath(singerDir: String, singerId: Int, location: Int): String =
        servers().getOrNull(location)?.let { "http://$it:${port()}/$singerDir/$singerId.jpg" } ?: ""

    /** A song's address on the first server that has it, or null when none does. */
    fun songUrl(id: String, ext: String): String? = servers().map { "http://$it:${port()}/songs/$id.$ext" }.firstOrNull { url ->
        runCatching {
            (URL(url).openConnection() as HttpURLConnection).run {
                requestMethod = "HEAD"
                connectTimeout = TIMEOUT_MS
                try { responseCode == HttpURLConnection.HTTP_OK } finally { disconnect() }
            }
        }.getOrDefault(false)
    }

    /** The hosts of the box's own /24 networks that answer on the server port. */
    suspend fun scan(): List<String> = coroutineScope {
        val own = NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }.filterIsInstance<Inet4Address>()
        val hosts = own.flatMap { a -> (1..254).map { "${a.hostAddress!!.substringBeforeLast('.')}.$it" } - a.hostAddress!! }.distinct()
        val port = port()
        hosts.map { ip -> async(Dispatchers.IO) { ip.takeIf { diagnose(it, port) == null } } }.awaitAll().filterNotNull()
    }
}
