/*
 * Pins down the data that crosses component boundaries. A Song becomes a MediaInfo queue item and
 * survives a Parcel round trip. equalsTo follows a type-dependent identity rule. RxBus delivers
 * events filtered by class and bound to a lifecycle. A per-key run counter behaves as expected. It
 * runs under Robolectric so that Parcel, Looper and an application Context are available.
 */
package vn.garrifen.core

import android.os.Looper
import android.os.Parcel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vn.garrifen.core.model.MediaInfo
import vn.garrifen.db.model.Song
import vn.garrifen.rx.RxBus
import vn.garrifen.rx.RxEvent

@RunWith(RobolectricTestRunner::class)
class ContractsTest {
    @Test
    fun songBecomesALocalQueueItemThatCrossesBinder() {
        val media = Song(id = 42, name = "Em ơi", singer = "Ca sĩ", ext = "mp4", localState = 1).toMediaInfo()
        assertEquals(MediaInfo(id = "42", name = "Em ơi", singer = "Ca sĩ", type = 1, ext = "mp4", localState = 1), media)
        // A freshly converted song reports a download progress of -1.
        assertEquals(-1, media.downloadProgress)
        // setDataPosition(0) rewinds the parcel after writing; without it, the read would start
        // past the written data.
        val parcel = Parcel.obtain().apply { writeParcelable(media, 0); setDataPosition(0) }
        assertEquals(media, parcel.readParcelable<MediaInfo>(MediaInfo::class.java.classLoader))
    }

    @Test
    fun onlineItemsAreTheSameByExtraOthersByIdAndType() {
        val video = MediaInfo(id = "1234", type = 6, extra = "abc")
        // Type 6 items match on extra alone, so different ids with the same extra are the same
        // item, and the same id with another extra is not.
        assertTrue(video.equalsTo(MediaInfo(id = "9876", type = 6, extra = "abc")))
        assertFalse(video.equalsTo(MediaInfo(id = "1234", type = 6, extra = "xyz")))
        val song = MediaInfo(id = "42", type = 1)
        // Type 1 items match on id and type and ignore extra; another type, or null, never
        // matches.
        assertTrue(song.equalsTo(MediaInfo(id = "42", type = 1, extra = "other")))
        assertFalse(song.equalsTo(MediaInfo(id = "42", type = 3)))
        assertFalse(song.equalsTo(null))
    }

    @Test
    fun busDeliversEachEventToTheListenersOfItsClass() {
        val owner = object : LifecycleOwner {
            val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
            override fun getLifecycle() = registry
        }
        val got = mutableListOf<Int>()
        // The listener is bound to the owner's lifecycle and receives only MiniGameAction, so the
        // HddChangeEvent published in between never reaches it.
        RxBus.listen(RxEvent.MiniGameAction::class.java).observe(owner) { got += it.action }
        RxBus.publish(RxEvent.MiniGameAction(1))
        RxBus.publish(RxEvent.HddChangeEvent())
        RxBus.publish(RxEvent.MiniGameAction(2))
        // The listener runs once the main looper is idled, so the idle must come before each
        // check.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(1, 2), got)
        // Once the owner is DESTROYED, the observer no longer receives events, and event 3 is not
        // recorded.
        owner.registry.currentState = Lifecycle.State.DESTROYED
        RxBus.publish(RxEvent.MiniGameAction(3))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(1, 2), got)
    }

    @Test
    fun runCounterCountsOnlyIncreasingCalls() {
        val ctx = RuntimeEnvironment.getApplication()
        // A call with true increments and returns the count for its key, and a call with false
        // only reads it. A key never counted reads 0.
        assertEquals(1, getLogRunCount(ctx, "ktv", true))
        assertEquals(2, getLogRunCount(ctx, "ktv", true))
        assertEquals(2, getLogRunCount(ctx, "ktv", false))
        assertEquals(0, getLogRunCount(ctx, "other", false))
    }
}
