package di

/**
 * A class that takes its dependencies from a module of type [T]: the module is handed in once with
 * [DependencyDelegates.inject], and each dependency is read from it lazily through a
 * [DependencyDelegates.required] delegate.
 */
interface DependencyHolder<T>
