package dispatch

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.handleCoroutineException

/**
 * A resumption of [delegate] with the state [takeState] gives: run in place, or handed to a
 * dispatcher, which runs it on its own thread.
 */
abstract class DispatchedTask<in T>(@JvmField var resumeMode: Int) : Runnable {
    abstract val delegate: Continuation<T>

    abstract fun takeState(): Any?

    open fun getExceptionalResult(state: Any?): Throwable? = (state as? CompletedExceptionally)?.cause

    @Suppress("UNCHECKED_CAST")
    open fun <T> getSuccessfulResult(state: Any?): T = state as T

    /**
     * Run by the dispatcher: resumes the continuation inside the dispatched one, with its thread
     * context.
     */
    override fun run() = resumeContinuation(delegate, undispatched = true)

    /**
     * A failure of the resumption machinery itself goes to the context's exception handler.
     */
    @OptIn(InternalCoroutinesApi::class)
    fun handleFatalException(exception: Throwable?, finallyException: Throwable?) {
        val cause = exception ?: finallyException ?: return
        if (exception != null && finallyException != null) exception.addSuppressed(finallyException)
        handleCoroutineException(delegate.context, IllegalStateException("Fatal exception while resuming $this", cause))
    }
}

/**
 * The state of a task that resumes its continuation with a failure.
 */
class CompletedExceptionally(@JvmField val cause: Throwable)

/**
 * A continuation whose resumptions go through [dispatcher]; [continuation] is resumed on the
 * dispatcher's thread.
 */
class DispatchedContinuation<in T>(
    @JvmField val dispatcher: CoroutineDispatcher,
    @JvmField val continuation: Continuation<T>
) : DispatchedTask<T>(MODE_CANCELLABLE), Continuation<T> {
    override val context: CoroutineContext
        get() = continuation.context

    @JvmField
    val countOrElement: Any = threadContextElements(continuation.context)

    private var state: Any? = null

    override val delegate: Continuation<T>
        get() = this

    override fun takeState(): Any? = state

    override fun resumeWith(result: Result<T>) {
        state = result.fold({ it }, { CompletedExceptionally(it) })
        resume(resumeMode)
    }
}
