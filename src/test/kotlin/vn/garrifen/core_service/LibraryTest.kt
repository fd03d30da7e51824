package vn.garrifen.core_service

import java.io.File
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vn.garrifen.AppRun
import vn.garrifen.core.HddScanCallback
import vn.garrifen.core.ICoreServiceApiCallback
import vn.garrifen.core.ILanguageCountSongCallback
import vn.garrifen.core.model.LanguageCountSong
import vn.garrifen.core_service.netquality.NetQualityManager
import vn.garrifen.db.ICoreServiceDbSongsCallback
import vn.garrifen.db.model.Song
import vn.garrifen.ktv.R
import vn.garrifen.ktv.fragment.main.HomeFragment
import vn.garrifen.rx.RxBus
import vn.garrifen.rx.RxEvent

/** The song library through OKtv and the real core, on the stand-in's catalogue and a temporary HDD (one boot). */
@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private lateinit var run: AppRun

    /**
     * An error is turned into an empty list, so a failing query shows up as a mismatch rather than
     * a hang; only song ids are returned.
     */
    private fun songs(call: (ICoreServiceDbSongsCallback) -> Unit): List<Int> {
        val got = AtomicReference<List<Song>?>()
        call(object : ICoreServiceDbSongsCallback.Stub() {
            override fun onSuccess(songs: List<Song>?) = got.set(songs.orEmpty())
            override fun onError(code: Int, message: String?, traceId: String?) = got.set(emptyList())
        })
        run.waitUntil(what = "songs") { got.get() != null }
        return got.get()!!.map { it.id }
    }

    /**
     * Only states 0 and 2 end a job, and every other state is ignored. The expected end is 0
     * unless the caller passes 2 for a job that must fail.
     */
    private fun hddRun(expected: Int = 0, call: (HddScanCallback) -> Unit) {
        val done = AtomicReference<Int?>()
        call(object : HddScanCallback.Stub() {
            override fun onScanHddProcess(state: Int, message: String?, progress: Int) {
                if (state == 0 || state == 2) done.set(state)
            }
        })
        run.waitUntil(what = "hdd job") { done.get() != null }
        assertEquals(expected, done.get())
    }

    @Test
    fun queriesAutoplayHddScanAndCleanUp() {
        run = AppRun()
        val activity = run.launch()
        // Queries start only once home shows, with a longer wait for the boot.
        run.waitUntil(60, "home") { activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is HomeFragment }
        val ktv = run.ktv

        // Keyword, category, language and singer; the most sung first, two a page.
        assertEquals(listOf(103), songs { ktv.getSongs("duyên", 0, 10, it) })
        assertEquals(listOf(103, 102), songs { ktv.getSongByCategory("", 2, 0, 10, it) })
        assertEquals(listOf(104), songs { ktv.getSongByLanguage("", 2, 0, 10, it) })
        assertEquals(listOf(101, 105), songs { ktv.getSongs(1, 0, 10, it) })
        // getTopHit pages by offset and count: offset 0 gives the two most sung songs, and offset
        // 2 gives the next two.
        assertEquals(listOf(102, 103), songs { ktv.getTopHit(0, 2, it) })
        assertEquals(listOf(101, 104), songs { ktv.getTopHit(2, 2, it) })

        // Autoplay is kept in user.db.
        assertEquals(listOf(105), songs { ktv.addAutoplaySong(105, it) })
        assertEquals(listOf(105), ktv.getAutoplaySongs().map { it.id })
        assertEquals(emptyList<Int>(), songs { ktv.removeAutoplaySong(105, it) })

        // An HDD with two song files: selected, scanned, the two marked local.
        val hdd = Files.createTempDirectory("hdd").toFile()
        File(hdd, "songs").mkdirs()
        // 999 has no song in the catalogue, so only 101 and 103 become local, while
        // countSongFileInHdd still counts all three files.
        listOf(101, 103, 999).forEach { File(hdd, "songs/$it.mp4").writeBytes(ByteArray(3)) }
        ktv.selectHdd(hdd.path)
        // selectHdd takes effect asynchronously, so the scan waits until the new root is in place.
        run.waitUntil(what = "hdd changed") { ktv.hddRootPath == hdd.path }
        hddRun { ktv.startScanHdd(it) }
        assertEquals(listOf(103, 101), songs { ktv.getDownloadedSongs("", 10, 0, it) })
        assertEquals(3, ktv.countSongFileInHdd())

        // Clean-up of one Vietnamese song file.
        val languages = AtomicReference<List<LanguageCountSong>?>()
        ktv.getLanguagesForCleanUp(object : ILanguageCountSongCallback.Stub() {
            override fun onSuccess(list: List<LanguageCountSong>?) = languages.set(list)
            override fun onError(code: Int, message: String?) = languages.set(emptyList())
        })
        run.waitUntil(what = "languages") { languages.get() != null }
        assertEquals(listOf(LanguageCountSong("vi", "Tiếng Việt", 2)), languages.get())
        hddRun { ktv.startCleanUpHdd(1, languages.get()!!, it) }
        assertEquals(1, songs { ktv.getDownloadedSongs("", 10, 0, it) }.size)
        // One song stays downloaded, and two files remain: the kept song's file and 999, which
        // belongs to no song.
        assertEquals(2, File(hdd, "songs").list()!!.size)

        // A song download shows its progress, then is listed as downloaded; a cancelled one is not.
        val ends = mutableMapOf<Int, Int>()
        // Events with state 2 are left out, so the map keeps each song's final state: 1 after a
        // finished download and 4 after a cancel, as the checks below expect.
        RxBus.listen(RxEvent.SongDownloadProgressChangedEvent::class.java).observe(activity) { if (it.state != 2) ends[it.songId] = it.state }
        ktv.queueDownloadSong(102)
        run.waitUntil(what = "progress") { ktv.downloadingSongs.value.orEmpty().any { it.id == "102" } }
        run.waitUntil(what = "downloaded") { ends[102] != null }
        assertEquals(1, ends[102])
        assertEquals(listOf(102), ktv.listSongDownloaded.value)
        assertEquals(64 * 1024L, File(hdd, "songs/102.mp4").length())
        // Its speed is in the diagnostics' tail, from the vendor's server.
        assertTrue(NetQualityManager.pullTail(500).map { JSONObject(it) }.any { it.getString("kind") == "download" && it.getString("source") == "CMS" && it.getInt("kbps") > 0 })
        ktv.queueDownloadSong(104)
        run.waitUntil(what = "second download") { ktv.downloadingSongs.value.orEmpty().any { it.id == "104" } }
        // The cancel is sent once 104 shows as downloading, so it stops a running download; the
        // file is gone and the downloaded list is unchanged.
        ktv.cancelDownloadingSong(104)
        run.waitUntil(what = "cancel") { ends[104] == 4 }
        assertEquals(false, File(hdd, "songs/104.mp4").exists())
        assertEquals(listOf(102), ktv.listSongDownloaded.value)

        // A song's thumbnail and a singer's picture are kept on the HDD.
        val thumb = AtomicReference<String?>()
        ktv.cacheThumbSongHdd(101, object : ICoreServiceApiCallback.Stub() {
            override fun onSuccess(response: String?) = thumb.set(response)
            override fun onError(code: Int, message: String?, data: String?) = thumb.set(message)
        })
        run.waitUntil(what = "thumb") { thumb.get() != null }
        // The callback answers with the path of the thumbnail cached on the HDD.
        assertEquals(File(hdd, "thumbs/101.jpg").path, thumb.get())
        ktv.downloadSingerImage(7)
        run.waitUntil(what = "singer picture") { File(hdd, "singers/7.jpg").length() > 0 }

        // A scan cancelled once it has started rewriting the DB puts the DB back as it was.
        val before = songs { ktv.getDownloadedSongs("", 10, 0, it) }
        val end = AtomicReference<Int?>()
        ktv.startScanHdd(object : HddScanCallback.Stub() {
            override fun onScanHddProcess(state: Int, message: String?, progress: Int) {
                // On the first state 1 report with progress above 0, the scan is stopped from
                // inside the callback. end is set to -1 first, so the stop is sent once and the
                // wait goes on until the final state.
                if (state == 1 && progress > 0 && end.get() == null) end.set(-1).also { ktv.stopScanHdd() }
                if (state == 0 || state == 2) end.set(state)
            }
        })
        run.waitUntil(what = "scan cancelled") { (end.get() ?: -1) >= 0 }
        // A scan stopped this way ends in state 2, yet the downloaded songs match those from
        // before it.
        assertEquals(2, end.get())
        assertEquals(before, songs { ktv.getDownloadedSongs("", 10, 0, it) })

        // A backup copy that fails ends the scan in an error, and the DB it closed is open again.
        val temp = File(App.dbDir, "data_temp.db").apply { mkdirs() }
        hddRun(2) { ktv.startScanHdd(it) }
        // The directory is removed after the failed scan.
        temp.delete()
        assertEquals(before, songs { ktv.getDownloadedSongs("", 10, 0, it) })
    }
}
