/*
 * Runs the app's startup on one background coroutine and reports each step to a registered
 * LoadingCallback. startLoading polls until storage, write-settings and overlay permissions are
 * all granted. It then binds the core service, loads config, checks for a USB app update and
 * starts the media service. After that it downloads missing databases, updates the main one at
 * most once a day, turns on the accessibility service through root commands and waits briefly for
 * the online play gate before onLoaded navigates home. Top-level variables hold the shared state:
 * isLoading refuses a second run, isRequestingPermissions keeps one permission request in flight,
 * bootGoSettings ends the run when the user picks settings, and the download flags with
 * lastDbProgressMs let onDbUpdateProgress extend the database waits while progress keeps arriving.
 * Overlay and write-settings requests open nothing until initPermissionLaunchers has registered
 * launchers on an activity.
 */
package vn.garrifen.ktv

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.provider.Settings
import java.lang.ref.WeakReference
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import org.acra.ACRA
import org.slf4j.LoggerFactory
import vn.garrifen.common.SMCLog
import vn.garrifen.core.IAppUpdateCallback
import vn.garrifen.core.getAppDataDir
import vn.garrifen.core.getLogRunCount
import vn.garrifen.core.getPref
import vn.garrifen.core.commitPref
import vn.garrifen.ktv.ads.AdsManager
import vn.garrifen.rx.RxBus
import vn.garrifen.rx.RxEvent
import vn.garrifen.uss.IUssService
import vn.garrifen.uss.UssService

private val logger = LoggerFactory.getLogger(TAG)

/**
 * Set by startLoading and cleared on every exit path: onLoaded, a service failure dialog, the
 * settings choice, openAdminSettings and the isActive checks. A second startLoading while it is
 * true returns at once.
 */
private var isLoading = false
/**
 * Set by openAdminSettings when the user picks settings; the permission loop breaks on it and the
 * run ends without loading. startLoading clears it at each start.
 */
private var bootGoSettings = false
private var jobLoading: Job? = null

private const val TAG = "OKtvLoading"
/**
 * The single loading screen receiver. registerCallback replaces any earlier one, and onLoaded sets
 * it to null, after which every show helper below does nothing.
 */
internal var loadingCallback: LoadingCallback? = null

/** Update DB khi boot: tối đa 1 lần/ngày. */
private const val DB_UPDATE_MIN_INTERVAL_MS = 86_400_000L
/**
 * Preference key for the wall-clock millis of the last boot-time main DB update attempt, stored as
 * a string and read back with toLongOrNull.
 */
private const val PREF_LAST_DB_UPDATE_MS = "last_db_update_at_boot_ms"
@Volatile private var lastDbProgressMs = 0L
@Volatile private var isDownloadingMainDb = false
@Volatile private var isDownloadingUserDb = false

/**
 * The show helpers read loadingCallback on each call, so replacing it mid-run redirects the
 * messages of a run already in progress.
 */
fun OKtv.registerCallback(callback: LoadingCallback) {
    showLog("!!!! registerCallback: $callback")
    loadingCallback = callback
}

/**
 * Forwards to the registered callback; with none registered the message is dropped.
 */
private fun showLoadingMessage(ktv: OKtv, msg: String) {
    loadingCallback?.showMessage(msg)
}

private fun showLoadingDescription(ktv: OKtv, msg: String) {
    loadingCallback?.showDescription(msg)
}

private fun showLoadingConfirm(
    ktv: OKtv,
    msg: String,
    listener: OnButtonClickListener,
    confirmButtonText: String? = null,
    cancelButtonText: String? = null
) {
    loadingCallback?.showConfirm(msg, listener, confirmButtonText, cancelButtonText)
}

private fun showLoadingRetry(
    ktv: OKtv,
    msg: String,
    listener: OnButtonClickListener,
    retryButtonText: String? = null
) {
    loadingCallback?.showRetry(msg, listener, retryButtonText)
}

/**
 * Fills in ktv.dataDir and ktv.logRunCount first in each run, from core helpers given the app
 * instance.
 */
private fun loadSavedSettings(ktv: OKtv) {
    showLog("loadSavedSettings")
    ktv.dataDir = getAppDataDir(MyApp.instance)
    ktv.logRunCount = getLogRunCount(MyApp.instance, "garrifen_ktv", true)
    showLog("loadSavedSettings: dataDir: ${ktv.dataDir}, logRunCount: ${ktv.logRunCount}")
}

/**
 * True while a permission screen or dialog is up. While it is set, enoughPermissions reports false
 * and requestPermissions returns, so the 500 ms poll neither rechecks nor stacks a second request.
 * It is cleared by onStoragePermissionsResult, the two launcher callbacks, a failed launcher
 * registration, or a launch with no launcher.
 */
