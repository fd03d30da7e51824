/*
 * Hosts every screen in one container under a fixed top bar, tab bar and footer. Bar clicks and
 * RxBus navigation events both go through navigate, which builds a fresh fragment from the screens
 * table; show then records the destination in OKtv.currentScreen. The footer and the status icons
 * are redrawn from OKtv LiveData and RxBus events observed against this activity. OKtv holds a
 * weak reference to the activity, set in onCreate and cleared in onDestroy only while it still
 * points here.
 */
package vn.garrifen.ktv

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory
import vn.garrifen.common.SMCLog
import vn.garrifen.ktv.databinding.LayoutFooterBinding
import vn.garrifen.ktv.databinding.LayoutTabsBarBinding
import vn.garrifen.ktv.databinding.LayoutTopBarHomeBinding
import vn.garrifen.ktv.fragment.admin.AdminFragment
import vn.garrifen.ktv.fragment.license.LicenseFragment
import vn.garrifen.ktv.fragment.main.BaseDataFragment
import vn.garrifen.ktv.fragment.main.HomeFragment
import vn.garrifen.ktv.fragment.main.LoadingFragment
import vn.garrifen.ktv.fragment.main.MixCloudFragment
import vn.garrifen.ktv.fragment.main.SoundCloudFragment
import vn.garrifen.ktv.fragment.main.YoutubeFragment
import vn.garrifen.ktv.fragment.usb.UsbFragment
import vn.garrifen.rx.RxBus
import vn.garrifen.rx.RxEvent

/**
 * The app's one activity: top bar, tab bar and footer around the screen of the moment, which
 * RxEvent.EventNavFragment changes.
 */
class MainActivity : FragmentActivity() {
    private val log = LoggerFactory.getLogger(SMCLog.formatTag("MainActivity"))
    private lateinit var topBar: LayoutTopBarHomeBinding
    private lateinit var tabsBar: LayoutTabsBarBinding
    private lateinit var footer: LayoutFooterBinding

    /**
     * Constructor references, so each navigation builds a new fragment instance; an id absent from
     * this table cannot be opened.
     */
    private val screens: Map<Int, () -> Fragment> = mapOf(
        R.id.homeFragment to ::HomeFragment,
        R.id.youtubeFragment to ::YoutubeFragment,
        R.id.soundCloudFragment to ::SoundCloudFragment,
        R.id.mixCloudFragment to ::MixCloudFragment,
        R.id.adminFragment to ::AdminFragment,
        R.id.licenseFragment to ::LicenseFragment,
        R.id.usbFragment to ::UsbFragment,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val ktv = OKtv.instance
        // The launchers must be registered before the activity is started.
        ktv.initPermissionLaunchers(this)
        ktv.currentActivity = WeakReference(this)
        // The !! makes a layout without these include ids fail here at start rather than at the
        // first click.
        topBar = LayoutTopBarHomeBinding.bind(findViewById(R.id.topBar)!!)
        tabsBar = LayoutTabsBarBinding.bind(findViewById(R.id.ctlTabBar)!!)
        footer = LayoutFooterBinding.bind(findViewById(R.id.footer)!!)
        initBars(ktv)

        // Bus events carry a destination and optional arguments and take the same path as bar
        // clicks, so an unknown id is only logged.
        RxBus.listen(RxEvent.EventNavFragment::class.java).observe(this) { navigate(it.destId, it.args) }
        RxBus.listen(RxEvent.EnableOnlineMusicChanged::class.java).observe(this) {
            tabsBar.imbIconYoutube.visibility = if (it.enableYoutube) View.VISIBLE else View.GONE
            tabsBar.imbIconSC.visibility = if (it.enableSoundCloud) View.VISIBLE else View.GONE
            tabsBar.imbIconMC.visibility = if (it.enableMixCloud) View.VISIBLE else View.GONE
        }
        // Only on a fresh start: after recreation the fragment manager restores the last screen
        // itself. Destination 0 goes straight to show, bypassing the table, so currentScreen is 0
        // while loading.
        if (savedInstanceState == null) show(LoadingFragment(), 0)
    }

