/*
 * Manages song storage on an external drive. It runs a background rescan that records in the main
 * database which songs have files under the songs folder, and a background clean-up that deletes
 * randomly chosen song files. It also answers queries about attached volumes and their free space.
 * Before its batch updates the rescan copies data.db to data_temp.db, and it restores that copy if
 * it is cancelled or fails after updates have begun. Each job runs on the IO dispatcher of the
 * supplied scope, keeps a running flag so a repeated request only joins the job in progress, and
 * reports through its own callback list, which a STOP or ERROR report clears.
 */
package vn.garrifen.core_service

import android.content.Context
import android.os.Build
import android.os.storage.StorageManager
import androidx.annotation.RequiresApi
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.DecimalFormat
import java.util.Random
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory
import vn.garrifen.common.FileHelper
import vn.garrifen.common.SMCLog
import vn.garrifen.common.StorageInfo
import vn.garrifen.common.StorageUtils
import vn.garrifen.common.hdd.HddFault
import vn.garrifen.common.hdd.IsoLog
import vn.garrifen.core.HddScanCallback
import vn.garrifen.core.R
import vn.garrifen.core.model.LanguageCountSong

/**
 * Jobs are launched in the supplied scope, so cancelling that scope also cancels any scan or
 * clean-up in progress.
 */
class HDDManager(private val scope: CoroutineScope) {
    /**
     * State codes passed as the first argument of onScanHddProcess; STOP and ERROR are terminal
     * and empty the callback list that received them.
     */
    val STATE_STOP: Int = 0
    val STATE_RUNNING: Int = 1
    val STATE_ERROR: Int = 2
    val STATE_CANCELING: Int = 3

    /**
     * Kept so stopScanHdd can cancel the running scan.
     */
    var jobScanHdd: Job? = null
    /**
     * True from just before the first batch update until all batches finish; the catch blocks
     * restore data_temp.db over data.db only while it is set.
     */
    var needRestoreDb = false

    /**
     * True while a scan job is active; reset by the early returns and by the job's finally.
     */
    @get:Synchronized
    var runningScan: Boolean = false
        private set

    /**
     * A copy-on-write list lets callers register while the job is iterating it to report progress.
     */
    private val listHddScanCallback: MutableList<HddScanCallback> = CopyOnWriteArrayList<HddScanCallback>()