private var isRequestingPermissions = false

/**
 * Checks storage, then write-settings, then overlay, and stops at the first one missing. The
 * nesting only adds logging; the result is true just when all three hold.
 */
private fun enoughPermissions(ktv: OKtv): Boolean {
    if (isRequestingPermissions) return false
    showLog("Checking enoughPermissions")
    val canReadWriteExternalStorage = ktv.canReadWriteExternalStorage()
    if (canReadWriteExternalStorage) {
        showLog("Can ReadWriteExternalStorage")
        val canWriteSystemSetting = ktv.canWriteSystemSetting()
        if (canWriteSystemSetting) {
            showLog("Can canWriteSystemSetting")
            val canDrawOverOtherApp = ktv.canDrawOverOtherApp()
            if (canDrawOverOtherApp) {
                showLog("Can DrawOverOtherApp")
                showLog("Enough permissions")
                return true
            } else {
                showLog("Can not DrawOverOtherApp")
                return false
            }
        } else {
            showLog("Can not canWriteSystemSetting")
            return false
        }
    } else {
        showLog("Can not ReadWriteExternalStorage")
        return false
    }
}

/**
 * Asks for the first missing permission, in the same order as enoughPermissions, and sets the busy
 * flag before each request, so one poll fires at most one request. When all three are granted it
 * does nothing.
 */
internal fun OKtv.requestPermissions() {
    if (isRequestingPermissions) {
        return
    }

    if (!canReadWriteExternalStorage()) {
        isRequestingPermissions = true
        requestReadWriteExternalStoragePermissions(this)
        return
    }

    if (!canWriteSystemSetting()) {
        isRequestingPermissions = true
        openAndroidPermissionsMenu(this)
        return
    }

    if (!canDrawOverOtherApp()) {
        isRequestingPermissions = true
        requestDrawOverOtherAppPermission(this)
        return
    }
}

/**
 * Below API 23 these are granted at install, so the result is true. From API 23 both are checked
 * against the current activity; with no activity both comparisons see null and the result is
 * false, so the loop keeps waiting.
 */
private fun OKtv.canReadWriteExternalStorage(): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        showLog("check canReadWriteExternalStorage for new android version")
        return currentActivity?.get()?.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED &&
            currentActivity?.get()?.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED
    }
    return true
}

private fun OKtv.canWriteSystemSetting(): Boolean {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) Settings.System.canWrite(context) else true
}

/**
 * Same rule as canWriteSystemSetting: true below API 23, otherwise the platform overlay check.
 */
private fun OKtv.canDrawOverOtherApp(): Boolean {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)
}

/**
 * Ends the run from a dialog. bootGoSettings makes the permission loop break, and clearing
 * isLoading lets a later startLoading run. The recovery admin screen opens on the UI thread only
 * if the current activity is a MainActivity.
 */
internal fun OKtv.openAdminSettings() {
    bootGoSettings = true
    isLoading = false
    val activity = currentActivity?.get() as? MainActivity
    activity?.runOnUiThread { activity.openAdminForRecovery() }
}


/**
 * Request code 1000 goes to the activity, and its answer reaches onStoragePermissionsResult, which
 * clears the busy flag.
 */
private fun requestReadWriteExternalStoragePermissions(ktv: OKtv) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        showLog("request permission: ReadWriteExternalStorage")
        ktv.currentActivity?.get()?.requestPermissions(
            arrayOf(
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"
            ),
            1000
        )
    }
}

/**
 * Whether the overlay or write-settings system screen has already been opened once automatically.
 * The first pass opens the screen. The next pass, after the busy flag was cleared, shows a confirm
 * dialog instead: its first button resets this flag and opens the screen again, and the other goes
 * to admin settings.
 */
private var autoRequestedOverlayPermissionActivityResultLauncher = false
private var autoRequestedWriteSystemSettingsActivityResultLauncher = false

/**
 * While the dialog is shown, the busy flag set by requestPermissions stays on, so the 500 ms poll
 * does not stack another dialog. It is cleared only when a reopened screen returns.
 */
