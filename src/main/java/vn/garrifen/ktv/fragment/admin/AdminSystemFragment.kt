/*
 * Shows an admin system-information screen: IP address, disk info, device ID, process runtimes,
 * the installed app version compared with the online version, the on-device OTA state, and the CMS
 * entitlement with OTP activation. onViewCreated wires the buttons, then starts setData and
 * showOtaStatus. Each of these reads data on the IO dispatcher and posts the text to the main
 * thread through the nullable binding. setData then calls getOnlineVersion, whose callback always
 * ends in setVersion. OTP activation stores a listener on OKtv that onDestroyView clears; while
 * that slot is filled, no second activation can start.
 */
package vn.garrifen.ktv.fragment.admin

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.text.InputFilter
import android.text.InputType
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import vn.garrifen.core.ICoreServiceApiCallback
import vn.garrifen.core.api.response.OnlineVersionResponse
import vn.garrifen.core.model.AppVersion
import vn.garrifen.ktv.OKtv
import vn.garrifen.ktv.R
import vn.garrifen.ktv.databinding.FragmentAdminSystemBinding
import vn.garrifen.ktv.str
import vn.garrifen.ktv.toast
import vn.garrifen.view.AdminPasswordDialog
import vn.garrifen.view.NoticeDialog
import java.io.File
import java.util.Date
import java.util.concurrent.TimeUnit

