/*
 * Checks, under Robolectric, that PresentManager's show calls turn into matching commands queued
 * on its controller, and that the overlay's placement, size scaling and pitch-marker buffer give
 * the expected numbers.
 */
package vn.garrifen.tvoverlay

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vn.garrifen.ktv.PresentManager

@RunWith(RobolectricTestRunner::class)
class OverlayTest {
    /**
     * Polls the command queue until it gives null, so the result is everything queued so far,
     * oldest first.
     */
    private fun drain(): List<OverlayCommand> = generateSequence { PresentManager.controller.commands.poll() }.toList()

    @Test
    fun presentationCallsBecomeOverlayCommands() {
        // Empties the queue first so that commands queued earlier do not shift the indices checked
        // below.
        drain()
        PresentManager.showIcon(2, "Tạm dừng")
        PresentManager.showToast("Xin chào")
        PresentManager.showToast("")
        PresentManager.showLoading(true, "Đang tải bài hát…")
        PresentManager.showLoading(false)
        val commands = drain()
        val icon = commands[0] as OverlayCommand.SetIcon
        assertEquals("Tạm dừng", icon.text)
        assertEquals(64, icon.icon!!.width)
        assertEquals("Xin chào", (commands[1] as OverlayCommand.ShowToast).text)
        // An empty toast text comes through as a null text.
        assertNull((commands[2] as OverlayCommand.ShowToast).text)
        assertEquals(listOf(true to "Đang tải bài hát…", false to null), commands.drop(3).map { (it as OverlayCommand.SetLoading).let { l -> l.visible to l.message } })
    }

    @Test
    fun placeKeepsBoxesInsideTheirMargins() {
        val expected = mapOf(
            Anchor.TOP_LEFT to (10f to 20f), Anchor.TOP_CENTER to (450f to 20f), Anchor.TOP_RIGHT to (890f to 20f),
            Anchor.CENTER to (450f to 310f), Anchor.BOTTOM_LEFT to (10f to 600f), Anchor.BOTTOM_CENTER to (450f to 600f),
            Anchor.BOTTOM_RIGHT to (890f to 600f),
        )
        // With a 100×100 box, margins 10 and 20 and a 1000×720 screen, right is 1000−100−10 = 890,
        // centre y is (720−100)/2 = 310 and bottom is 720−100−20 = 600.
        for ((anchor, corner) in expected) assertEquals(anchor.name, corner, LayoutUtil.place(anchor, 100f, 100f, 10f, 20f, 1000f, 720f))
    }

    @Test
    fun dimensScaleWithDensityOrScreenHeight() {
        assertEquals(20f, Dimens(160, 720).dp(20f))
        // At the same density, 1080 rows scale by 1080/720 = 1.5, so 20 gives 30; density 320
        // doubles it to 40.
        assertEquals(30f, Dimens(160, 1080).dp(20f))
        assertEquals(40f, Dimens(320, 720).dp(20f))
    }

    @Test
    fun pitchMarkersKeepTheNewest512InOrder() {
        val markers = PitchMarkers()
        repeat(600) { markers.add(it.toLong(), it.toFloat()) }
        val times = LongArray(512)
        val freqs = FloatArray(512)
        assertEquals(512, markers.snapshot(times, freqs))
        // After 600 adds only the newest 512 remain, so the oldest kept time is 600−512 = 88.
        assertEquals(88L, times[0])
        assertEquals(599f, freqs[511])
    }
}
