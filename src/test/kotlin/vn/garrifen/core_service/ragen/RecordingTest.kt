/*
 * Checks that a manual recording, started and stopped through RecorderControllerLite, leaves
 * exactly one non-empty file in the "manual" folder under StoragePaths.recordingsDir. The file
 * name starts with the device id and an underscore and ends in "_unknown". App.context and
 * App.deviceUniqueId are set first, and a Robolectric AAC encoder is registered so that encoding
 * can run in the JVM.
 */
package vn.garrifen.core_service.ragen

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaCodec
import vn.garrifen.core_service.App
import vn.garrifen.core_service.ragen.audio.RecorderControllerLite
import vn.garrifen.core_service.ragen.audio.StoragePaths

@RunWith(RobolectricTestRunner::class)
class RecordingTest {
    @Test
    fun aManualRecordingWritesAFileUnderTheRecordingsFolder() {
        val app = RuntimeEnvironment.getApplication()
        App.context = app
        App.deviceUniqueId = "box1"
        // The box's AAC encoder; here it passes the samples through.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", ShadowMediaCodec.CodecConfig(65536, 65536) { input, output -> output.put(input) })
        RecorderControllerLite.startManual(app, null)
        // Half a second of recording, so that some data reaches the file before it is stopped.
        Thread.sleep(500)
        RecorderControllerLite.stopManual()
        val files = File(StoragePaths.recordingsDir(app), "manual").listFiles().orEmpty()
        assertEquals(1, files.size)
        // The file name is the failure message, so a wrong name shows up in the report.
        assertTrue(files[0].name, files[0].name.startsWith("box1_") && files[0].name.endsWith("_unknown"))
        assertTrue(files[0].length() > 0)
    }
}
