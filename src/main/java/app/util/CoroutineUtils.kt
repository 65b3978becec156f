/*
 * Bridges background work and Play Billing callbacks into coroutines. execute launches a job in
 * the caller's scope, runs the block off the caller's thread, and then routes the outcome to the
 * success, error and finally callbacks. The two await functions suspend until the BillingClient's
 * async query calls back, then return the BillingResult paired with the delivered list. Jobs from
 * execute carry exceptionHandler in their context.
 */
package app.util

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs block on AppDispatchers.io, then calls the callbacks on the scope's dispatcher (the main
 * thread for the screens and widgets that call it). onFinally follows onSuccess or onError, and
 * cancellation skips every callback.
 */
fun <T> CoroutineScope.execute(
    block: suspend () -> T,
    onSuccess: (T) -> Unit,
    onError: ((Throwable) -> Unit)? = null,
    onFinally: (() -> Unit)? = null
): Job {
    return launch(exceptionHandler) {
        try {
            val result = withContext(AppDispatchers.io) {
                block()
            }
            // onSuccess and onFinally run inside the try, so an exception either of them throws
            // reaches the catch: onError then receives it, and onFinally runs after that.
            onSuccess(result)
            onFinally?.invoke()
        } catch (ex: Throwable) {
            // withContext also throws CancellationException if the job was cancelled while block
            // ran, so a finished block can still end with no callback.
            if (ex !is CancellationException) {
                onError?.invoke(ex)
                onFinally?.invoke()
            }
        }
    }.also {
        it.invokeOnCompletion { }
    }
}

suspend fun awaitProductDetails(
    client: BillingClient,
    params: QueryProductDetailsParams
) : Pair<BillingResult, List<ProductDetails>> {
    // suspendCoroutine does not react to cancellation, so the caller stays suspended until the
    // billing client calls back. The list comes back whatever the result code is, so check the
    // BillingResult first.
    return suspendCoroutine { cont ->
        client.queryProductDetailsAsync(params) { result, details ->
            cont.resume(result to details)
        }
    }
}

suspend fun awaitPurchases(
    client: BillingClient,
    params: QueryPurchasesParams
) : Pair<BillingResult, List<Purchase>> {
    return suspendCoroutine { cont ->
        client.queryPurchasesAsync(params) { result, purchases ->
            cont.resume(result to purchases)
        }
    }
}

// Swallows uncaught exceptions of the launched jobs.
private val exceptionHandler = object: AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
    }
}
