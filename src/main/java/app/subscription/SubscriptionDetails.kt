package app.subscription

/** A subscription product as offered to the user: its id, formatted price and ISO 8601 billing period (e.g. P1M). */
data class SubscriptionDetails(
    val productId: String,
    val price: String,
    val billingPeriod: String
)
