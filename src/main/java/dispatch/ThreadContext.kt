package dispatch

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlinx.coroutines.ThreadContextElement

/**
 * What updateThreadContext gives when the context has no thread context element.
 */
@JvmField
val NO_THREAD_ELEMENTS = Any()

fun threadContextElements(context: CoroutineContext): Int =
    context.fold(0) { count, element -> if (element is ThreadContextElement<*>) count + 1 else count }

/**
 * Installs each thread context element of [context] on the calling thread and returns what
 * restoreThreadContext needs to put the previous values back.
 */
@Suppress("UNCHECKED_CAST")
fun updateThreadContext(context: CoroutineContext, countOrElement: Any?): Any? {
    if (countOrElement == 0) return NO_THREAD_ELEMENTS
    return context.fold(ArrayList<Pair<ThreadContextElement<Any?>, Any?>>()) { states, element ->
        if (element is ThreadContextElement<*>) {
            val installed = element as ThreadContextElement<Any?>
            states.add(installed to installed.updateThreadContext(context))
        }
        states
    }
}

@Suppress("UNCHECKED_CAST")
fun restoreThreadContext(context: CoroutineContext, oldState: Any?) {
    if (oldState === NO_THREAD_ELEMENTS) return
    (oldState as List<Pair<ThreadContextElement<Any?>, Any?>>).asReversed()
        .forEach { (element, previous) -> element.restoreThreadContext(context, previous) }
}

/**
 * A caller of an undispatched resumption that keeps the thread context installed for it and
 * puts the previous one back itself when it completes.
 */
interface UndispatchedCompletion {
    fun saveThreadContext(context: CoroutineContext, oldValue: Any?)

    /**
     * Returns whether the resumption should still restore the previous thread context itself.
     */
    fun clearThreadContext(): Boolean
}

/**
 * Hands the previous thread context to the nearest caller frame that keeps it, and returns that
 * frame, or null when none does.
 */
fun Continuation<*>.updateUndispatchedCompletion(context: CoroutineContext, oldValue: Any?): UndispatchedCompletion? {
    var frame = this as? CoroutineStackFrame
    while (frame != null) {
        if (frame is UndispatchedCompletion) return frame.also { it.saveThreadContext(context, oldValue) }
        frame = frame.callerFrame
    }
    return null
}
