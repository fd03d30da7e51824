/*
 * A dismissable message dialog whose text setText can change while it is on screen.
 */
package vn.garrifen.view

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

/** A message; its text may change while it shows. */
class NoticeDialog : DialogFragment() {
    private var text = ""

    fun setText(text: String) {
        // The dialog is null before the fragment builds it, so then only the field changes, and
        // onCreateDialog reads it later.
        this.text = text
        (dialog as? AlertDialog)?.setMessage(text)
    }

    fun show(manager: FragmentManager) = show(manager, "NoticeDialog")

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext()).setMessage(text).setPositiveButton(android.R.string.ok, null).create()
}
