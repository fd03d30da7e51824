/*
 * A keypad dialog that checks a typed code against the password given to show. The typed digits
 * build up in a buffer and light the input dots. The code is compared once the typed length
 * reaches the password's length. The callback then hears the result once and the dialog dismisses
 * itself. If the view is destroyed without an answer, the callback hears false.
 */
package vn.garrifen.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import vn.garrifen.ktv.databinding.LayoutAdminPasswordDialogBinding

/** The admin's 4-digit code on a keypad; the callback hears whether it was right. */
class AdminPasswordDialog : DialogFragment() {
    fun interface Callback {
        fun onResult(correct: Boolean)
    }

    private var password = ""
    private var callback: Callback? = null
    private val typed = StringBuilder()
    private var answered = false
    private var binding: LayoutAdminPasswordDialogBinding? = null

    fun show(fm: FragmentManager, password: String, callback: Callback) {
        this.password = password
        this.callback = callback
        show(fm, "AdminPasswordDialog")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = LayoutAdminPasswordDialogBinding.inflate(inflater, container, false)
        binding = b
        // A button's position in this list is the digit it types.
        listOf(b.button0, b.button1, b.button2, b.button3, b.button4, b.button5, b.button6, b.button7, b.button8, b.button9)
            .forEachIndexed { digit, button -> button.setOnClickListener { type(digit) } }
        b.buttonDell.setOnClickListener {
            // Deleting on an empty entry does nothing, but the dots are still redrawn.
            if (typed.isNotEmpty()) typed.deleteCharAt(typed.length - 1)
            showTyped()
        }
        b.btnClose.setOnClickListener { dismiss() }
        showTyped()
        return b.root
    }

    private fun type(digit: Int) {
        typed.append(digit)
        showTyped()
        // The check happens only when the length matches exactly: with password "1234", typing
        // "1235" reports false on the fourth press.
        if (typed.length == password.length) answer(typed.toString() == password)
    }

    private fun showTyped() {
        val b = binding ?: return
        // There are four dots, so any typed length of four or more lights all of them.
        listOf(b.icInput1, b.icInput2, b.icInput3, b.icInput4).forEachIndexed { i, dot ->
            dot.alpha = if (i < typed.length) 1f else 0.3f
        }
    }

    private fun answer(correct: Boolean) {
        // The guard keeps the callback to a single call, even though dismiss leads to
        // onDestroyView.
        if (answered) return
        answered = true
        callback?.onResult(correct)
        dismiss()
    }

    override fun onDestroyView() {
        // Closing, pressing back or any other dismissal without an answer counts as a wrong code.
        if (!answered) callback?.onResult(false)
        answered = true
        binding = null
        super.onDestroyView()
    }
}
