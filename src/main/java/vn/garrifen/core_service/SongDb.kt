/*
 * Reads and writes the song catalogue (data.db) and the user's lists (user.db) through SQLite, and
 * opens and closes them for the App. DbUpdater's install first calls markMainDbQuickCheckPending,
 * then closeDatabase, unpacks the zip, and reopens with reInitMainDb or initUserDb. The
 * quick-check flag is held both in memory and in preferences. The song queries build their SQL and
 * argument arrays side by side, so the placeholders and the values must stay in the same order.
 */
package vn.garrifen.core_service

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.io.File
import vn.garrifen.db.model.Category
import vn.garrifen.db.model.Language
import vn.garrifen.db.model.Singer
import vn.garrifen.db.model.Song

/** Creates the tables of [schema] (an asset under schema/) in [db]. */
fun applySchema(context: Context, db: SQLiteDatabase, schema: String) {
    // execSQL runs one statement at a time, so the asset is split on ';'. Empty pieces, such as
    // the one after the last ';', are dropped.
    context.assets.open("schema/$schema").bufferedReader().use { it.readText() }
        .split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEach { db.execSQL(it) }
}

/**
 * Maps each row through row and closes the cursor through use. The sequence ends when moveToNext
 * fails, or earlier if row returns null.
 */
private fun <T> Cursor.list(row: Cursor.() -> T): List<T> = use { c -> generateSequence { if (c.moveToNext()) c.row() else null }.toList() }

/** The song catalogue, data.db; "local" means the song's file is on the HDD. */
class MainDb(val db: SQLiteDatabase) {
    /**
     * The column indices follow the order of songColumns, so the two must change together.
     */
    private fun Cursor.song() = Song(
        id = getInt(0), name = getString(1), singer = getString(2), singerId = getInt(3), categoryId = getInt(4),
        languageId = getInt(5), ext = getString(6), localState = getInt(7), image = getString(8),
    )

    private val songColumns = "id, name, singer, singer_id, category_id, language_id, ext, local, image"

    /**
     * Counts the songs that still lack the given local value, which is what
     * updateLocalStateAllSong works through.
     */
    fun countSongsByDifferentLocal(local: Int): Int =
        db.rawQuery("SELECT COUNT(*) FROM songs WHERE local != ?", arrayOf(local.toString())).use { it.moveToFirst(); it.getInt(0) }

    /** Sets [local] on up to [limit] songs that do not have it yet. */
    fun updateLocalStateAllSong(local: Int, limit: Int) {
        // The subquery caps the rows changed per call. For example, with 1200 songs pending and
        // limit 500, three calls update 500, 500 and 200 songs, after which the count above
        // reaches 0.
        db.execSQL(
            "UPDATE songs SET local = ? WHERE id IN (SELECT id FROM songs WHERE local != ? LIMIT ?)",
            arrayOf<Any>(local, local, limit),
        )
    }