private fun requestDrawOverOtherAppPermission(ktv: OKtv) {
    if (autoRequestedOverlayPermissionActivityResultLauncher) {
        val msg = MyApp.instance.getString(R.string.error_msg_draw_over_other_apps_permission_required)
        showLoadingConfirm(ktv, msg, object: OnButtonClickListener {
            override fun onClick(buttonIndex: Int) {
                if (buttonIndex == 0) {
                    autoRequestedOverlayPermissionActivityResultLauncher = false
                    requestDrawOverOtherAppPermission(ktv)
                } else {
                    ktv.openAdminSettings()
                }
            }
        }, MyApp.instance.getString(R.string.allow_permission), MyApp.instance.getString(R.string.settings))
        return
    }
    autoRequestedOverlayPermissionActivityResultLauncher = true
    showLog("!!!! request DrawOverOtherAppPermission $overlayPermissionActivityResultLauncher")
    val intent = Intent(
        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        Uri.parse("package:" + ktv.context.packageName)
    )
    // If the launcher was never registered, nothing opens and the busy flag is cleared, so the next
    // poll shows the dialog above.
    overlayPermissionActivityResultLauncher?.launch(intent) ?: run { isRequestingPermissions = false }
}

/**
 * Same two-stage flow as requestDrawOverOtherAppPermission, for the write-settings screen of this
 * package.
 */
private fun openAndroidPermissionsMenu(ktv: OKtv) {
    if (autoRequestedWriteSystemSettingsActivityResultLauncher) {
        val msg = MyApp.instance.getString(R.string.error_msg_require_write_settings_permissions)
        showLoadingConfirm(ktv, msg, object: OnButtonClickListener {
            override fun onClick(buttonIndex: Int) {
                if (buttonIndex == 0) {
                    autoRequestedWriteSystemSettingsActivityResultLauncher = false
                    openAndroidPermissionsMenu(ktv)
                } else {
                    ktv.openAdminSettings()
                }
            }
        }, MyApp.instance.getString(R.string.allow_permission), MyApp.instance.getString(R.string.settings))
        return
    }
    autoRequestedWriteSystemSettingsActivityResultLauncher = true
    showLog("!!!! request openAndroidPermissionsMenu $writeSystemSettingsActivityResultLauncher")
    val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
    intent.setData(Uri.parse("package:" + ktv.context.packageName))
    writeSystemSettingsActivityResultLauncher?.launch(intent) ?: run { isRequestingPermissions = false }
}

/**
 * Set only by initPermissionLaunchers. The activity they were registered on is held weakly so a
 * destroyed activity can still be collected.
 */
private var overlayPermissionActivityResultLauncher: ActivityResultLauncher<Intent>? = null
private var writeSystemSettingsActivityResultLauncher: ActivityResultLauncher<Intent>? = null
private var permissionLaunchersActivity: WeakReference<FragmentActivity>? = null

/** The activity hands on the storage request's answer, which ends that request. */
internal fun onStoragePermissionsResult() {
    isRequestingPermissions = false
}

fun OKtv.initPermissionLaunchers(activity: FragmentActivity?) {
    showLog("!!!! initPermissionLaunchers with activity: $activity, callback: $loadingCallback")

    // Each launcher is registered once per activity: a recreated activity registers its own, as those
    // of a destroyed one no longer launch. registerForActivityResult throws if the activity is
    // already started, and the catch then clears the busy flag so loading can continue.
    val renew = activity != null && permissionLaunchersActivity?.get() !== activity
    if (renew) permissionLaunchersActivity = WeakReference(activity)
    if (overlayPermissionActivityResultLauncher == null || renew) {
        try {
            overlayPermissionActivityResultLauncher =
                activity?.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                    showLog("!!!! DrawOverOtherAppPermission => result code: ${result.resultCode}")
                    // Both branches only log. What counts is clearing the busy flag below, so the
                    // next poll re-checks the overlay permission itself and, if it is still
                    // missing, shows the confirm dialog.
                    if (result.resultCode == Activity.RESULT_OK) {
                        showLog("DrawOverOtherAppPermission granted")
                    } else {
                        showLog("DrawOverOtherAppPermission denied")
                        if (!canDrawOverOtherApp()) {
                            showLog("DrawOverOtherAppPermission denied and not granted")
                        }
                    }

                    if (isRequestingPermissions) {
                        isRequestingPermissions = false
                    }
                }
            showLog("!!!! initPermissionLaunchers overlayPermissionActivityResultLauncher: $overlayPermissionActivityResultLauncher")
        } catch (e: Exception) {
            showLog("open overlayPermission error: ${e.message}")
            if (isRequestingPermissions) {
                isRequestingPermissions = false
            }
        }
    }

    if (writeSystemSettingsActivityResultLauncher == null || renew) {
        try {
            writeSystemSettingsActivityResultLauncher = activity?.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (isRequestingPermissions) {
                    // Cleared whatever the result code, so the next poll re-checks write-settings
                    // itself; the rest only logs.
                    isRequestingPermissions = false
                }
                showLog("!!!! openAndroidPermissionsMenu => result code: ${result.resultCode}")
                if (result.resultCode == Activity.RESULT_OK) {
                    showLog("openAndroidPermissionsMenu granted")
                } else {
                    if (!canWriteSystemSetting()) {
                        showLog("openAndroidPermissionsMenu denied")
                    }
                }
                if (isRequestingPermissions) {
                    isRequestingPermissions = false
                }
            }
            showLog("!!!! initPermissionLaunchers writeSystemSettingsActivityResultLauncher: $writeSystemSettingsActivityResultLauncher")
        } catch (e: Exception) {
            showLog("openAndroidPermissionsMenu error: ${e.message}")
            if (isRequestingPermissions) {
                isRequestingPermissions = false
            }
        }
    }

}

