package app.core

import android.app.Activity
import android.content.Context
import app.station.UserSubscription
import app.subscription.SubscriptionDetails
import timber.log.Timber

/** General methods provided by a subscriptions service. */

interface SubscriptionsRepository {
  // lifecycle
  fun isAvailable(): Boolean
  fun onStart(context: Context)
  fun onStop()

  // state
  suspend fun getUserSubscription(): UserSubscription
  suspend fun getProMonthlyDetails(): SubscriptionDetails
  suspend fun getAdFreeYearlyDetails(): SubscriptionDetails
  val listeners: ArrayList<()->Unit>

  // actions
  fun unsubscribeFrom(context: Context, subscriptionDetails: SubscriptionDetails)
  suspend fun subscribeTo(activity: Activity, subscriptionDetails: SubscriptionDetails)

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