    /**
     * The callback is registered before the running check, so a caller who arrives during a scan
     * is joined to it and receives its remaining progress.
     */
    fun startScanHdd(context: Context, callback: HddScanCallback) {
        listHddScanCallback.add(callback)
        if (runningScan) {
            return
        }
        runningScan = true

        // Resolved outside the job so the catch blocks can use its parent directory for a restore.
        val dbFile = File(FileHelper.buildPath(App.dbDir.path, "data.db"))
        jobScanHdd = scope.launch(Dispatchers.IO) {
            try {
                //check folder songs exists
                val file = File(App.hddRootPath + "/songs/")
                // Ends before any database change, so there is nothing to restore.
                if (!file.isDirectory) {
                    onProgressScanChange(
                        STATE_ERROR,
                        context.getString(R.string.songs_dir_not_exist), 0
                    )
                    runningScan = false
                    return@launch
                }

                //create backup file db
                onProgressScanChange(
                    STATE_RUNNING,
                    context.getString(R.string.creating_back_up_file), 0
                )
                val dbTempFile = File(FileHelper.buildPath(App.dbDir.path, "data_temp.db"))
                if (!dbFile.exists()) {
                    onProgressScanChange(
                        STATE_ERROR,
                        context.getString(R.string.file_db_not_found), 0
                    )
                    runningScan = false
                    return@launch
                }
                // Called before data.db is closed, here and again in backupFileTemp.
                markMainDbQuickCheckPending(context)
                //close db
                closeDatabase(App, "data.db")

                // Copies data.db to data_temp.db while the database is closed, so the copy is a
                // consistent restore point for the batch updates below.
                // Both streams are closed on every path, an I/O error included.
                FileInputStream(dbFile).use { inputStream ->
                    FileOutputStream(dbTempFile, false).use { outputStream ->
                        val buffer = ByteArray(4096)
                        var read: Int
                        // Cancellation is checked after each 4096-byte chunk; a cancelled copy
                        // leaves a partial data_temp.db, but needRestoreDb is still false then, so
                        // that partial file is never restored.
                        while (isActive) {
                            read = inputStream.read(buffer)
                            // read returns -1 at end of stream, which ends the copy.
                            if (read <= 0) {
                                break
                            }

                            outputStream.write(buffer, 0, read)
                        }
                        outputStream.flush()
                    }
                }

                //reset db
                val dir = dbFile.parentFile
                // With the copy complete, the main database is initialised again from the same
                // directory before any update is made.
                reInitMainDb(App, context, dir)

                if (!isActive) {
                    throw CancellationException()
                }

                //compare files
                onProgressScanChange(
                    STATE_RUNNING,
                    context.getString(R.string.checking_file_in_hdd), 0
                )
                val files = file.listFiles()
                if (!isActive) {
                    throw CancellationException()
                }

                val listId: MutableList<Int> = ArrayList<Int>()
                // Only numeric base names count: "123.mp3" adds 123, while "abc.mp3" or "12a.mp3"
                // throw NumberFormatException and are skipped; "7.mp3" and "7.mid" both add 7.
                for (i in files.indices) {
                    if (!isActive) {
                        throw CancellationException()
                    }
                    try {
                        val name = files[i].nameWithoutExtension
                        listId.add(name.toInt())
                    } catch (ignore: Exception) {
                    }
                }

                if (!isActive) {
                    throw CancellationException()
                }

                // update scanning_state

                LoggerFactory.getLogger(SMCLog.formatTag(TAG)).debug("startScanHdd: updating db")
                onProgressScanChange(
                    STATE_RUNNING, context.getString(R.string.updating_db_percent, "0%"), 0
                )

                // Yields 0 when there is no main database. The total of resets and found ids is
                // the denominator for every percentage below; for example, 12000 resets and 8000
                // ids give a total of 20000, so the first batch of 5000 reports 25%.
                var remainingResets = App.mainDb?.countSongsByDifferentLocal(0) ?: 0
                var remainingIds = listId.size
                val total = remainingResets + remainingIds
                // Set before the first update, so any failure or cancellation from here on
                // restores the backup.
                needRestoreDb = true
                var progressScanned = 0
                val limit = 5000
                // reset the local state of all songs, in batches
                while (remainingResets > 0 && isActive) {
                    var dif = limit
                    if (dif > remainingResets) {
                        dif = remainingResets
                    }

                    App.mainDb?.updateLocalStateAllSong(0, dif)
                    remainingResets -= dif
                    progressScanned += dif
                    // total is at least remainingResets here, which is above 0 while the loop
                    // runs, so the division never divides by zero.
                    val progressPercent = (progressScanned.toFloat() / total * 100).toInt()
                    onProgressScanChange(
                        STATE_RUNNING,
                        context.getString(R.string.updating_db_percent, "$progressPercent%"),
                        progressPercent
                    )
                }
                if (!isActive) {
                    throw CancellationException()
                }

                var start = 0
                var end = limit
                var dif = limit
                var foundIds: List<Int>
                // set the local state of the songs whose files were found, in batches
                while (remainingIds > 0 && isActive) {
                    // Only the last window is shorter than limit, so dif changes only here.
                    if (end > listId.size) {
                        end = listId.size
                        dif = end - start
                    }
                    foundIds = listId.subList(start, end)

                    App.mainDb?.updateLocalStateSong(foundIds, 1)
                    remainingIds -= dif
                    progressScanned += dif
                    val progressPercent = (progressScanned.toFloat() / total * 100).toInt()
                    onProgressScanChange(
                        STATE_RUNNING,
                        context.getString(R.string.updating_db_percent, "$progressPercent%"),
                        progressPercent
                    )

                    start = end
                    end += limit
                }

                if (!isActive) {
                    throw CancellationException()
                }

                LoggerFactory.getLogger(SMCLog.formatTag(TAG)).debug("Scan done")
                // Cleared before the temp file is removed, so a later error can no longer trigger
                // a restore.
                needRestoreDb = false
                removeTempFile()

                onProgressScanChange(
                    STATE_STOP,
                    context.getString(R.string.scan_hdd_completed),
                    100
                )
            } catch (e: CancellationException) {
                LoggerFactory.getLogger(SMCLog.formatTag(TAG))
                    .debug("startScanHdd cancelled, needRestoreDb: " + needRestoreDb)
                // Restores only when updates had started; a cancel during the copy or listing
                // leaves data.db unchanged.
                if (needRestoreDb) {
                    val dir = dbFile.parentFile
                    if (dir != null) {
                        // backupFileTemp replaces data.db with the backup and initialises the
                        // database again.
                        backupFileTemp(context, dir)
                    }
                    needRestoreDb = false
                }
                // This ERROR report ends the scan for the callbacks that stopScanHdd notified with
                // CANCELING.
                onProgressScanChange(
                    STATE_ERROR,
                    context.getString(R.string.scan_hdd_cancel), 0
                )
            } catch (e: Exception) {
                LoggerFactory.getLogger(SMCLog.formatTag(TAG))
                    .error("startScanHdd error, needRestoreDb: " + needRestoreDb, e)
                if (needRestoreDb) {
                    val dir = dbFile.parentFile
                    if (dir != null) {
                        backupFileTemp(context, dir)
                    }
                    needRestoreDb = false
                } else if (App.mainDb == null) {
                    // A failed backup copy leaves the untouched main database closed: reopen it.
                    dbFile.parentFile?.let { reInitMainDb(App, context, it) }
                }
                onProgressScanChange(
                    STATE_ERROR,
                    context.getString(R.string.scan_hdd_error), 0
                )
            } finally {
                // Runs on every path, so a new startScanHdd can launch once this job ends.
                runningScan = false
            }
        }
    }

