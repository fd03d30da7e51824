package vn.garrifen.ktv

import android.app.Presentation
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.opengl.GLSurfaceView
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import org.slf4j.LoggerFactory
import vn.garrifen.common.SMCLog
import vn.garrifen.core.model.AppConfig
import vn.garrifen.core.model.MediaInfo
import vn.garrifen.ktv.ads.AdsManager
import vn.garrifen.libs.generateQRCode
import vn.garrifen.rx.RxBus
import vn.garrifen.rx.RxEvent
import vn.garrifen.tvoverlay.DefaultOverlayController
import vn.garrifen.tvoverlay.DefaultOverlayRenderer
import vn.garrifen.tvoverlay.GlCaps
import vn.garrifen.tvoverlay.OverlayCommand
import vn.garrifen.tvoverlay.OverlayHost
import vn.garrifen.tvoverlay.SongInfo
import vn.garrifen.tvoverlay.SongSource
import vn.garrifen.tvoverlay.WifiInfo

/**
 * The TV presentation: what the app shows on the TV over the player (icons, loading, toasts,
 * welcome text, song, pair code, mini-game). Each call becomes a command of the TV overlay's
 * [controller]; the overlay draws in a Presentation on the secondary display when there is one.
 */
object PresentManager {
    private val log get() = LoggerFactory.getLogger(SMCLog.formatTag("PresentManager"))
    private const val TOAST_MS = 4_000L

    var initialized = false
        private set
    private var presentation: Presentation? = null
    val controller = DefaultOverlayController()
    private var observing = false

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
        if (observing) return
        observing = true
        val ktv = OKtv.instance
        ktv.pairCode.observeForever { post(OverlayCommand.ShowPairCode(it?.ifEmpty { null })) }
        ktv.currentMediaInfo.observeForever { post(OverlayCommand.SetSongInfo(it?.let(::songInfo))) }
        RxBus.listen(RxEvent.MiniGameAction::class.java).observeForever { post(OverlayCommand.SetMiniGameVisible(it.action != 2)) }
        RxBus.listen(RxEvent.MiniGameUpdateWheel::class.java).observeForever { post(OverlayCommand.SetWheelAngle(ktv.gameState.angle)) }
        RxBus.listen(RxEvent.MiniGameShowResult::class.java).observeForever {
            val state = ktv.gameState
            post(OverlayCommand.ShowMiniGameResult(state.message.takeIf { state.showGameResult }, null))
        }
    }

    private fun post(command: OverlayCommand) {
        log.debug("overlay ${command.javaClass.simpleName}")
        controller.post(command)
    }

    private fun songInfo(media: MediaInfo) = SongInfo(
        media.name, media.singer.ifEmpty { null },
        when (media.type) {
            3 -> SongSource.USB
            6 -> SongSource.YOUTUBE
            7 -> SongSource.SOUNDCLOUD
            8 -> SongSource.MIXCLOUD
            9 -> SongSource.LAN
            else -> SongSource.HDD
        },
    )

    /** The player icons: a plain dot, its colour telling the action (1 next … 8 replay). */
    private fun iconBitmap(code: Int): Bitmap {
        val colors = intArrayOf(0xFF2E90FA.toInt(), 0xFFF79009.toInt(), 0xFF12B76A.toInt(), 0xFF98A2B3.toInt(),
            0xFFFFFFFF.toInt(), 0xFFEE46BC.toInt(), 0xFF7A5AF8.toInt(), 0xFF06AED4.toInt())
        return Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).also {
            Canvas(it).drawCircle(32f, 32f, 30f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = colors[(code - 1).coerceIn(0, 7)] })
        }
    }

    /** The overlay's GL view: the renderer runs on its thread. */
    private fun overlayView(context: Context): GLSurfaceView = GLSurfaceView(context).apply {
        val renderer = DefaultOverlayRenderer(controller, object : OverlayHost {
            override val densityDpi = context.resources.displayMetrics.densityDpi
        })
        setEGLContextClientVersion(2)
        setEGLConfigChooser(8, 8, 8, 8, 0, 0)
        holder.setFormat(PixelFormat.TRANSLUCENT)
        setZOrderOnTop(true)
        setRenderer(object : GLSurfaceView.Renderer {
            override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
                val max = IntArray(1).also { android.opengl.GLES20.glGetIntegerv(android.opengl.GLES20.GL_MAX_TEXTURE_SIZE, it, 0) }
                renderer.onGlReady(GlCaps(max[0]))
            }

            override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) = renderer.onViewport(width, height)

            override fun onDrawFrame(gl: GL10?) = renderer.renderFrame(System.nanoTime())
        })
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
            presentation = Presentation(ctx, display).apply { setContentView(overlayView(context)) }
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
        post(OverlayCommand.SetIcon(iconBitmap(code), text))
    }

    fun showLoading(show: Boolean, text: String = "", timeoutMs: Long = 30_000L) {
        loadingText = if (show) text else null
        loadingUntilMs = if (show) System.currentTimeMillis() + timeoutMs else 0L
        post(OverlayCommand.SetLoading(show, text.ifEmpty { null }))
    }

    /** An empty text clears the toast. */
    fun showToast(text: String) {
        toastText = text
        post(OverlayCommand.ShowToast(text.ifEmpty { null }, TOAST_MS))
    }

    /** The welcome (announcement) line of the app config, or nothing when it is off. */
    fun setWelcomeText() {
        val config = OKtv.instance.appConfig
        welcomeText = if (config.enableAnnouncement) config.textScreenLine1 else ""
        post(OverlayCommand.SetAnnouncement(welcomeText.ifEmpty { null }))
    }

    /** The hotspot's name and address, with its password and a QR to join it when [config] says so; null clears it. */
    fun setWifiInfo(config: AppConfig?, ip: String) {
        post(OverlayCommand.SetWifiInfo(config?.run {
            val qr = if (isShowQrCodeOnScreen) generateQRCode("WIFI:T:WPA;S:$hotspotName;P:$hotspotPassword;;") else null
            WifiInfo(hotspotName, hotspotPassword.takeIf { isShowPasswordOnScreen }, ip.ifEmpty { null }, qr)
        }))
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
