package app.core;

public class SingletonHolder<T, A> {

    private volatile T value;

    private kb.l_2<? super A, ? extends T> creator;

    public SingletonHolder(final kb.l_2<? super A, ? extends T> creator) {
        lb.l_2.h(creator, "creator");
        this.creator = creator;
    }

    public final T getOrCreate(final A arg) {
        T instance = this.value;
        if(instance != null) {
            return instance;
        }

        // If the creator throws, value stays null and creator is kept, so the next call retries.
        synchronized(this) {
            instance = this.value;
            if(instance == null) {
                kb.l_2<? super A, ? extends T> creator = this.creator;
                lb.l_2.e(creator);
                instance = creator.h(arg);
                this.value = instance;
                // Dropped after first use so what it captured can be collected. Later args are
                // ignored.
                this.creator = null;
            }
        }

        return instance;
    }
}
