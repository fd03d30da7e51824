package vn.garrifen.core_service

import android.content.Context

/**
 * The core's own settings, outside the app config: where the vendor API is and which hosts the
 * network probe connects to. Unset, the start intent's API root and the public DNS hosts are used.
 */
object CoreSettings {
    private const val PREFS = "core_settings"
    const val API_ROOT_URL = "api_root_url"
    const val PROBE_HOSTS = "probe_hosts"
    const val PROBE_PORT = "probe_port"

    private fun prefs() = App.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun apiRootUrl(fromIntent: String): String = prefs().getString(API_ROOT_URL, null) ?: fromIntent

    fun probeHosts(): List<String> =
        (prefs().getString(PROBE_HOSTS, null) ?: "8.8.8.8,1.1.1.1").split(',').map { it.trim() }.filter { it.isNotEmpty() }

    fun probePort(): Int = prefs().getString(PROBE_PORT, null)?.toIntOrNull() ?: 53

    /** For the start command and the tests: point the core at other hosts. */
    fun set(context: Context, key: String, value: String) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).commit()
}
