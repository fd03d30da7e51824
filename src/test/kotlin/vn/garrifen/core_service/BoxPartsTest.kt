/*
 * Exercises standalone parts of the box against the real app. It covers the mini-game wheel
 * routine publishing its events on RxBus, the DAC volume-to-register curve, the YouTube list diff
 * with its progress payload, the whitelist patch driven through a fake su script, and the pitch
 * chart's scoring when its marker wraps. System properties point the code at temporary files, and
 * private members are reached by reflection.
 */
package vn.garrifen.core_service

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListUpdateCallback
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.nio.file.Files
import vn.garrifen.AppRun
import vn.garrifen.adapter.YoutubeDiffUtilCallback
import vn.garrifen.core.model.MediaInfo
import vn.garrifen.ktv.MainActivity
import vn.garrifen.rx.RxBus
import vn.garrifen.rx.RxEvent
import vn.garrifen.view.SurfacePitchDrawing

@RunWith(RobolectricTestRunner::class)
class BoxPartsTest {
    @Test
    fun aSpinTurnsTheWheelAndShowsItsResultInTheApp() {
        val run = AppRun()
        run.bindCore()
        val owner = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val actions = mutableListOf<Int>()
        var wheelUpdates = 0
        var results = 0
        // Listeners are bound to the activity's lifecycle and only count, so the checks read
        // totals after the routine has finished.
        RxBus.listen(RxEvent.MiniGameAction::class.java).observe(owner) { actions += it.action }
        RxBus.listen(RxEvent.MiniGameUpdateWheel::class.java).observe(owner) { wheelUpdates++ }
        RxBus.listen(RxEvent.MiniGameShowResult::class.java).observe(owner) { results++ }
        App.appScope.launch { startRotateWheelRoutine() }
        // Two results are awaited, so the routine has run to a result at least once and the counts
        // below are final.
        run.waitUntil(20, "result") { results >= 2 }
        // The first two actions published are 1 and then 3, and the wheel is expected to be
        // redrawn more than 100 times along the way.
        assertEquals(listOf(1, 3), actions.take(2))
        assertTrue(wheelUpdates > 100)
        assertTrue(GameManager.isShowResult && !GameManager.isRunning)
        // The last command sent to a client is expected to start with the byte 126.
        assertEquals(126, App.lastClientCommand!![0])
        // A later spin's result is not hidden by the earlier routine's pause.
        GameManager.onPauseGame()
        assertTrue(GameManager.stateIsShowOnTv)
    }

    @Test
    fun dacVolumeFollowsALogCurve() {
        assertEquals(0, Es9038Optimizer.volumeToReg(0))
        // Traced through the curve: volume 0 gives register 0, volume 1 gives 175, volume 50 gives
        // 243, and volume 150 gives 255.
        assertEquals(175, Es9038Optimizer.volumeToReg(1))
        assertEquals(243, Es9038Optimizer.volumeToReg(50))
        assertEquals(255, Es9038Optimizer.volumeToReg(150))
        // No ES9038 card on this machine: nothing is set.
        assertEquals(false, Es9038Optimizer.setHwVolume(50))
    }

    @Test
    fun youtubeListDiffKeepsVideosByIdAndPassesChanges() {
        // At position 0, the type 6 item keeps the same extra, so its new id still makes it the
        // same item; only its download progress of 40 changes, and it is passed as a Bundle
        // payload. At position 1, the type 1 item changes id, so it is removed and inserted.
        val old = listOf(MediaInfo(id = "1111", type = 6, extra = "a"), MediaInfo(id = "7", type = 1))
        val new = listOf(MediaInfo(id = "2222", type = 6, extra = "a", downloadProgress = 40), MediaInfo(id = "8", type = 1))
        val changes = mutableListOf<String>()
        DiffUtil.calculateDiff(YoutubeDiffUtilCallback(old, new)).dispatchUpdatesTo(object : ListUpdateCallback {
            override fun onInserted(position: Int, count: Int) { changes += "insert $position" }
            override fun onRemoved(position: Int, count: Int) { changes += "remove $position" }
            override fun onMoved(fromPosition: Int, toPosition: Int) { changes += "move" }
            override fun onChanged(position: Int, count: Int, payload: Any?) {
                changes += "change $position ${(payload as? android.os.Bundle)?.getInt("download_progress")}"
            }
        })
        assertEquals(listOf("remove 1", "insert 1", "change 0 40"), changes)
    }

