/*
 * Text field that turns edits into debounced search queries for a QueryListener. Each edit's
 * trimmed text goes into queryFlow. A producer coroutine on the main thread collects it, waits
 * until no new text arrives for debounceTime milliseconds, then posts the last query to the
 * listener at the front of the view's message queue. Emptied text skips the delay: it is
 * dispatched at once and the producer is replaced, so any still-pending query is dropped.
 * setTextSilent changes the text without producing a query.
 */
package fr.sylelin.android.search.view

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import logging.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.onEach
import kotlin.coroutines.CoroutineContext

class DebounceEditText(context: Context, attributeSet: AttributeSet?) :
    AppCompatEditText(context, attributeSet),
    CoroutineScope {

    /**
     * Launches a collector in this view's scope. debounce passes on only the latest value once
     * timeMillis have gone by with no new one, so typing "a", "ab", "abc" within 450 ms yields one
     * query "abc", 450 ms after the last key.
     */
    private fun createProducer(timeMillis: Long): Job {
        return launch {
            // Not ready while typing, ready again once the input settled for timeMillis
            queryFlow
                .onEach { ready = false }
                .debounce(timeoutMillis = timeMillis)
                .collect {
                    ready = true
                    it?.let { query ->
                        dispatchQuery(query)
                    }
                }
        }
    }

    private fun dispatchQuery(query: String) {
        Logger.instance.debug("dispatchQuery '$query'")
        // Posting at the front of the queue runs the listener before other pending messages. When
        // the view has no handler, the query is not delivered.
        handler?.postAtFrontOfQueue { onQueryListener?.onQuery(query) }
    }

    interface QueryListener {
        fun onQuery(query: String)
    }

    private val job = SupervisorJob()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * With one extra buffer slot and DROP_OLDEST, tryEmit never suspends or fails. If the
     * collector lags, only the newest text is kept.
     */
    private val queryFlow = MutableSharedFlow<String>(replay = 0, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    var debounceTime: Long = 450L
        set(value) {
            field = value
            // A new producer is needed because the debounce timeout is fixed when the flow chain
            // is built.
            replaceProducer(timeMillis = value)
        }

    /**
     * Declared after job and queryFlow because property initializers run in order and launch reads
     * coroutineContext. In the layout editor no coroutine is started.
     */
    private var producerJob: Job = if (isInEditMode) Job() else createProducer(timeMillis = debounceTime)
    private var ready: Boolean = true
    var onQueryListener: QueryListener? = null

    private val textWatcher: DebounceTextWatcher = DebounceTextWatcher()

    init {
        addTextChangedListener(textWatcher)
    }

    override fun onCheckIsTextEditor(): Boolean {
        return true
    }

    fun setTextSilent(text: CharSequence) {
        // Detaching the watcher keeps text set in code from reaching the flow or the listener.
        removeTextChangedListener(textWatcher)

// Set text.
        setText(text)

// Listen text changes back.
        addTextChangedListener(textWatcher)
    }

    private fun replaceProducer(timeMillis: Long) {
        producerJob.cancel()
        producerJob = createProducer(timeMillis = timeMillis)
    }

    private inner class DebounceTextWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            s?.let { editable ->
                val query = editable.toString().trim()
                Logger.instance.info("afterTextChanged '$query'")
                // Whitespace-only text trims to empty, so "  " also takes this branch.
                if (query.isEmpty()) {
// If empty field, dispatch empty query to listener & cancel current producer
                    dispatchQuery(query)
                    replaceProducer(timeMillis = debounceTime)
                } else {
// Send text change
                    queryFlow.tryEmit(query)
                }
            }
        }
    }
}