/**
 * Without this JvmName the property getter would compile to getPermissionLaunchersRegistered and
 * clash with the function below; true only when both launchers are non-null.
 */
@get:JvmName("permissionLaunchersRegistered")
val OKtv.permissionLaunchersRegistered: Boolean
    get() = overlayPermissionActivityResultLauncher != null && writeSystemSettingsActivityResultLauncher != null

fun OKtv.getPermissionLaunchersRegistered() = permissionLaunchersRegistered

private fun exitApp(ktv: OKtv) {
    ktv.currentActivity?.get()?.finish()
}


/**
 * A missing data.db is downloaded. An existing one is updated only when the app config enables it,
 * and not again within DB_UPDATE_MIN_INTERVAL_MS. Either way the flag and progress mark are set
 * before the call so the wait loop in startLoading has a start, and the flag is cleared when the
 * call returns false so the loop does not wait on it.
 */
private fun checkMainDatabase(ktv: OKtv) {
    if (!ktv.doesDbExists("data.db")) {
        showLog("Loading - main db not exists => download")
        val msg = str(R.string.downloading_db_x, str(R.string.main_db))
        showLoadingMessage(ktv, msg)
        // Ghi cờ + mốc tiến độ để vòng đợi tính theo tiến độ
        isDownloadingMainDb = true
        lastDbProgressMs = SystemClock.elapsedRealtime()
        val result = ktv.downloadDb()
        if (!result) {
            isDownloadingMainDb = false
        }
    } else {
        // Tối đa 1 lần/ngày — trong khoảng đó bỏ qua update, dùng DB cũ.
        if (ktv.appConfig.enableDbUpgradeAtStartup) {
            val now = System.currentTimeMillis()
            // A missing or unparseable value becomes 0, so the first boot always updates.
            val last = getPref(MyApp.instance, PREF_LAST_DB_UPDATE_MS, "").toLongOrNull() ?: 0L
            val sinceLast = now - last
            // Example: last 1_000_000 and now 4_600_000 give sinceLast 3_600_000, below
            // 86_400_000, so the update is skipped and the log shows 60 minutes. If the stored
            // time is later than now, as after a clock change, now >= last fails and the update
            // runs.
            if (sinceLast < DB_UPDATE_MIN_INTERVAL_MS && now >= last) {
                showLog("Loading - BỎ QUA update DB (A7 throttle, lần trước ${sinceLast / 60000}' trước)")
                return
            }
            // Commit TRƯỚC khi tải để crash giữa chừng vẫn ghi nhận đã thử hôm nay.
            commitPref(MyApp.instance, PREF_LAST_DB_UPDATE_MS, now.toString())
            showLog("Loading - check update main db")
            val msg = str(R.string.downloading_db_x, str(R.string.main_db))
            showLoadingMessage(ktv, msg)
            // Bắt đầu cửa sổ đợi — tiến độ thật sẽ reset mốc trong onDbUpdateProgress
            isDownloadingMainDb = true
            lastDbProgressMs = SystemClock.elapsedRealtime()
            val result = ktv.updateDb()
            if (!result) {
                isDownloadingMainDb = false
            }
        } else {
            return
        }
    }
}

/**
 * Only a missing user.db is fetched; unlike the main DB, an existing one is never updated here.
 */
private fun checkUserDatabase(ktv: OKtv) {
    if (!ktv.doesDbExists("user.db")) {
        showLog("Loading - user db not exists => download")
        val msg = MyApp.instance.getString(R.string.downloading_db_x, MyApp.instance.getString(R.string.user_db))
        showLoadingMessage(ktv, msg)
        // Cửa sổ đợi theo tiến độ (xem onDbUpdateProgress)
        isDownloadingUserDb = true
        lastDbProgressMs = SystemClock.elapsedRealtime()
        val result = ktv.downloadUserDb()
        if (!result) {
            isDownloadingUserDb = false
        }
    }
}

