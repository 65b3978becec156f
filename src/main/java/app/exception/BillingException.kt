package app.exception

import com.android.billingclient.api.BillingResult

/** A billing request the Play billing service refused or answered without the expected product. */
class BillingException(message: String) : Exception(message) {

    /** Carries the refused request's response code and debug message. */
    constructor(billingResult: BillingResult) : this("${billingResult.responseCode} : ${billingResult.debugMessage}")
}
