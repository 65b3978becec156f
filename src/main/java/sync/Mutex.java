package sync;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface Mutex {
    boolean isLocked();

    Object lock(Object owner, Continuation<? super Unit> continuation);

    void unlock(Object owner);

    public final class MutexDefaultImpls {
        /**
         * Bit 0 of mask means owner was omitted, so it is replaced by null. Any non-null handler is
         * rejected.
         */
        public static void unlock(Mutex mutex, Object owner, int mask, Object handler) {
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: unlock");
            }
            if ((mask & 1) != 0) {
                owner = null;
            }
            mutex.unlock(owner);
        }
    }
}
