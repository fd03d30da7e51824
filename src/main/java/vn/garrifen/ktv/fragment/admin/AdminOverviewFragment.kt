/*
 * Fills an admin overview screen with status cards (network, device, version, ID, disk, uptime,
 * OTA) and keeps activation details for a pop-up dialog. onViewCreated sets each card's icon and
 * title right away, then observes the IP address and starts two IO coroutines: one gathers
 * version, device ID, disk, uptime, installer version, OTA result and CMS checkout data; the other
 * reads the CMS entitlement JSON. Both hand their results to the main thread, which updates the
 * cards and the act* fields that showActivationDialog reads later. When an entitlement is active
 * and not fully locked, a Handler countdown writes days, hours, minutes and seconds into the view
 * once per second until expiry. onDestroyView cancels that countdown and drops the view reference.
 */
package vn.garrifen.ktv.fragment.admin

import android.app.Dialog
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import vn.garrifen.ktv.OKtv
import vn.garrifen.ktv.R
import vn.garrifen.libs.formatOid
import vn.garrifen.libs.generateQRCode
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

class AdminOverviewFragment : AdminBaseFragment() {

    /**
     * Inflated view used by card, setValue and the countdown to find child views. It is null after
     * onDestroyView, so those helpers then do nothing.
     */
    private var root: View? = null
    /**
     * Main-looper handler, so each countdown tick changes views on the UI thread.
     */
    private val cdHandler = Handler(Looper.getMainLooper())
    /**
     * Kept so a new countdown or view teardown can remove the pending tick.
     */
    private var cdRunnable: Runnable? = null

