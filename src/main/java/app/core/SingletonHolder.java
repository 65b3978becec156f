/*
 * Lazily builds one instance from a one-argument factory, using double-checked locking. The
 * volatile field lets the fast path see a fully published instance without taking the lock. After
 * the first build the factory is dropped, and the argument passed on any later call is ignored.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;

public class SingletonHolder<T, A> {

    private volatile T value;

    private Function1<? super A, ? extends T> creator;

    public SingletonHolder(final Function1<? super A, ? extends T> creator) {
        Intrinsics.checkNotNullParameter(creator, "creator");
        this.creator = creator;
    }

    /**
     * The unlocked read serves the common case; the read is repeated under the lock because
     * another thread may have built the instance between the two reads.
     */
    public final T getOrCreate(final A arg) {
        T instance = this.value;
        if(instance != null) {
            return instance;
        }

        synchronized(this) {
            instance = this.value;
            if(instance == null) {
                Function1<? super A, ? extends T> creator = this.creator;
                Intrinsics.checkNotNull(creator);
                instance = creator.invoke(arg);
                this.value = instance;
                this.creator = null;
            }
        }

        return instance;
    }
}
