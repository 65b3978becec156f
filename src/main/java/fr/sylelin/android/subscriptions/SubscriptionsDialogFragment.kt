/*
 * A dialog that shows the user's subscription and lets them buy or leave a plan. onCreate starts
 * the repository and registers a listener that reloads on change, removed again in onDestroy.
 * onCreateDialog builds the two plan rows and starts load, which fills the shared subscription and
 * each plan's details, checks a row and writes the message. bindAction keeps the positive button's
 * text and enabled state in step with the checked plan, and onAction acts on that plan when the
 * button is pressed.
 */
package fr.sylelin.android.subscriptions

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import app.core.SubscriptionsRepository
import app.res.AppModule
import app.station.UserSubscription
import app.subscription.SubscriptionDetails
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
 * The subscriptions dialog (MainActivity's menu and "subscriptions" route, the empty-list actions, the
 * paywalls): says which subscription the user has, lists the plans with their prices, buys the chosen
 * one, and offers unsubscribing (the store's page) from the active one. Reloaded when the repository
 * tells its listeners that the subscription changed.
 */
class SubscriptionsDialogFragment : DialogFragment(), DependencyHolder<AppModule> {

    private val subscriptionsRepository: SubscriptionsRepository by required { subscriptionsRepository }

    /** One plan: its product, its row and, once the store answered, its details. */
    private class Plan(val productId: String, val view: MultilinesRadioButton) {
        var details: SubscriptionDetails? = null
    }

    private lateinit var messageView: TextView
    private lateinit var plans: List<Plan>
    private var subscription: UserSubscription = UserSubscription.None

    /**
     * Guarded by isAdded so a change reported while the fragment is detached doesn't start a load.
     */
    private val reloadCallback: () -> Unit = { if (isAdded) load() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        inject(SylelinApplication.getContainer())
        subscriptionsRepository.onStart(requireContext())
        // Removed in onDestroy, so the repository stops calling a fragment that is gone.
        subscriptionsRepository.listeners.add(reloadCallback)
    }

    override fun onDestroy() {
        subscriptionsRepository.listeners.remove(reloadCallback)
        super.onDestroy()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = layoutInflater.inflate(R.layout.dialog_subscriptions, null)
        messageView = view.findViewById<TextView>(R.id.subscriptions_message)!!
        // The order matters: with no active plan and nothing checked, load checks the first one,
        // the yearly ad-free plan.
        plans = listOf(
            Plan("adfree.yearly", view.findViewById<MultilinesRadioButton>(R.id.subscriptions_adfree_yearly)!!),
            Plan("pro.monthly", view.findViewById<MultilinesRadioButton>(R.id.subscriptions_pro_monthly)!!)
        )
        view.findViewById<MultilinesRadioGroup>(R.id.subscriptions_plans)!!
            .setOnCheckedChangeListener { _, _ -> bindAction() }
        // The positive button's text and enabled state are set later by bindAction; the negative
        // button just closes the dialog.
        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.subscriptions_title)
            .setView(view)
            .setPositiveButton(R.string.subscriptions_subscribe) { _, _ -> onAction() }
            .setNegativeButton(R.string.details_close, null)
            .create()
        // The button exists only once the dialog is shown, so bindAction runs here as well as
        // after each load and check change.
        dialog.setOnShowListener { bindAction() }
        // plans must be set before this, since load walks them.
        load()
        return dialog
    }

    /** Reads the subscription, then each plan's details; a store that can't be reached leaves them out. */
    private fun load() {
        lifecycleScope.launch {
            // On failure subscription keeps its earlier value, None the first time, and the
            // message says the subscription could not be read.
            val message = try {
                subscription = subscriptionsRepository.getUserSubscription()
                when (subscription) {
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
            // Read after the subscription is set, so the rows below mark the current plan.
            val active = activeProductId()
            var storeReached = true
            for (plan in plans) {
                plan.details = try {
                    // Each plan asks the store separately; one failure leaves only that plan
                    // without details or price.
                    if (plan.productId == "pro.monthly") subscriptionsRepository.getProMonthlyDetails()
                    else subscriptionsRepository.getAdFreeYearlyDetails()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Logger.warn(e, "details of ${plan.productId}")
                    storeReached = false
                    null
                }
                plan.view.setPrice(plan.details?.price)
                plan.view.setActiveHintVisible(plan.productId == active)
                // The active plan gets the hint and is checked, so the button offers to
                // unsubscribe from it.
                if (plan.productId == active) plan.view.isChecked = true
            }
            // With no active plan, for example a None subscription on the first load, the first
            // row is checked unless the user already picked one.
            if (active == null && plans.none { it.view.isChecked }) plans.first().view.isChecked = true
            // When a plan's details failed, the store notice is added on a new line below the
            // subscription message.
            messageView.text = if (storeReached) getString(message)
            else getString(message) + "\n" + getString(R.string.subscriptions_store_unavailable)
            bindAction()
        }
    }

    /**
     * The purchase's first product id is what the plan ids are compared with.
     */
    private fun activeProductId(): String? = when (val subscription = subscription) {
        is UserSubscription.AdFreeYearly -> subscription.purchase.products.first()
        is UserSubscription.ProMonthly -> subscription.purchase.products.first()
        else -> null
    }

    private fun checkedPlan(): Plan? = plans.firstOrNull { it.view.isChecked }

    /**
     * The positive button subscribes to the chosen plan once the store gave its details, or opens the store's page
     * to unsubscribe from it when it is the active one.
     */
    private fun bindAction() {
        // Before the dialog is shown there is no button, and the next bindAction will set it.
        val button = (dialog as? AlertDialog)?.getButton(DialogInterface.BUTTON_POSITIVE) ?: return
        val plan = checkedPlan()
        // Example: pro.monthly checked while adfree.yearly is active, with no details for
        // pro.monthly, gives a disabled "subscribe"; checking the active plan gives "unsubscribe",
        // enabled even without its details.
        val active = plan != null && plan.productId == activeProductId()
        button.setText(if (active) R.string.subscriptions_unsubscribe else R.string.subscriptions_subscribe)
        button.isEnabled = active || plan?.details != null
    }

    private fun onAction() {
        val plan = checkedPlan() ?: return
        if (plan.productId == activeProductId()) {
            // The store's page needs the product id alone.
            subscriptionsRepository.unsubscribeFrom(requireContext(), plan.details ?: SubscriptionDetails(plan.productId, "", ""))
            return
        }
        // A plan without details can't be bought; bindAction keeps the button disabled for it.
        val details = plan.details ?: return
        val activity = requireActivity()
        // The dialog closes on the click, so the purchase runs in the activity's scope rather than
        // the fragment's.
        activity.lifecycleScope.launch {
            try {
                subscriptionsRepository.subscribeTo(activity, details)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed purchase is only logged; the dialog is already gone and shows nothing.
                Logger.warn(e, "subscribeTo ${plan.productId}")
            }
        }
    }
}
