/*
 * Exposes an enum's constants array as an immutable list whose lookups use each constant's ordinal
 * instead of scanning.
 */
package app.enums;

import java.io.Serializable;

import kotlin.collections.AbstractList;
import kotlin.collections.ArraysKt;
import kotlin.enums.EnumEntries;
import kotlin.jvm.internal.Intrinsics;

final class EnumEntriesList<T extends Enum<T>> extends AbstractList<T> implements EnumEntries<T>, Serializable {
    /**
     * The caller's array, stored without copying; lookups assume position i holds the constant
     * whose ordinal is i.
     */
    private final T[] entries;

    public EnumEntriesList(T[] entries) {
        Intrinsics.checkNotNullParameter(entries, "entries");
        this.entries = entries;

    }

    @Override
    @SuppressWarnings("unchecked")
    public final boolean contains(Object element) {
        // Non-enum values, including null, are rejected here before the unchecked cast.
        return !(element instanceof Enum) ? false : containsEntry((T) element);
    }

    @Override
    public int getSize() {
        return entries.length;
    }

    public boolean containsEntry(T element) {
        Intrinsics.checkNotNullParameter(element, "element");
        // getOrNull yields null for an out-of-range ordinal, and the identity check rejects a
        // constant of another enum type: with entries A, B, C, an element of ordinal 1 matches
        // only if it is B itself.
        T entry = ArraysKt.getOrNull(entries, element.ordinal());

        return entry == element;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final int indexOf(Object element) {
        return !(element instanceof Enum) ? -1 : indexOfEntry((T) element);
    }

    @Override
    public T get(int index) {
        Companion.checkElementIndex$kotlin_stdlib(index, entries.length);
        return entries[index];
    }

    @Override
    @SuppressWarnings("unchecked")
    public final int lastIndexOf(Object element) {
        return !(element instanceof Enum) ? -1 : lastIndexOfEntry((T) element);
    }

    public int indexOfEntry(T element) {
        Intrinsics.checkNotNullParameter(element, "element");

        int ordinal = element.ordinal();

        return ArraysKt.getOrNull(entries, ordinal) == element ? ordinal : -1;
    }

    public int lastIndexOfEntry(T element) {
        Intrinsics.checkNotNullParameter(element, "element");

        // Each constant appears once, so the last index is the first one.
        return indexOf(element);
    }
}