    @Test
    fun whitelistPatchInsertsTheMissingPackagesAfterTheFirstEntry() {
        App.context = RuntimeEnvironment.getApplication()
        val dir = Files.createTempDirectory("wl").toFile()
        val copy = File(dir, "whiteList.xml")
        copy.writeText("<whiteList><package>vn.a</package><package>vn.b</package></whiteList>")
        // Root here only copies files, and refuses chown: the steps after it run all the same.
        val steps = File(dir, "steps")
        val su = File(dir, "su")
        // The fake su appends each command, received as its second argument, to steps. It really
        // runs cp commands and exits with 1 for chown.
        su.writeText("#!/bin/sh\necho \"\$2\" >> ${steps.path}\ncase \"\$2\" in cp*) exec sh -c \"\$2\";; chown*) exit 1;; esac\n")
        su.setExecutable(true)
        // These properties point the whitelist path and the su binary at the temporary copies.
        System.setProperty("garrifen.whitelist", copy.path)
        System.setProperty("garrifen.su", su.path)
        // The blank entry is skipped and vn.b, already listed, is not added again. vn.c and vn.d
        // go in right after the first entry, vn.a.
        assertTrue(App.ensureWhitelisted(listOf("vn.b", " ", "vn.c", "vn.d")))
        assertEquals(
            "<whiteList><package>vn.a</package><package>vn.c</package><package>vn.d</package><package>vn.b</package></whiteList>",
            copy.readText(),
        )
        // A chown that fails does not stop the run: chmod and the final read-only remount still
        // follow the copy.
        assertEquals(listOf("mount", "cp", "chown", "chmod", "mount"), steps.readLines().map { it.substringBefore(' ') })
        assertEquals("mount -o remount,ro /system", steps.readLines().last())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun pitchChartScoresTheSungNotesOfACycleWhenTheMarkerWraps() {
        val chart = SurfacePitchDrawing(RuntimeEnvironment.getApplication())
        // No window hosts the view, so the surface callback is invoked by hand before markers are
        // added.
        chart.surfaceCreated(chart.holder)
        // Each marker is a position in the cycle and a frequency in Hz, and the marker at 240
        // wraps to 0.
        chart.setMarker(1.0, 130.81) // C3, the first expected note (48)
        chart.setMarker(2.0, 132.0)
        chart.setMarker(2.5, 155.56) // D#3: off the note
        chart.setMarker(10.0, 130.81) // outside the scored part of the cycle
        chart.setMarker(240.0, 130.81) // the marker wraps to 0
        val frame = Bitmap.createBitmap(240, 520, Bitmap.Config.ARGB_8888)
        // doRedraw is private, so it is invoked by reflection onto a bitmap canvas instead of the
        // view's surface.
        SurfacePitchDrawing::class.java.getDeclaredMethod("doRedraw", Canvas::class.java)
            .apply { isAccessible = true }
            .invoke(chart, Canvas(frame))
        // The second note's bar follows the first one's beat, where the second scoring window is.
        assertEquals(Color.GRAY, frame.getPixel(70, 365))
        val score = SurfacePitchDrawing::class.java.getDeclaredField("score").apply { isAccessible = true }
        // Two points are scored, from the on-note markers at 1.0 and 2.0; the D#3 marker and the
        // one at 10.0 score nothing.
        assertEquals(2, score.getInt(chart))
        // The wrap leaves the collected pitches empty after they are scored.
        assertTrue(chart.pitches.isEmpty())
        chart.surfaceDestroyed(chart.holder)
    }
}