    /**
     * Deletes data_temp.db after a successful scan; failures are only logged.
     */
    private fun removeTempFile() {
        try {
            val fileTemp = File(FileHelper.buildPath(App.dbDir.path, "data_temp.db"))
            if (fileTemp.exists()) {
                fileTemp.delete()
            }
        } catch (e: Exception) {
            LoggerFactory.getLogger(SMCLog.formatTag(TAG)).error("removeTempFile", e)
        }
    }

    /**
     * Restores the backup: the database is closed first so data.db is not in use while it is
     * deleted, then data_temp.db is renamed onto it and the database is initialised from dbDir.
     * Any exception is logged and not rethrown.
     */
    private fun backupFileTemp(context: Context, dbDir: File) {
        LoggerFactory.getLogger(SMCLog.formatTag(TAG)).debug("backupFileTemp, dir: " + dbDir)
        try {
            val file = File(FileHelper.buildPath(dbDir.path, "data.db"))
            val fileTemp = File(FileHelper.buildPath(dbDir.path, "data_temp.db"))

            // close Main Db
            markMainDbQuickCheckPending(context)
            closeDatabase(App, "data.db")

            file.delete()
            fileTemp.renameTo(file)

            reInitMainDb(App, context, dbDir)
        } catch (e: Exception) {
            LoggerFactory.getLogger(SMCLog.formatTag(TAG)).error("backupFileTemp", e)
        }
    }

    /**
     * Reports CANCELING and cancels the job; the job then sees isActive false at its next check,
     * throws CancellationException, and reports ERROR with the cancel message.
     */
    fun stopScanHdd(context: Context, dbDir: File) {
        if (runningScan) {
            LoggerFactory.getLogger(SMCLog.formatTag(TAG)).debug("stopScanHdd")
            onProgressScanChange(
                STATE_CANCELING,
                context.getString(R.string.canceling_scan_hdd), 0
            )
            try {
                jobScanHdd?.cancel()
            } catch (ignore: Exception) {
            }
        }
    }

    // update to ui
    private fun onProgressScanChange(state: Int, message: String, progress: Int) {
        // Callbacks run on the caller's thread: the IO thread for job reports, or the thread that
        // called stopScanHdd.
        LoggerFactory.getLogger(SMCLog.formatTag(TAG)).debug("scan hdd: state " + state + ", message " + message)
        if (listHddScanCallback.isEmpty()) {
            return
        }

        for (callback in listHddScanCallback) {
            callback.onScanHddProcess(state, message, progress)
        }
        // Clearing on a terminal state means the next startScanHdd begins with only its own
        // callback.
        if (state == STATE_STOP || state == STATE_ERROR) {
            listHddScanCallback.clear()
        }
    }

    /**
     * Returns "free: X/used: Y/Z" with each size from byteToGb, or the not-found string when path
     * is empty or not a directory.
     */
    fun getHDDInfo(context: Context, path: String): String {
        if (path.isEmpty()) {
            return context.getString(R.string.hdd_not_found)
        }
        val hdd = File(path)
        if (hdd.isDirectory) {
            val total = hdd.totalSpace
            val free = hdd.freeSpace
            val used = total - free

            return ("free: " + byteToGb(free) + "/used: "
                    + byteToGb(used) + "/" + byteToGb(total))
        } else {
            return context.getString(R.string.hdd_not_found)
        }
    }