/**
 * Runs on Dispatchers.Default in a fixed order: config, logging, required tasks, then ACRA.
 */
private suspend fun onCoreServiceReady(ktv: OKtv) = withContext(Dispatchers.Default) {
    showLog("Loading - core service ready => load app config")
    ktv.loadAppConfig()

    showLog("Loading - app config loaded => configLogging")
    ktv.configLogging()

    showLog("Loading - logging configured => loadRequiredTask")
    ktv.loadRequiredTask()

    showLog("Loading - required task loaded => check usb script")
    showLoadingMessage(ktv, ktv.context.getString(R.string.checking_usb_script))

    showLog("Loading - init ARCA")
    initACRA(ktv)
    // This launch is a child of withContext's scope, so the function returns only after
    // onAppConfigReadyOnMain has run on the main thread.
    launch(Dispatchers.Main) {
        onAppConfigReadyOnMain()
    }
}

/**
 * Attaches version, DB version, device id and process name to ACRA crash reports. Any exception is
 * caught and dropped, so startup continues; entries put before the failure stay set.
 */
private fun initACRA(ktv: OKtv) {
    showLog("init ACRA for ktv app")
    try {
        val versionInfo = ktv.cacheAppVersion
        val dbVersionInfo = ktv.cacheDbVersion
        val deviceId = ktv.deviceUniqueId
        val errorReporter = ACRA.getErrorReporter()
        errorReporter.putCustomData("version_code", versionInfo.code.toString())
        errorReporter.putCustomData("version_name", versionInfo.displayName)
        errorReporter.putCustomData("db_version", dbVersionInfo.code.toString())
        errorReporter.putCustomData("device_id", deviceId)
        errorReporter.putCustomData("process", "garrifen_ktv")
        ACRA.DEV_LOGGING = true
    } catch (e: Exception) {

    }
}

/**
 * Turns the core's update callbacks into one suspended Boolean. Callbacks of any type other than 1
 * are ignored, and state 1 only updates the message. startLoading just logs the result and
 * continues either way.
 */
private suspend fun checkUSBAppUpdate(ktv: OKtv): Boolean = suspendCoroutine { continuation ->
    showLog("Loading - checking usb")
    val msg = MyApp.instance.getString(R.string.checking_usb_update)
    showLoadingMessage(ktv, msg)
    ktv.checkUsbAppUpdate(0, object : IAppUpdateCallback.Stub() {
        override fun onProcessChange(type: Int, state: Int, msg: String?, version: String?) {
            if (type != 1) {
                return
            }
            showLog("Check usb update state: $state, message: $msg")
            // 0, 3: đi tiếp (true); 2: dừng (false); 4: hỏi người dùng
            when (state) {
                0 -> {
                    showLoadingDescription(ktv, "")
                    continuation.resume(true)
                }
                1 -> {
                    showLoadingMessage(ktv, msg ?: "")
                }
                2 -> {
                    showLoadingMessage(ktv, msg ?: "")
                    // runBlocking holds the callback's thread until cancelUpdateApp has finished
                    // on the IO dispatcher, so the cancel completes before the coroutine resumes
                    // with false.
                    runBlocking {
                        stopUsbUpdate()
                    }
                    continuation.resume(false)
                }
                3 -> {
                    continuation.resume(true)
                }
                4 -> {
                    showLoadingConfirm(ktv, msg ?: "", object : OnButtonClickListener {
                        override fun onClick(buttonIndex: Int) {
                            // Either button resumes with false; the index is not looked at.
                            continuation.resume(false)
                        }
                    })
                }
            }
        }
    })
}

private fun detectBugARN() {
}


