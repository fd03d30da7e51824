/*
 * Walks through the app as a user would, in one boot under Robolectric, with a local server. After
 * reaching home, it opens each screen by publishing EventNavFragment and drives, in this order:
 * the YouTube, SoundCloud and MixCloud searches; a USB stick's song and DB; the licence screen and
 * its error report; the top bar's status icons and a network loss; an OTA install that waits for
 * playback to stop; a crash report upload; and the admin cards, HDD keypad and OTP check. Each
 * step is checked with waitUntil against view state, OKtv's current media and playlist, files on
 * disk, toasts and the paths the server received. All steps share one AppRun, activity and OKtv,
 * so later steps rely on earlier ones, such as the queued media that holds back the OTA.
 */
package vn.garrifen.ktv

import android.content.Intent
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.UserHandle
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import kotlinx.coroutines.launch
import org.acra.ACRA
import org.json.JSONObject
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import vn.garrifen.AppRun
import vn.garrifen.core_service.App
import vn.garrifen.core_service.cms.CmsLink
import vn.garrifen.ktv.fragment.admin.AdminSystemFragment
import vn.garrifen.ktv.fragment.main.HomeFragment
import vn.garrifen.rx.RxBus
import vn.garrifen.rx.RxEvent

/** The screens as the user meets them, through the real app and the stand-in server (one boot). */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * Both are set at the start of the test and read by every helper below.
     */
    private lateinit var run: AppRun
    private lateinit var activity: MainActivity

    private fun screen(): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)

    /**
     * Publishes the navigation, then waits until the container's fragment has a view and
     * OKtv.currentScreen equals id; returns that view.
     */
    private fun open(id: Int, args: Bundle? = null): View {
        RxBus.publish(RxEvent.EventNavFragment(id, args))
        run.waitUntil(what = "screen ${activity.resources.getResourceEntryName(id)}") { screen()?.view != null && run.ktv.currentScreen == id }
        return screen()!!.view!!
    }

    private fun View.list(id: Int) = findViewById<RecyclerView>(id)!!

    /**
     * Measures and lays out the list at 1280×2000 px so that rows get bound view holders;
     * findViewHolderForAdapterPosition returns null for rows that are not laid out.
     */
    private fun RecyclerView.clickRow(position: Int) {
        measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1280, 2000)
        findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /** The search field shows, in the window and above the result list, whether or not the tags bar does. */
    private fun assertSearchBarInView(screen: View) {
        // A wait whose condition is already true, used here as a pause for pending work before the
        // layout checks.
        run.waitUntil { true }
        val field = Rect().also { assertTrue(screen.findViewById<View>(R.id.edtSearch)!!.getGlobalVisibleRect(it)) }
        val button = Rect().also { assertTrue(screen.findViewById<View>(R.id.btnSearch)!!.getGlobalVisibleRect(it)) }
        val list = Rect().also { screen.findViewById<View>(R.id.rcv)!!.getGlobalVisibleRect(it) }
        // The field must have height, and both the field and the button must end at or above the
        // list's top edge.
        assertTrue("$field $button over $list", field.height() > 0 && field.bottom <= list.top && button.bottom <= list.top)
    }

    /**
     * Clicks activate on the AdminSystemFragment nested in the current screen, types text into the
     * dialog's first EditText and presses the positive button.
     */
    private fun otp(text: String) {
        screen()!!.childFragmentManager.fragments.first { it is AdminSystemFragment }.view!!.findViewById<View>(R.id.btnLicActivate)!!.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Depth-first search of the view tree that returns the first EditText it meets.
        fun find(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(dialog.window!!.decorView)!!.setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        run.waitUntil { true }
    }

    @Test
    fun eachScreenDoesItsJob() {
        run = AppRun()
        activity = run.launch()
        run.waitUntil(60, "home") { screen() is HomeFragment }
        val ktv = run.ktv

        // YouTube: the default search, a second page, a pick queued.
        val youtubeScreen = open(R.id.youtubeFragment)
        val youtube = youtubeScreen.list(R.id.rcv)
        // Two a page: the list's end is in view, so the second page follows by itself.
        run.waitUntil(what = "youtube pages") { youtube.adapter?.itemCount == 4 }
        // One search request for each page.
        assertEquals(2, run.server.received.count { it.first == "/yt/search" })
        assertSearchBarInView(youtubeScreen)
        youtube.clickRow(1)
        // A pick counts as queued if it is playing now or waiting in the playlist with type 6.
        run.waitUntil(what = "youtube queued") { ktv.currentMediaInfo.value?.type == 6 || ktv.playList.value.orEmpty().any { it.type == 6 } }

        // SoundCloud and MixCloud: a search, a pick queued.
        for ((id, type) in listOf(R.id.soundCloudFragment to 7, R.id.mixCloudFragment to 8)) {
            val view = open(id)
            view.findViewById<EditText>(R.id.edtSearch)!!.setText("karaoke")
            view.findViewById<View>(R.id.btnSearch)!!.performClick()
            val rows = view.list(R.id.rcv)
            run.waitUntil(what = "results $type") { (rows.adapter?.itemCount ?: 0) > 0 }
            assertSearchBarInView(view)
            rows.clickRow(0)
            run.waitUntil(what = "queued $type") { ktv.currentMediaInfo.value?.type == type || ktv.playList.value.orEmpty().any { it.type == type } }
        }

        // USB: a stick plugged in while its screen is open is listed, a tap queues its song, and its
        // data.zip replaces the main DB.
        val usb = open(R.id.usbFragment).list(R.id.rcvUsb)
        // The stick holds one 3-byte song and garrifen/data.zip, which contains a copy of the
        // current data.db.
        val stick = Files.createTempDirectory("usb").toFile()
        File(stick, "song.mp4").writeBytes(ByteArray(3))
        File(stick, "garrifen").mkdirs()
        ZipOutputStream(File(stick, "garrifen/data.zip").outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("data.db"))
            File(App.dbDir, "data.db").inputStream().use { it.copyTo(zip) }
        }
        // Registers the directory with the storage manager shadow as a mounted, removable volume;
        // the broadcast below announces it to the open USB screen.
        shadowOf(activity.getSystemService(StorageManager::class.java)).addStorageVolume(
            StorageVolume("usb", stick, stick, "USB", false, true, false, false, false, 0, UserHandle.of(0), null, "usb", Environment.MEDIA_MOUNTED)
        )
        activity.sendBroadcast(Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(stick)))
        run.waitUntil(what = "usb songs") { usb.adapter?.itemCount == 1 }
        usb.clickRow(0)
        run.waitUntil(what = "usb queued") { ktv.currentMediaInfo.value?.type == 3 || ktv.playList.value.orEmpty().any { it.type == 3 } }
        val dbStates = mutableListOf<Int>()
        // Records every DB update state while the activity is alive.
        RxBus.listen(RxEvent.DbUpdateProgressEvent::class.java).observe(activity) { dbStates += it.state }
        ktv.updateDataFromUSB()
        // Waits until a state of 0 has been recorded.
        run.waitUntil(what = "usb data") { 0 in dbStates }

        // Licence: the old licence's code and expiry, and the box's id.
        val licence = open(R.id.licenseFragment, Bundle().apply {
            // The licence JSON is passed as an argument; the screen must show its code, the expiry
            // as day-month-year, and the box's display id.
            putString("oldLicense", """{"code":"LIC-42","expired_at":"2026-12-31 10:00:00","user":{"mobile":"0900"},"package":{"type":1}}""")
        })
        val text = licence.findViewById<TextView>(R.id.tvLicense)!!.text.toString()
        assertTrue(text, text.contains("LIC-42") && text.contains("31-12-2026") && text.contains(ktv.deviceIdDisplay()))
        licence.findViewById<View>(R.id.btnReportError)!!.performClick()
        run.waitUntil(what = "report sent") { run.server.received.any { it.first == "/support/report" } }

        // The top bar's status icons take a colour while Wi-Fi, the hotspot and the HDD are on.
        fun lit(id: Int) = activity.findViewById<View>(R.id.topBar)!!.findViewById<View>(id)!!.backgroundTintList != null
        // At first only Wi-Fi is lit.
        assertTrue(lit(R.id.imbWifiStatus) && !lit(R.id.imbHotspot) && !lit(R.id.imbHddStatus))
        // A shell script named su that exits 0 for any command; the system property points the app
        // at it, so the hotspot's root commands succeed.
        val su = File(run.app.cacheDir, "su")
        su.writeText("#!/bin/sh\nexit 0\n")
        su.setExecutable(true)
        System.setProperty("garrifen.su", su.path)
        ktv.enableHotspot(true, "KTV", "12345678")
        run.waitUntil(what = "hotspot lit") { lit(R.id.imbHotspot) }
        // Selecting a temporary directory as the HDD must light its icon.
        ktv.selectHdd(Files.createTempDirectory("hdd").toFile().path)
        run.waitUntil(what = "hdd lit") { lit(R.id.imbHddStatus) }

        // With the network down, the report button only says so; Wi-Fi goes dark until it is back.
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetwork!!
        val wifi = connectivity.activeNetworkInfo
        // Switches the shadow's active network and notifies each registered callback, then waits
        // until both OKtv's status and the Wi-Fi icon match.
        fun networkUp(up: Boolean) {
            shadowOf(connectivity).setActiveNetworkInfo(if (up) wifi else null)
            shadowOf(connectivity).networkCallbacks.forEach { if (up) it.onAvailable(network) else it.onLost(network) }
            run.waitUntil(what = "network up $up") { ktv.internetConnectionStatus == up && lit(R.id.imbWifiStatus) == up }
        }
        networkUp(false)
        licence.findViewById<View>(R.id.btnReportError)!!.performClick()
        // With no network, the report only shows the no_internet toast.
        assertEquals(run.app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast())
        networkUp(true)

        // OTA: the CMS wants a newer installer; it is fetched, checked and installed (root here only answers the install).
        su.writeText("#!/bin/sh\ncase \"\$2\" in \"pm install -r \"*) exit 0;; esac\nexit 1\n")
        // The hash of the bytes the server sends as the APK, so the download's check passes.
        val sha256 = MessageDigest.getInstance("SHA-256").digest(run.server.fileBytes).joinToString("") { "%02x".format(it) }
        // The desired component, version, URL and hash that the CMS will report to the next beat.
        run.server.desired = JSONObject().put("component", "vn.garrifen.installer").put("version_code", 2)
            .put("url", "${run.server.url}apps/installer.apk").put("sha256", sha256)
        // It waits while a song plays, and is installed at the first beat once nothing does.
        val ota = File(Environment.getExternalStorageDirectory(), "garrifen/ota")
        // A pick from earlier is still playing, which holds back the install.
        assertTrue(ktv.currentMediaInfo.value != null)
        App.appScope.launch { CmsLink.beat() }
        run.waitUntil(what = "OTA fetched") { File(ota, "vn.garrifen.installer-2.apk").exists() }
        // A short pause before checking that the downloaded APK was not installed during playback.
        Thread.sleep(500)
        // The pending request stays and no install result is written while media plays.
        assertTrue(File(ota, "pending-desired.json").exists() && !File(ota, "installer-result.json").exists())
        // Stopping playback lets the next beat install.
        ktv.getMediaService()!!.stop()
        run.waitUntil(what = "stopped") { ktv.currentMediaInfo.value == null }
        App.appScope.launch { CmsLink.beat() }
        run.waitUntil(what = "OTA installed") { File(ota, "installer-result.json").exists() }
        // The pending request is removed once the install has run.
        assertTrue(!File(ota, "pending-desired.json").exists())
        // Cleared so that later beats start no further OTA.
        run.server.desired = null

        // A Java crash handed to ACRA is sent by the core with the app's data, then deleted.
        ACRA.getErrorReporter().handleSilentException(IllegalStateException("crash for the report"))
        ktv.coreService!!.sendCrashLogs()
        run.waitUntil(what = "crash sent") { run.server.received.any { it.first == "/support/crash-logs" && it.second.contains("crash for the report") && it.second.contains("device_id") } }
        run.waitUntil(what = "crash deleted") { File(run.app.filesDir, "crash").list().isNullOrEmpty() }

        // Admin: the overview shows the CMS's code for the box and the OTA's result; the system page takes only 8-digit OTPs.
        val admin = open(R.id.adminFragment)
        // Reads the value text inside one overview card.
        fun card(id: Int) = admin.findViewById<View>(id)!!.findViewById<TextView>(R.id.ovcValue)!!.text.toString()
        run.waitUntil(what = "oid card") { card(R.id.ovId) == ktv.deviceIdDisplay() }
        // The OTA card shows "Đã cập nhật" after the install above.
        assertEquals("Đã cập nhật", card(R.id.ovOta))
        admin.findViewById<View>(R.id.btnAdminSystem)!!.performClick()
        run.waitUntil(what = "system page") { screen()!!.childFragmentManager.fragments.any { it is AdminSystemFragment && it.view != null } }
        run.waitUntil(what = "OTA status") {
            val system = screen()!!.childFragmentManager.fragments.first { it is AdminSystemFragment }.view!!
            // The system page reports the last install result.
            system.findViewById<TextView>(R.id.tvOtaStatus)!!.text.contains("Cài gần nhất: ok (ok=true)")
        }
        // The HDD button: its code typed on the keypad, digit by digit, starts the scan.
        val system = screen()!!.childFragmentManager.fragments.first { it is AdminSystemFragment }
        system.view!!.findViewById<View>(R.id.btnHdd)!!.performClick()
        run.waitUntil(what = "keypad") { system.childFragmentManager.findFragmentByTag("AdminPasswordDialog")?.view != null }
        val keypad = system.childFragmentManager.findFragmentByTag("AdminPasswordDialog")!!.view!!
        "8989".forEach { digit -> keypad.findViewById<View>(activity.resources.getIdentifier("button$digit", "id", activity.packageName))!!.performClick() }
        // The scan reports its progress in a toast that ends with "%".
        run.waitUntil(what = "hdd scan") { ShadowToast.getTextOfLatestToast()?.endsWith("%") == true }

        // A 3-digit OTP is refused on the device with the cms_lic_otp_invalid toast.
        otp("123")
        assertEquals(run.app.getString(R.string.cms_lic_otp_invalid), ShadowToast.getTextOfLatestToast())
        otp("12345678")
        // The 8-digit OTP reaches /cms/lic-activate, and once it is refused the activation
        // listener is cleared.
        run.waitUntil(what = "activation refused") { run.server.received.any { it.first == "/cms/lic-activate" } && OKtv.getLicActivateListener() == null }
    }
}
