package fr.sylelin.android.subscriptions

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import app.core.SubscriptionsRepository
import app.res.AppModule
import app.station.UserSubscription
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import di.DependencyHolder
import di.inject
import di.required
import fr.sylelin.android.R
import fr.sylelin.android.SylelinApplication
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import logging.Logger

/**
 * The subscriptions dialog (MainActivity's menu and "subscriptions" route, the paywalls). For now it
 * says which subscription the user has, as the container's SubscriptionsRepository reads it; the
 * offers and the purchase come with the subscriptions issue.
 */
class SubscriptionsDialogFragment : DialogFragment(), DependencyHolder<AppModule> {

    private val subscriptionsRepository: SubscriptionsRepository by required { subscriptionsRepository }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        inject(SylelinApplication.getContainer())
        subscriptionsRepository.onStart(requireContext())
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.subscriptions_title)
            .setMessage(R.string.subscriptions_loading)
            .setPositiveButton(R.string.details_close, null)
            .create()
        lifecycleScope.launch {
            val message = try {
                when (subscriptionsRepository.getUserSubscription()) {
                    is UserSubscription.Pro -> R.string.subscriptions_pro
                    is UserSubscription.AdFree -> R.string.subscriptions_adfree
                    else -> R.string.subscriptions_none
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Logger.warn(e, "getUserSubscription")
                R.string.subscriptions_error
            }
            dialog.setMessage(getString(message))
        }
        return dialog
    }
}