internal fun OKtv.onLoaded() {
    showLog("onLoaded")
    // loaded == 1 skips the one-time work below; a repeat pass still ends and goes home.
    if (loaded == 1) {
        isLoading = false
        loadingCallback = null
        RxBus.publish(RxEvent.EventNavFragment(R.id.homeFragment))
        return
    }

    showLog("startFloatingButtonService")
    OKtv.instance.startFloatingButtonService()

    showLog("Loading completed")
    showLoadingMessage(this, MyApp.instance.getString(R.string.completed))

    showLog("onLoaded: EnableOnlineMusicChanged enableYoutube: ${enableYoutube}, enableSoundCloud: ${enableSoundCloud}, enableMixCloud: ${enableMixCloud}")
    RxBus.publish(RxEvent.EnableOnlineMusicChanged(enableYoutube = enableYoutube, enableSoundCloud = enableSoundCloud, enableMixCloud = enableMixCloud))

    showLog("onLoaded: pub event LoadingCompleted")
    RxBus.publish(RxEvent.LoadingCompleted())

    showLog("onLoaded: showTouchScreenVideoView false")
    OKtv.instance.showTouchScreenVideoView(false)

    showLog("onLoaded: sendCrashLogs")
    val ktv = this
    // Sent on IO without waiting; a null coreService or any exception is ignored.
    GlobalScope.launch(Dispatchers.IO) {
        try {
            ktv.coreService?.sendCrashLogs()
        } catch (e: Exception) {
        }
    }

    loaded = 1
    isLoading = false
    showLog("onLoaded ended => flavor: a40 => go home")
    // Cleared before navigating, so later show calls from this file do nothing until a callback is
    // registered again.
    loadingCallback = null
    RxBus.publish(RxEvent.EventNavFragment(R.id.homeFragment))
}

/**
 * Starts the whole loading run; a retry from either service dialog calls it again once isLoading
 * is false. All steps run one after another in a GlobalScope coroutine on the default dispatcher,
 * switching to Main only for permission requests, onMediaServiceReady and onLoaded.
 */
