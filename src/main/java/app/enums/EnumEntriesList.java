/*
 * Provides a read-only list view over an array of enum constants, with lookups that use each
 * constant's ordinal instead of scanning. A constant counts as present only when the slot at its
 * ordinal holds that same instance. Every lookup taking an Object first rejects non-enum
 * arguments, returning false or -1.
 */
package app.enums;

import I3.f_2;

import U3.l_2;

import java.io.Serializable;

final class EnumEntriesList<T extends Enum<T>> extends I3.b_2<T> implements EnumEntries<T>, Serializable {
    private final T[] entries;

    public EnumEntriesList(T[] entries) {
        l_2.e(entries, "entries");
        this.entries = entries;
    }

    public int indexOfEntry(Enum<?> element) {
        l_2.e(element, "element");
        int ordinal = element.ordinal();
        // Identity check at the ordinal: with entries in declaration order, a constant with
        // ordinal 2 sits at index 2 and 2 is returned; any other constant there yields -1.
        return ((Enum) f_2.p(this.entries, ordinal)) == element ? ordinal : -1;
    }

    public int lastIndexOfEntry(Enum<?> element) {
        l_2.e(element, "element");
        // Delegates to the ordinal lookup, so the last position always equals the first.
        return indexOf(element);
    }

    @Override
    public final boolean contains(Object obj) {
        if (!(obj instanceof Enum)) {
            return false;
        }
        return containsEntry((Enum) obj);
    }

    @Override
    public int e() {
        // Returns the number of entries.
        return this.entries.length;
    }

    @Override
    public final int indexOf(Object obj) {
        if (!(obj instanceof Enum)) {
            return -1;
        }
        return indexOfEntry((Enum) obj);
    }

    @Override
    public final int lastIndexOf(Object obj) {
        if (!(obj instanceof Enum)) {
            return -1;
        }
        return lastIndexOfEntry((Enum) obj);
    }

    public boolean containsEntry(Enum<?> element) {
        l_2.e(element, "element");
        return ((Enum) f_2.p(this.entries, element.ordinal())) == element;
    }

    @Override
    public T get(int index) {
        I3.b_2.m.a(index, this.entries.length);
        // The index is checked against the length before the array is read.
        return this.entries[index];
    }
}
