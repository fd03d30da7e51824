package vn.garrifen.core_service

import java.io.File
import java.util.Random
import vn.garrifen.db.model.Song

/**
 * Frees HDD space: deletes a number of song files picked at random among the local songs of the
 * chosen languages, marking each one not local.
 */
object CleanUpRunner {
    private const val PAGE = 500

    /** What the disk looked like when the clean-up began. */
    class DiskCheck(val root: String, val usableBytes: Long)

    class Loaded(val items: List<Song>, val pages: Int, val cancelled: Boolean, val refused: String?)

    class Result(val deleted: Int, val missing: Int, val bytesDeleted: Long, val cancelled: Boolean, val abortReason: String?)

    fun cachedDiskCheck(hddRoot: String) = DiskCheck(hddRoot, if (hddRoot.isEmpty()) 0 else File(hddRoot).usableSpace)

    /** Reads every candidate page; refused when there is no HDD or the DB cannot answer. */
    fun loadCandidates(page: (offset: Int, limit: Int) -> List<Song>?, cached: DiskCheck, isActive: () -> Boolean): Loaded {
        if (cached.root.isEmpty() || !File(cached.root).isDirectory) return Loaded(emptyList(), 0, false, "no_hdd")
        val items = ArrayList<Song>()
        var pages = 0
        while (true) {
            if (!isActive()) return Loaded(items, pages, true, null)
            val next = page(items.size, PAGE) ?: return Loaded(items, pages, false, "db_unavailable")
            pages++
            items += next
            if (next.size < PAGE) return Loaded(items, pages, false, null)
        }
    }

    /** Deletes [target] of [items] picked by [random]; stops when cancelled or when the HDD goes. */
    fun run(
        items: List<Song>, target: Int, random: Random, isActive: () -> Boolean, fileFor: (String) -> File,
        onProgress: (Song, Int) -> Unit, markRemoved: (Int) -> Unit, rootOk: () -> Boolean, cached: DiskCheck,
    ): Result {
        val picked = items.shuffled(random).take(target.coerceAtLeast(0))
        var deleted = 0
        var missing = 0
        var bytes = 0L
        picked.forEachIndexed { i, song ->
            if (!isActive()) return Result(deleted, missing, bytes, true, null)
            if (!rootOk()) return Result(deleted, missing, bytes, false, "hdd_gone:${cached.root}")
            val file = fileFor("${song.id}.${song.ext}")
            if (file.exists()) {
                val size = file.length()
                if (file.delete()) {
                    deleted++
                    bytes += size
                }
            } else {
                missing++
            }
            markRemoved(song.id)
            onProgress(song, (i + 1) * 100 / picked.size)
        }
        return Result(deleted, missing, bytes, false, null)
    }
}
