/*
 * Mirrors video across two displays: a full-screen window on the display at screenIndex, and a
 * small floating window on display 0 that a click toggles between mini and full size. init posts
 * addScreenView to the main thread; it builds the TV window first, then the touch-screen window,
 * whose GL surface and renderer are wired to the TV ones. setTouchScreenVideoViewPosition stores
 * the mini geometry, which the click handler reads later, and showTouchScreenVideoView shows or
 * hides the window. free removes both windows, clears the window managers, undoes the renderer
 * sharing and releases both surfaces. All view and window work is posted to Dispatchers.Main.
 */
package vn.garrifen.player.mediaplayer

import android.content.Context
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.RelativeLayout
import com.whiteskycn.media.GLSurfaceViewEx
import com.whiteskycn.media.GLVideoRendererEx
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory
import vn.garrifen.common.SMCLog
import vn.garrifen.common.WebViewHelper
import vn.garrifen.core.R
import vn.garrifen.player.PlayerManager
import vn.garrifen.player.PresentManager

/**
 * Fills in the window managers, container views, full-size record and full-screen flag that it
 * takes from PresentManager, and registers itself as the PlayerManager listener in init.
 */
class MirrorPresentManager: PresentManager() {

    companion object {
        private const val TAG = "PresentManager"
    }

    /**
     * Set by init and cleared by free's main-thread teardown.
     */
    private var context: Context? = null
    /**
     * Mini-window params, WRAP_CONTENT until setTouchScreenVideoViewPosition replaces the whole
     * object with a fixed size and offset; the click handler reads this field on each click, so it
     * picks up the replacement.
     */
    private var layoutParams: WindowManager.LayoutParams
    /**
     * One shared object: each expand writes the x and y of touchScreenPlayerFullSize into it
     * before updateViewLayout.
     */
    private val layoutParamsFullScreen: WindowManager.LayoutParams

