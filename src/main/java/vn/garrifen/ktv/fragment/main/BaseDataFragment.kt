package vn.garrifen.ktv.fragment.main

import android.content.Context
import android.content.res.Configuration

import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.fragment.app.Fragment

/** A search screen: its search box, the on-screen keyboard and the touches MainActivity hands on. */
abstract class BaseDataFragment : Fragment() {
    /** Typing in the search box needs a touch screen to bring up the keyboard. */
    val allowSearchKeyboard: Boolean
        get() = resources.configuration.touchscreen != Configuration.TOUCHSCREEN_NOTOUCH

    private var searchDismissed = false

    abstract fun search(text: String)

    abstract fun onTextChanged(text: String)

    abstract fun onPrefixChanged(enable: Boolean)

    /** A touch went down at these screen coordinates (MainActivity passes on each one). */
    open fun onTouchDownAt(rawX: Int, rawY: Int) {}

    fun shouldShowSearchKeyboard(): Boolean = allowSearchKeyboard && !searchDismissed

    /** Leaving the screen: the search box lets go of focus and the keyboard stays away. */
    fun dismissSearchEdt(e: EditText?) {
        searchDismissed = true
        e?.clearFocus()
        hideKeyboard()
    }

    fun restoreSearchEdt(e: EditText?) {
        searchDismissed = false
        e?.isFocusableInTouchMode = allowSearchKeyboard
    }

    fun showKeyboard(e: EditText?) {
        e ?: return
        e.requestFocus()
        inputMethodManager()?.showSoftInput(e, InputMethodManager.SHOW_IMPLICIT)
    }

    fun hideKeyboard() {
        val token = view?.windowToken ?: activity?.window?.decorView?.windowToken ?: return
        inputMethodManager()?.hideSoftInputFromWindow(token, 0)
    }

    private fun inputMethodManager() = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager

}
