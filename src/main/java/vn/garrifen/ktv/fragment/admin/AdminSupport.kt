package vn.garrifen.ktv.fragment.admin

import android.content.Context
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import vn.garrifen.core.HddScanCallback
import vn.garrifen.ktv.BuildConfig
import vn.garrifen.ktv.OKtv
import vn.garrifen.ktv.R
import vn.garrifen.ktv.toast
import vn.garrifen.view.AdminPasswordDialog
import vn.garrifen.view.NoticeDialog

/** An admin page. */
open class AdminBaseFragment : Fragment()

/** The version's notes: what this build is. */
object VersionChangelogDialog {
    fun show(context: Context) {
        val notes = try {
            context.assets.open("changelog.txt").bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            "—"
        }
        AlertDialog.Builder(context)
            .setTitle("${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
            .setMessage(notes)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}

/** The HDD button's code: when right, the HDD is scanned into the song list; the button comes back either way. */
class AdminPasswordCallback(private val fragment: AdminSystemFragment) : AdminPasswordDialog.Callback {
    override fun onResult(correct: Boolean) {
        fragment.view?.findViewById<Button>(R.id.btnHdd)?.isEnabled = true
        if (!correct) {
            toast(fragment.activity, "Sai mật khẩu")
            return
        }
        OKtv.getInstance().startScanHdd(object : HddScanCallback.Stub() {
            override fun onScanHddProcess(state: Int, message: String?, progress: Int) {
                fragment.activity?.runOnUiThread { toast(fragment.activity, "${message.orEmpty()} $progress%") }
            }
        })
    }
}

/** The answer to a licence activation by OTP: shown in the dialog; it clears itself so another can start. */
class OtpActivateListener(private val dialog: NoticeDialog, private val fragment: Fragment) : (Boolean, String, String) -> Unit {
    override fun invoke(ok: Boolean, message: String, expiresAt: String) {
        OKtv.setLicActivateListener(null)
        val text = if (ok) "OK ${expiresAt}".trim() else message.ifEmpty { fragment.context?.getString(R.string.error_check_license).orEmpty() }
        if (dialog.isAdded) dialog.setText(text) else toast(fragment.activity, text)
    }
}
