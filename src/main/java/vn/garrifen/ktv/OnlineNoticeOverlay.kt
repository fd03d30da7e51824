package vn.garrifen.ktv

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import vn.garrifen.libs.formatOid
import vn.garrifen.libs.generateQRCode

/**
 * Overlay chia 3 chế độ đặt lên TRÊN mọi app:
 *  - Popup Online (tiêu đề, nội dung, OID, thông tin máy, QR thanh toán).
 *  - Chuẩn bị Online (TOÀN MÀN HÌNH): hiển thị các lý do, có nút Đóng.
 *  - Restart countdown: đếm ngược, khởi động lại ngay / để sau.
 *
 * Dùng TYPE_APPLICATION_OVERLAY + flag KEEP_SCREEN_ON để giữ màn hình sáng khi overlay hiện.
 */
object OnlineNoticeOverlay {
    /**
     * Log tag shared by every message this object writes, so one filter in the log catches all
     * three overlays.
     */
    private const val TAG = "OnlineNoticeOverlay"
    /**
     * View ids are set on the overlay's text and image views so that a later call can find them
     * again with findViewById and update them in place. Each id must differ from the others,
     * because the popup and the preparing screen look their views up by id.
     */
    private val ID_TITLE = 0x7f5a0001
    private val ID_MSG = 0x7f5a0002
    private val ID_HW = 0x7f5a0006
    private val ID_QR = 0x7f5a0004
    private val ID_PREP_TITLE = 0x7f5a0007
    private val ID_PREP_MSG = 0x7f5a0008

    /**
     * Non-null only while the popup window is attached, because it is set just after addView
     * succeeds. showPopup uses it to decide between updating the existing popup and building a new
     * one.
     */
    private var popupView: View? = null
    /**
     * Non-null only while the preparing screen is attached; showPreparing uses it to update just
     * the reasons text instead of adding a second window.
     */
    private var preparingView: View? = null
    /**
     * Non-null while the restart window is attached; a second showRestartCountdown call sees it
     * and does nothing.
     */
    private var restartView: View? = null
    /**
     * Kept so the ticker can rewrite the countdown text; dismissRestart clears it so no later tick
     * touches a removed view.
     */
    private var restartCountdownTv: TextView? = null
    /**
     * Held so dismissRestart can cancel the pending tick with removeCallbacks.
     */
    private var restartTicker: Runnable? = null
    /**
     * All restart work is posted to this main-thread handler, so the show, the tick, the buttons
     * and the hide run one after another and never overlap.
     */
    private val restartHandler = Handler(Looper.getMainLooper())

    /**
     * Can be called from any thread, because the work is posted to the main looper. A null title
     * falls back to the default heading, and a null message or uid becomes empty text. show=false
     * only removes the popup.
     */
    fun applyOnlineNotice(context: Context, show: Boolean, title: String?, message: String?, uid: String?, checkoutUrl: String = "") {
        val ctx = context.applicationContext
        // Only the first 40 characters of the checkout URL are logged.
        Log.i(TAG, "applyOnlineNotice show=$show uid=$uid title=$title checkoutUrl=${checkoutUrl.take(40)}")
        Handler(Looper.getMainLooper()).post {
            try {
                // return@post leaves only the posted lambda, so a hide never reaches showPopup.
                if (!show) { hidePopup(ctx); return@post }
                showPopup(ctx, title ?: "Dịch vụ Online tạm dừng", message ?: "", uid ?: "", checkoutUrl)
            } catch (e: Exception) { Log.e(TAG, "applyOnlineNotice lỗi: ${e.message}") }
        }
    }