    init {
        layoutParams = WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, layoutFlag, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT).apply {
            gravity = Gravity.END or Gravity.TOP
        }
        layoutParamsFullScreen = WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, layoutFlag, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT).apply {
            gravity = Gravity.END or Gravity.TOP
        }
    }

    var mGlRendererTv: GLVideoRendererEx? = null
    private var mGlRendererTouchScreen: GLVideoRendererEx? = null
    private var mVideoSurfaceTv: GLSurfaceViewEx? = null
    internal var mVideoSurfaceTouchScreen: GLSurfaceViewEx? = null
    /**
     * Size of the mini touch-screen window and its offset from the right and top edges.
     */
    private val touchScreenContainerMiniSize: PlayerSize = PlayerSize()
    /**
     * Video inside the mini window: same height, a 16:9 width, and x as the start margin that
     * centres it, applied when a click shrinks the window.
     */
    private val touchScreenPlayerMiniVideoSize: PlayerSize = PlayerSize()

    /**
     * Returns at once if already initialized; an exception while building the windows is logged
     * inside the coroutine, so it never reaches the caller.
     */
    override fun init(context: Context, appType: String) {
        if (initialized) {
            return
        }

        LoggerFactory.getLogger(SMCLog.formatTag(TAG)).debug("init")
        PlayerManager.getInstance().setListener(this)
        this.context = context
        this.appType = appType

        initializingState = 1

        launch(Dispatchers.Main) {
            // Must be assigned before addScreenView runs, because every display lookup there goes
            // through displayManager; while it is null, neither window is added.
            displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
            LoggerFactory.getLogger(SMCLog.formatTag(TAG)).debug("it displayManager => add screen")

            try {
                addScreenView(context)
            } catch (e: Exception) {
                SMCLog.printStackTrace(e)
            }

            initializingState = 1
        }
    }

    /**
     * Returns if not initialized; the teardown itself runs later on the main thread, after this
     * method has returned.
     */
    @Synchronized
    override fun free() {
        if (initialized.not()) {
            return
        }

        LoggerFactory.getLogger(SMCLog.formatTag(TAG)).debug("free")
        initializingState = 1

        launch(Dispatchers.Main) {
            // The windows come off both screens before their window managers are dropped.
            try {
                // removeView throws if the view is not attached, for example when addScreenView
                // failed partway, so each removal is guarded on its own.
                windowManager?.removeView(containerView)
            } catch (_: Exception) {
            }
            try {
                windowManagerTouchScreen?.removeView(touchScreenContainerView)
            } catch (_: Exception) {
            }
            context = null
            windowManager = null
            displayManager = null
            windowManagerTouchScreen = null
            // Undoes the setShareRenderer link made in addScreenView, touch-screen side first.
            mGlRendererTouchScreen?.removeShareRenderer()
            mGlRendererTv?.removeShareRenderer()
            try {
                mVideoSurfaceTv?.holder?.surface?.release()
            } catch (_: Exception) {
            }
            try {
                mVideoSurfaceTouchScreen?.holder?.surface?.release()
            } catch (_: Exception) {
            }

            // Set to 0 only after the whole teardown has run on the main thread.
            initializingState = 0
        }
    }

    /**
     * Has no effect whether or not the manager is initialized.
     */
    override fun switchScreen(context: Context) {
        if (initialized.not()) {
            return
        }
    }

    /**
     * The TV window is built first because the touch-screen surface and renderer are linked to
     * mVideoSurfaceTv and mGlRendererTv. Array get throws if screenIndex is past the end of the
     * displays array, and init's catch logs that.
     */
    override fun addScreenView(context: Context) {
        if (initialized.not()) {
            return
        }
        LoggerFactory.getLogger(SMCLog.formatTag(TAG)).debug("PresentManager addScreenView, display count: ${displayManager?.displays?.size}")
        WebViewHelper.hookWebView()
        displayManager?.displays?.get(screenIndex)?.let {
            val displayContext = context.createDisplayContext(it)
            val windowManager = displayContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val containerView = LayoutInflater.from(context).inflate(R.layout.layout_mirror_tv, null)
            LoggerFactory.getLogger(SMCLog.formatTag(TAG)).debug("PresentManager addScreenView => add tv view")
            this.containerView = containerView
            this.windowManager = windowManager
            mVideoSurfaceTv = containerView.findViewById(R.id.video_surface_tv)
            mVideoSurfaceTv?.let { surfaceView ->
                surfaceView.setEGLContextClientVersion(2)
                // Red, green, blue and alpha at 8 bits, 16-bit depth and no stencil; the alpha
                // channel goes with the TRANSLUCENT holder format set below.
                surfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0)
            }
            mGlRendererTv = GLVideoRendererEx()
            mVideoSurfaceTv?.let {
                it.setRenderer(mGlRendererTv)
                it.holder.setFormat(PixelFormat.TRANSLUCENT)
                // Draws the surface above its own window's content, including the web player
                // container.
                it.setZOrderOnTop(true)
            }
            webviewPlayerContainer = containerView.findViewById(R.id.vwWebPlayerContainer)
            // The TV window fills its display and never takes key focus.
            windowManager.addView(containerView, WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    layoutFlag,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSPARENT))
        }

        // Display 0, the default display, hosts the touch-screen window.
        displayManager?.displays?.get(0)?.let {
            val displayContext = context.createDisplayContext(it)
            val windowManagerTouchScreen = displayContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val containerView = LayoutInflater.from(context).inflate(R.layout.layout_mirror_touch_screen, null)
            this.windowManagerTouchScreen = windowManagerTouchScreen
            touchScreenContainerView = containerView
            // The full size, bars included, becomes the size of the expanded touch-screen window.
            val size = getScreenSizeIncludingTopBottomBar(displayContext)
            touchScreenPlayerFullSize.width = size[0]
            touchScreenPlayerFullSize.height = size[1]
            LoggerFactory.getLogger(SMCLog.formatTag(TAG)).debug("PresentManager addScreenView => add touch screen view, $touchScreenPlayerFullSize")
            mVideoSurfaceTouchScreen = containerView.findViewById<GLSurfaceViewEx>(R.id.video_surface_touchscreen).apply {
                // GLSurfaceView needs the client version to be set before setRenderer, which comes
                // below.
                setEGLContextClientVersion(2)
                setShareGLSurfaceViewEx(mVideoSurfaceTv)
            }
            mGlRendererTouchScreen = GLVideoRendererEx().apply {
                // When this callback fires, its work is posted to the main thread.
                setParentSurfaceReadyListener {
                    launch(Dispatchers.Main) {
                        addScreenViewCoroutine(this@MirrorPresentManager)
                    }
                }
                setShareRenderer(mGlRendererTv)
            }
            mVideoSurfaceTouchScreen!!.setRenderer(mGlRendererTouchScreen)
            LoggerFactory.getLogger(SMCLog.formatTag(TAG)).debug("PresentManager addScreenView => add touch screen view => layoutParams: $layoutParams")
            // Stays hidden until showTouchScreenVideoView(true) is called.
            containerView.visibility = View.GONE
            // Each click swaps sizes. If full screen, it shrinks: with mini video width 320,
            // container height 180 and margin 40, the surface becomes 320x180 at start margin 40
            // inside layoutParams. Otherwise it expands to the full-size surface and params with
            // margin 0.
            containerView.setOnClickListener {
                var marginStart: Int
                val touchScreenSurfaceViewParams: RelativeLayout.LayoutParams
                val screenContainerLayoutParams: WindowManager.LayoutParams
                val containerSize: PlayerSize
                if (isTouchScreenPlayerFullScreen) {
                    // Height comes from the container record; it equals the mini video height
                    // because both are set from the same argument.
                    touchScreenSurfaceViewParams = RelativeLayout.LayoutParams(touchScreenPlayerMiniVideoSize.width, touchScreenContainerMiniSize.height)
                    marginStart = touchScreenPlayerMiniVideoSize.x
                    screenContainerLayoutParams = layoutParams
                    containerSize = touchScreenContainerMiniSize
                    LoggerFactory.getLogger(SMCLog.formatTag(TAG)).debug("PresentManager set mini player size: $touchScreenContainerMiniSize")
                } else {
                    touchScreenSurfaceViewParams = RelativeLayout.LayoutParams(touchScreenPlayerFullSize.width, touchScreenPlayerFullSize.height)
                    screenContainerLayoutParams = layoutParamsFullScreen
                    marginStart = 0
                    containerSize = touchScreenPlayerFullSize
                    LoggerFactory.getLogger(SMCLog.formatTag(TAG)).debug("PresentManager set mini player size: $touchScreenPlayerFullSize")
                }

                mVideoSurfaceTouchScreen?.let { glSurfaceViewEx ->
                    touchScreenSurfaceViewParams.marginStart = marginStart
                    glSurfaceViewEx.layoutParams = touchScreenSurfaceViewParams
                }
                this@MirrorPresentManager.windowManagerTouchScreen?.let { wmTouchScreen ->
                    with(screenContainerLayoutParams) {
                        // Mutates the shared params object in place, so it keeps these offsets
                        // afterwards.
                        x = containerSize.x
                        y = containerSize.y
                    }
                    wmTouchScreen.updateViewLayout(touchScreenContainerView, screenContainerLayoutParams)
                }
                // Flipped after the layout is applied, so the flag always describes the size now
                // on screen.
                isTouchScreenPlayerFullScreen = isTouchScreenPlayerFullScreen.not()
            }
            // Added with the current mini params, which are WRAP_CONTENT if
            // setTouchScreenVideoViewPosition has not run yet.
            windowManagerTouchScreen.addView(containerView, layoutParams)
        }
    }

    /**
     * Relies on touchScreenPlayerFullSize.width already holding the display width from
     * addScreenView. Example: a width of 1920 with x 100 and width 400 gives a right offset of
     * 1420.
     */
    override fun setTouchScreenVideoViewPosition(width: Int, height: Int, x: Int, y: Int) {
        LoggerFactory.getLogger(SMCLog.formatTag(TAG)).debug("setTouchScreenVideoViewPosition: w: $width, h: $height, x: $x, y: $y")
        touchScreenContainerMiniSize.width = width
        touchScreenContainerMiniSize.height = height
        // The window uses END gravity, so its x offset is measured from the right edge
        touchScreenContainerMiniSize.x = touchScreenPlayerFullSize.width - x - width
        touchScreenContainerMiniSize.y = y
        touchScreenPlayerMiniVideoSize.height = height
        // Truncates: height 180 gives 320, and height 100 gives 177.77, which becomes 177.
        touchScreenPlayerMiniVideoSize.width = (height * (16f / 9f)).toInt()
        // Half the spare container width, so the video is centred in its window; a 400-wide
        // container and 320-wide video give 40. If the video is wider than the container, this is
        // negative.
        val marginStartDiff = (touchScreenContainerMiniSize.width - touchScreenPlayerMiniVideoSize.width) / 2
        touchScreenPlayerMiniVideoSize.x = marginStartDiff
        // The new object replaces the field, and the mini branch of the click handler reads the
        // field each time it runs.
        layoutParams = WindowManager.LayoutParams(touchScreenContainerMiniSize.width, touchScreenContainerMiniSize.height, layoutFlag, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT).apply {
            gravity = Gravity.END or Gravity.TOP
            this.x = touchScreenContainerMiniSize.x
            this.y = touchScreenContainerMiniSize.y
        }
        // The window is now mini, so the next click expands it.
        isTouchScreenPlayerFullScreen = false
        launch(Dispatchers.Main) {
            // Skipped if the touch-screen window has not been built yet; the stored geometry still
            // applies on later clicks.
            if (touchScreenContainerView != null) {
                mVideoSurfaceTouchScreen?.let { glSurfaceViewEx ->
                    // The surface fills the whole window, so it has no start margin.
                    RelativeLayout.LayoutParams(touchScreenContainerMiniSize.width, touchScreenContainerMiniSize.height).apply {
                        marginStart = 0
                        glSurfaceViewEx.layoutParams = this
                    }
                }
                windowManagerTouchScreen?.updateViewLayout(touchScreenContainerView, layoutParams)
            }
        }
    }

    /**
     * Posted to the main thread; nothing changes if the container view does not exist yet.
     */
    override fun showTouchScreenVideoView(show: Boolean) {
        LoggerFactory.getLogger(SMCLog.formatTag(TAG)).debug("showTouchScreenVideoView: $show ${touchScreenContainerMiniSize.width} x ${touchScreenContainerMiniSize.height}")
        launch(Dispatchers.Main) {
            touchScreenContainerView?.apply {
                visibility = if (show) View.VISIBLE else View.GONE
            }
        }
    }
}