    /**
     * digitGroups is the whole number of 1024 powers in size, capped at 3, so TB is never chosen:
     * 5368709120 bytes gives 3 and "5 GB", and 2 TB gives "2048 GB". DecimalFormat("#") rounds to
     * a whole number, so 1536 bytes gives "2 kB". Sizes of 0 or less give "0" with no unit.
     */
    private fun byteToGb(size: Long): String {
        if (size <= 0) {
            return "0"
        }
        val units = arrayOf<String>("B", "kB", "MB", "GB", "TB")
        var digitGroups = (Math.log10(size.toDouble()) / Math.log10(1024.0)).toInt()
        if (digitGroups > 3) {
            digitGroups = 3
        }
        return DecimalFormat("#")
            .format(size / Math.pow(1024.0, digitGroups.toDouble())) + " " + units[digitGroups]
    }

    fun countSongFileInHdd(): Int {
        return try {
            // Sits inside the try, so any exception it throws makes the count 0.
            HddFault.inject("list")
            val dir = File(App.hddRootPath + "/songs/")
            // Counts every entry in the songs folder, whatever its name.
            if (dir.isDirectory) dir.listFiles().size else 0
        } catch (e: Exception) {
            0
        }
    }

    /**
     * Deletes randomly chosen song files from the HDD in a background job and reports
     * the progress to the registered callbacks.
     *
     * @param fileCount file want clean up
     */
    fun cleanUpHdd(
        context: Context,
        fileCount: Int,
        languages: List<LanguageCountSong>,
        callback: HddScanCallback
    ) {
        // Generation of this call, read by reportCancelled and the finally to see whether a newer
        // clean-up has started since.
        var myGen = 0
        // Registering the callback, checking and setting the flag, and bumping the generation
        // happen together under the lock; a call that finds a job running only registers its
        // callback and returns.
        synchronized(cleanUpLock) {
            listHddCleanUpCallback.add(callback)
            if (runningCleanUp) return
            runningCleanUp = true
            // Stays null until launch returns, and cancelCleanUpHdd does nothing while it is null.
            jobCleanUp = null
            cleanUpGen++
            myGen = cleanUpGen
        }
        // Reports the cancel only while this job is still the latest generation, so an older job
        // never reports into a newer job's callbacks.
        val reportCancelled = {
            if (myGen == cleanUpGen) {
                onProgressCleanUpChange(STATE_STOP, context.getString(R.string.cancel_clean_up_hdd), 0)
            }
        }
        jobCleanUp = scope.launch(Dispatchers.IO) {
            try {
                onProgressCleanUpChange(STATE_RUNNING, context.getString(R.string.start_clean_up), 0)
                val hddRoot = App.hddRootPath
                // The same cached value is passed to both loadCandidates and run.
                val cached = CleanUpRunner.cachedDiskCheck(hddRoot)
                val langCodes = languages.map { it.id }
                val mainDb = App.mainDb
                // Candidates are fetched page by page through the offset/limit lambda, which
                // returns null when there is no main database; isActive lets the load stop early.
                val loaded = CleanUpRunner.loadCandidates(
                    { offset, limit -> mainDb?.selectListSongs(langCodes, offset, limit) },
                    cached,
                    { isActive }
                )
                when {
                    loaded.cancelled -> reportCancelled()
                    loaded.refused != null -> {
                        IsoLog.w(
                            "HddIo",
                            "cleanup_refused",
                            "reason" to loaded.refused,
                            "root" to hddRoot,
                            "stage" to if (loaded.pages == 0) "pre" else "load",
                            "pages" to loaded.pages
                        )
                        onProgressCleanUpChange(STATE_ERROR, "clean up refused: ${loaded.refused}", 0)
                    }
                    loaded.items.isEmpty() -> {
                        onProgressCleanUpChange(STATE_STOP, context.getString(R.string.not_found_file_in_db), 0)
                    }
                    else -> {
                        val started = System.currentTimeMillis()
                        // Receives the candidates, the target count, a fresh Random, an activity
                        // check, a mapping from name to a file under songs, a progress sink, a
                        // per-id update that sets the song's local state to 0, and a check that
                        // the root is still a directory.
                        val result = CleanUpRunner.run(
                            loaded.items, fileCount, Random(),
                            { isActive },
                            { name -> File("$hddRoot/songs/$name") },
                            { _, progress ->
                                onProgressCleanUpChange(
                                    STATE_RUNNING,
                                    context.getString(R.string.start_clean_up),
                                    progress
                                )
                            },
                            { id -> App.mainDb?.updateLocalStateSong(listOf(id), 0) },
                            { File(hddRoot).isDirectory },
                            cached
                        )
                        IsoLog.i(
                            "HddIo",
                            "cleanup_done",
                            "deleted" to result.deleted,
                            "missing" to result.missing,
                            "bytes" to result.bytesDeleted,
                            "cancelled" to result.cancelled,
                            "target" to fileCount,
                            "ms" to System.currentTimeMillis() - started
                        )
                        // An abort reason takes precedence over completion; a run that was neither
                        // aborted nor completed is reported as cancelled.
                        when {
                            result.abortReason != null -> {
                                IsoLog.w(
                                    "HddIo",
                                    "cleanup_aborted",
                                    "reason" to result.abortReason,
                                    "deleted" to result.deleted,
                                    "missing" to result.missing
                                )
                                onProgressCleanUpChange(
                                    STATE_ERROR,
                                    "clean up aborted: ${result.abortReason}",
                                    0
                                )
                            }
                            !result.cancelled -> onProgressCleanUpChange(
                                STATE_STOP,
                                context.getString(
                                    R.string.clean_up_complete,
                                    "${result.deleted} file, ${byteToGb(result.bytesDeleted)}"
                                ),
                                100
                            )
                            else -> reportCancelled()
                        }
                    }
                }
            } catch (e: CancellationException) {
                reportCancelled()
                // Rethrown so the coroutine ends as cancelled, not completed.
                throw e
            } catch (e: Exception) {
                IsoLog.w(
                    "HddIo",
                    "cleanup_error",
                    "op" to "cleanup",
                    "err" to e.toString()
                )
                onProgressCleanUpChange(STATE_ERROR, e.message ?: "clean up error", 0)
            } finally {
                // reset the flag only if no newer clean up job has been started
                if (myGen == cleanUpGen) runningCleanUp = false
            }
        }
    }