fun OKtv.startLoading() {
    val ktv = this
    showLog("!!!! startLoading sdk: ${Build.VERSION.SDK_INT}")

    detectBugARN()

    if (isLoading) {
        return
    }

    // Posted to the main thread; the permission loop below does not wait for it.
    GlobalScope.launch(Dispatchers.Main) {
        ktv.initPermissionLaunchers(OKtv.instance.currentActivity?.get())
    }

    isLoading = true
    bootGoSettings = false
    jobLoading = GlobalScope.launch {
        loadSavedSettings(ktv)

            // Polls every 500 ms, each pass asking for at most one missing permission on the main
            // thread. It ends when all are granted, when bootGoSettings is set, or when the job is
            // cancelled.
            while (isActive && !enoughPermissions(ktv)) {
                if (bootGoSettings) {
                    break
                }
                withContext(Dispatchers.Main) {
                    ktv.requestPermissions()
                }
                delay(500)
            }

            if (bootGoSettings) {
                isLoading = false
                return@launch
            }
            ktv.loadLanServerConfig()

            showLog(" init AdsManager")

            AdsManager.init()

            showLog("Starting core service")
            val coreServiceTitle = MyApp.instance.getString(R.string.running_x, MyApp.instance.getString(R.string.garrifen_core_service))
            showLoadingMessage(ktv, coreServiceTitle)
            ktv.bindCoreService()

            // 150_000 ms at a 200 ms poll is about 750 checks. A timeout is caught and not treated
            // as a failure by itself; the readiness check below decides.
            val coreServiceTimeoutMs = 150000L
            try {
                withTimeout(coreServiceTimeoutMs) {
                    waitForCoreService(ktv)
                }
            } catch (e: TimeoutCancellationException) {

            }

            showLog("!!!! isCoreServiceReady: ${ktv.isCoreServiceReady()}")
            if (!ktv.isCoreServiceReady()) {
                val msg = MyApp.instance.getString(R.string.error_msg_can_not_connect_to_core_service) + " (Core service)"
                // Retry (index 0) runs startLoading again from the permission checks on. isLoading
                // is cleared right after the dialog is shown, so that call is not refused.
                showLoadingConfirm(ktv, msg, object : OnButtonClickListener {
                    override fun onClick(buttonIndex: Int) {
                        if (buttonIndex == 0) {
                            ktv.startLoading()
                        } else {
                            ktv.openAdminSettings()
                        }
                    }
                }, MyApp.instance.getString(R.string.retry), MyApp.instance.getString(R.string.settings))
                isLoading = false
                return@launch
            }
            onCoreServiceReady(ktv)

            showLoadingMessage(ktv, str(R.string.checking_usb_script))
            ktv.checkUsbScript()

            val checkUsbUpdateResult = checkUSBAppUpdate(ktv)
            showLog("checkUsbUpdateResult: $checkUsbUpdateResult")

            showLog("Starting media service")
            val mediaServiceTitle = MyApp.instance.getString(R.string.running_x, MyApp.instance.getString(R.string.garrifen_player))
            showLoadingMessage(ktv, mediaServiceTitle)
            ktv.reRegisterCoreCallback("loading")
            ktv.startMediaService()
            // 60_000 ms at a 500 ms poll allows about 120 readiness queries to the core.
            val mediaServiceTimeoutMs = 60000L
            try {
                withTimeout(mediaServiceTimeoutMs) {
                    waitForMediaService(ktv)
                }
            } catch (e: TimeoutCancellationException) {

            }
            showLog("!!!! isMediaServiceReady: ${ktv.isMediaServiceReady()}")
            if (!ktv.isMediaServiceReady()) {
                val msg = MyApp.instance.getString(R.string.error_msg_can_not_connect_to_core_service) + " (Media service)"
                showLoadingConfirm(ktv, msg, object : OnButtonClickListener {
                    override fun onClick(buttonIndex: Int) {
                        if (buttonIndex == 0) {
                            ktv.startLoading()
                        } else {
                            ktv.openAdminSettings()
                        }
                    }
                }, MyApp.instance.getString(R.string.retry), MyApp.instance.getString(R.string.settings))
                isLoading = false
                return@launch
            }
            withContext(Dispatchers.Main) {
                onMediaServiceReady()
            }
            showLog("Checking main database")
            checkMainDatabase(ktv)
            // Chờ theo tiến độ (reset mỗi lần nhận dữ liệu), không theo thời gian cố định.
            while (DbWaitPolicy.keepWaiting(isDownloadingMainDb, SystemClock.elapsedRealtime(), lastDbProgressMs)) {
                try {
                    delay(500)
                } catch (e: Exception) {
                    break
                }
            }

            // A flag still set here means the wait ended without a finish report; it is cleared
            // and loading goes on.
            if (isDownloadingMainDb) {
                LoggerFactory.getLogger(SMCLog.formatTag(TAG)).error("Main DB: 180s không có tiến độ → đi tiếp (H4)")
                isDownloadingMainDb = false
            }
            showLog("Checking main database => ok")
            LoggerFactory.getLogger(SMCLog.formatTag(TAG)).debug("is hdd empty ${OKtv.instance.getAutoplaySongs().isEmpty()}")
            // An empty autoplay list or an empty HDD root path leads to full-screen ads while the
            // user is not singing.
            if (OKtv.instance.getAutoplaySongs().isEmpty() || OKtv.instance.hddRootPath.isEmpty()) {

            AdsManager.instance.showFullScreenAdsWhenUserNotSing()
            }
            showLog("Checking user database")
            checkUserDatabase(ktv)

            // Chờ theo tiến độ, không theo thời gian cố định.
            while (DbWaitPolicy.keepWaiting(isDownloadingUserDb, SystemClock.elapsedRealtime(), lastDbProgressMs)) {
                try {
                    delay(500)
                } catch (e: Exception) {
                    break
                }
            }
            if (isDownloadingUserDb) {
                LoggerFactory.getLogger(SMCLog.formatTag(TAG)).error("User DB: 180s không có tiến độ → đi tiếp (H4)")
                isDownloadingUserDb = false
            }
            showLog("Checking user database => ok")

            OKtv.instance.loadSmartControllerConfig()

            OKtv.instance.loadBackgroundLinkageControllerConfig()

            showLoadingMessage(ktv, str(R.string.enable_accessibility))
            enableAccessibility()

            // A cancelled job stops here, before the online sync and onLoaded.
            if (!isActive) {
                isLoading = false
                return@launch
            }

            showLoadingMessage(ktv, "Đang đồng bộ gói Online…")
            // Đợi tối đa 5s cho cổng online play mở, vừa đợi vừa yêu cầu đồng bộ key.
            val deadline = System.currentTimeMillis() + 5_000L
            // With a 1.5 s sleep the gate is polled at about 0, 1.5, 3.0 and 4.5 s, so at most
            // four times. onLoaded runs after the deadline whether or not the gate opened.
            while (System.currentTimeMillis() < deadline) {
                if (!isActive) { isLoading = false; return@launch }
                // Lỗi khi gọi core service → coi như gate = 1 (tiếp tục vòng).
                val gate = try { OKtv.instance.coreService?.onlinePlayGate() ?: 1 } catch (e: Exception) { 1 }
                // Any value other than 1 counts as ready; a null coreService yields 1 and keeps
                // waiting.
                if (gate != 1) {
                    showLog("USS key ready, gate=$gate → hoàn tất cài đặt")
                    break
                }
                try { OKtv.instance.coreService?.requestKeySync() } catch (e: Exception) { /* vòng sau thử lại */ }
                delay(1_500)
            }

            withContext(Dispatchers.Main) {
                ktv.onLoaded()
            }
    }
}

/**
 * Every message goes to this file's logger at debug level, so it shows only where debug logging is
 * on.
 */
internal fun showLog(msg: String) {
    logger.debug(msg)
}

