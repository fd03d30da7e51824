package vn.garrifen.ktv

import android.app.Application
import vn.garrifen.common.DataStore
import vn.garrifen.common.NativeCrashCatcher

class MyApp : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
        NativeCrashCatcher.install(this, "ktv")
        DataStore.init(this)
        OKtv.init()
    }

    companion object {
        /** The JVM getter is renamed so that [getInstance] keeps its own name. */
        @get:JvmName("instance")
        lateinit var instance: MyApp
            private set

        fun getInstance(): MyApp = instance
    }
}
