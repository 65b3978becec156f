/*
 * Stores the two price-change notification flags in a BitSet, set up from an int and changed one
 * bit at a time by the setters. getValue turns the bits back into an int, and that int is what
 * toString shows and what is written to a Parcel, so a round trip through a parcel keeps the
 * current flags.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.BitSet;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.ArraysKt;

/**
 * Notification type flags kept as bits: bit 0 for price increases, bit 1 for price decreases.
 */
public final class NotificationTypes implements Parcelable {

    /**
     * Only seeds the BitSet in the constructor; the setters change bits and never this field, so
     * the current state is read through getValue and not here.
     */
    private int flags;

    private final BitSet bits;

    private final void setFlag(final int flag, final boolean value) {
        if(value) {
            this.bits.set(flag);
        }
        else {
            this.bits.clear(flag);
        }
    }

    /**
     * toLongArray returns an empty array when no bit is set, so getOrNull gives null and the
     * result is 0. With both flags on, the first word is 3 and the cast returns 3.
     */
    public final int getValue() {
        long[] words = this.bits.toLongArray();
        Intrinsics.checkNotNullExpressionValue(words, "toLongArray(...)");
        Long firstWord = ArraysKt.getOrNull(words, 0);
        return firstWord != null ? (int) firstWord.longValue() : 0;
    }

    public final boolean isPriceDecrease() {
        return this.bits.get(1);
    }

    public final boolean isPriceIncrease() {
        return this.bits.get(0);
    }

    public final void setPriceDecrease(final boolean value) {
        this.setFlag(1, value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Companion factory = new Companion();

    public static final Parcelable.Creator<NotificationTypes> CREATOR = new NotificationTypesCreator();

    public final void setPriceIncrease(final boolean value) {
        this.setFlag(0, value);
    }

    public static final class Companion {
        public final NotificationTypes createAll() {
            // 3 sets bits 0 and 1, so both price increases and price decreases are on.
            return new NotificationTypes(3);
        }

        private Companion() {
            super();
        }
    }

    /**
     * The int is widened to a long before BitSet.valueOf. A negative int sign-extends and sets
     * high bits, but getValue casts back to int and keeps only the low 32 bits, so the value comes
     * back unchanged.
     */
    public NotificationTypes(final int flags) {
        super();
        this.flags = flags;
        long[] longs = new long[]{((long) this.flags)};
        this.bits = BitSet.valueOf(longs);
    }

    public NotificationTypes() {
        // Starts with no type set.
        this(0);
    }

    @Override
    public String toString() {
        return String.valueOf(this.getValue());
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        Intrinsics.checkNotNullParameter(out, "out");
        // Writes the current flags. NotificationTypesCreator reads exactly
        // one int back.
        out.writeInt(this.getValue());
    }

    public static final class NotificationTypesCreator implements Creator<NotificationTypes> {
        @Override
        public final NotificationTypes createFromParcel(final Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            return new NotificationTypes(parcel.readInt());
        }

        @Override
        public final NotificationTypes[] newArray(final int size) {
            return new NotificationTypes[size];
        }
    }
}
