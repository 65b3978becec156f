/*
 * Tests createCoroutineUnintercepted and intercepted. A coroutine made from a suspend lambda with
 * a receiver runs only once it is resumed. It suspends and then delivers its final value to its
 * completion continuation. When the completion's context holds a dispatcher, the intercepted
 * coroutine runs on that dispatcher's thread.
 */
package coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.asCoroutineDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class CoroutineIntrinsicsTest {
    @Test
    fun aCreatedCoroutineRunsAndResumesWithItsValue() {
        var later: Continuation<Int>? = null
        // The result is the receiver's length plus the value that later resumes the suspension.
        val body: suspend String.() -> Int = { length + suspendCoroutine<Int> { later = it } }
        var outcome: Result<Int>? = null

        val coroutine = body.createCoroutineUnintercepted("four", Continuation(EmptyCoroutineContext) { outcome = it })
        coroutine.intercepted().resume(Unit)
        // The body is suspended inside suspendCoroutine, so the completion has not been called
        // yet.
        assertNull(outcome)
        later!!.resume(2)
        // "four" has length 4, and adding the 2 it was resumed with gives 6.
        assertEquals(6, outcome!!.getOrThrow())

        // with an interceptor in the completion's context, the intercepted coroutine runs on its thread
        val dispatcher = Executors.newSingleThreadExecutor { Thread(it, "intercepting") }.asCoroutineDispatcher()
        val threads = LinkedBlockingQueue<String>()
        val onThread: suspend Unit.() -> String = { Thread.currentThread().name }
        onThread.createCoroutineUnintercepted(Unit, Continuation(dispatcher) { threads.put(it.getOrThrow()) })
            .intercepted().resume(Unit)
        // The completion runs on the other thread, so the poll waits up to 5 seconds for its
        // result.
        assertEquals("intercepting", threads.poll(5, TimeUnit.SECONDS))
        dispatcher.close()
    }
}
