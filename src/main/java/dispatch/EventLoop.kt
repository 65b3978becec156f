package dispatch

/**
 * The calling thread's queue of resumptions that need no dispatch: the outermost one drains it,
 * so nested ones are queued instead of growing the stack.
 */
class EventLoop {
    private var useCount = 0
    private val unconfinedQueue = ArrayDeque<DispatchedTask<*>>()

    val isUnconfinedLoopActive: Boolean
        get() = useCount > 0

    fun incrementUseCount(unconfined: Boolean) {
        useCount++
    }

    fun decrementUseCount(unconfined: Boolean) {
        useCount--
    }

    fun dispatchUnconfined(task: DispatchedTask<*>) = unconfinedQueue.addLast(task)

    fun processUnconfinedEvent(): Boolean {
        val task = unconfinedQueue.removeFirstOrNull() ?: return false
        task.run()
        return true
    }
}

object ThreadLocalEventLoop {
    private val loops = ThreadLocal.withInitial(::EventLoop)

    val eventLoop: EventLoop
        get() = loops.get()
}
