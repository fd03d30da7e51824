package vn.garrifen.ktv

import android.app.Application
import android.content.Context
import java.io.File
import org.acra.ACRA
import org.acra.config.CoreConfiguration
import org.acra.config.CoreConfigurationBuilder
import org.acra.data.CrashReportData
import org.acra.data.StringFormat
import org.acra.sender.ReportSender
import org.acra.sender.ReportSenderFactory
import vn.garrifen.common.DataStore
import vn.garrifen.common.NativeCrashCatcher

class MyApp : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
        // Java crashes: ACRA keeps each report in filesDir/crash, where the core's sendCrashLogs
        // picks it up; the platform still handles the crash after it.
        ACRA.init(this, CoreConfigurationBuilder(this).setReportFormat(StringFormat.JSON).setAlsoReportToAndroidFramework(true)
            .setReportSenderFactoryClasses(CrashFileSenderFactory::class.java))
        NativeCrashCatcher.install(this, "ktv")
        DataStore.init(this)
        OKtv.init()
    }

    /** ACRA's sender: writes the report, in the crashing process, as a file for the core to send. */
    class CrashFileSenderFactory : ReportSenderFactory {
        override fun create(context: Context, config: CoreConfiguration): ReportSender = object : ReportSender {
            override fun requiresForeground() = true

            override fun send(context: Context, errorContent: CrashReportData) {
                File(context.filesDir, "crash").apply { mkdirs() }.resolve("acra-${System.currentTimeMillis()}.json").writeText(errorContent.toJSON())
            }
        }
    }

    companion object {
        /** The JVM getter is renamed so that [getInstance] keeps its own name. */
        @get:JvmName("instance")
        lateinit var instance: MyApp
            private set

        fun getInstance(): MyApp = instance
    }
}
