package vn.garrifen.core_service

import android.content.Context
import vn.garrifen.ktv.BuildConfig

/** The core service's one holder of state. */
object App {
    lateinit var context: Context

    /** The box model, e.g. "A40". */
    var appType: String = BuildConfig.APP_TYPE
}
