/*
 * A started service puts a floating YouTube button on screen in onCreate and takes it off in
 * onDestroy. A tap publishes a navigation event for the YouTube fragment on RxBus. The two
 * top-level helpers hold the window work that this service and the accessibility service share.
 * One builds a non-focusable overlay button at the right edge, centred vertically; the other
 * removes it.
 */
package vn.garrifen.ktv

import android.app.Service
import android.content.Intent
import android.graphics.PixelFormat
import android.os.IBinder
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import vn.garrifen.rx.RxBus
import vn.garrifen.rx.RxEvent

/** Shows the floating YouTube button while it is started; the button opens the YouTube screen. */
class FloatingYoutubeButtonService : Service() {
    private var button: Button? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        button = addFloatingButton(this, "YouTube") { RxBus.publish(RxEvent.EventNavFragment(R.id.youtubeFragment)) }
    }

    override fun onDestroy() {
        button?.let { removeFloatingButton(this, it) }
        button = null
        super.onDestroy()
    }
}

/** A small button over other apps, at the screen's right edge. */
internal fun addFloatingButton(service: Service, text: String, onClick: () -> Unit): Button? {
    val wm = service.getSystemService(Service.WINDOW_SERVICE) as WindowManager
    val button = Button(service).apply {
        this.text = text
        setOnClickListener { onClick() }
    }
    // With FLAG_NOT_FOCUSABLE, key input keeps going to the window underneath.
    val params = WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT,
    ).apply { gravity = Gravity.END or Gravity.CENTER_VERTICAL }
    // Any exception from addView yields null, so the caller keeps no button.
    return try {
        wm.addView(button, params)
        button
    } catch (e: Exception) {
        null
    }
}

internal fun removeFloatingButton(service: Service, button: Button) {
    // Errors on removal, such as a view that is no longer attached, are swallowed.
    try {
        (service.getSystemService(Service.WINDOW_SERVICE) as WindowManager).removeView(button)
    } catch (_: Exception) {
    }
}
