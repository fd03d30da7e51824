/*
 * An accessibility service holds the floating KTV button and brings MainActivity to the front when
 * it is tapped. Once the service connects, it registers a local broadcast receiver that adds the
 * button on "show_float_view" and removes it on "hide_float_view". The nullable button field is
 * the shared state: null means no button is on screen, so repeated show broadcasts add nothing
 * more. onDestroy unregisters the receiver before it takes the button off.
 */
package vn.garrifen.ktv

import android.accessibilityservice.AccessibilityService
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.accessibility.AccessibilityEvent
import android.widget.Button
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * The accessibility service that Android starts once it is enabled. It shows or hides its
 * floating button on the app's "show_float_view" and "hide_float_view" broadcasts; the button
 * brings the KTV app back to the front.
 */
class FloatingButtonService : AccessibilityService() {
    private var button: Button? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "show_float_view" -> if (button == null) {
                    // addFloatingButton returns null when the window refuses the view, so a later
                    // show broadcast tries again.
                    button = addFloatingButton(this@FloatingButtonService, "KTV") {
                        startActivity(Intent(this@FloatingButtonService, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                }
                "hide_float_view" -> button?.let {
                    removeFloatingButton(this@FloatingButtonService, it)
                    button = null
                }
            }
        }
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        LocalBroadcastManager.getInstance(this).registerReceiver(
            receiver,
            IntentFilter("show_float_view").apply { addAction("hide_float_view") },
        )
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        button?.let { removeFloatingButton(this, it) }
        super.onDestroy()
    }

    /**
     * Accessibility events and interrupts are ignored here.
     */
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}
}
