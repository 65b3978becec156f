package sync;

/**
 * The semaphore's constants that its segments use.
 */
final class SemaphoreKt {
    /**
     * Slots per segment; the system property kotlinx.coroutines.semaphore.segmentSize sets it, as
     * for kotlinx.coroutines' own semaphore.
     */
    static final int SEGMENT_SIZE = Integer.getInteger("kotlinx.coroutines.semaphore.segmentSize", 16);

    /**
     * Marks a slot whose waiter was cancelled.
     */
    static final Object CANCELLED = new Object() {
        @Override
        public String toString() {
            return "CANCELLED";
        }
    };

    private SemaphoreKt() {
    }
}
