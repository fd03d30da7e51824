// Stand-in for the vendor's API and CMS server and for the online music services (YouTube,
// SoundCloud, MixCloud, yt-dlp), which are outside this program. A small local HTTP server: it
// builds the song DBs from stubs/catalogue.json, answers the CMS's gate and source flags, and
// searches the catalogue's online items in the JSON shapes the app parses. Started by the start
// command and by the tests that need it.
package vn.garrifen.standin

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject
import vn.garrifen.core_service.applySchema

class VendorServer(private val context: Context, private val catalogue: JSONObject) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val work = File(context.cacheDir, "standin").apply { mkdirs() }
    val port: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$port/"

    /** What the box sent (path and body), oldest first. */
    val received = mutableListOf<Pair<String, String>>()

    /** Paths answered 404, as a server that has lost them would. */
    val missing: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    private val favourites: MutableSet<Pair<String, String>> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    /** The CMS's 8-digit code for a device. */
    private fun deviceCode(device: String) = "%08d".format((device.hashCode().toLong() and 0x7fffffff) % 100_000_000)

    /** The CMS's gate: 1 until the online key is synced. */
    @Volatile var gate = 0
    /** The online-package notice the CMS has for the box, if any. */
    @Volatile var notice: JSONObject? = null
    /** The component and version the CMS wants the box to install, if any. */
    @Volatile var desired: JSONObject? = null
    /** Every song and app file's bytes. */
    val fileBytes = ByteArray(64 * 1024) { (it % 251).toByte() }
    @Volatile var sourceFlags = JSONObject().put("youtube", true).put("soundcloud", true).put("mixcloud", true)

    init {
        server.createContext("/") { ex -> ex.use { handle(it) } }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun HttpExchange.query(): Map<String, String> =
        requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            val (k, v) = it.split('=', limit = 2)
            k to URLDecoder.decode(v, "UTF-8")
        }

    private fun HttpExchange.send(code: Int, body: ByteArray, type: String = "application/json") {
        responseHeaders.add("Content-Type", type)
        sendResponseHeaders(code, body.size.toLong())
        responseBody.write(body)
    }

    /** Sends a song file in 8 KB pieces, a little apart, as a slow line would. */
    private fun HttpExchange.stream(body: ByteArray) {
        responseHeaders.add("Content-Type", "video/mp4")
        sendResponseHeaders(200, body.size.toLong())
        for (at in body.indices step 8192) {
            responseBody.write(body, at, minOf(8192, body.size - at))
            responseBody.flush()
            Thread.sleep(50)
        }
    }

    private fun HttpExchange.json(body: Any, code: Int = 200) = send(code, body.toString().toByteArray())

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.trimEnd('/')
        val body = ex.requestBody.readBytes().decodeToString()
        synchronized(received) { received += path to body }
        android.util.Log.d("StandIn", "${ex.requestMethod} $path ${body.take(300)}")
        val q = ex.query()
        if (path in missing) return ex.json(JSONObject().put("error", "gone"), 404)
        when (path) {
            "/db/data.zip" -> ex.send(200, zipOf("data.db", buildDataDb()), "application/zip")
            "/db/user.zip" -> ex.send(200, zipOf("user.db", buildUserDb()), "application/zip")
            "/db/version" -> ex.json(JSONObject().put("version", catalogue.getString("version")))
            "/cms/gate" -> ex.json(JSONObject().put("gate", gate))
            "/cms/key-sync" -> ex.json(JSONObject().put("ok", true)).also { gate = 0 }
            "/cms/source-flags" -> ex.json(sourceFlags)
            "/cms/heartbeat" -> ex.json(JSONObject().put("source_flags", sourceFlags).apply { notice?.let { put("notice", it) } }.put("desired", desired))
            "/cms/diag" -> ex.json(JSONObject().put("ok", true))
            "/cms/entitlement" -> ex.json(JSONObject().put("has_entitlement", false).put("active", false).put("full_lock", false)
                .put("status", "pending").put("device_code", deviceCode(q["device"].orEmpty())).put("plan_name", "")
                .put("checkout_url", "${url}checkout?device=${q["device"].orEmpty()}"))
            // Licences, sign-in and activation are the vendor's: the stand-in refuses them all.
            "/cms/lic-activate", "/license/info", "/license/apply", "/license/refresh", "/user/login", "/user/login/confirm",
            "/giftcode/info", "/giftcode/apply" -> ex.json(JSONObject().put("ok", false).put("message", "Không được phép (máy chủ thay thế)"), 403)
            // Payments stay unpaid.
            "/payment/qr" -> ex.json(JSONObject().put("status", "unpaid").put("qr", "${url}pay/none"))
            "/payment/check" -> ex.json(JSONObject().put("status", "unpaid"))
            "/packages" -> ex.json(JSONArray().put(JSONObject().put("id", 1).put("name", "Online 1 tháng").put("price", 0)))
            "/fav" -> ex.json(JSONArray(favourites.filter { it.first == q["phone"] }.map { it.second }))
            "/fav/add" -> JSONObject(body).let { favourites += it.optString("phone") to it.optString("song_id"); ex.json(JSONObject().put("ok", true)) }
            "/fav/remove" -> JSONObject(body).let { favourites -= it.optString("phone") to it.optString("song_id"); ex.json(JSONObject().put("ok", true)) }
            "/app/config" -> ex.json(JSONObject())
            "/app/version" -> ex.json(JSONObject().put("app", JSONObject().put("version_code", 0).put("version_name", "")))
            "/app/installs", "/lan/config" -> ex.json(JSONArray())
            "/app/init", "/support/report", "/bar/setup" -> ex.json(JSONObject().put("ok", true))
            "/yt/search" -> ex.json(youtubeSearch(q["q"].orEmpty(), q["pageToken"].orEmpty()))
            "/yt/suggest" -> ex.json(JSONArray(found(q["q"].orEmpty()).map { it.getString("title") }.take(5)))
            "/yt/formats" -> ex.json(JSONArray().put(format("18", q["id"].orEmpty(), "avc1", "mp4a", 500.0))
                .put(format("22", q["id"].orEmpty(), "avc1", "mp4a", 1500.0)).put(format("140", q["id"].orEmpty(), "none", "mp4a", 128.0))
                .put(format("137", q["id"].orEmpty(), "avc1", "none", 4000.0)))
            "/sc/search" -> ex.json(JSONArray(page(found(q["q"].orEmpty()), q).map { o ->
                JSONObject().put("id", o.getString("id").hashCode().toLong() and 0xffffff).put("title", o.getString("title"))
                    .put("user", JSONObject().put("username", o.getString("artist")))
            }))
            "/mc/search" -> ex.json(JSONArray(page(found(q["q"].orEmpty()), q).map { o ->
                JSONObject().put("name", o.getString("title")).put("url", "${url}mc/${o.getString("id")}")
                    .put("user", JSONObject().put("name", o.getString("artist")))
            }))
            "/sc/stream", "/mc/stream" -> ex.json(JSONObject().put("url", "${url}media/${(q["id"] ?: q["url"]).orEmpty().substringAfterLast('/')}.mp4"))
            "/support/crash-logs" -> ex.json(JSONObject().put("ok", true))
            else -> if (path.startsWith("/songs/") || path.startsWith("/apps/")) ex.stream(fileBytes)
            else if (path.startsWith("/thumb/") || path.startsWith("/singers/")) ex.send(200, thumbnail, "image/png") else ex.json(JSONObject().put("error", "not found"), 404)
        }
    }

    /** Every video's thumbnail: a plain 16:9 grey picture. */
    private val thumbnail: ByteArray by lazy {
        // The thumbnail URLs built below end in .jpg, as YouTube's are, yet this stub serves a PNG
        // for them with an image/png type.
        val bitmap = android.graphics.Bitmap.createBitmap(32, 18, android.graphics.Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF667085.toInt()) }
        java.io.ByteArrayOutputStream().also { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    /** The online items whose title holds every word of [query]. */
    private fun found(query: String): List<JSONObject> {
        val words = query.lowercase().split(' ').filter { it.isNotBlank() }
        return rows("online").filter { o -> words.all { o.getString("title").lowercase().contains(it) } }
    }

    private fun page(items: List<JSONObject>, q: Map<String, String>): List<JSONObject> =
        items.drop(q["offset"]?.toIntOrNull() ?: 0).take(q["limit"]?.toIntOrNull() ?: 20)

    /** YouTube's search answer, two videos a page. */
    private fun youtubeSearch(query: String, pageToken: String): JSONObject {
        val all = found(query)
        val start = pageToken.removePrefix("p").toIntOrNull() ?: 0
        val items = JSONArray(all.drop(start).take(2).map { o ->
            JSONObject().put("id", JSONObject().put("videoId", o.getString("id")))
                .put("snippet", JSONObject().put("title", o.getString("title")).put("channelTitle", o.getString("artist"))
                    .put("thumbnails", JSONObject().put("medium", JSONObject().put("url", "${url}thumb/${o.getString("id")}.jpg"))))
        })
        return JSONObject().put("items", items).apply { if (start + 2 < all.size) put("nextPageToken", "p${start + 2}") }
    }

    private fun format(id: String, video: String, vcodec: String, acodec: String, tbr: Double) = JSONObject()
        .put("format_id", id).put("url", "${url}media/$video-$id.mp4").put("vcodec", vcodec).put("acodec", acodec)
        .put("ext", "mp4").put("tbr", tbr).put("width", if (vcodec == "none") 0 else 1280).put("height", if (vcodec == "none") 0 else 720)

    private fun zipOf(name: String, file: File): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry(name))
            file.inputStream().use { it.copyTo(zip) }
            zip.closeEntry()
        }
        return out.toByteArray()
    }

    private fun rows(name: String): List<JSONObject> = catalogue.getJSONArray(name).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    private fun buildDataDb(): File = synchronized(this) {
        val file = File(work, "data.db").apply { delete() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            applySchema(context, db, "data.sql")
            rows("languages").forEach { db.execSQL("INSERT INTO languages (id, code, name) VALUES (?, ?, ?)", arrayOf(it.getInt("id"), it.getString("code"), it.getString("name"))) }
            rows("categories").forEach { db.execSQL("INSERT INTO categories (id, name) VALUES (?, ?)", arrayOf(it.getInt("id"), it.getString("name"))) }
            val singers = rows("singers").associate { it.getInt("id") to it.getString("name") }
            singers.forEach { (id, name) -> db.execSQL("INSERT INTO singers (id, name) VALUES (?, ?)", arrayOf(id, name)) }
            rows("songs").forEach {
                db.execSQL(
                    "INSERT INTO songs (id, name, singer, singer_id, category_id, language_id, gender, hits, added_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    arrayOf(it.getInt("id"), it.getString("name"), singers[it.getInt("singer_id")].orEmpty(), it.getInt("singer_id"),
                        it.getInt("category_id"), it.getInt("language_id"), it.getInt("gender"), it.getInt("hits"), it.getInt("added_at")),
                )
            }
            db.execSQL("INSERT INTO info (key, value) VALUES (?, ?)", arrayOf("version", catalogue.getString("version")))
        }
        file
    }

    private fun buildUserDb(): File = synchronized(this) {
        val file = File(work, "user.db").apply { delete() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db -> applySchema(context, db, "user.sql") }
        file
    }

    companion object {
        /** The catalogue in stubs/ (the working directory is the project's). */
        fun start(context: Context, catalogue: File = File("stubs/catalogue.json")) = VendorServer(context, JSONObject(catalogue.readText()))
    }
}
