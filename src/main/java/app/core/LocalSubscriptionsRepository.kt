/*
 * Wraps the Play Billing client to read, buy and price two subscription products, "pro.monthly"
 * and "adfree.yearly". onStart builds one client and starts its connection, and setupListener
 * completes the scope job when setup finishes. Each query and the purchase flow first waits on
 * that job through waitForServiceConnection. Owned purchases are mapped to a UserSubscription, and
 * product details supply the offer token for the purchase flow and the price shown as
 * SubscriptionDetails. Purchases pushed by the library are recorded, acknowledged and then
 * reported to listeners; onStop drops the client, so onStart must run again before any further
 * store call.
 */
package app.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.exception.BillingException
import app.station.UserSubscription
import app.subscription.SubscriptionDetails
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeoutOrNull
import timber.log.Timber
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class LocalSubscriptionsRepository : SubscriptionsRepository {
    /**
     * Callbacks run after each acknowledgement of a purchase received through purchasesListener
     * answers, whatever its result.
     */
    override val listeners = ArrayList<Function0<Unit>>()

    // Completed once the billing client is connected
    private var scope: CompletableJob = Job()

    /**
     * No check of the store is made here; a missing connection shows up only when a call waits in
     * waitForServiceConnection.
     */
    override fun isAvailable(): Boolean {
        return true
    }

    override suspend fun getUserSubscription(): UserSubscription {
        Timber.i("getUserSubscription")

        // The two lookups run one after the other, and each waits for the connection and queries
        // the store separately.
        val adFreeYearlyPurchase = getAdFreeYearlyPurchase()
        val proMonthlyPurchase = getProMonthlyPurchase()

        Timber.d("\tadFreeYearlyPurchase = $adFreeYearlyPurchase")
        Timber.d("\tproMonthlyPurchase   = $proMonthlyPurchase")

        // An auto-renewing purchase wins. If both exist and only pro.monthly renews, pro.monthly
        // is picked; if neither renews, adfree.yearly wins because it is first in the list.
        val purchase = listOfNotNull(adFreeYearlyPurchase, proMonthlyPurchase)
            .let {
                it.find { p -> p.isAutoRenewing }
                    ?: it.firstOrNull()
            }

        // Only the purchase's first product id decides the type; a null purchase or an unknown id
        // gives None.
        return when (purchase?.products?.first()) {
            "pro.monthly" -> UserSubscription.ProMonthly(purchase)
            "adfree.yearly" -> UserSubscription.AdFreeYearly(purchase)
            else -> UserSubscription.None
        }
    }

    override fun unsubscribeFrom(context: Context, subscriptionDetails: SubscriptionDetails) {
        Timber.i("unsubscribeFrom $subscriptionDetails")

        // Opens the store's subscription management page for this product and app as a plain VIEW
        // intent; no billing connection is needed.
        var uri = Uri.parse("https://play.google.com/store/account/subscriptions")
        uri = uri.buildUpon()
            .appendQueryParameter("sku", subscriptionDetails.productId)
            .appendQueryParameter("package", context.packageName)
            .build()

        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    override suspend fun subscribeTo(activity: Activity, subscriptionDetails: SubscriptionDetails) {
        Timber.i("subscribeTo $subscriptionDetails")

        // Any TimeoutException from the wait or BillingException from the lookup propagates to the
        // caller, and no flow is launched.
        val client = waitForServiceConnection()
        val skuDetails = getProductDetails(subscriptionDetails.productId)

        // Only the first offer of the product is used
        val offerToken = skuDetails.subscriptionOfferDetails!!
            .first()
            .offerToken

        val productDetailsParamsList = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(skuDetails)
                .setOfferToken(offerToken)
                .build()
        )

        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .build()

        // The call returns once the flow is launched; the outcome of the purchase arrives later
        // through purchasesListener.
        client.launchBillingFlow(activity, billingFlowParams)
    }

    override suspend fun getProMonthlyDetails(): SubscriptionDetails {
        Timber.i("getProMonthlyDetails")
        val proMonthly = getProductDetails("pro.monthly")
        return proMonthly.toSubscriptionDetails()
    }

    /**
     * onStart and onStop share the instance lock, so building and tearing down the client cannot
     * interleave.
     */
    @Synchronized
    override fun onStart(context: Context) {
        Timber.i("onStart")

        var client = billingClient
        if (client == null) {
            // A fresh job is created with each new client, so waits after a restart wait on the
            // new connection rather than the old, completed one.
            scope = Job()
            client = BillingClient
                .newBuilder(context.applicationContext)
                .enablePendingPurchases()
                .setListener(purchasesListener)
                .build()
                .also { billingClient = it }

            Timber.v("> billingClient startConnection")
            client.startConnection(setupListener)
        }
        // On a repeated onStart with a connected client, this wakes any waiters at once;
        // completing a job that is already complete has no effect.
        if (client.isReady) {
            Timber.v("> billingClient ready")
            scope.complete()
        } else {
            Timber.v("> billingClient already connecting")
        }
    }

    override suspend fun getAdFreeYearlyDetails(): SubscriptionDetails {
        Timber.i("getAdFreeYearlyDetails")
        val adFreeYearly = getProductDetails("adfree.yearly")
        return adFreeYearly.toSubscriptionDetails()
    }

    @Synchronized
    override fun onStop() {
        Timber.i("onStop")
        billingClient?.endConnection()
        // Clearing the field makes the next onStart build and connect a new client.
        billingClient = null
        receivedPurchases.clear()
    }

    suspend fun getAdFreeYearlyPurchase(): Purchase? {
        Timber.i("getAdFreeYearlyPurchase")
        return getPurchase("adfree.yearly")
    }

    private suspend fun getProductDetails(productId: String): ProductDetails {
        Timber.i("getProductDetails $productId")

        val client = waitForServiceConnection()

        // Asks for exactly one product of the "subs" type.
        val productList = listOf(
            QueryProductDetailsParams.Product.newBuilder()
                .setProductType("subs")
                .setProductId(productId)
                .build()
        )

        val queryProductDetailsParams = QueryProductDetailsParams
            .newBuilder()
            .setProductList(productList)
            .build()

        // Uses the library's suspending extension, whose result destructures into the
        // BillingResult and a nullable details list.
        val (billingResult, productDetailsList) = client.queryProductDetails(queryProductDetailsParams)
        Timber.d("> $billingResult")
        Timber.d("> $productDetailsList")
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            throw BillingException(billingResult)
        }

        // The list is searched by id, so an OK answer that lacks the product still throws, with
        // its id in the message.
        return productDetailsList?.find { it.productId == productId }
            ?: throw BillingException("Sku not found : $productId")
    }

    suspend fun getProMonthlyPurchase(): Purchase? {
        Timber.i("getProMonthlyPurchase")
        return getPurchase("pro.monthly")
    }

    private suspend fun getPurchase(productId: String): Purchase? {

        // A connection timeout gives a purchase received for the product, or null, which
        // getUserSubscription turns into None. A non-OK query result still throws.
        val client = try {
            waitForServiceConnection()
        } catch (e: TimeoutException) {
            Timber.w("getPurchase error", e)
            FirebaseCrashlytics.getInstance().recordException(e)
            return receivedPurchases.find { it.products.contains(productId) }
        }

        // The query returns all of the user's subscriptions; filtering by product happens in the
        // loop below.
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build()

        val (result, purchases) = client.queryPurchasesAsync(params)
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            throw IllegalStateException("${result.responseCode} : ${result.debugMessage}")
        }

        // Returns the first PURCHASED entry that contains the product; PENDING entries are
        // skipped, and no match gives null.
        for (purchase in purchases) {
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&
                purchase.products.contains(productId)
            ) {
                return purchase
            }
        }

        return null
    }

    /**
     * Setup completes the job whatever its response code, so waiters always wake and
     * waitForServiceConnection decides by isReady.
     */
    private val setupListener = object : BillingClientStateListener {
        override fun onBillingSetupFinished(billingResult: BillingResult) {
            Timber.i("onBillingSetupFinished ${billingResult.responseCode}:${billingResult.debugMessage}")
            scope.complete()
        }

        // Only logs: the job stays complete, so later waits return at once and then depend on
        // isReady alone.
        override fun onBillingServiceDisconnected() {
            Timber.w("onBillingServiceDisconnected")
        }
    }

    /**
     * Non-null only between onStart and onStop.
     */
    private var billingClient: BillingClient? = null

    /**
     * The PURCHASED purchases the billing library handed to purchasesListener, kept until onStop;
     * getPurchase falls back on them while the store can't be queried.
     */
    private val receivedPurchases = ArrayList<Purchase>()

    /**
     * Results that are not OK, such as a cancelled flow, or a null list are dropped without
     * notifying listeners.
     */
    val purchasesListener = PurchasesUpdatedListener { billingResult, purchases ->
        Timber.i("onPurchasesUpdatedListener ${billingResult.responseCode}")
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                handlePurchase(purchase)
            }
        }
    }

    private fun handlePurchase(purchase: Purchase) {
        Timber.i("handlePurchase $purchase")

        // Pending purchases are neither recorded nor acknowledged, so they never reach the
        // fallback list.
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            Timber.i("handlePurchase not purchased ${purchase.purchaseState}")
            return
        }
        receivedPurchases.add(purchase)

        val consumeParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()

        // Listeners are notified once the acknowledgement answers: when it fails (no store), the
        // purchase still counts through receivedPurchases.
        billingClient!!.acknowledgePurchase(consumeParams) { billingResult ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                Timber.i("handlePurchase consumed")
                for (listener in listeners) {
                    listener.invoke()
                }
            } else {
                Timber.w("handlePurchase not consumed ${billingResult.responseCode} ${billingResult.debugMessage}")
                for (listener in listeners) {
                    listener.invoke()
                }
            }
        }
    }

    /**
     * Waits up to 10 s (10 000 ms) for the current connection job. join returns Unit on success,
     * so a null result means only that the timeout expired. A setup that finished without
     * connecting (no Play Store: BILLING_UNAVAILABLE) fails the same way: received purchases count.
     */
    private suspend fun waitForServiceConnection(): BillingClient {
        val timeoutMS = TimeUnit.SECONDS.toMillis(10)
        val job = withTimeoutOrNull(timeoutMS) {
            scope.join()
        }

        // A null job means the 10 s passed; a completed job with a client that is not ready means
        // setup finished without connecting.
        if (job == null || !this.billingClient!!.isReady) {
            throw TimeoutException("Can't connect to billing service")
        }

        return this.billingClient!!
    }

    /**
     * Only the first offer and its first pricing phase are read, so if that phase is an
     * introductory one, its price and period are what gets reported.
     */
    private fun ProductDetails.toSubscriptionDetails(): SubscriptionDetails {
        val pricingPhases = subscriptionOfferDetails!!
            .first()
            .pricingPhases
            .pricingPhaseList

        val offer = pricingPhases.first()
        val productId = this.productId
        return SubscriptionDetails(
            productId = productId,
            price = offer.formattedPrice,
            billingPeriod = offer.billingPeriod
        )
    }
}