class AdminSystemFragment : AdminBaseFragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; every async write goes through ?. so
     * results that arrive after the view is gone are dropped.
     */
    private var mBinding: FragmentAdminSystemBinding? = null
    private var beta = false

    companion object {
        private const val TAG = "AdminSystemFragment"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        mBinding = FragmentAdminSystemBinding.inflate(layoutInflater, container, false)
        return mBinding!!.root
    }

    override fun onDestroyView() {
        // Clear the activation callback before the view goes away.
        OKtv.setLicActivateListener(null)
        super.onDestroyView()
        // Nulled after super so coroutine and callback writes that are still pending become no-ops
        // instead of touching a dead view.
        mBinding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mBinding?.btnActive?.setOnClickListener {
            checkActive()
        }
        mBinding?.btnLicActivate?.setOnClickListener {
            showOtpActivateDialog()
        }
        mBinding?.tvUpdate?.movementMethod = ScrollingMovementMethod()
        mBinding?.btnHdd?.setOnClickListener {
            // Disabled before the password dialog opens so repeated taps cannot stack several
            // dialogs.
            mBinding?.btnHdd?.isEnabled = false

            val dialog = AdminPasswordDialog()
            dialog.show(
                childFragmentManager,
                "8989",
                AdminPasswordCallback(this)
            )
        }
        // Both loaders run independently on their own coroutines; neither waits for the other.
        setData()
        showOtaStatus()
    }

    /**
     * On-device OTA status panel: entitlement OID/plan, installed KTV/installer
     * versions, the pending install and the installer's last reported result.
     * Reads off the main thread, renders on main; any failure renders partial info.
     */
    private fun showOtaStatus() {
        lifecycleScope.launch(Dispatchers.IO) {
            val lines = StringBuilder()
            try {
                val pm: PackageManager? = context?.packageManager

                // Falls back to "{}" when the core service is absent, and to an empty object on
                // bad JSON, so the optString defaults below yield blanks instead of throwing.
                val info = try {
                    JSONObject(OKtv.getInstance().coreService?.cmsEntitlementInfo() ?: "{}")
                } catch (e: Exception) { JSONObject() }
                val deviceCode = info.optString("device_code", "")
                val status = info.optString("status", "")
                val planName = info.optString("plan_name", "")

                var ktvVersion: AppVersion? = null
                try { ktvVersion = OKtv.getInstance().cacheAppVersion } catch (_: Exception) {}

                lines.append("TRẠNG THÁI OTA (CMS)\n")
                lines.append("OID: ").append(deviceCode.ifBlank { "(chưa cấp)" })
                // The plan segment appears only when a status exists; e.g. status "active" with no
                // plan name gives "  —  gói: ? [active]".
                if (status.isNotBlank()) lines.append("  —  gói: ").append(planName.ifBlank { "?" }).append(" [").append(status).append(']')
                lines.append("\nKTV: ").append(ktvVersion?.let { "${it.name} (${it.code})" } ?: "?")
                lines.append("\nInstaller: ").append(installedVersion(pm, "vn.garrifen.installer"))

                // A malformed or unreadable pending file still counts as present and prints "?"
                // with vc=-1 from the defaults.
                val pending = File(Environment.getExternalStorageDirectory(), "garrifen/ota/pending-desired.json")
                if (pending.exists()) {
                    val p = try { JSONObject(pending.readText()) } catch (_: Exception) { JSONObject() }
                    lines.append("\nĐang chờ cài (máy rảnh): ")
                        .append(p.optString("component", "?"))
                        .append(" vc=").append(p.optInt("version_code", -1))
                } else {
                    lines.append("\nĐang chờ cài: không")
                }

                val result = File(Environment.getExternalStorageDirectory(), "garrifen/ota/installer-result.json")
                if (result.exists()) {
                    // Malformed result JSON shows "?" and ok=false, because optBoolean defaults to
                    // false.
                    val r = try { JSONObject(result.readText()) } catch (_: Exception) { JSONObject() }
                    lines.append("\nCài gần nhất: ").append(r.optString("message", "?"))
                        .append(" (ok=").append(r.optBoolean("ok", false)).append(')')
                } else {
                    lines.append("\nCài gần nhất: —")
                }
            } catch (e: Exception) {
                lines.append("Lỗi đọc trạng thái OTA: ").append(e.message)
            }
            // Runs as a child of the IO coroutine, so the panel is written once, after all the
            // reads, including the partial text from the catch.
            launch(Dispatchers.Main) { mBinding?.tvOtaStatus?.text = lines.toString() }
        }
    }

    /**
     * Returns "chưa cài" both when pm is null, which gives a null info, and when the lookup
     * throws, e.g. because the package is not installed.
     */
    private fun installedVersion(pm: PackageManager?, pkg: String): String = try {
        val info = pm?.getPackageInfo(pkg, 0)
        if (info != null) "${info.versionName} (${info.versionCode})" else "chưa cài"
    } catch (e: Exception) { "chưa cài" }

    private fun setData() {
        // The observer keeps tvIp live for the view's lifetime; the one-shot write below may
        // briefly show a null value before the LiveData delivers.
        OKtv.getInstance().ipAddress.observe(viewLifecycleOwner) {
            mBinding?.tvIp?.text = (it)
        }

        lifecycleScope.launch(Dispatchers.IO) {
            // Disk, device ID and the runtimes are read off the main thread, then posted together
            // in a single UI update.
            val hddInfo = OKtv.getInstance().getHDDInfo()
            val deviceId = OKtv.getInstance().deviceIdDisplay()
            val ip = OKtv.getInstance().ipAddress.value
            val loadRuntime = loadRuntime()
            launch(Dispatchers.Main) {
                mBinding?.tvHdd?.text = (hddInfo)
                mBinding?.tvIdDevice?.text = (deviceId)
                mBinding?.tvIp?.text = (ip)
                mBinding?.tvRuntime?.text = (loadRuntime)
            }
            // Called from the IO coroutine; the callback itself hops to the UI thread before
            // parsing.
            getOnlineVersion()
        }
    }

    private fun getOnlineVersion() {
        OKtv.getInstance().getOnlineVersion(object : ICoreServiceApiCallback.Stub() {
            override fun onSuccess(response: String?) {
                // If the fragment is detached, activity is null and this update is skipped
                // entirely.
                activity?.runOnUiThread {
                    try {
                        setVersion(Gson().fromJson(response, OnlineVersionResponse::class.java))
                    } catch (e: Exception) {
                        // A response that fails to parse is treated like an error: the version
                        // line is built without online data.
                        setVersion()
                    }
                }
            }

            override fun onError(code: Int, message: String?, responseBody: String?) {
                // Called on whatever thread delivers the callback; this is fine because setVersion
                // moves its work onto its own coroutine.
                setVersion()
            }
        })
    }

    @SuppressLint("SetTextI18n")
    private fun setVersion(onlineVersion: OnlineVersionResponse? = null) {
        lifecycleScope.launch(Dispatchers.IO) {
            val cacheAppVersion = OKtv.getInstance().cacheAppVersion
            var version = if (OKtv.getInstance().isM15i) "M15i" else "A40"
            // Code and build are joined with no separator, e.g. name 1.2, code 30, build 5 gives
            // "A40 1.2 (305)".
            version += " ${cacheAppVersion.name} (${cacheAppVersion.code}${cacheAppVersion.build})"

            context?.let {
                // " (S)" marks an app that is installed or updated as a system app (see
                // isSystemApp).
                if (isSystemApp(it)) {
                    version += " (S)"
                }
            }

            // With no online data the threshold is 0, so "latest" is appended for any non-negative
            // code; with online code 31 and local 30 it is omitted.
            if (cacheAppVersion.code >= (onlineVersion?.app?.versionCode ?: 0)) {
                version += " (${getString(R.string.latest)})"
            }
            version += " (DB: ${OKtv.getInstance().cacheDbVersion.code})"

            launch(Dispatchers.Main) {
                mBinding?.tvVersion?.text = (version)
            }
        }
    }

    /**
     * KTV uptime is measured from the stored start time to now; the other two come from
     * getAppRunTime. All three are treated as milliseconds by getHumanReadableTime.
     */
    private fun loadRuntime(): String {
        var runtime = ""

        var oktvRuntime = getHumanReadableTime(Date().time - OKtv.getInstance().timeAppStartRunning.time)
        runtime = "${getString(R.string.garrifen_ktv)}: $oktvRuntime\n"

        oktvRuntime = getHumanReadableTime(OKtv.getInstance().getAppRunTime("garrifen_player"))
        runtime += "${getString(R.string.garrifen_player)}: $oktvRuntime\n"

        oktvRuntime = getHumanReadableTime(OKtv.getInstance().getAppRunTime("garrifen_core_service"))
        runtime += "${getString(R.string.garrifen_core_service)}: $oktvRuntime"

        return runtime
    }

    private fun getHumanReadableTime(time: Long): String {
        // Convert the time to seconds
        var timeInSeconds = TimeUnit.MILLISECONDS.toSeconds(time)

        // Calculate the number of seconds, minutes, hours, and days
        val seconds = timeInSeconds % 60
        // Each division carries the remainder upward. E.g. 90,061,000 ms is 90,061 s, giving 1 s
        // and 1,501 min, then 1 min and 25 h, then 1 h and 1 day.
        timeInSeconds /= 60
        val minutes = timeInSeconds % 60
        timeInSeconds /= 60
        val hours = timeInSeconds % 24
        val days = timeInSeconds / 24

        // Create the human-readable string
        var result = ""
        // Zero units are omitted, so 3,600,000 ms prints only the hours part; every part keeps a
        // trailing space.
        if (days > 0) {
            result += "$days ${str(R.string.days)} "
        }
        if (hours > 0) {
            result += "$hours ${str(R.string.hours)} "
        }
        if (minutes > 0) {
            result += "$minutes ${str(R.string.minutes)} "
        }
        if (seconds > 0) {
            result += "$seconds ${str(R.string.seconds)} "
        }
        // Durations under one second, and negative ones (whose remainders are never positive),
        // fall through to "0 seconds".
        if (result.isEmpty()) {
            result = "0 ${str(R.string.seconds)} "
        }
        return result
    }

    override fun onDestroy() {
        GlobalScope.launch(Dispatchers.IO) {
        }
        super.onDestroy()
    }

    /** Manual OID binding via an 8-digit OTP. */
    private fun showOtpActivateDialog() {
        val ctx = context ?: return
        // The filters allow at most 8 numeric characters; the regex on OK additionally rejects
        // anything shorter than exactly 8 digits.
        val input = EditText(ctx).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            filters = arrayOf(InputFilter.LengthFilter(8))
            hint = getString(R.string.cms_lic_otp_hint)
        }
        val container = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            // 16dp is converted to pixels, with double that on the sides; at density 2 that is
            // 32px top and bottom and 64px left and right.
            val pad = (16 * resources.displayMetrics.density).toInt()
            setPadding(pad * 2, pad, pad * 2, pad)
            addView(input)
        }
        // Created before the builder so the OK handler and the registered listener share the same
        // progress dialog.
        val dialog = NoticeDialog()
        AlertDialog.Builder(ctx)
            .setTitle(getString(R.string.cms_lic_activate_title))
            .setView(container)
            .setPositiveButton(getString(android.R.string.ok)) { _, _ ->
                val otp = input.text.toString().trim()
                if (!otp.matches(Regex("\\d{8}"))) {
                    toast(activity, getString(R.string.cms_lic_otp_invalid))
                    return@setPositiveButton
                }
                // Re-entrancy guard: a second activate while the previous result is
                // still pending would overwrite the static listener and lose a response.
                if (OKtv.getLicActivateListener() != null) {
                    toast(activity, "Đang xử lý yêu cầu trước, vui lòng đợi")
                    return@setPositiveButton
                }
                // Registered before the request is sent so that a fast response already finds its
                // listener.
                OKtv.setLicActivateListener(OtpActivateListener(dialog, this))
                try {
                    dialog.setText(getString(R.string.cms_lic_activating))
                    dialog.show(childFragmentManager)
                    OKtv.getInstance().coreService?.cmsLicActivate(otp)
                } catch (e: Exception) {
                    // Clearing the slot here keeps the re-entrancy guard from blocking every later
                    // activation after a failed send.
                    OKtv.setLicActivateListener(null)
                    // Don't leave the spinner stuck if it was shown before the throw.
                    try { dialog.dismiss() } catch (_: Exception) {}
                    toast(activity, getString(R.string.error_check_license))
                }
            }
            .setNegativeButton(getString(android.R.string.cancel), null)
            .create()
            .show()
    }

    /**
     * Shows a loading dialog, then replaces its text with the entitlement summary or an error; the
     * core-service read happens synchronously on the main thread.
     */
    private fun checkActive() {
        val dialog = NoticeDialog()
        dialog.setText(getString(R.string.loading))
        dialog.show(childFragmentManager)

        // Read the CMS entitlement snapshot from core_service.
        try {
            val raw = OKtv.getInstance().coreService?.cmsEntitlementInfo()
            // A null result (no core service) or a blank one leaves the dialog open showing the
            // error text.
            if (raw.isNullOrBlank()) {
                dialog.setText(getString(R.string.error_check_license))
                return
            }
            val info = JSONObject(raw)
            val deviceCode = info.optString("device_code", "")
            val hasEnt = info.optBoolean("has_entitlement", false)
            val active = info.optBoolean("active", false)
            val planName = info.optString("plan_name", "")
            val expiresAt = info.optString("expires_at", "")
            val daysLeft = info.optInt("days_left", -1)
            val reason = info.optString("lock_reason", "")

            // The checks are ordered: a missing entitlement wins over the active flag, and a
            // present but inactive entitlement is shown as locked with its reason.
            val statusText = when {
                !hasEnt -> getString(R.string.cms_ent_pending)
                active -> getString(R.string.cms_ent_active)
                else -> getString(R.string.cms_ent_locked, reason)
            }
            // Keeps only the date part before 'T'; the default days_left of -1 suppresses the "còn
            // N ngày" suffix.
            val expiryText = if (expiresAt.isEmpty()) "—"
            else expiresAt.substringBefore('T') + if (daysLeft >= 0) " (còn $daysLeft ngày)" else ""

            dialog.setText(
                getString(
                    R.string.admin_cms_entitlement_info,
                    deviceCode.ifEmpty { getString(R.string.cms_not_provisioned) },
                    statusText,
                    planName.ifEmpty { "—" },
                    expiryText
                )
            )
        } catch (e: Exception) {
            // Also catches malformed JSON and remote failures, reusing the same dialog for the
            // error.
            dialog.setText(getString(R.string.error_check_license))
        }
    }

    /**
     * Checks the app's own package for either system flag; if the lookup fails, the app is
     * reported as not a system app.
     */
    private fun isSystemApp(context: Context): Boolean {
        try {
            val applicationInfo =
                context.packageManager.getApplicationInfo(context.packageName, 0)
            return (applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0 ||
                    (applicationInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return false
    }

}
