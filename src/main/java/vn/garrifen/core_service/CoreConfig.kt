package vn.garrifen.core_service

import com.google.gson.Gson
import java.io.File
import org.json.JSONObject
import vn.garrifen.core.model.AppConfig

/** The app config: a JSON file in the core's data dir, first copied from the default in assets. */
object CoreConfig {
    private val file: File get() = File(App.dataDir, "config/app_config.json")
    @Volatile private var cached: String? = null

    @Synchronized
    fun load(reload: Boolean): String {
        cached?.takeIf { !reload }?.let { return it }
        if (!file.exists()) {
            file.parentFile?.mkdirs()
            App.context.assets.open("default_config.json").use { input -> file.outputStream().use { input.copyTo(it) } }
        }
        val json = file.readText()
        cached = json
        App.appConfig = Gson().fromJson(json, AppConfig::class.java) ?: AppConfig()
        return json
    }

    /** Stores the keys of [json] over the config; the answer is the new config and the keys that changed. */
    @Synchronized
    fun change(json: String): Pair<String, List<String>> {
        val current = JSONObject(load(false))
        val update = JSONObject(json)
        val changed = update.keys().asSequence().filter { key -> current.opt(key)?.toString() != update.get(key).toString() }.toList()
        changed.forEach { current.put(it, update.get(it)) }
        val merged = current.toString()
        file.writeText(merged)
        cached = merged
        App.appConfig = Gson().fromJson(merged, AppConfig::class.java) ?: AppConfig()
        return merged to changed
    }
}
