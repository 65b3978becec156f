/*
 * Turns a suspend lambda with a receiver into a coroutine continuation that has not started yet.
 * The lambda only starts running when that continuation is first resumed. The caller's completion
 * is first reported through ContinuationProbes, and the continuation that call returns becomes the
 * new coroutine's completion. If the lambda is a CreatableContinuation, its own create builds the
 * continuation. Otherwise an anonymous state machine wraps the lambda and calls it as a Function2,
 * passing itself as the continuation. intercepted() complements this by applying interception only
 * to InterceptableContinuation instances.
 */
package coroutines

import continuations.ContinuationProbes
import continuations.CreatableContinuation
import continuations.InterceptableContinuation
import continuations.RestrictedContinuation
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext

@Suppress("UNCHECKED_CAST")
fun <R, T> (suspend R.() -> T).createCoroutineUnintercepted(receiver: R, completion: Continuation<T>): Continuation<Unit> {
    val probeCompletion = ContinuationProbes.probeCoroutineCreated(completion)
    return if (this is CreatableContinuation) {
        create(receiver, probeCompletion)
    } else {
        val context = probeCompletion.context
        // This identity check against EmptyCoroutineContext decides the wrapper type. An empty
        // context gets a RestrictedContinuation, which takes no context. Any other context is
        // handed to InterceptableContinuation.
        if (context === EmptyCoroutineContext)
            object : RestrictedContinuation(probeCompletion as Continuation<Any?>) {
                // 0: not started, 1: started, 2: completed
                private var label = 0

                override fun invokeSuspend(result: Result<Any?>): Any? =
                    when (label) {
                        // On the first resume, label becomes 1 before the body runs, so the next
                        // resume takes branch 1. getOrThrow rethrows a failed start result before
                        // the lambda is called. The lambda's return value, which may be a
                        // suspension marker, is returned directly.
                        0 -> {
                            label = 1
                            result.getOrThrow()
                            (this@createCoroutineUnintercepted as Function2<R, Continuation<T>, Any?>).invoke(receiver, this)
                        }
                        // This branch is reached only when the body suspended and was later
                        // resumed. It returns the resumed result, and label 2 makes any further
                        // resume throw.
                        1 -> {
                            label = 2
                            result.getOrThrow()
                        }
                        else -> throw IllegalStateException("This coroutine had already completed")
                    }
            }
        else
            object : InterceptableContinuation(probeCompletion as Continuation<Any?>, context) {
                // 0: not started, 1: started, 2: completed
                private var label = 0

                override fun invokeSuspend(result: Result<Any?>): Any? =
                    when (label) {
                        // This has the same three-state protocol as the restricted variant.
                        0 -> {
                            label = 1
                            result.getOrThrow()
                            (this@createCoroutineUnintercepted as Function2<R, Continuation<T>, Any?>).invoke(receiver, this)
                        }
                        1 -> {
                            label = 2
                            result.getOrThrow()
                        }
                        else -> throw IllegalStateException("This coroutine had already completed")
                    }
            }
    }
}

@Suppress("UNCHECKED_CAST")
fun <T> Continuation<T>.intercepted(): Continuation<T> =
    ((this as? InterceptableContinuation)?.intercepted() ?: this) as Continuation<T>
