/*
 * Changes the process default locale and this context's resource configuration, so later string
 * lookups use the chosen language.
 */
package vn.garrifen.common

import android.content.Context
import java.util.Locale

object LocaleManager {
    /** Switches the app's resources to [language] (e.g. "vi", "en"). */
    @Suppress("DEPRECATION")
    fun updateResources(context: Context, language: String) {
        val locale = Locale(language)
        Locale.setDefault(locale)
        val resources = context.resources
        val config = resources.configuration
        config.setLocale(locale)
        resources.updateConfiguration(config, resources.displayMetrics)
    }
}
