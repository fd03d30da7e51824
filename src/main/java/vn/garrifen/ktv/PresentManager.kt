package vn.garrifen.ktv

import android.app.Presentation
import android.content.Context
import android.hardware.display.DisplayManager
import android.widget.FrameLayout
import org.slf4j.LoggerFactory
import vn.garrifen.common.SMCLog
import vn.garrifen.ktv.ads.AdsManager

/**
 * The TV presentation: what the app shows on the TV over the player (icons, loading, toasts,
 * welcome text, slideshow, backdrop). Its state lives here, where the TV overlay reads it; the
 * window is a Presentation on the secondary display when there is one.
 */
object PresentManager {
    private val log get() = LoggerFactory.getLogger(SMCLog.formatTag("PresentManager"))

    var initialized = false
        private set
    private var presentation: Presentation? = null

    /** The corner icon: 1 next, 2 pause, 3 play, 4 vol-, 5 vol+, 6 vocal, 7 singer, 8 replay. */
    @Volatile var iconCode = 0
        private set
    @Volatile var iconText = ""
        private set
    /** The loading text, or null when no loading shows; it hides by itself at [loadingUntilMs]. */
    @Volatile var loadingText: String? = null
        private set
    @Volatile var loadingUntilMs = 0L
        private set
    @Volatile var toastText = ""
        private set
    @Volatile var welcomeText = ""
        private set
    @Volatile var slideshowShowing = false
        private set
    /** Goes up each time the backdrop is to be loaded again. */
    @Volatile var backdropRevision = 0
        private set

    fun init() {
        initialized = true
        log.debug("init")
    }

    /** Shows the TV window on the secondary display, when the box has one. */
    fun show() {
        val ctx: Context = MyApp.instance
        val display = (ctx.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager)
            .getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).firstOrNull()
        if (display == null) {
            log.debug("show: no secondary display")
            return
        }
        if (presentation == null) {
            presentation = Presentation(ctx, display).apply { setContentView(FrameLayout(context)) }
        }
        try {
            presentation?.show()
        } catch (e: Exception) {
            log.error("show error: $e")
        }
    }

    fun free() {
        presentation?.dismiss()
        presentation = null
        initialized = false
        log.debug("free")
    }

    fun showIcon(code: Int, text: String) {
        iconCode = code
        iconText = text
        log.debug("showIcon $code $text")
    }

    fun showLoading(show: Boolean, text: String = "", timeoutMs: Long = 30_000L) {
        loadingText = if (show) text else null
        loadingUntilMs = if (show) System.currentTimeMillis() + timeoutMs else 0L
        log.debug("showLoading $show $text")
    }

    /** An empty text clears the toast. */
    fun showToast(text: String) {
        toastText = text
        log.debug("showToast '$text'")
    }

    /** The welcome (announcement) line of the app config, or nothing when it is off. */
    fun setWelcomeText() {
        val config = OKtv.instance.appConfig
        welcomeText = if (config.enableAnnouncement) config.textScreenLine1 else ""
        log.debug("setWelcomeText '$welcomeText'")
    }

    fun applyBackdrop() {
        backdropRevision++
        log.debug("applyBackdrop $backdropRevision")
    }

    fun showSlideshow(fadeMs: Long) {
        slideshowShowing = true
        log.debug("showSlideshow $fadeMs")
    }

    fun hideSlideshow(fadeMs: Long) {
        slideshowShowing = false
        log.debug("hideSlideshow $fadeMs")
    }

    fun hideInSongWebViewAds() = AdsManager.getInstance().showInSongBanner(false)

    fun hideFullScreenWebViewAds() = AdsManager.getInstance().showDefaultScreenAds(false)

    fun isShowingFullScreenAds(): Boolean = AdsManager.getInstance().isShowingDefaultScreenAds

    fun isShowingScoringAds(): Boolean = AdsManager.getInstance().isShowingScoringAds
}