    private fun showPopup(ctx: Context, title: String, msg: String, uid: String, checkoutUrl: String) {
        // A blank uid gives empty text, and that hides the OID row with GONE, both here and when
        // the popup is rebuilt.
        val uidText = if (uid.isNotBlank()) "OID: ${formatOid(uid)}" else ""
        val hwLine = hardwareLine()
        // Popup already shown: refresh the title, message, OID, hardware line and QR, then return
        // without adding another window.
        popupView?.let { existing ->
            existing.findViewById<TextView>(ID_TITLE)?.setText(title)
            existing.findViewById<TextView>(ID_MSG)?.setText(msg)
            existing.findViewById<TextView>(ID_UID)?.apply { setText(uidText); visibility = if (uidText.isEmpty()) View.GONE else View.VISIBLE }
            existing.findViewById<TextView>(ID_HW)?.setText(hwLine)
            val qrImg = existing.findViewById<ImageView>(ID_QR)
            // A blank URL hides the QR. A non-blank URL shows it only if generateQRCode returns a
            // bitmap.
            if (checkoutUrl.isNotBlank()) {
                val bmp = generateQRCode(checkoutUrl, margin = 2)
                if (bmp != null && qrImg != null) { qrImg.setImageBitmap(bmp); qrImg.visibility = View.VISIBLE }
            } else qrImg?.visibility = View.GONE
            return
        }
        val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            // Sizes and paddings are raw pixel values, not dp.
            minimumWidth = 760; setPadding(0, 0, 0, 0)
            background = GradientDrawable().apply { setColor(Color.parseColor("#F21B2333")); cornerRadius = 28f; setStroke(2, Color.parseColor("#3A4A66")) }
        }
        // The body holds the padded content. The button is added to the card separately, so it
        // spans the full card width.
        val body = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL; setPadding(56, 40, 56, 16) }
        val titleView = TextView(ctx).apply { id = ID_TITLE; text = title; setTextColor(Color.WHITE); textSize = 22f; gravity = Gravity.CENTER; setPadding(0, 0, 0, 14) }
        val msgView = TextView(ctx).apply { id = ID_MSG; text = msg; setTextColor(Color.parseColor("#C8D2E0")); textSize = 15f; gravity = Gravity.CENTER; setPadding(0, 0, 0, 16) }
        val uidView = TextView(ctx).apply { id = ID_UID; text = uidText; typeface = Typeface.MONOSPACE; setTextColor(Color.parseColor("#FFD54F")); textSize = 19f; gravity = Gravity.CENTER; setPadding(0, 0, 0, 4); visibility = if (uidText.isEmpty()) View.GONE else View.VISIBLE }
        val hwView = TextView(ctx).apply { id = ID_HW; text = hwLine; setTextColor(Color.parseColor("#8FA3BF")); textSize = 13f; gravity = Gravity.CENTER; setPadding(0, 0, 0, 4) }
        // The QR view starts GONE and becomes visible only when a bitmap is produced.
        val qr = ImageView(ctx).apply {
            id = ID_QR; layoutParams = LinearLayout.LayoutParams(460, 460).apply { gravity = Gravity.CENTER_HORIZONTAL; topMargin = 4; bottomMargin = 14 }
            background = GradientDrawable().apply { setColor(Color.WHITE); cornerRadius = 12f }; setPadding(4, 4, 4, 4); visibility = View.GONE
        }
        if (checkoutUrl.isNotBlank()) { generateQRCode(checkoutUrl, margin = 2)?.let { qr.setImageBitmap(it); qr.visibility = View.VISIBLE } }
        val btn = TextView(ctx).apply {
            text = "Thoát"; setTextColor(Color.WHITE); textSize = 16f; setPadding(0, 20, 0, 20); gravity = Gravity.CENTER
            // cornerRadii lists x/y pairs for top-left, top-right, bottom-right and bottom-left.
            // Zeros on top and 26 below round only the button's lower corners, to follow the
            // bottom of the card.
            background = GradientDrawable().apply { setColor(Color.parseColor("#2E7DF6")); cornerRadii = floatArrayOf(0f, 0f, 0f, 0f, 26f, 26f, 26f, 26f) }
            // The button is focusable so a remote's D-pad can select and press it; it receives
            // focus after the window is added.
            isFocusable = true; isFocusableInTouchMode = true; setOnClickListener { hidePopup(ctx) }
        }
        // Display order is title, message, QR, OID, then hardware line.
        body.addView(titleView); body.addView(msgView); body.addView(qr); body.addView(uidView); body.addView(hwView)
        card.addView(body, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); card.addView(btn, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        // A FrameLayout subclass is used so Back can be caught at the root before it reaches any
        // app behind the overlay.
        val root = object : FrameLayout(ctx) {
            // Phím Back đóng popup
            override fun dispatchKeyEvent(event: KeyEvent): Boolean {
                // Back is consumed on both down and up, but the popup closes only on up, so one
                // press closes it once.
                if (event.keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.action == KeyEvent.ACTION_UP) hidePopup(ctx)
                    return true
                }
                return super.dispatchKeyEvent(event)
            }
        }.apply { setBackgroundColor(Color.parseColor("#B3000000")); isFocusableInTouchMode = true }
        root.addView(card, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { gravity = Gravity.CENTER })
        // Only KEEP_SCREEN_ON is set, so the window stays focusable. Key events, including Back,
        // therefore reach the root and the button.
        val wp = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, windowType(),
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, PixelFormat.TRANSLUCENT
        )
        // popupView is assigned only after addView succeeds. If the add fails, the field stays
        // null and the next call tries to build the popup again.
        try { wm.addView(root, wp); popupView = root; btn.requestFocus(); Log.i(TAG, "popup gói Online ON: $title uid=$uid hasQr=${checkoutUrl.isNotBlank()}") }
        catch (e: Exception) { Log.e(TAG, "addView popup lỗi: ${e.message}") }
    }

    private fun hidePopup(ctx: Context) {
        // Runs on the caller's thread. Its callers are the main-thread post and the click and key
        // handlers.
        val v = popupView ?: return
        try { (ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(v) } catch (_: Exception) {}
        // The field is cleared even if removeView throws, so the next show builds a fresh window.
        popupView = null
    }

    /** Chuẩn bị Online — TOÀN MÀN HÌNH, hiển thị các lý do; gọi lại nếu đã hiện thì chỉ cập nhật lý do. */
    fun showPreparing(context: Context, reasonsText: String, onClose: (() -> Unit)? = null) {
        // When the screen is already up, only the reasons text changes. The Close button keeps the
        // onClose captured by the call that built it.
        val ctx = context.applicationContext
        Handler(Looper.getMainLooper()).post {
            try {
                preparingView?.let { existing ->
                    existing.findViewById<TextView>(ID_PREP_MSG)?.setText(reasonsText)
                    return@post
                }
                val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val col = LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                    minimumWidth = 760; setPadding(56, 44, 56, 40)
                    background = GradientDrawable().apply { setColor(Color.parseColor("#F21B2333")); cornerRadius = 28f; setStroke(2, Color.parseColor("#3A4A66")) }
                }
                val title = TextView(ctx).apply { id = ID_PREP_TITLE; text = "Đang chuẩn bị dịch vụ Online…"; setTextColor(Color.WHITE); textSize = 22f; gravity = Gravity.CENTER; setPadding(0, 0, 0, 16) }
                val msg = TextView(ctx).apply { id = ID_PREP_MSG; text = reasonsText; setTextColor(Color.parseColor("#C8D2E0")); textSize = 15f; gravity = Gravity.CENTER; setPadding(0, 0, 0, 24) }
                // An indeterminate spinner, shown with no progress value.
                val spinner = ProgressBar(ctx).apply { isIndeterminate = true; layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { gravity = Gravity.CENTER_HORIZONTAL } }
                val btn = TextView(ctx).apply {
                    text = "Đóng"; setTextColor(Color.WHITE); textSize = 16f; gravity = Gravity.CENTER; setPadding(56, 20, 56, 20)
                    background = GradientDrawable().apply { setColor(Color.parseColor("#3A4A66")); cornerRadius = 22f }
                    // hidePreparing posts its removal to the main queue, so onClose runs before
                    // the window is actually removed.
                    setOnClickListener { hidePreparing(ctx); onClose?.invoke() }
                }
                col.addView(title); col.addView(msg); col.addView(spinner)
                col.addView(btn, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = 28; gravity = Gravity.CENTER_HORIZONTAL })
                val full = FrameLayout(ctx).apply { setBackgroundColor(Color.parseColor("#B3000000")); addView(col, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { gravity = Gravity.CENTER }) }
                // FLAG_NOT_FOCUSABLE keeps this window from taking key focus, so keys go to the
                // focused window beneath it while the screen is shown.
                val wp = WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, windowType(),
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT)
                // preparingView is set only if addView did not throw.
                wm.addView(full, wp); preparingView = full
                Log.i(TAG, "preparing overlay ON: $reasonsText")
            } catch (e: Exception) { Log.e(TAG, "showPreparing lỗi: ${e.message}") }
        }
    }

    fun hidePreparing(context: Context) {
        val ctx = context.applicationContext
        Handler(Looper.getMainLooper()).post {
            // Nothing is removed when no preparing screen is shown.
            val v = preparingView ?: return@post
            try { (ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(v) } catch (_: Exception) {}
            preparingView = null
        }
    }

    /**
     * Đếm ngược khởi động lại. [reason] = "update" → báo có bản cập nhật mới; khác → khởi động lại thiết bị.
     * Hết [seconds] s mà không bấm → tự [onProceed]. Bấm "Khởi động lại ngay" → [onProceed];
     * bấm "Để sau" → [onDefer].
     */
    fun showRestartCountdown(context: Context, reason: String, seconds: Int, onProceed: () -> Unit, onDefer: () -> Unit) {
        val ctx = context.applicationContext
        // If a countdown is already showing, this call is ignored, along with its seconds and both
        // callbacks.
        restartHandler.post {
            try {
                if (restartView != null) return@post
                val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                // Only the exact string "update" selects the update wording; any other reason uses
                // the device-restart text.
                val isUpdate = reason == "update"
                val col = LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                    minimumWidth = 840; setPadding(56, 44, 56, 36)
                    background = GradientDrawable().apply { setColor(Color.parseColor("#F21B2333")); cornerRadius = 28f; setStroke(2, Color.parseColor("#3A4A66")) }
                }
                val title = TextView(ctx).apply { text = if (isUpdate) "Đã có bản cập nhật mới" else "Khởi động lại thiết bị"; setTextColor(Color.WHITE); textSize = 22f; setTypeface(typeface, Typeface.BOLD); gravity = Gravity.CENTER; setPadding(0, 0, 0, 14) }
                val body = TextView(ctx).apply { text = if (isUpdate) "Đầu máy sẽ khởi động lại để cài đặt bản cập nhật." else "Đầu máy sẽ khởi động lại."; setTextColor(Color.parseColor("#C8D2E0")); textSize = 15f; gravity = Gravity.CENTER; setPadding(0, 0, 0, 10) }
                val countdown = TextView(ctx).apply { text = "Tự động sau ${seconds}s"; setTextColor(Color.parseColor("#7FB3FF")); textSize = 17f; gravity = Gravity.CENTER; setPadding(0, 0, 0, 26) }
                // Both buttons dismiss first, which cancels the ticker, so a pending tick cannot
                // also fire onProceed after the user chooses.
                val btnLater = Button(ctx).apply { text = "Để sau"; setOnClickListener { dismissRestart(ctx); onDefer() } }
                val btnNow = Button(ctx).apply { text = "Khởi động lại ngay"; setOnClickListener { dismissRestart(ctx); onProceed() } }
                val row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER }
                row.addView(btnLater, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { rightMargin = 12 })
                row.addView(btnNow, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { leftMargin = 12 })
                col.addView(title); col.addView(body); col.addView(countdown); col.addView(row)
                val full = FrameLayout(ctx).apply { setBackgroundColor(Color.parseColor("#CC000000")); addView(col, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { gravity = Gravity.CENTER }) }
                // Focusable, so a remote's keys reach the two buttons.
                val wp = WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, windowType(),
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, PixelFormat.TRANSLUCENT)
                wm.addView(full, wp); restartView = full; restartCountdownTv = countdown
                // remain is captured by the ticker. With seconds=3, ticks at 1s and 2s show 2s and
                // 1s, and the tick at 3s reaches 0 and proceeds. With seconds 0 or negative, the
                // first tick after 1s proceeds.
                var remain = seconds
                val tick = object : Runnable {
                    override fun run() {
                        remain -= 1
                        // Return without rescheduling, so onProceed runs at most once from the
                        // timer.
                        if (remain <= 0) { Log.i(TAG, "restart countdown → 0, tự proceed"); dismissRestart(ctx); onProceed(); return }
                        restartCountdownTv?.text = "Tự động sau ${remain}s"
                        restartHandler.postDelayed(this, 1000L)
                    }
                }
                // The ticker is stored before it is posted, so dismissRestart can cancel it at any
                // point.
                restartTicker = tick; restartHandler.postDelayed(tick, 1000L)
                Log.i(TAG, "restart countdown overlay ON: reason=$reason ${seconds}s")
            } catch (e: Exception) { Log.e(TAG, "showRestartCountdown lỗi: ${e.message}") }
        }
    }

    private fun dismissRestart(ctx: Context) {
        // The ticker is cancelled first, so a pending tick is stopped even when no window is
        // attached.
        restartTicker?.let { restartHandler.removeCallbacks(it) }; restartTicker = null; restartCountdownTv = null
        val v = restartView ?: return
        // restartView is cleared before removeView, so the overlay counts as hidden even if the
        // removal throws.
        restartView = null
        try { (ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(v) } catch (_: Exception) {}
    }

    fun hideRestartCountdown(context: Context) {
        val ctx = context.applicationContext
        // The hide goes through restartHandler, so it runs after any showRestartCountdown that was
        // posted earlier.
        restartHandler.post { dismissRestart(ctx) }
    }

    // ===== helpers =====
    private fun hardwareLine(): String {
        val flavor = "A40".ifBlank { "?" }
        // A null or blank Build.MODEL becomes "?".
        val model = Build.MODEL?.ifBlank { "?" } ?: "?"
        val chip = getProp("ro.board.platform")
        return "Flavor $flavor · Máy " + if (chip.isNotBlank()) "$model ($chip)" else model
    }

    /**
     * Reads a system property through reflection on SystemProperties.get(String). Any failure, or
     * a non-string result, gives "". Values are trimmed.
     */
    private fun getProp(key: String): String = try {
        @Suppress("PrivateApi")
        (Class.forName("android.os.SystemProperties").getMethod("get", String::class.java).invoke(null, key) as? String)?.trim().orEmpty()
    } catch (_: Throwable) { "" }

    /**
     * From Android O on the overlay type is TYPE_APPLICATION_OVERLAY, and before that TYPE_PHONE.
     * Both need overlay permission, and without it addView throws, which each caller catches and
     * logs.
     */
    private fun windowType(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE

    /**
     * Id of the OID row; showPopup uses it both to build the row and to update it later.
     */
    private const val ID_UID = 0x7f5a0003
}