    private fun initBars(ktv: OKtv) {
        // go wraps a destination in a click listener that navigates with no arguments; the tab
        // bar's back and the footer's back both lead home.
        fun go(id: Int) = View.OnClickListener { navigate(id, null) }
        tabsBar.imbIconYoutube.setOnClickListener(go(R.id.youtubeFragment))
        tabsBar.imbIconSC.setOnClickListener(go(R.id.soundCloudFragment))
        tabsBar.imbIconMC.setOnClickListener(go(R.id.mixCloudFragment))
        tabsBar.btnTabSettings.setOnClickListener(go(R.id.adminFragment))
        tabsBar.btnTabUsb.setOnClickListener(go(R.id.usbFragment))
        tabsBar.llTabBack.setOnClickListener(go(R.id.homeFragment))
        topBar.btnSettings.setOnClickListener(go(R.id.adminFragment))
        topBar.btnUSB.setOnClickListener(go(R.id.usbFragment))

        footer.iBtnBack.setOnClickListener(go(R.id.homeFragment))
        footer.iBtnNext.setOnClickListener { ktv.next() }
        footer.iBtnPlayPause.setOnClickListener { ktv.playPause() }
        footer.iBtnReplay.setOnClickListener { ktv.replay() }
        footer.iBtnVocalSinger.setOnClickListener { ktv.vocalSinger() }
        footer.iBtnVolumeUp.setOnClickListener { ktv.increasePlayerVolume() }
        footer.iBtnVolumeDown.setOnClickListener { ktv.decreasePlayerVolume() }

        // A null media or list leaves the text empty rather than showing "null"; the next song is
        // just the first entry of the play list.
        ktv.currentMediaInfo.observe(this) { footer.tvFooterCurrentSong.text = it?.name.orEmpty() }
        ktv.playList.observe(this) { footer.tvFooterNextSong.text = it?.firstOrNull()?.name.orEmpty() }
        RxBus.listen(RxEvent.GarrifenPlayerEvent::class.java).observe(this) {
            // A player event arriving while there is no player info is ignored, so the footer
            // keeps its last values.
            val info = ktv.mediaPlayerInfo ?: return@observe
            footer.tvFooterVolumeValue.text = info.volume.toString()
            // The toggles follow the reported player info rather than the click, so they show what
            // the player says.
            footer.iBtnPlayPause.isChecked = info.playerState == 1
            footer.iBtnVocalSinger.isChecked = info.audioChannel == 0
        }

        // The status icons follow what the app hears, by colour; the line's quality shows on the networks.
        fun showStatus() {
            // Without internet the line counts as "bad" whatever the last verdict. For example,
            // with internet and a "weak" verdict, a connected Wi-Fi icon is tinted state_weak. The
            // footer icon always takes the line colour, even when neither network is up.
            val line = if (ktv.internetConnectionStatus) ktv.lastNetVerdict else "bad"
            topBar.imbWifiStatus.showState(ktv.isWifiConnected, line)
            topBar.imbLanStatus.showState(ktv.isEtherConnected, line)
            // Hotspot and HDD use the default "good" colour when on; an empty root path counts as
            // no drive.
            topBar.imbHotspot.showState(ktv.isHotspotEnable)
            topBar.imbHddStatus.showState(ktv.hddRootPath.isNotEmpty())
            footer.ivNetStatus.imageTintList = ColorStateList.valueOf(getColor(stateColor(line)))
            // The NAS check runs on IO, and the icon is touched only back on Main.
            lifecycleScope.launch(Dispatchers.IO) {
                val nas = ktv.isLanServerActive()
                withContext(Dispatchers.Main) { topBar.imbNasStatus.showState(nas) }
            }
        }
        // Each of these seven events redraws all icons, not just its own.
        listOf(
            RxEvent.WifiConnectedChanged::class.java, RxEvent.EtherConnectedChanged::class.java, RxEvent.HotspotEnableChanged::class.java,
            RxEvent.HddChangeEvent::class.java, RxEvent.InternetChanged::class.java, RxEvent.NetQualityChanged::class.java,
            RxEvent.LanServerConfigChanged::class.java,
        ).forEach { RxBus.listen(it).observe(this) { showStatus() } }
        // Draws the icons once at start, before any event arrives.
        showStatus()
    }

    /**
     * Any verdict other than "bad" or "weak", unknown ones included, shows as good.
     */
    private fun stateColor(line: String) = when (line) {
        "bad" -> R.color.state_bad
        "weak" -> R.color.state_weak
        else -> R.color.state_good
    }

    /** Off keeps the button's own colours; on shows the state's colour. */
    private fun ImageButton.showState(on: Boolean, line: String = "good") {
        // A null tint lets the button's own background colours show.
        backgroundTintList = if (on) ColorStateList.valueOf(getColor(stateColor(line))) else null
    }

    /** Opens the screen [destId] names; an id with no screen here is logged and changes nothing. */
    fun navigate(destId: Int, args: Bundle?) {
        val screen = screens[destId]
        if (screen == null) {
            log.warn("no screen for destination ${resources.getResourceEntryName(destId)}")
            return
        }
        show(screen().apply { arguments = args }, destId)
    }

    private fun show(fragment: Fragment, destId: Int) {
        // commitAllowingStateLoss lets navigation run even after state is saved, but such a change
        // may be lost on recreation. currentScreen is set at once, although the commit itself runs
        // later.
        supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment).commitAllowingStateLoss()
        OKtv.instance.currentScreen = destId
    }

    fun openAdminForRecovery() = navigate(R.id.adminFragment, null)

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only a gesture's first touch down is reported, in raw screen coordinates, to the current
        // screen when it is a BaseDataFragment. The event is always passed on, so the views still
        // get it.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            (supportFragmentManager.findFragmentById(R.id.fragmentContainer) as? BaseDataFragment)
                ?.onTouchDownAt(ev.rawX.toInt(), ev.rawY.toInt())
        }
        return super.dispatchTouchEvent(ev)
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only request code 1000 leads on; any other result gets just the default handling.
        if (requestCode == 1000) onStoragePermissionsResult()
    }

    override fun onDestroy() {
        // Clears the reference only if it still points here, so a newer activity that already
        // registered itself keeps its entry.
        if (OKtv.instance.currentActivity?.get() === this) OKtv.instance.currentActivity = null
        super.onDestroy()
    }
}
