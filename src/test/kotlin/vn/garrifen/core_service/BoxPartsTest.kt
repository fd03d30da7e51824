package vn.garrifen.core_service

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListUpdateCallback
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import vn.garrifen.AppRun
import vn.garrifen.adapter.YoutubeDiffUtilCallback
import vn.garrifen.core.model.MediaInfo
import vn.garrifen.ktv.MainActivity
import vn.garrifen.rx.RxBus
import vn.garrifen.rx.RxEvent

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
        RxBus.listen(RxEvent.MiniGameAction::class.java).observe(owner) { actions += it.action }
        RxBus.listen(RxEvent.MiniGameUpdateWheel::class.java).observe(owner) { wheelUpdates++ }
        RxBus.listen(RxEvent.MiniGameShowResult::class.java).observe(owner) { results++ }
        App.appScope.launch { startRotateWheelRoutine() }
        run.waitUntil(20, "result") { results >= 2 }
        assertEquals(listOf(1, 3), actions.take(2))
        assertTrue(wheelUpdates > 100)
        assertTrue(GameManager.isShowResult && !GameManager.isRunning)
        assertEquals(126, App.lastClientCommand!![0])
        // A later spin's result is not hidden by the earlier routine's pause.
        GameManager.onPauseGame()
        assertTrue(GameManager.stateIsShowOnTv)
    }

    @Test
    fun dacVolumeFollowsALogCurve() {
        assertEquals(0, Es9038Optimizer.volumeToReg(0))
        assertEquals(175, Es9038Optimizer.volumeToReg(1))
        assertEquals(243, Es9038Optimizer.volumeToReg(50))
        assertEquals(255, Es9038Optimizer.volumeToReg(150))
        // No ES9038 card on this machine: nothing is set.
        assertEquals(false, Es9038Optimizer.setHwVolume(50))
    }

    @Test
    fun youtubeListDiffKeepsVideosByIdAndPassesChanges() {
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
}
