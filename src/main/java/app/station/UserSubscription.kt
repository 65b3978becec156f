package app.station

import com.android.billingclient.api.Purchase

/** The user's current subscription, read from their Play purchases: none, ad-free or pro. */
sealed class UserSubscription {

    /** No active subscription. */
    data object None : UserSubscription()

    /** Hides the ads. */
    sealed class AdFree : UserSubscription()

    /** Hides the ads and lifts the bookmark, refuel history and widget limits. */
    sealed class Pro : UserSubscription()

    /** The yearly ad-free subscription, from its purchase. */
    data class AdFreeYearly(val purchase: Purchase) : AdFree()

    /** The monthly pro subscription, from its purchase. */
    data class ProMonthly(val purchase: Purchase) : Pro()
}
