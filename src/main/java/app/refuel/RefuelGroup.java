/*
 * Header items that bucket refuels by week, month or year, each identified by a year plus a week
 * or month number. The abstract base has a private constructor, so the three nested classes are
 * its only subclasses, and it holds four mutable bounds that start at zero and can be set from
 * outside. Ordering and equality use only the period numbers, never the bounds.
 */
package app.refuel;

import kotlin.jvm.internal.Intrinsics;

public abstract class RefuelGroup implements ListItem, Comparable<RefuelGroup> {
    /**
     * left, top, right and bottom are plain mutable state: nothing here reads them except the
     * getters.
     */
    private double left;
    private double top;
    private double right;
    private double bottom;

    private RefuelGroup(double left, double top, double right, double bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public int compareTo(RefuelGroup other) {
        Intrinsics.checkNotNullParameter(other, "other");

        // Only groups of the same kind are ordered, each by its own compare method; any mixed
        // pair, such as a week and a month, compares as 0.
        return this instanceof WeekRefuelGroup && other instanceof WeekRefuelGroup ? ((WeekRefuelGroup) this).compareWeeks((WeekRefuelGroup) other)
                : this instanceof MonthRefuelGroup && other instanceof MonthRefuelGroup ? ((MonthRefuelGroup) this).compareMonths((MonthRefuelGroup) other)
                : this instanceof YearRefuelGroup && other instanceof YearRefuelGroup ? ((YearRefuelGroup) this).compareYears((YearRefuelGroup) other)
                : 0;
    }

    public final double getLeft() {
        return this.left;
    }

    public final double getTop() {
        return this.top;
    }

    public final double getRight() {
        return this.right;
    }

    public final double getBottom() {
        return this.bottom;
    }

    public final void setLeft(double value) {
        this.left = value;
    }

    public final void setTop(double value) {
        this.top = value;
    }

    public final void setRight(double value) {
        this.right = value;
    }

    public final void setBottom(double value) {
        this.bottom = value;
    }

    public static final class MonthRefuelGroup extends RefuelGroup {
        private final int year;
        private final int month;

        public MonthRefuelGroup(int year, int month) {
            super(0, 0, 0, 0);
            this.year = year;
            this.month = month;
        }

        /**
         * Bounds are ignored, so setting them does not change equality or hash and a group stays
         * findable in a hash set.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof MonthRefuelGroup)) {
                return false;
            }

            MonthRefuelGroup that = (MonthRefuelGroup) other;
            if (this.year != that.year) {
                return false;
            }
            return this.month == that.month;
        }

        @Override
        public int hashCode() {
            // With year 10 and month 3 this gives 313; the same fields as equals feed it, so equal
            // groups hash alike.
            return 31 * this.year + this.month;
        }

        public final int compareMonths(MonthRefuelGroup other) {
            Intrinsics.checkNotNullParameter(other, "other");

            int yearCompare = Integer.compare(this.year, other.year);

            // The year decides first and the month only breaks ties: year 5 month 12 against year
            // 6 month 1 gives -1 from the years alone.
            return yearCompare == 0 ? Integer.compare(this.month, other.month) : yearCompare;
        }

        public final int getMonth() {
            return this.month;
        }

        @Override
        public String toString() {
            return "MonthRefuelGroup(year=" + this.year + ", month=" + this.month + ')';
        }

        public final int getYear() {
            return this.year;
        }
    }

    public static final class WeekRefuelGroup extends RefuelGroup {
        private final int year;
        private final int week;

        public WeekRefuelGroup(int year, int week) {
            super(0, 0, 0, 0);
            this.year = year;
            this.week = week;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof WeekRefuelGroup)) {
                return false;
            }

            WeekRefuelGroup that = (WeekRefuelGroup) other;
            if (this.year != that.year) {
                return false;
            }
            return this.week == that.week;
        }

        @Override
        public int hashCode() {
            // Computed like the month hash: year 10, week 3 gives 313, the same value as year 10,
            // month 3, though equals keeps the two kinds apart.
            return 31 * this.year + this.week;
        }

        public final int compareWeeks(WeekRefuelGroup other) {
            Intrinsics.checkNotNullParameter(other, "other");

            int yearCompare = Integer.compare(this.year, other.year);

            // Same rule as for months: year 5 week 52 sorts before year 6 week 1 because the years
            // already differ.
            return yearCompare == 0 ? Integer.compare(this.week, other.week) : yearCompare;
        }

        public final int getWeek() {
            return this.week;
        }

        @Override
        public String toString() {
            return "WeekRefuelGroup(year=" + this.year + ", week=" + this.week + ')';
        }

        public final int getYear() {
            return this.year;
        }
    }

    public static final class YearRefuelGroup extends RefuelGroup {
        private final int year;

        public YearRefuelGroup(int year) {
            super(0, 0, 0, 0);
            this.year = year;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof YearRefuelGroup)) {
                return false;
            }

            YearRefuelGroup that = (YearRefuelGroup) other;
            return this.year == that.year;
        }

        @Override
        public int hashCode() {
            // The year alone is the hash, matching equals, which compares nothing else.
            return this.year;
        }

        public final int compareYears(YearRefuelGroup other) {
            Intrinsics.checkNotNullParameter(other, "other");
            // Plain numeric order of years; Integer.compare avoids the overflow that subtracting
            // two years could cause.
            return Integer.compare(this.year, other.year);
        }

        public final int getYear() {
            return this.year;
        }

        @Override
        public String toString() {
            return "YearRefuelGroup(year=" + this.year + ')';
        }
    }
}
