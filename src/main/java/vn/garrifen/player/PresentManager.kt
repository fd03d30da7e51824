package vn.garrifen.player

import android.content.Context
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import vn.garrifen.player.mediaplayer.PlayerSize

/**
 * The player side's presenter: the windows that show the video on the TV and the touch screen.
 * [initializingState] is 0 when free, 1 while it sets up or frees, 2 once its screens are up.
 */
abstract class PresentManager : CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Main), PlayerManager.Listener {
    var initializingState = 0
    val initialized: Boolean get() = initializingState != 0
    var appType = ""
    var displayManager: DisplayManager? = null
    var windowManager: WindowManager? = null
    var windowManagerTouchScreen: WindowManager? = null
    var containerView: View? = null
    var touchScreenContainerView: View? = null
    var webviewPlayerContainer: ViewGroup? = null
    val touchScreenPlayerFullSize = PlayerSize()
    var isTouchScreenPlayerFullScreen = false

    /** The TV: the second display when there is one. */
    val screenIndex: Int get() = if ((displayManager?.displays?.size ?: 0) > 1) 1 else 0

    /** Windows over other apps. */
    val layoutFlag: Int = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY

    abstract fun init(context: Context, appType: String)

    abstract fun free()

    abstract fun switchScreen(context: Context)

    abstract fun addScreenView(context: Context)

    abstract fun setTouchScreenVideoViewPosition(width: Int, height: Int, x: Int, y: Int)

    abstract fun showTouchScreenVideoView(show: Boolean)

    /** The display's full size, system bars included: [width, height]. */
    @Suppress("DEPRECATION")
    fun getScreenSizeIncludingTopBottomBar(context: Context): IntArray {
        val point = Point()
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealSize(point)
        return intArrayOf(point.x, point.y)
    }

    /** The shared surfaces are ready: the screens are up. */
    fun addScreenViewCoroutine(presentManager: PresentManager) {
        if (presentManager.initializingState == 1) presentManager.initializingState = 2
    }
}
