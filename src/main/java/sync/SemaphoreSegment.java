package sync;

import bb.g_2;

import bc.e0_2;

import sync.e_2;

import java.util.concurrent.atomic.AtomicReferenceArray;

final class SemaphoreSegment extends e0_2<SemaphoreSegment> {
    /**
     * Sized by e_2.f(), the same value n() returns, so indices below n() stay in range.
     */
    private final AtomicReferenceArray slots = new AtomicReferenceArray(e_2.f());

    public SemaphoreSegment(long id, SemaphoreSegment prev, int pointers) {
        super(id, prev, pointers);
    }

    @Override
    public int n() {
        return e_2.f();
    }

    /**
     * Overwrites the slot with the e_2.c() value before p() runs. cause and context are not used.
     */
    @Override
    public void o(int index, Throwable cause, g_2 context) {
        getSlots().set(index, e_2.c());
        p();
    }

    public final AtomicReferenceArray getSlots() {
        return this.slots;
    }

    @Override
    public String toString() {
        return "SemaphoreSegment[id=" + this.q + ", hashCode=" + hashCode() + ']';
    }
}
