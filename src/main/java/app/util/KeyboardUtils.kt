/*
 * Wraps InputMethodManager to hide or show the soft keyboard. Both methods return silently when
 * the activity is null.
 */
package app.util

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

object KeyboardUtils {
    /**
     * Java callers get an overload without view, which defaults to the activity's decor view.
     */
    @JvmOverloads
    fun hideKeyboard(activity: Activity?, view: View? = activity?.window?.decorView) {
        if (activity == null) {
            return
        }
        val imm: InputMethodManager = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        // If the view is null, a null window token is passed.
        imm.hideSoftInputFromWindow(view?.windowToken, 0)
    }

    fun showKeyboard(activity: Activity?, view: View) {
        activity ?: return
        // Focus is taken first so the keyboard targets this view.
        view.requestFocus()
        val manager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.showSoftInput(view, 0)
    }
}
