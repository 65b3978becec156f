/*
 * Tests where a continuation's result lands when it is resumed through DispatchedContinuation or
 * DispatchedTask. With a real dispatcher it lands on that dispatcher's thread. With
 * Dispatchers.Unconfined it lands on the calling thread. A task resumed in undispatched mode also
 * runs on the calling thread and delivers the task's own state. Each resumption records its thread
 * name and result in landed.
 */
package dispatch

import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import org.junit.Assert.assertEquals
import org.junit.Test

class DispatchedTaskTest {
    private val landed = LinkedBlockingQueue<Pair<String, Result<String>>>()
    private val continuation = Continuation<String>(EmptyCoroutineContext) { landed.put(Thread.currentThread().name to it) }

    @Test
    fun aResumedTaskLandsOnItsDispatcherOrInPlace() {
        val dispatcher = Executors.newSingleThreadExecutor { Thread(it, "dispatcher") }.asCoroutineDispatcher()
        val here = Thread.currentThread().name

        DispatchedContinuation(dispatcher, continuation).resumeWith(Result.success("dispatched"))
        // The result arrives on the dispatcher thread, so the poll waits up to 5 seconds.
        assertEquals("dispatcher" to Result.success("dispatched"), landed.poll(5, TimeUnit.SECONDS))

        val failure = IllegalStateException("failed")
        DispatchedContinuation(Dispatchers.Unconfined, continuation).resumeWith(Result.failure(failure))
        // Unconfined resumes before resumeWith returns, so a plain poll already finds the result,
        // on this thread.
        assertEquals(here to Result.failure<String>(failure), landed.poll())

        val task = object : DispatchedTask<String>(MODE_CANCELLABLE) {
            override val delegate = DispatchedContinuation(dispatcher, continuation)
            override fun takeState() = "undispatched"
        }
        // The delegate has a real dispatcher, yet MODE_UNDISPATCHED runs the task on this thread
        // and delivers takeState's value.
        task.resume(MODE_UNDISPATCHED)
        assertEquals(here to Result.success("undispatched"), landed.poll())
        dispatcher.close()
    }
}