    fun cancelCleanUpHdd(context: Context) {
        // Reports CANCELING and then STOP immediately, which empties the callback list, so a later
        // reportCancelled from the job only logs. The flag is cleared without changing cleanUpGen;
        // a new cleanUpHdd then bumps the generation, so the old job's finally leaves the new flag
        // alone.
        if (jobCleanUp != null && runningCleanUp) {
            onProgressCleanUpChange(
                STATE_CANCELING,
                context.getString(R.string.canceling_clean_up_hdd), 0
            )
            jobCleanUp?.cancel()
            onProgressCleanUpChange(
                STATE_STOP,
                context.getString(R.string.cancel_clean_up_hdd), 0
            )
            runningCleanUp = false
        }
    }

    var jobCleanUp: Job? = null

    /**
     * Set under cleanUpLock in cleanUpHdd and cleared by the job's finally or by cancelCleanUpHdd.
     */
    @Volatile
    var runningCleanUp: Boolean = false

    // Guards the runningCleanUp check-and-set in cleanUpHdd.
    private val cleanUpLock = Any()

    /**
     * Kept separate from the scan list so the two jobs' terminal reports do not clear each other's
     * callbacks.
     */
    private val listHddCleanUpCallback: MutableList<HddScanCallback> = CopyOnWriteArrayList<HddScanCallback>()

    // Generation token: a cancelled older job's finally must not reset the NEWER job's flag.
    @Volatile
    internal var cleanUpGen: Int = 0

    // update to ui
    internal fun onProgressCleanUpChange(state: Int, message: String, progress: Int) {
        // Works like onProgressScanChange but on the clean-up list; callbacks still receive the
        // reports through onScanHddProcess.
        LoggerFactory.getLogger(SMCLog.formatTag(TAG)).debug("clean up hdd: state " + state + ", message " + message)
        if (listHddCleanUpCallback.isEmpty()) return

        for (callback in listHddCleanUpCallback) {
            callback.onScanHddProcess(state, message, progress)
        }
        if (state == STATE_STOP || state == STATE_ERROR) {
            listHddCleanUpCallback.clear()
        }
    }

    /** The song's file on the HDD, or null when no HDD is attached. */
    fun songFile(id: String, ext: String): File? =
        App.hddRootPath.takeIf { it.isNotEmpty() && File(it).isDirectory }?.let { File(it, "songs/$id.$ext") }

