package vn.garrifen.core_service

import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vn.garrifen.AppRun
import vn.garrifen.core.IAppUpdateCallback
import vn.garrifen.core.ICoreServiceApiCallback
import vn.garrifen.core.ILanServerDiagnosticCallback
import vn.garrifen.core.model.AppInstall
import vn.garrifen.core.model.LanServerConfig
import vn.garrifen.core_service.cms.CmsLink
import vn.garrifen.ktv.PresentManager
import vn.garrifen.tvoverlay.OverlayCommand
import vn.garrifen.tvoverlay.WifiInfo

/** The vendor API and the CMS link through OKtv and the real core, against the stand-in (one boot). */
@RunWith(RobolectricTestRunner::class)
class CmsTest {
    private lateinit var run: AppRun

    private fun call(block: (ICoreServiceApiCallback) -> Unit): Pair<Int, String?> {
        val got = AtomicReference<Pair<Int, String?>?>()
        block(object : ICoreServiceApiCallback.Stub() {
            override fun onSuccess(response: String?) = got.set(0 to response)
            override fun onError(code: Int, message: String?, data: String?) = got.set(code to message)
        })
        run.waitUntil(what = "api answer") { got.get() != null }
        return got.get()!!
    }

    @Test
    fun noticesFavouritesAndRefusedLicences() {
        run = AppRun()
        run.server.notice = JSONObject().put("show", true).put("title", "Gói Online sắp hết hạn").put("kind", "net").put("action", "")
        run.bindCore()
        val ktv = run.ktv

        // The heartbeat brings the CMS's notice to the TV; a later one without it clears it.
        run.waitUntil(what = "notice shown") { PresentManager.toastText == "Gói Online sắp hết hạn" }
        run.server.notice = null
        App.appScope.launch { CmsLink.beat() }
        run.waitUntil(what = "notice hidden") { PresentManager.toastText == "" }

        // Favourites are kept by the vendor per phone number.
        assertEquals(0, call { ktv.addFavSong("0900", "101", it) }.first)
        assertEquals(listOf("101"), JSONArray(call { ktv.getFavList("0900", it) }.second).let { a -> (0 until a.length()).map { a.getString(it) } })
        assertEquals(0, call { ktv.removeFavSong("0900", 101, it) }.first)
        assertEquals("[]", call { ktv.getFavList("0900", it) }.second)

        // An app to install is fetched, and one whose md5 differs never reaches the installer.
        val updates = mutableListOf<Pair<Int, String?>>()
        ktv.startDownloadAndInstallApp(AppInstall("tool", "apps/tool.apk", "0"), object : IAppUpdateCallback.Stub() {
            override fun onProcessChange(type: Int, state: Int, msg: String?, version: String?) = synchronized(updates) { updates += state to msg }
        }, 0)
        run.waitUntil(what = "install answer") { synchronized(updates) { updates.any { it.first == 2 } } }
        assertEquals(1, updates.first().first)
        assertEquals(2 to "md5", updates.last())

        // The hotspot on the TV: its name and address, the password and a join QR only as the config says; cleared when off.
        val su = java.io.File(run.app.cacheDir, "su").apply { writeText("#!/bin/sh\nexit 0\n"); setExecutable(true) }
        System.setProperty("garrifen.su", su.path)
        fun wifiOnTv(json: String): WifiInfo? {
            val before = PresentManager.controller.commands.count { it is OverlayCommand.SetWifiInfo }
            ktv.changeAppConfig(json)
            run.waitUntil(what = "wifi on tv") { PresentManager.controller.commands.count { it is OverlayCommand.SetWifiInfo } > before }
            return PresentManager.controller.commands.filterIsInstance<OverlayCommand.SetWifiInfo>().last().info
        }
        val wifi = wifiOnTv("""{"enable_hotspot":true,"hotspot_name":"KTV-7","hotspot_password":"12345678","is_show_qr_code_on_screen":true}""")!!
        assertEquals("KTV-7", wifi.ssid)
        assertTrue(wifi.password == null && wifi.qr != null)
        assertEquals("12345678", wifiOnTv("""{"is_show_password_on_screen":true}""")!!.password)
        assertEquals(null, wifiOnTv("""{"enable_hotspot":false}"""))

        // Licences are the vendor's: refused here, and the entitlement stays off.
        assertEquals(400, call { ktv.getLicenseInfo("LIC-1", it) }.first)
        assertFalse(ktv.isOnlineActivated())

        // The LAN server: saved, active while it answers, its pictures' paths, and diagnosed once it is gone.
        val nas = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        ktv.saveLanServerConfig(LanServerConfig(true, nas.localPort, listOf("127.0.0.1"), ""))
        assertTrue(ktv.isLanServerActive())
        assertEquals("http://127.0.0.1:${nas.localPort}/singers/7.jpg", ktv.coreService!!.getImageLanServerPath("singers", 7, 0))
        nas.close()
        assertFalse(ktv.isLanServerActive())
        val problem = AtomicReference<String?>()
        ktv.diagnosticNas("127.0.0.1", object : ILanServerDiagnosticCallback.Stub() {
            override fun onError(ip: String?, message: String?) = problem.set(message)
        })
        run.waitUntil(what = "NAS diagnosed") { problem.get() != null }
    }
}
