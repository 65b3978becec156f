package about

import android.app.Dialog
import android.os.Bundle
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import fr.sylelin.android.R
import version.AppVersionInfo

/**
 * The "about" dialog of MainActivity's menu: the app's name and version, what it does and where
 * its prices come from (each paragraph with its icon at its top start, see DrawableTopStartTextView).
 */
class AboutDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val view = layoutInflater.inflate(R.layout.dialog_about, null)
        ViewCompat.requireViewById<TextView>(view, R.id.about_version).text =
            getString(R.string.about_version, AppVersionInfo().getVersionName(context))
        return MaterialAlertDialogBuilder(context)
            .setTitle(R.string.app_name)
            .setView(view)
            .setPositiveButton(R.string.details_close, null)
            .create()
    }
}
