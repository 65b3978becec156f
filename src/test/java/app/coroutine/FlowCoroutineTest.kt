/*
 * Tests that a flow from scopedFlow collects the values emitted by every coroutine launched in its
 * block, including one that emits only after a delay.
 */
package app.coroutine

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.junit.Assert.assertEquals
import org.junit.Test

class FlowCoroutineTest {
    @Test
    fun aScopedFlowCollectsWhatEveryLaunchedChildEmits() = runBlocking {
        // Each child emits while holding this mutex, so the two emits never run at the same time.
        val lock = Mutex()
        val flow = scopedFlow { collector ->
            launch { delay(20); lock.withLock { collector.emit("late") } }
            launch { lock.withLock { collector.emit("early") } }
        }

        // The 20 ms delay puts "late" after "early", and toList holding both shows that the flow
        // ended only after every child had emitted.
        assertEquals(listOf("early", "late"), flow.toList())
    }
}
