package sync;

import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.internal.Segment;

import java.util.concurrent.atomic.AtomicReferenceArray;

final class SemaphoreSegment extends Segment<SemaphoreSegment> {
    /**
     * Sized by SEGMENT_SIZE, the same value getNumberOfSlots() returns, so indices below
     * getNumberOfSlots() stay in range.
     */
    private final AtomicReferenceArray slots = new AtomicReferenceArray(SemaphoreKt.SEGMENT_SIZE);

    public SemaphoreSegment(long id, SemaphoreSegment prev, int pointers) {
        super(id, prev, pointers);
    }

    @Override
    public int getNumberOfSlots() {
        return SemaphoreKt.SEGMENT_SIZE;
    }

    /**
     * Overwrites the slot with the CANCELLED value before onSlotCleaned() runs. cause and context
     * are not used.
     */
    @Override
    public void onCancellation(int index, Throwable cause, CoroutineContext context) {
        getSlots().set(index, SemaphoreKt.CANCELLED);
        onSlotCleaned();
    }

    public final AtomicReferenceArray getSlots() {
        return this.slots;
    }

    @Override
    public String toString() {
        return "SemaphoreSegment[id=" + this.id + ", hashCode=" + hashCode() + ']';
    }
}
