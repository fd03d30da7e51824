/*
 * Shows details of an earlier license, passed in as JSON under the "oldLicense" argument, and
 * switches the screen into renew mode for package types 1 and 2. It also shows a device and
 * version line. The buttons either publish RxBus navigation events that carry isRenew and the
 * license JSON to the signup or activation flows, open the Wi-Fi picker, or start an error report.
 * setLoading and toast post their work onto the UI thread, so they can be called from any thread.
 */
package vn.garrifen.ktv.fragment.license

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import vn.garrifen.common.DateTimeHelper
import vn.garrifen.core.api.response.License
import vn.garrifen.ktv.OKtv
import vn.garrifen.ktv.R
import vn.garrifen.ktv.databinding.FragmentLicenseBinding
import vn.garrifen.ktv.toast
import vn.garrifen.rx.RxBus
import vn.garrifen.rx.RxEvent

class LicenseFragment : Fragment() {
    /**
     * Stays false unless the parsed license has package type 1 or 2; both navigation bundles
     * forward it.
     */
    var isRenew = false
    /**
     * Null when no argument is given, in which case Gson serializes it as the string "null" in the
     * bundles.
     */
    var oldLicense: License? = null
    /**
     * Only non-null between onCreateView and onDestroyView, so every later access uses safe calls.
     */
    private var mBinding: FragmentLicenseBinding? = null

    var TAG = "LicenseFragment"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        mBinding = FragmentLicenseBinding.inflate(layoutInflater, container, false)
        return mBinding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mBinding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Listeners are attached first but read isRenew and oldLicense only when clicked, so the
        // values parsed below still take effect.
        initListener()

        if (arguments != null && arguments!!.containsKey("oldLicense")) {
            oldLicense = Gson().fromJson(arguments?.getString("oldLicense"), License::class.java)

            var licenseInfo = ""
            licenseInfo += if (oldLicense?.code!!.isNotEmpty())
                "${getString(R.string.license_code)}: ${oldLicense?.code}"
            else
                ""

            var exipredDate: String? = null
            // Reformats the year-first timestamp with time into day-month-year; a failed or null
            // parse just omits the expiry line.
            try {
                val expiredDate = DateTimeHelper.convertStringToDate(
                    "yyyy-MM-dd HH:mm:ss",
                    oldLicense!!.expiredAt
                )
                if (expiredDate != null)
                    exipredDate =
                        DateTimeHelper.convertDateToString("dd-MM-yyyy", expiredDate);
            } catch (e: Exception) {
                exipredDate = null
            }

            licenseInfo += if (exipredDate != null)
                "\n${getString(R.string.expired_date)}: $exipredDate"
            else
                ""

            licenseInfo += "\n${getString(R.string.device_id)}: ${OKtv.getInstance().deviceIdDisplay()}"

            // The phone line is added only when the license carries a user.
            if (oldLicense != null && oldLicense!!.user != null) {
                licenseInfo += "\n${getString(R.string.phone)}: ${oldLicense!!.user.mobile}"
            }
            mBinding?.tvLicense?.text = licenseInfo

            // Types 1 and 2 both mean renew; any other type keeps the default labels.
            if (oldLicense!!.pkg.type == 1) {
                isRenew = true
            } else if (oldLicense!!.pkg.type == 2) {
                isRenew = true
            }

            if (isRenew) {
                mBinding?.tvSelect?.text = getString(R.string.renew_select)
                mBinding?.btnActiveLicenseCode?.text = getString(R.string.renew_license_code)
                mBinding?.btnBuyLicenseOnline?.text = getString(R.string.renew_license_online)
            }
        }

        // Any exception from reading the cached version is only printed, leaving tvVersion
        // unchanged. For example, code 12 and build 3 show as "(123)" because there is no
        // separator.
        if (isAdded) {
            try {
                val appVersion = OKtv.getInstance().cacheAppVersion
                val device = if (OKtv.getInstance().isM15i()) "M15i" else "A40"
                mBinding?.tvVersion?.text =
                    "$device ${appVersion.name} (${appVersion.code}${appVersion.build})"
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    private fun initListener() {
        // This button and the activation button need a connection and send identical bundles; they
        // differ only in the destination id.
        mBinding?.btnBuyLicenseOnline?.setOnClickListener {
            if (OKtv.getInstance().internetConnectionStatus) {
                val bundle = Bundle()
                bundle.putBoolean("isRenew", isRenew)
                bundle.putString("oldLicense", Gson().toJson(oldLicense))
                RxBus.publish(RxEvent.EventNavFragment(R.id.signupLicenseFragmentStep1, bundle))
            } else
                toast(activity, getString(R.string.no_internet), Toast.LENGTH_LONG)
        }
        mBinding?.btnActiveLicenseCode?.setOnClickListener {
            if (OKtv.getInstance().internetConnectionStatus) {
                val bundle = Bundle()
                bundle.putBoolean("isRenew", isRenew)
                bundle.putString("oldLicense", Gson().toJson(oldLicense))
                RxBus.publish(RxEvent.EventNavFragment(R.id.activeLicenseFragmentStep1, bundle))
            } else
                toast(activity, getString(R.string.no_internet), Toast.LENGTH_LONG)
        }
        mBinding?.btnConnectWifi?.setOnClickListener {
            openWifiSettings()
        }
        mBinding?.btnReportError?.setOnClickListener {
            if (OKtv.getInstance().internetConnectionStatus) {
                // The spinner is shown before the report is started; this fragment is handed to
                // the callback.
                setLoading(true)
                OKtv.getInstance().reportError(ReportErrorCallback(this))
            } else
                toast(activity, getString(R.string.no_internet), Toast.LENGTH_LONG)
        }
    }
    private fun openWifiSettings() {
        val i = Intent("android.net.wifi.PICK_WIFI_NETWORK")
        i.putExtra("only_access_points", true)
        i.putExtra("extra_prefs_show_button_bar", true)
        i.putExtra("wifi_enable_next_on_connect", true)
        startActivity(i)
    }
    /**
     * Runs through the activity's UI thread; if the fragment has no activity, nothing happens.
     */
    internal fun setLoading(isLoading: Boolean) {
        activity?.runOnUiThread {
            mBinding?.pgbLoading?.visibility = if (isLoading) View.VISIBLE else View.GONE
        }
    }
    internal fun toast(message: String) {
        activity?.runOnUiThread {
            // The three-argument call resolves to the imported top-level toast, not to this
            // one-argument method.
            toast(
                activity,
                message,
                Toast.LENGTH_LONG
            )
        }
    }
}
