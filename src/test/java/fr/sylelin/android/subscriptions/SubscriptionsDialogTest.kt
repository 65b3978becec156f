/*
 * Tests the subscriptions dialog opened from MainActivity's menu: first with no store reachable,
 * then after the test passes a purchase straight to the repository's billing listener, and also
 * the radio group the plans sit in. launch marks onboarding as shown and starts MainActivity from
 * the launcher. openDialog clicks the menu item and returns the AlertDialog of the fragment tagged
 * SubscriptionsDialogFragment. The purchase test also watches the stations list's ad rows, which
 * are found through three nested fragment managers.
 */
package fr.sylelin.android.subscriptions

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.core.AppPreferences
import app.core.LocalSubscriptionsRepository
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import fr.sylelin.android.MainActivity
import fr.sylelin.android.R
import fr.sylelin.android.SylelinApplication
import fr.sylelin.android.waitUntil
import host.StartScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The subscriptions dialog over MainActivity, with no store to reach, then with a purchase handed by the test. */
@RunWith(StartScreen.Host::class)
class SubscriptionsDialogTest {

    /**
     * A getter, so each read takes the container's current repository, cast to the local type to
     * reach purchasesListener and onStop.
     */
    private val repository get() = SylelinApplication.getContainer().subscriptionsRepository as LocalSubscriptionsRepository

    /** The repository forgets the purchases its client was handed, so no other test sees them. */
    @After
    fun endTheBillingConnection() = repository.onStop()

    private fun launch(): MainActivity {
        // Both onboarding flags are set before MainActivity starts.
        AppPreferences(ApplicationProvider.getApplicationContext(), null).apply {
            onboardingDisplayed = true
            onboardingPricesColors = true
        }
        return Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
    }

    private fun openDialog(activity: MainActivity): AlertDialog {
        // The menu item is clicked through the shadow activity, and idling lets the dialog
        // fragment be added before it is looked up.
        shadowOf(activity).clickMenuItem(R.id.menu_subscriptions)
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = activity.supportFragmentManager.findFragmentByTag("SubscriptionsDialogFragment") as DialogFragment
        return fragment.dialog as AlertDialog
    }

    private fun AlertDialog.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    private fun AlertDialog.plan(id: Int) = findViewById<MultilinesRadioButton>(id)!!
    /**
     * Used to tell which plan is shown as active: the purchase test expects only the bought plan's
     * hint to become visible.
     */
    private fun MultilinesRadioButton.hintShown() = findViewById<View>(android.R.id.hint)!!.visibility == View.VISIBLE

    @Test
    fun theMenuOpensTheDialogWhichSaysTheFreeVersionAndThatTheStoreCantBeReached() {
        val dialog = openDialog(launch())
        // The subscription check ends asynchronously, so the test waits until the message no
        // longer reads as checking.
        waitUntil { dialog.text(R.id.subscriptions_message) != "Checking your subscription…" }

        assertEquals(
            "You use the free version, with ads.\nThe store can't be reached: the plans can't be bought right now.",
            dialog.text(R.id.subscriptions_message)
        )
        val adFree = dialog.plan(R.id.subscriptions_adfree_yearly)
        val pro = dialog.plan(R.id.subscriptions_pro_monthly)
        assertEquals("Ad-free, yearly", adFree.findViewById<TextView>(android.R.id.title)!!.text.toString())
        assertEquals("Pro, monthly", pro.findViewById<TextView>(android.R.id.title)!!.text.toString())
        assertFalse(adFree.hintShown() || pro.hintShown())
        // The ad-free yearly plan starts checked, while Subscribe stays disabled because the store
        // cannot be reached.
        assertTrue(adFree.isChecked)
        val subscribe = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Subscribe", subscribe.text.toString())
        assertFalse(subscribe.isEnabled)
    }

    @Test
    fun aPurchaseShowsItsPlanActiveAndTakesTheAdRowsOutOfTheStationsList() {
        val activity = launch()
        val list = stationsList(activity)
        // Waiting for ad rows to appear first means their later removal is really caused by the
        // purchase.
        waitUntil { adRows(list) > 0 }
        val dialog = openDialog(activity)
        waitUntil { dialog.text(R.id.subscriptions_message) != "Checking your subscription…" }

        // As the billing library hands a purchase to its listener once the user bought a plan.
        val purchase = Purchase(
            """{"orderId":"GPA.1","packageName":"${activity.packageName}","productId":"adfree.yearly","purchaseTime":1765800000000,"purchaseState":0,"purchaseToken":"token-1","autoRenewing":true,"acknowledged":false}""",
            "signature"
        )
        // Calls the listener directly with an OK result, as the billing library does after a
        // purchase.
        repository.purchasesListener.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), listOf(purchase))
        // The dialog and the list update separately, so the test waits until both show the
        // purchase.
        waitUntil { dialog.plan(R.id.subscriptions_adfree_yearly).hintShown() && adRows(list) == 0 }

        assertTrue(dialog.text(R.id.subscriptions_message).startsWith("Your ad-free subscription is active."))
        assertFalse(dialog.plan(R.id.subscriptions_pro_monthly).hintShown())
        // Removing the ads leaves the station rows in the list.
        assertTrue(list.adapter!!.itemCount > 0)

        val unsubscribe = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Unsubscribe", unsubscribe.text.toString())
        unsubscribe.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val page = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        // Unsubscribe opens an ACTION_VIEW page whose sku query parameter names the bought
        // product.
        assertEquals("adfree.yearly", page.data!!.getQueryParameter("sku"))
    }

    @Test
    fun aPlanAddedCheckedIsTheGroupsSelectionUntilAnotherIsChecked() {
        val activity = launch()
        // The group is built outside the dialog, and its first button is checked before it is
        // added.
        val group = MultilinesRadioGroup(activity, null)
        val first = MultilinesRadioButton(activity, null).apply { isChecked = true }
        val second = MultilinesRadioButton(activity, null)
        group.addView(first)
        group.addView(second)
        // A button that is added already checked becomes the group's selection.
        assertEquals(first.id, group.checkedRadioButtonId)

        // Clicking the second button moves the selection and unchecks the first.
        second.performClick()
        assertEquals(second.id, group.checkedRadioButtonId)
        assertFalse(first.isChecked)
    }

    private fun stationsList(activity: MainActivity): RecyclerView {
        shadowOf(Looper.getMainLooper()).idle()
        // The list sits under MainFragment, then StationsFragment, then StationsListFragment, each
        // found by its tag in its parent's child manager.
        val main = activity.supportFragmentManager.findFragmentByTag("MainFragment")!!
        val stations: Fragment = main.childFragmentManager.findFragmentByTag("StationsFragment")!!
        val list: Fragment = stations.childFragmentManager.findFragmentByTag("StationsListFragment")!!
        return list.requireView().findViewById<RecyclerView>(android.R.id.list)!!
    }

    /** The ads and the ad-removal card (view types 2 and 3) in the list. */
    private fun adRows(list: RecyclerView): Int {
        val adapter = list.adapter!!
        // Counts the positions whose view type is 2 or 3 across the adapter's current items.
        return (0 until adapter.itemCount).count { adapter.getItemViewType(it) == 2 || adapter.getItemViewType(it) == 3 }
    }
}
