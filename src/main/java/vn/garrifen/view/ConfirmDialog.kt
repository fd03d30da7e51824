/*
 * A yes/no question shown as an AlertDialog. setText and setListener must come before show, since
 * both are read only when the dialog is built. Each button passes this fragment to the listener.
 * With no listener set, a click just closes the dialog.
 */
package vn.garrifen.view

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import vn.garrifen.ktv.R

/** A yes/no question; the listener hears which button was pressed. */
class ConfirmDialog : DialogFragment() {
    interface ConfirmDialogListener {
        fun onDialogPositiveClick(dialog: DialogFragment)
        fun onDialogNegativeClick(dialog: DialogFragment)
    }

    private var text = ""
    private var listener: ConfirmDialogListener? = null

    fun setText(text: String) {
        this.text = text
    }

    fun setListener(listener: ConfirmDialogListener) {
        this.listener = listener
    }

    fun show(manager: FragmentManager) = show(manager, "ConfirmDialog")

    /**
     * The message is read only here, so setText after show does not change the text on screen.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setMessage(text)
            .setPositiveButton(R.string.yes) { _, _ -> listener?.onDialogPositiveClick(this) }
            .setNegativeButton(R.string.no) { _, _ -> listener?.onDialogNegativeClick(this) }
            .create()
}
