package sync;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface Mutex {
    boolean isLocked();

    Object lock(Object obj, Continuation<? super Unit> continuation);

    void unlock(Object obj);

    public final class MutexDefaultImpls {
        /**
         * Bit 0 of i means obj was omitted, so it is replaced by null. Any non-null obj2 is
         * rejected.
         */
        public static void unlock(Mutex mutex, Object obj, int i, Object obj2) {
            if (obj2 != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: unlock");
            }
            if ((i & 1) != 0) {
                obj = null;
            }
            mutex.unlock(obj);
        }
    }
}
