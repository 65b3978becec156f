package app.coroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

suspend fun <R> runScoped(block: suspend CoroutineScope.() -> R) =
        coroutineScope { block() }

// Each collection runs the block in its own scope, handing it the collector.
fun <R> scopedFlow(block: suspend CoroutineScope.(FlowCollector<R>) -> Unit): Flow<R> =
        object : Flow<R> {
                // collect returns only once every coroutine the block launched has finished; a
                // child's failure cancels the others.
                override suspend fun collect(collector: FlowCollector<R>) = runScoped { block(collector) }
        }