    /**
     * @param id id of the song whose file should be deleted
     * @param ext extension of the song file
     * @return true if file don't exist or delete file success
     */
    fun removeSongFile(id: Int, ext: String): Boolean {
        // The path is built by concatenation: id 42 with ext "mp3" gives <root>/songs/42.mp3. The
        // result of delete is returned as is.
        val file = File(App.hddRootPath + "/songs/" + id + "." + ext)
        if (file.exists()) {
            return file.delete()
        }
        return true
    }

    fun getHddList(context: Context): List<StorageInfo> {
        // StorageManager.getStorageVolumes needs API 24 (N); older releases fall back to path
        // filtering.
        val volumes = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            getHddListAndroidN(context)
        } else {
            getHddListAndroid6(context)
        }
        LoggerFactory.getLogger("SMCLog")
            .debug("list volumes: $volumes")
        return volumes
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private fun getHddListAndroidN(context: Context): List<StorageInfo> {
        val storageManager = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
        val list = ArrayList<StorageInfo>()
        val availableVolumes = storageManager.storageVolumes
        // Only non-primary volumes count as drives.
        val hddVolumes = availableVolumes.filter { it.isPrimary.not() }

        if (hddVolumes.isNotEmpty()) {
            val listStorageInfo = StorageUtils.getStorageList()
            for (volume in hddVolumes) {
                // A volume matches the first path that contains both its non-blank uuid and
                // "/storage", as in "/storage/ABCD-1234" for uuid "ABCD-1234"; volumes without a
                // uuid never match, which keeps the uuid!! below from failing.
                val info = listStorageInfo.firstOrNull { !volume.uuid.isNullOrBlank() && volume.uuid?.let { uuid -> it.path.contains(uuid) } == true && it.path.contains("/storage") }

                if (info != null) {
                    val hddInfo = getHDDInfo(context, info.path)
                    val item = StorageInfo()
                    item.path = info.path
                    item.removable = volume.isRemovable
                    item.uuid = volume.uuid!!
                    item.label = volume.getDescription(context)
                    item.desc = hddInfo
                    // Compares exact strings, so a root path with a trailing slash would not be
                    // marked current.
                    item.currentHdd = info.path == App.hddRootPath

                    list.add(item)
                }
            }
        }
        return list
    }

    /**
     * Keeps paths under /storage that do not contain "emulated"; the label is the path, and
     * removable and uuid keep the defaults of StorageInfo.
     */
    private fun getHddListAndroid6(context: Context): List<StorageInfo> {
        val listStorageInfo = StorageUtils.getStorageList()
        val filtered = listStorageInfo.filter {
            it.path.contains("/storage") && !it.path.contains("emulated")
        }
        val list = ArrayList<StorageInfo>()
        for (storageInfo in filtered) {
            val hddInfo = getHDDInfo(context, storageInfo.path)

            val item = StorageInfo()
            item.path = storageInfo.path
            item.label = storageInfo.path
            item.desc = hddInfo
            item.currentHdd = storageInfo.path == App.hddRootPath

            list.add(item)
        }
        return list
    }

    /**
     * Succeeds when a songs entry already exists under path; otherwise creates only that last
     * folder with mkdir and reports whether it exists afterwards.
     */
    fun selectHdd(path: String): Boolean {
        val songFolder = File(FileHelper.buildPath(path, "songs"))
        if (songFolder.exists()) {
            LoggerFactory.getLogger(SMCLog.formatTag(TAG)).debug("select hdd => song dir exists in path: $path")
            return true
        }

        return try {
            //create songs folder
            LoggerFactory.getLogger(SMCLog.formatTag(TAG)).debug("select hdd => creating songs dir: $songFolder")
            songFolder.mkdir()
            val result = songFolder.exists()
            LoggerFactory.getLogger(SMCLog.formatTag(TAG))
                .debug("select hdd => creating songs dir: $songFolder => result $result")
            result
        } catch (e: Exception) {
            LoggerFactory.getLogger(SMCLog.formatTag(TAG))
                .error("error select hdd $path: can not create songs dir", e)
            false
        }
    }

    /**
     * TAG is the name passed to SMCLog.formatTag for every logger in this class, except
     * getHddList, which logs under "SMCLog".
     */
    companion object {
        private const val TAG = "HDDManager"
    }
}
