package vn.garrifen.ktv

import android.content.Context

/** The screen-fit mode of the app config, kept where the screens read it at start. */
object ScreenFitContext {
    private const val PREFS = "screen_fit"

    var mode: String = ""
        private set

    fun remember(ctx: Context, screenFit: String) {
        mode = screenFit
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("mode", screenFit).apply()
    }
}