    /**
     * Activation fields are written only on the main thread by the two loaders and read by
     * showActivationDialog. An empty checkout URL means no QR code is drawn.
     */
    private var actCheckoutUrl: String = ""
    private var actDeviceCode: String = ""
    /**
     * These "—" placeholders are what the dialog shows if it opens before loading finishes or if
     * loading fails.
     */
    private var actVersion: String = "—"
    private var actDeviceId: String = "—"
    private var actPkgName: String = "—"
    private var actState: String = "—"
    private var actExpiry: String = "—"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_admin_overview, container, false)
        root = v
        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removes any queued tick. A tick that still runs also stops by itself, because it returns
        // without reposting once root is null.
        cdRunnable?.let { cdHandler.removeCallbacks(it) }
        cdRunnable = null
        root = null
    }

    /**
     * Turns an expiry string into epoch milliseconds read as UTC, or 0 when the string is blank or
     * no format matches. Fractions, 'Z' and any '+' offset are cut off first, so "…T14:23:11.000Z"
     * becomes "…T14:23:11". The offset value is dropped, not applied.
     */
    private fun parseExpiry(expiresAt: String): Long {
        if (expiresAt.isBlank()) return 0L
        val s = expiresAt.substringBefore('.').substringBefore('Z').substringBefore('+').trim()
        val fmts = listOf("yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd")
        for (f in fmts) {
            try {
                val sdf = SimpleDateFormat(f, java.util.Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                // The full date-time formats are tried first because parse(String) accepts a
                // matching prefix. If "yyyy-MM-dd" came first, it would read only the date from a
                // full timestamp. A date-only string throws on the first two formats, the
                // exception is caught, and the loop moves on.
                val d = sdf.parse(s) ?: continue
                if (f == "yyyy-MM-dd") {
                    // A date-only value means the end of that day: midnight + 86,400,000 − 1,000
                    // ms gives 23:59:59 UTC.
                    return d.time + TimeUnit.DAYS.toMillis(1) - 1000
                }
                return d.time
            } catch (_: Exception) { }
        }
        return 0L
    }

    private fun startCountdown(expiryMs: Long) {
        cdRunnable?.let { cdHandler.removeCallbacks(it) }
        // Each tick recomputes the time left from the wall clock instead of counting down, so a
        // late tick does not make the display drift.
        cdRunnable = object : Runnable {
            override fun run() {
                val v = root ?: return
                var timeLeft = expiryMs - System.currentTimeMillis()
                // Clamping to zero makes the display show 0 00 00 00 and stops reposting.
                if (timeLeft < 0) timeLeft = 0
                val days = TimeUnit.MILLISECONDS.toDays(timeLeft)
                // Example: 90,061,000 ms gives 1 day, 25 % 24 = 1 hour, 1,501 % 60 = 1 minute and
                // 90,061 % 60 = 1 second, shown as "1", "01", "01", "01".
                val hours = TimeUnit.MILLISECONDS.toHours(timeLeft) % 24
                val minutes = TimeUnit.MILLISECONDS.toMinutes(timeLeft) % 60
                val seconds = TimeUnit.MILLISECONDS.toSeconds(timeLeft) % 60
                v.findViewById<TextView>(R.id.tvCdD)?.text = days.toString()
                v.findViewById<TextView>(R.id.tvCdH)?.text = String.format("%02d", hours)
                v.findViewById<TextView>(R.id.tvCdM)?.text = String.format("%02d", minutes)
                v.findViewById<TextView>(R.id.tvCdS)?.text = String.format("%02d", seconds)
                if (timeLeft > 0) cdHandler.postDelayed(this, 1000)
            }
        }
        // Posted immediately so the first values appear without a one-second wait.
        cdHandler.post(cdRunnable!!)
    }

    /**
     * Each card include reuses the same child ids (ovcIcon, ovcTitle, ovcValue, ovcSub), so
     * lookups are scoped to the include view. It does nothing if the view or the card is missing.
     */
    private fun card(includeId: Int, iconRes: Int, title: String) {
        val c = root?.findViewById<View>(includeId) ?: return
        c.findViewById<ImageView>(R.id.ovcIcon)?.setImageResource(iconRes)
        c.findViewById<TextView>(R.id.ovcTitle)?.text = title
    }

    /**
     * A null sub clears the subtitle to empty text, so a card updated without a sub loses its old
     * subtitle.
     */
    private fun setValue(includeId: Int, value: String, sub: String? = null) {
        val c = root?.findViewById<View>(includeId) ?: return
        c.findViewById<TextView>(R.id.ovcValue)?.text = value
        c.findViewById<TextView>(R.id.ovcSub)?.text = sub ?: ""
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        card(R.id.ovNet, R.drawable.ic_set_net, "Kết nối mạng")
        card(R.id.ovDevice, R.drawable.ic_set_cpu, "Loại thiết bị")
        card(R.id.ovVersion, R.drawable.ic_set_pkgbox, "Phiên bản phần mềm")
        card(R.id.ovId, R.drawable.ic_set_id, "Định danh (OID)")
        card(R.id.ovHdd, R.drawable.ic_set_hdd, "Ổ cứng")
        card(R.id.ovUptime, R.drawable.ic_set_clock, "Thời gian chạy")
        card(R.id.ovOta, R.drawable.ic_set_cloud, "Trạng thái OTA (CMS)")
        // Show the changelog (i) button on the Version card.
        view.findViewById<View>(R.id.ovVersion)?.findViewById<ImageView>(R.id.ovcInfo)?.let { info ->
            info.visibility = View.VISIBLE
            info.setOnClickListener { VersionChangelogDialog.show(info.context) }
        }

        // Tied to viewLifecycleOwner, so updates stop when the view is destroyed. A null or blank
        // IP shows "—".
        OKtv.getInstance().ipAddress.observe(viewLifecycleOwner) { ip ->
            setValue(R.id.ovNet, ip?.takeIf { it.isNotBlank() } ?: "—", "Địa chỉ IP")
        }

        val model = if (OKtv.getInstance().isM15i) "M15i" else "A40"
        // Build.SUPPORTED_ABIS needs API 21; older devices fall back to Build.CPU_ABI.
        val abi = if (Build.VERSION.SDK_INT >= 21) {
            @Suppress("DEPRECATION") Build.SUPPORTED_ABIS.firstOrNull() ?: "—"
        } else {
            @Suppress("DEPRECATION") Build.CPU_ABI ?: "—"
        }
        setValue(R.id.ovDevice, "Garrifen $model", "$abi · Android ${Build.VERSION.RELEASE}")

        // Package info from the CMS entitlement is loaded on an IO coroutine.
        loadPackageBestEffort()

        // Each value has its own try, so one failure shows "—" only on that card and still lets
        // the others load.
        lifecycleScope.launch(Dispatchers.IO) {
            val version = try {
                val cached = OKtv.getInstance().cacheAppVersion
                "KTV ${cached.name} (${cached.code}${cached.build})"
            } catch (e: Exception) { "—" }

            val deviceId = try {
                OKtv.getInstance().deviceIdDisplay()
            } catch (e: Exception) { "—" }

            val hdd = try {
                OKtv.getInstance().getHDDInfo()
            } catch (e: Exception) { "—" }

            val runtime = try {
                loadRuntime()
            } catch (e: Exception) { "—" }

            val installer = ver("vn.garrifen.installer")

            val ota = readOtaStatus()

            // A null coreService gives an empty URL, which later makes the dialog show its
            // no-activation hint.
            val checkoutUrl = try {
                OKtv.getInstance().coreService?.cmsCheckoutUrl() ?: ""
            } catch (e: Exception) { "" }

            val deviceCode = try {
                OKtv.getInstance().coreService?.cmsDeviceCode() ?: ""
            } catch (e: Exception) { "" }

            // Views and act* fields are changed only on Main. This child coroutine belongs to
            // lifecycleScope, and if the view is already gone, setValue returns early because root
            // is null.
            launch(Dispatchers.Main) {
                actVersion = version
                actDeviceId = deviceId
                actCheckoutUrl = checkoutUrl
                actDeviceCode = deviceCode
                setValue(R.id.ovVersion, version, "Installer $installer")
                setValue(R.id.ovId, deviceId)
                setValue(R.id.ovHdd, hdd)
                setValue(R.id.ovUptime, runtime)
                setValue(R.id.ovOta, ota)
            }
        }
    }

    /**
     * Builds the dialog from the current act* values, so opening it before the loaders finish
     * shows the defaults. It returns at once if the fragment has no context.
     */
    fun showActivationDialog() {
        val ctx = context ?: return
        val inflater = LayoutInflater.from(ctx)
        val dialogView = inflater.inflate(R.layout.dialog_activation_info, null)

        // Draws a 600-pixel QR code from the checkout URL. With no URL, or a null bitmap, the
        // image is cleared and the hint text is replaced.
        val bitmap = if (actCheckoutUrl.isNotBlank()) generateQRCode(actCheckoutUrl, 600, 0) else null
        dialogView.findViewById<ImageView>(R.id.ivBigQr)?.setImageBitmap(bitmap)
        if (bitmap == null) {
            dialogView.findViewById<TextView>(R.id.tvActHint)?.text = "Chưa có mã kích hoạt (thiếu kết nối CMS)"
        }

        val container = dialogView.findViewById<LinearLayout>(R.id.llActInfo)
        if (container != null) {
            // The device code goes through formatOid and is shown in a monospace font, unlike the
            // other rows.
            addInfoRow(container, "OID",         formatOid(actDeviceCode), mono = true)
            addInfoRow(container, "Device ID",   actDeviceId, false)
            addInfoRow(container, "Phiên bản",   actVersion, false)
            addInfoRow(container, "Gói",          actPkgName, false)
            addInfoRow(container, "Trạng thái",  actState, false)
            addInfoRow(container, "Hạn dùng",    actExpiry, false)
        }

        // No title bar and a transparent window background, so only the inflated layout's own
        // background is visible.
        val dialog = Dialog(ctx)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(dialogView)
        dialog.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        dialogView.findViewById<View>(R.id.btnActClose)?.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * Adds one label/value row. Width 0 with weights 0.4 and 0.6 splits the row 40/60 between
     * label and value.
     */
    private fun addInfoRow(parent: LinearLayout, label: String, value: String, mono: Boolean) {
        val ctx = parent.context
        val row = android.widget.LinearLayout(ctx).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
            ).also { it.topMargin = dp(7) }
        }
        val labelTv = android.widget.TextView(ctx).apply {
            text = label
            setTextColor(androidx.core.content.ContextCompat.getColor(ctx, R.color.set_mut))
            textSize = 13f
            layoutParams = android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.4f)
        }
        val valueTv = android.widget.TextView(ctx).apply {
            text = value
            setTextColor(androidx.core.content.ContextCompat.getColor(ctx, R.color.set_txt))
            textSize = 13f
            gravity = android.view.Gravity.END
            // Uses monospace when mono is set, otherwise the TextView's current typeface; both are
            // bold.
            setTypeface(if (mono) Typeface.MONOSPACE else typeface, Typeface.BOLD)
            layoutParams = android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.6f)
        }
        row.addView(labelTv)
        row.addView(valueTv)
        parent.addView(row)
    }

    /**
     * Truncates toward zero: 7 dp at density 1.5 gives 10 px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /**
     * Any failure, including a missing package or a null context, returns the not-installed text.
     */
    private fun ver(pkg: String): String = try {
        val ctx = context ?: return "chưa cài"
        ctx.packageManager.getPackageInfo(pkg, 0).versionName.toString()
    } catch (e: Exception) { "chưa cài" }

    /**
     * Reads the installer's result JSON from external storage. "ok" true gives the updated text,
     * otherwise the needs-check text; a missing file or any read or parse error gives "—".
     */
    private fun readOtaStatus(): String = try {
        val f = File(Environment.getExternalStorageDirectory(), "garrifen/ota/installer-result.json")
        if (f.exists()) {
            val j = JSONObject(f.readText())
            if (j.optBoolean("ok", false)) "Đã cập nhật" else "Cần kiểm tra"
        } else "—"
    } catch (e: Exception) { "—" }

    /**
     * Uptime since app start. Each unit subtracts the next larger whole unit: hours = total hours
     * − days·24. Minutes appear only under one day, and seconds only when nothing else was added.
     * Example: 1 d 2 h 5 m → "1 ngày 2 giờ", 3 m 20 s → "3 phút", 45 s → "45 giây".
     */
    private fun loadRuntime(): String {
        val uptimeMs = java.util.Date().time - OKtv.getInstance().timeAppStartRunning.time
        val days = TimeUnit.MILLISECONDS.toDays(uptimeMs)
        val hours = TimeUnit.MILLISECONDS.toHours(uptimeMs) - (days * 24)
        val minutes = TimeUnit.MILLISECONDS.toMinutes(uptimeMs) - (TimeUnit.MILLISECONDS.toHours(uptimeMs) * 60)
        val seconds = TimeUnit.MILLISECONDS.toSeconds(uptimeMs) - (TimeUnit.MILLISECONDS.toMinutes(uptimeMs) * 60)
        val strFormat = StringBuilder()
        if (days > 0) strFormat.append("$days ngày ")
        if (hours > 0) strFormat.append("$hours giờ ")
        if (minutes > 0 && days == 0L) strFormat.append("$minutes phút")
        if (strFormat.isEmpty()) strFormat.append("$seconds giây")
        return strFormat.toString().trim()
    }

    /**
     * Format "2026-07-18T14:23:11.000Z" -> "18/07/2026". If the input can't be
     * parsed, falls back to its date portion, or "—" if that is blank. Pure
     * helper — safe to call from any thread.
     */
    fun formatVnDate(expiresAt: String): String {
        // Uses the same parsing as the countdown, but the output pattern uses the device's default
        // time zone. A UTC time close to midnight can therefore show the next or previous day.
        val exp = parseExpiry(expiresAt)
        if (exp <= 0) {
            // Best-effort fall-back: take the date portion of whatever ISO we
            // got so the user at least sees something useful.
            val raw = expiresAt.substringBefore('T').takeIf { it.isNotBlank() }
            return raw ?: "—"
        }
        return try {
            SimpleDateFormat("dd/MM/yyyy", java.util.Locale("vi", "VN")).format(java.util.Date(exp))
        } catch (e: Exception) { expiresAt.substringBefore('T') }
    }

    /**
     * Read entitlement info from the CMS core service on an IO coroutine and
     * apply it on the main thread. Any failure leaves the default values.
     */
    private fun loadPackageBestEffort() {
        lifecycleScope.launch(Dispatchers.IO) {
            var hasEntitlement = false
            var fullLock = false
            var status = ""
            var planName = ""
            var planDesc = ""
            var expiresAt = ""
            // −1 means the number of days left is unknown, and it leaves out the "(N ngày)"
            // suffix.
            var daysLeft = -1
            try {
                // A null coreService or a blank reply skips parsing and keeps every default.
                val raw = OKtv.getInstance().coreService?.cmsEntitlementInfo()
                if (!raw.isNullOrBlank()) {
                    val o = JSONObject(raw)
                    // optX fills in defaults for missing keys. Malformed JSON throws, and the
                    // catch below keeps all defaults.
                    hasEntitlement = o.optBoolean("has_entitlement", false)
                    fullLock = o.optBoolean("full_lock", false)
                    status = o.optString("status", "")
                    planName = o.optString("plan_name", "")
                    planDesc = o.optString("plan_desc", "")
                    expiresAt = o.optString("expires_at", "")
                    daysLeft = o.optInt("days_left", -1)
                }
            } catch (e: Exception) { }

            launch(Dispatchers.Main) {
                // Uses the plan name, falls back to the description, and then to "—".
                actPkgName = planName.ifBlank { planDesc }.ifBlank { "—" }
                actState = status.ifBlank { "—" }
                // Example: daysLeft 12 gives "<date> (12 ngày)". With −1, only the formatted date
                // or its fallback is shown.
                actExpiry = if (daysLeft >= 0) "${formatVnDate(expiresAt)} ($daysLeft ngày)" else formatVnDate(expiresAt)
                val expiryMs = parseExpiry(expiresAt)
                // The countdown starts only with an entitlement, no full lock and a parseable
                // expiry. Otherwise the countdown views keep their layout values.
                if (hasEntitlement && !fullLock && expiryMs > 0) startCountdown(expiryMs)
            }
        }
    }
}
