package di

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

sealed class DependencyDelegate {
    /** Reads its dependency from the holder's module on first use, and keeps it. */
    class Required<T, R>(
        private val holder: DependencyHolder<T>,
        private val getter: T.() -> R,
    ) : DependencyDelegate(), ReadOnlyProperty<Any?, R> {
        private var value: Any? = Unset

        @Suppress("UNCHECKED_CAST")
        override fun getValue(thisRef: Any?, property: KProperty<*>): R {
            if (value === Unset) value = DependencyDelegates.moduleOf(holder, property.name).getter()
            return value as R
        }
    }

    private object Unset
}
