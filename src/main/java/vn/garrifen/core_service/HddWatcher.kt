/*
 * Keeps the chosen HDD root in shared preferences and watches it by probing the directory and
 * passing the probe, with the last state, to HddClassifier. The timer loop from start and every
 * select both go through check, which stores the new state and tells the client only when the HDD
 * moves between present and absent. Present means any state other than NONE and ERROR.
 */
package vn.garrifen.core_service

import android.content.Context
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import vn.garrifen.core.R
import vn.garrifen.core_service.cms.hdd.HddClassifier
import vn.garrifen.core_service.cms.hdd.HddProbe
import vn.garrifen.core_service.cms.hdd.HddState

/**
 * The selected HDD: kept across restarts, and watched with [HddClassifier] so that the app hears
 * onHDDChanged when it comes and onError(405) when it goes.
 */
object HddWatcher {
    private const val PREFS = "core_hdd"
    @Volatile var state: HddState? = null
        private set

    fun probe(root: String): HddProbe {
        val dir = File(root)
        // An empty root counts as missing. For a missing root, the directory fields are null
        // rather than filled with guessed values.
        val ok = root.isNotEmpty() && dir.isDirectory
        return HddProbe(
            root = root,
            statOutcome = if (ok) "ok" else "missing",
            songsDirReadable = if (ok) File(dir, "songs").canRead() else null,
            recentErrors10m = 0,
            mount = null,
            fsReadOnly = if (ok) !dir.canWrite() else null,
            totalBytes = if (ok) dir.totalSpace else null,
            freeBytes = if (ok) dir.usableSpace else null,
        )
    }

    /**
     * Synchronized because the timer loop and select can call check at once; without it both could
     * read the same previous state and send the same notice twice.
     */
    @Synchronized
    fun check() {
        val root = App.hddRootPath
        val next = HddClassifier.classify(probe(root), state)
        val before = state
        state = next
        val present = next != HddState.NONE && next != HddState.ERROR
        // A null previous state, as at the first check after start, counts as absent, so an HDD
        // already there at start is announced once through onHDDChanged.
        val wasPresent = before != null && before != HddState.NONE && before != HddState.ERROR
        when {
            present && !wasPresent -> App.notifyClient { onHDDChanged(root) }
            !present && wasPresent -> App.notifyClient { onError(405, App.context.getString(R.string.hdd_not_found), root) }
        }
    }

    /** Makes [path] the HDD, remembered for the next start. */
    fun select(path: String) {
        App.hddRootPath = path
        App.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("root", path).apply()
        check()
    }

    /** Takes the remembered HDD back and checks it every [intervalMs]. */
    fun start(intervalMs: Long = 10_000) {
        val saved = App.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("root", "").orEmpty()
        // A saved path that is no longer a directory is ignored, and App.hddRootPath keeps its
        // current value.
        if (saved.isNotEmpty() && File(saved).isDirectory) App.hddRootPath = saved
        App.appScope.launch {
            while (isActive) {
                check()
                delay(intervalMs)
            }
        }
    }
}
