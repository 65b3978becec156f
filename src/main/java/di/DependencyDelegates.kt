package di

import java.util.Collections
import java.util.WeakHashMap

/**
 * Keeps the module handed to each holder, and makes the delegates that read from it.
 */
object DependencyDelegates {
    /** The module of each holder; a holder that is gone takes its entry with it. */
    private val modules: MutableMap<DependencyHolder<*>, Any?> = Collections.synchronizedMap(WeakHashMap())

    /** Hands the module to the holder; its delegates read from it from then on. */
    @JvmStatic
    fun <T> inject(holder: DependencyHolder<T>, module: T) {
        modules[holder] = module
    }

    /** A delegate that reads one dependency from the holder's module on first use, and keeps it. */
    @JvmStatic
    fun <T, R> required(holder: DependencyHolder<T>, getter: T.() -> R): DependencyDelegate.Required<T, R> =
        DependencyDelegate.Required(holder, getter)

    @Suppress("UNCHECKED_CAST")
    internal fun <T> moduleOf(holder: DependencyHolder<T>, name: String): T {
        check(modules.containsKey(holder)) { "$name: no module was injected into $holder" }
        return modules[holder] as T
    }
}

/** [DependencyDelegates.inject] on this holder. */
fun <T> DependencyHolder<T>.inject(module: T) = DependencyDelegates.inject(this, module)

/** [DependencyDelegates.required] on this holder. */
fun <T, R> DependencyHolder<T>.required(getter: T.() -> R) = DependencyDelegates.required(this, getter)
