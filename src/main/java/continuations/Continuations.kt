package continuations

import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/**
 * Hooks for a coroutine debugger; with none attached a completion is used as it is.
 */
object ContinuationProbes {
    fun <T> probeCoroutineCreated(completion: Continuation<T>): Continuation<T> = completion
}

/**
 * A coroutine body that builds its own continuation for a receiver and a completion.
 */
interface CreatableContinuation {
    fun create(value: Any?, completion: Continuation<*>): Continuation<Unit>
}

/**
 * Runs [invokeSuspend] on each resumption and hands its outcome to [completion], unless it
 * suspended again.
 */
abstract class BaseContinuation(private val completion: Continuation<Any?>) : Continuation<Any?> {
    protected abstract fun invokeSuspend(result: Result<Any?>): Any?

    protected open fun releaseIntercepted() {}

    final override fun resumeWith(result: Result<Any?>) {
        val outcome = try {
            val value = invokeSuspend(result)
            if (value === COROUTINE_SUSPENDED) return
            Result.success(value)
        } catch (e: Throwable) {
            Result.failure(e)
        }
        releaseIntercepted()
        completion.resumeWith(outcome)
    }
}

/**
 * A continuation for a completion with the empty context: nothing intercepts it.
 */
abstract class RestrictedContinuation(completion: Continuation<Any?>) : BaseContinuation(completion) {
    override val context: CoroutineContext
        get() = EmptyCoroutineContext
}

/**
 * A continuation that the context's [ContinuationInterceptor] wraps once, on the first call to
 * [intercepted], and releases when the continuation completes.
 */
abstract class InterceptableContinuation(
    completion: Continuation<Any?>,
    override val context: CoroutineContext
) : BaseContinuation(completion) {
    private var intercepted: Continuation<Any?>? = null

    fun intercepted(): Continuation<Any?> =
        intercepted ?: (context[ContinuationInterceptor]?.interceptContinuation(this) ?: this).also { intercepted = it }

    override fun releaseIntercepted() {
        val wrapped = intercepted
        if (wrapped != null && wrapped !== this) {
            context[ContinuationInterceptor]!!.releaseInterceptedContinuation(wrapped)
        }
        intercepted = this
    }
}
