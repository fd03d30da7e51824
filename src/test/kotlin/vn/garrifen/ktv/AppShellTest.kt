/*
 * Robolectric tests of MainActivity's shell. The app starts on LoadingFragment and becomes OKtv's
 * current activity. An RxBus EventNavFragment swaps the fragment in R.id.fragmentContainer and
 * updates OKtv.currentScreen, but a jump from home to the licence signup step is ignored.
 * OnlineNoticeOverlay's restart countdown opens as a focusable window, and its defer button runs
 * the callback and closes that window. Each listed view binding is also inflated. Every test
 * builds a new activity through start, and after each action it drains the main looper, because
 * posted work runs only then.
 */
package vn.garrifen.ktv

import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import vn.garrifen.ktv.databinding.FragmentAdminGeneralBinding
import vn.garrifen.ktv.databinding.FragmentAdminSystemBinding
import vn.garrifen.ktv.databinding.FragmentHomeBinding
import vn.garrifen.ktv.databinding.FragmentLicenseBinding
import vn.garrifen.ktv.databinding.FragmentLoadingBinding
import vn.garrifen.ktv.databinding.FragmentMixCloudBinding
import vn.garrifen.ktv.databinding.FragmentSongsSingerBinding
import vn.garrifen.ktv.databinding.FragmentSoundCloudBinding
import vn.garrifen.ktv.databinding.FragmentYoutubeBinding
import vn.garrifen.ktv.databinding.ItemCategoryBinding
import vn.garrifen.ktv.databinding.ItemLanguageBinding
import vn.garrifen.ktv.databinding.ItemMixCloudBinding
import vn.garrifen.ktv.databinding.ItemSingerBinding
import vn.garrifen.ktv.databinding.ItemSoundCloudBinding
import vn.garrifen.ktv.databinding.LayoutAdminPasswordDialogBinding
import vn.garrifen.ktv.databinding.LayoutFooterBinding
import vn.garrifen.ktv.databinding.LayoutTabsBarBinding
import vn.garrifen.ktv.databinding.LayoutTopBarHomeBinding
import vn.garrifen.ktv.fragment.main.HomeFragment
import vn.garrifen.ktv.fragment.main.LoadingFragment
import vn.garrifen.rx.RxBus
import vn.garrifen.rx.RxEvent

@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    /**
     * setup() takes the activity through create, start and resume; idle then runs whatever startup
     * posted to the main looper.
     */
    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The current screen is whichever fragment holds the container.
     */
    private fun MainActivity.screen() = supportFragmentManager.findFragmentById(R.id.fragmentContainer)

    @Test
    fun appStartsOnTheLoadingScreen() {
        val activity = start()
        val loading = activity.screen() as LoadingFragment
        assertTrue(loading.view!!.findViewById<TextView>(R.id.tvLoadingMessage)!!.isShown)
        // currentActivity is read with get() and compared by identity with the activity that was
        // built.
        assertTrue(OKtv.instance.currentActivity?.get() === activity)
    }

    @Test
    fun navigationEventChangesTheScreenAndCurrentScreen() {
        val activity = start()
        // Publishing alone does not switch the screen; the idle that follows runs the posted
        // change.
        RxBus.publish(RxEvent.EventNavFragment(R.id.homeFragment))
        idle()
        assertTrue(activity.screen() is HomeFragment)
        assertEquals(R.id.homeFragment, OKtv.instance.currentScreen)

        RxBus.publish(RxEvent.EventNavFragment(R.id.signupLicenseFragmentStep1))
        idle()
        // Both the fragment and currentScreen stay on home, so this target is not opened from
        // home.
        assertTrue(activity.screen() is HomeFragment)
        assertEquals(R.id.homeFragment, OKtv.instance.currentScreen)
    }

    @Test
    fun restartCountdownTakesTheRemoteAndCanBePutOff() {
        var deferred = false
        // The last callback records that the restart was put off.
        OnlineNoticeOverlay.showRestartCountdown(start(), "update", 10, {}, { deferred = true })
        idle()
        // Robolectric's window manager shadow lists the views added as windows, with the newest
        // last.
        val windows = Shadow.extract<ShadowWindowManagerImpl>(RuntimeEnvironment.getApplication().getSystemService(WindowManager::class.java))
        val countdown = windows.views.last()
        // FLAG_NOT_FOCUSABLE is clear, so the overlay window receives key input, the remote's keys
        // among it.
        assertEquals(0, (countdown.layoutParams as WindowManager.LayoutParams).flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        // The defer button is found by its label; there must be exactly one view with that text.
        ArrayList<View>().also { countdown.findViewsWithText(it, "Để sau", View.FIND_VIEWS_WITH_TEXT) }.single().performClick()
        // The click ran the defer callback and removed the countdown window.
        assertTrue(deferred && countdown !in windows.views)
    }

    @Test
    fun eachBindingClassInflatesItsLayout() {
        val inflater = LayoutInflater.from(start())
        // Each entry is a lambda, so the inflations run one by one in forEach; any inflation error
        // throws and fails the test.
        listOf(
            { FragmentAdminGeneralBinding.inflate(inflater).root }, { FragmentAdminSystemBinding.inflate(inflater).root },
            { FragmentHomeBinding.inflate(inflater).root }, { FragmentLicenseBinding.inflate(inflater).root },
            { FragmentLoadingBinding.inflate(inflater).root }, { FragmentMixCloudBinding.inflate(inflater).root },
            { FragmentSongsSingerBinding.inflate(inflater).root }, { FragmentSoundCloudBinding.inflate(inflater).root },
            { FragmentYoutubeBinding.inflate(inflater).root }, { ItemCategoryBinding.inflate(inflater).root },
            { ItemLanguageBinding.inflate(inflater).root }, { ItemMixCloudBinding.inflate(inflater).root },
            { ItemSingerBinding.inflate(inflater).root }, { ItemSoundCloudBinding.inflate(inflater).root },
            { LayoutAdminPasswordDialogBinding.inflate(inflater).root }, { LayoutFooterBinding.inflate(inflater).root },
            { LayoutTabsBarBinding.inflate(inflater).root }, { LayoutTopBarHomeBinding.inflate(inflater).root },
        ).forEach { it() }
    }
}