    fun updateLocalStateSong(ids: List<Int>, local: Int) {
        // One transaction for the whole batch: if any update throws, endTransaction runs without
        // setTransactionSuccessful and every change rolls back.
        db.beginTransaction()
        try {
            ids.forEach { db.execSQL("UPDATE songs SET local = ? WHERE id = ?", arrayOf<Any>(local, it)) }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** A page of the local songs in the languages with these codes: the clean-up's candidates. */
    fun selectListSongs(langCodes: List<String>, offset: Int, limit: Int): List<Song>? {
        // Returns early because an empty "IN ()" is not valid SQL.
        if (langCodes.isEmpty()) return emptyList()
        val marks = langCodes.joinToString(",") { "?" }
        // The limit and offset values are appended after the codes because the LIMIT and OFFSET
        // placeholders come last in the statement.
        return db.rawQuery(
            "SELECT $songColumns FROM songs WHERE local = 1 AND language_id IN (SELECT id FROM languages WHERE code IN ($marks)) ORDER BY id LIMIT ? OFFSET ?",
            (langCodes + limit.toString() + offset.toString()).toTypedArray(),
        ).list { song() }
    }

    fun songById(id: Int): Song? =
        db.rawQuery("SELECT $songColumns FROM songs WHERE id = ?", arrayOf(id.toString())).list { song() }.firstOrNull()

    /**
     * Runs one query per id. Unknown ids are skipped, and the result keeps the order of ids.
     */
    fun songsByIds(ids: List<Int>): List<Song> = ids.mapNotNull { songById(it) }

    /**
     * Songs by keyword (name or singer), category, language, singer and gender (-1: any), only
     * the [ids] when given, only local ones when [onlyLocal]; [ordering] 1 most sung, 3 newest,
     * else by name.
     */
    fun songs(
        keyword: String, categoryId: Int, languageId: Int, singerId: Int, genderId: Int, ordering: Int,
        ids: IntArray, onlyLocal: Boolean, limit: Int, offset: Int,
    ): List<Song> {
        val where = mutableListOf<String>()
        val args = mutableListOf<String>()
        // The trimmed keyword is bound twice, once for each LIKE; for example, " abc " becomes
        // "%abc%".
        if (keyword.isNotBlank()) {
            where += "(name LIKE ? OR singer LIKE ?)"
            args += "%${keyword.trim()}%"; args += "%${keyword.trim()}%"
        }
        // Only negative values mean "any", so 0 is a real filter. For example, categoryId 5 with
        // the rest -1 adds just "category_id = ?" bound to "5".
        listOf("category_id" to categoryId, "language_id" to languageId, "singer_id" to singerId, "gender" to genderId)
            .filter { it.second >= 0 }.forEach { (column, value) -> where += "$column = ?"; args += value.toString() }
        if (ids.isNotEmpty()) {
            where += "id IN (${ids.joinToString(",") { "?" }})"
            args += ids.map { it.toString() }
        }
        if (onlyLocal) where += "local = 1"
        // Each ordering ends on id so that ties keep a fixed order and LIMIT/OFFSET pages do not
        // overlap.
        val order = when (ordering) {
            1 -> "hits DESC, id"
            3 -> "added_at DESC, id DESC"
            else -> "name, id"
        }
        // With no filters the statement has no WHERE clause, and only the limit and offset are
        // bound.
        val sql = "SELECT $songColumns FROM songs" + (if (where.isEmpty()) "" else " WHERE " + where.joinToString(" AND ")) +
            " ORDER BY $order LIMIT ? OFFSET ?"
        return db.rawQuery(sql, (args + limit.toString() + offset.toString()).toTypedArray()).list { song() }
    }

    fun singers(keyword: String, offset: Int, limit: Int): List<Singer> =
        db.rawQuery(
            "SELECT id, name, image FROM singers WHERE name LIKE ? ORDER BY name LIMIT ? OFFSET ?",
            arrayOf("%${keyword.trim()}%", limit.toString(), offset.toString()),
        ).list { Singer(getInt(0), getString(1), getString(2)) }

    fun singerById(id: Int): List<Singer> =
        db.rawQuery("SELECT id, name, image FROM singers WHERE id = ?", arrayOf(id.toString())).list { Singer(getInt(0), getString(1), getString(2)) }

    fun categories(): List<Category> =
        db.rawQuery("SELECT id, name FROM categories ORDER BY id", null).list { Category(getInt(0), getString(1)) }

    fun languages(): List<Language> =
        db.rawQuery("SELECT id, code, name FROM languages ORDER BY id", null).list { Language(getInt(0), getString(1), getString(2)) }

    /** Each language with how many of its songs are on the HDD. */
    fun languageLocalCounts(): List<Triple<String, String, Int>> =
        db.rawQuery(
            "SELECT l.code, l.name, COUNT(s.id) FROM languages l JOIN songs s ON s.language_id = l.id AND s.local = 1 GROUP BY l.id ORDER BY l.id",
            null,
        ).list { Triple(getString(0), getString(1), getInt(2)) }

    /**
     * Returns "" when info has no version row; DbUpdater.update then treats any non-empty online
     * version as newer.
     */
    fun version(): String =
        db.rawQuery("SELECT value FROM info WHERE key = ?", arrayOf("version")).list { getString(0) }.firstOrNull() ?: ""

    fun close() = db.close()
}

/** What the user keeps: the autoplay list and favourites (user.db). */
class UserDb(val db: SQLiteDatabase) {
    fun autoplayIds(): List<Int> = db.rawQuery("SELECT song_id FROM autoplay ORDER BY added_at, song_id", null).list { getInt(0) }

    fun addAutoplay(songId: Int) {
        // With CONFLICT_IGNORE, a row that breaks a constraint is skipped instead of throwing, and
        // the row already stored stays unchanged.
        db.insertWithOnConflict("autoplay", null, ContentValues().apply {
            put("song_id", songId)
            put("added_at", System.currentTimeMillis())
        }, SQLiteDatabase.CONFLICT_IGNORE)
    }

    /**
     * DISTINCT lists a song once even if it is stored several times.
     */
    fun favouriteIds(): List<Int> = db.rawQuery("SELECT DISTINCT song_id FROM favourites ORDER BY song_id", null).list { getInt(0) }

    fun removeAutoplay(songId: Int) {
        db.delete("autoplay", "song_id = ?", arrayOf(songId.toString()))
    }

    fun close() = db.close()
}

private var quickCheckPending = false

/** The main DB was closed or replaced: check it quickly the next time it is opened. */
fun markMainDbQuickCheckPending(context: Context) {
    quickCheckPending = true
    // The flag is also written to preferences, alongside the in-memory copy that reInitMainDb
    // reads.
    context.getSharedPreferences("core_db", Context.MODE_PRIVATE).edit().putBoolean("quick_check", true).apply()
}

fun closeDatabase(app: App, name: String) {
    // Closes the DB and clears its App field so that nothing uses the closed handle; any other
    // name does nothing.
    when (name) {
        "data.db" -> app.mainDb?.close().also { app.mainDb = null }
        "user.db" -> app.userDb?.close().also { app.userDb = null }
    }
}

/** Opens data.db in [dir] again as the main DB, running the pending quick check. */
fun reInitMainDb(app: App, context: Context, dir: File) {
    val file = File(dir, "data.db")
    // With no file, the function returns and mainDb stays as it was, which is null after
    // closeDatabase.
    if (!file.exists()) return
    val db = SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READWRITE)
    if (quickCheckPending) {
        db.rawQuery("PRAGMA quick_check", null).use { it.moveToFirst() }
        // Both copies of the flag are cleared, so the check runs once per replacement.
        quickCheckPending = false
        context.getSharedPreferences("core_db", Context.MODE_PRIVATE).edit().putBoolean("quick_check", false).apply()
    }
    app.mainDb = MainDb(db)
}

/** Opens user.db in [dir] when it is there, with the tables of its schema. */
fun initUserDb(app: App, context: Context, dir: File) {
    val file = File(dir, "user.db")
    if (!file.exists()) return
    val db = SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READWRITE)
    // The schema is applied on every open, not only when the file is created.
    applySchema(context, db, "user.sql")
    app.userDb = UserDb(db)
}
