/*
 * Resumes a DispatchedTask according to its resume mode. The task can be handed to the delegate's
 * dispatcher, run on the current thread's event loop, or resumed directly. resumeContinuation
 * turns the task's state into a Result. In undispatched mode it also installs the delegate's
 * thread context around resumeWith and restores it afterwards. The mode constants are compared by
 * equality only.
 */
package dispatch

import kotlin.coroutines.Continuation

@PublishedApi
internal fun <T> DispatchedTask<T>.resume(mode: Int) {
    val delegate = this.delegate
    val undispatched = mode == MODE_UNDISPATCHED
    // Go through the dispatcher only when the cancellable flag of both modes agrees
    val dispatcher = if (!undispatched && delegate is DispatchedContinuation<*> && mode.isCancellableMode == resumeMode.isCancellableMode)
        delegate.dispatcher else null
    when {
        dispatcher != null -> {
            val ctx = delegate.context
            // When no dispatch is needed, the task runs through the thread's event loop, not by a
            // direct call, so nested resumes can be queued.
            if (dispatcher.isDispatchNeeded(ctx))
                dispatcher.dispatch(ctx, this)
            else
                resumeInEventLoop()
        }
        else -> resumeContinuation(delegate, undispatched)
    }
}

@PublishedApi
internal val Int.isCancellableMode: Boolean get() = this == MODE_CANCELLABLE || this == MODE_CANCELLABLE_REUSABLE

@PublishedApi
internal val Int.isReusableMode: Boolean get() = this == MODE_CANCELLABLE_REUSABLE

@PublishedApi internal const val MODE_UNDISPATCHED = 4
@PublishedApi internal const val MODE_CANCELLABLE = 1
@PublishedApi internal const val MODE_CANCELLABLE_REUSABLE = 2

internal fun <T> DispatchedTask<T>.resumeContinuation(
    continuation: Continuation<T>,
    undispatched: Boolean
) {
    val state = takeState()
    val exception = getExceptionalResult(state)
    // A present exception takes precedence over any successful value.
    val result: Result<T> = if (exception != null) Result.failure(exception) else Result.success(getSuccessfulResult(state))
    if (undispatched) {
        // Undispatched mode requires a DispatchedContinuation, and resumeInEventLoop passes the
        // delegate with undispatched set to true.
        val delegateWithContext = continuation as DispatchedContinuation<T>
        val delegate = delegateWithContext.continuation
        val countOrElement = delegateWithContext.countOrElement
        val context = delegate.context
        val oldValue = updateThreadContext(context, countOrElement)
        // When nothing was installed, there is no undispatched completion to track.
        val undispatchedCompletion = if (oldValue !== NO_THREAD_ELEMENTS)
            delegate.updateUndispatchedCompletion(context, oldValue) else null
        try {
            delegateWithContext.continuation.resumeWith(result)
        } finally {
            // Restore the thread context unless the undispatched completion keeps it
            if (undispatchedCompletion == null || undispatchedCompletion.clearThreadContext()) {
                restoreThreadContext(context, oldValue)
            }
        }
    } else {
        continuation.resumeWith(result)
    }
}

private fun DispatchedTask<*>.resumeInEventLoop() {
    val eventLoop = ThreadLocalEventLoop.eventLoop
    when {
        eventLoop.isUnconfinedLoopActive -> {
            // When unconfined loop is active -- dispatch continuation for execution to avoid stack-overflow
            eventLoop.dispatchUnconfined(this)
        }
        else -> {
            // The unconfined use count stays raised while the task and the queue run, and the
            // finally block lowers it even after a failure.
            eventLoop.incrementUseCount(unconfined = true)
            try {
                resumeContinuation(delegate, undispatched = true)
                // Drain the unconfined queue
                while (eventLoop.processUnconfinedEvent()) { /* Do nothing */
                }
            } catch (e: Throwable) {
                // Any throwable, including one thrown while draining the queue, goes to
                // handleFatalException with a null context.
                handleFatalException(e, null)
            } finally {
                eventLoop.decrementUseCount(unconfined = true)
            }
        }
    }
}