/**
 * "data.db" maps to the main DB, and any other name, null included, maps to the user DB. States
 * other than 0, 1 and 2 are ignored. Only state 1 moves the shared progress mark, so either DB's
 * wait loop counts it as activity.
 */
fun OKtv.onDbUpdateProgress(dbName: String?, state: Int, step: String?, message: String?) {
    val dbLabel = if (dbName == "data.db") str(R.string.main_db) else str(R.string.user_db)
    // 0, 2: thôi đợi DB tương ứng; 1: còn tiến độ
    when (state) {
        0 -> {
            if (dbName == "data.db") isDownloadingMainDb = false else isDownloadingUserDb = false
        }
        1 -> {
            // Mỗi gói nhận được = còn tiến độ → reset mốc stall.
            lastDbProgressMs = SystemClock.elapsedRealtime()
            val msg = MyApp.instance.getString(R.string.updating_db_x_x, dbLabel, message ?: "")
            showLoadingMessage(this, msg)
        }
        2 -> {
            if (dbName == "data.db") isDownloadingMainDb = false else isDownloadingUserDb = false
        }
    }
}

/**
 * Makes FloatingButtonService an enabled accessibility service by reading and writing secure
 * settings through root commands. If both reads show it already on, nothing is written.
 */
private suspend fun enableAccessibility() {
    showLog("start enableAccessibility")

    val appServiceName = "vn.garrifen.ktv/vn.garrifen.ktv.FloatingButtonService"
    try {
        val enabled = OKtv.instance.runRootCommand("settings get secure accessibility_enabled")
        val enabledServices = OKtv.instance.runRootCommand("settings get secure enabled_accessibility_services")
        showLog("----su get accessibility_enabled $enabled, enabled_accessibility_services: $enabledServices----")
        if (enabled?.trim() == "1" && enabledServices?.trim()?.contains(appServiceName) == true) {
            showLog("----su get secure enabled_accessibility_services ${enabled} ${enabledServices?.trim()}----")
            showLog("end enableAccessibility")
            return
        }

        showLog("----su set secure enabled_accessibility_services----")
        // This service is added to the enabled ones; the others stay on.
        val others = enabledServices?.trim()?.takeIf { it.isNotEmpty() && it != "null" }
        val services = if (others == null) appServiceName else if (others.contains(appServiceName)) others else "$others:$appServiceName"
        val cmds = mutableListOf<String>("settings put secure accessibility_enabled 1",
                "settings put secure enabled_accessibility_services $services")

        // Each command runs even if an earlier one failed; failures are only logged.
        for (cmd in cmds) {
            try {
                OKtv.instance.runRootCommand(cmd)
            } catch (e: Exception) {
                showLog("run sys cmd [$cmd] error: ${e.message}----")
            }
        }

        showLog("----end su set secure enabled_accessibility_services----")
    } catch (e: Exception) {
        showLog("----su set secure enabled_accessibility_services error---- $e")
    }

    showLog("end enableAccessibility")
}

/** Suspends until the core service is ready. */
private suspend fun waitForCoreService(ktv: OKtv) {
    while (!ktv.isCoreServiceReady) delay(200)
}

/** Suspends until the media service is ready, asking the core too in case its callback was missed. */
private suspend fun waitForMediaService(ktv: OKtv) {
    while (!ktv.isMediaServiceReady) {
        ktv.pollMediaServiceReadyFromCore()
        delay(500)
    }
}

/**
 * The app config is loaded: the loading screen may show what depends on the core, and the USS
 * (stream) service is bound and handed to the core.
 */
private fun onAppConfigReadyOnMain() {
    // Runs on the main thread inside onCoreServiceReady. The binding uses BIND_AUTO_CREATE, and a
    // disconnect sets OKtv's stream service to null until onServiceConnected runs again.
    loadingCallback?.onCoreServiceReady()
    val app = MyApp.instance
    app.bindService(Intent(app, UssService::class.java), object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) =
            OKtv.instance.setUStreamService(IUssService.Stub.asInterface(service))

        override fun onServiceDisconnected(name: ComponentName?) = OKtv.instance.setUStreamService(null)
    }, Context.BIND_AUTO_CREATE)
}

/** The media service is up: the TV presentation comes up on it. */
private fun onMediaServiceReady() {
    // Called on the main thread from startLoading before the database checks, so the presentation
    // is up while the databases load.
    PresentManager.init()
    PresentManager.show()
    PresentManager.setWelcomeText()
}

/** A USB app update said stop: it is cancelled in the core. */
private suspend fun stopUsbUpdate() = withContext(Dispatchers.IO) {
    OKtv.instance.cancelUpdateApp()
}
