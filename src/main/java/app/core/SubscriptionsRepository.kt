package app.core

import android.app.Activity
import android.content.Context
import app.station.UserSubscription
import timber.log.Timber

/** General methods provided by a subscriptions service. */

interface SubscriptionsRepository {
  // lifecycle
  fun isAvailable(): Boolean
  fun init(context: Context, state: BillingState)
  fun release()

  // state
  suspend fun getUserSubscription(): UserSubscription
  suspend fun getPurchases(): BillingState
  suspend fun getProductDetails(): BillingState
  fun getObservers(): ArrayList<()->Unit>

  // actions
  fun connect(context: Context)
  suspend fun launchPurchase(activity: Activity, state: BillingState)

  // defaults
  // check if user has ad-free or pro subscription
  suspend fun isAdFree(): Boolean {
    Timber.i("isAdFree")
    // Each call fetches the subscription again; no result is cached between calls.
    val subscription = getUserSubscription()
    Timber.v("> userSubscription=$subscription")
    // Pro counts as ad-free too, so either subscription type returns true; every other
    // UserSubscription value returns false.
    return (subscription is UserSubscription.AdFree) || (subscription is UserSubscription.Pro)
  }

  // check if user has pro subscription
  suspend fun isPro(): Boolean {
    Timber.i("isPro")
    val subscription = getUserSubscription()
    Timber.v("> userSubscription=$subscription")
    // Only Pro passes here; an AdFree subscription alone returns false.
    return (subscription is UserSubscription.Pro)
  }
}
