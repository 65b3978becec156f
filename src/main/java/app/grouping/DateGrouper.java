/*
 * Buckets items into week, month or year groups by a date the caller extracts. Items are first
 * sorted newest first. Each item then gets a RefuelGroup key chosen by the groupBy class and is
 * appended to that key's list. The lists sit in a map whose keys are kept in reverse natural
 * order. Every group and the dates of its items are then written to Logger, followed by a
 * separator line, and the same map is returned.
 */
package app.grouping;

import app.refuel.RefuelGroup;

import kotlin.comparisons.ComparisonsKt;

import java.time.OffsetDateTime;
import java.time.temporal.ChronoField;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

import kotlin.reflect.KClass;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import logging.Logger;

public final class DateGrouper {
    public static final <T> Map<RefuelGroup, List<T>> groupByPeriod(List<? extends T> items, final Function1<? super T, OffsetDateTime> getDate, KClass<? extends RefuelGroup> groupBy) {
        Intrinsics.checkNotNullParameter(items, "items");
        Intrinsics.checkNotNullParameter(getDate, "getDate");
        Intrinsics.checkNotNullParameter(groupBy, "groupBy");
        // Items sorted by date, newest first
        Iterable sortedByDate = CollectionsKt.sortedWith(items, new Comparator() {
            @Override
            public final int compare(Object first, Object second) {
                // The arguments are swapped, second before first, so the sort runs from newest to
                // oldest. The sort is stable, so items with equal dates keep their input order.
                return ComparisonsKt.compareValues((Comparable) getDate.invoke((T) second), (Comparable) getDate.invoke((T) first));
            }
        });

        // reverseOrder needs keys that are Comparable. The map finds keys by compareTo, so two
        // groups that compare as equal share one list.
        Comparator descendingOrder = Comparator.reverseOrder();
        Intrinsics.checkNotNullExpressionValue(descendingOrder, "reverseOrder(...)");

        // Group keys kept in reverse natural order
        Map map = MapsKt.sortedMapOf(descendingOrder);
        Iterator itemIterator = sortedByDate.iterator();
        while (itemIterator.hasNext()) {
            Object item = itemIterator.next();
            OffsetDateTime date = getDate.invoke((T) item);
            // The fields are read in each value's own offset, with no conversion to another zone.
            int year = date.get(ChronoField.YEAR);
            int month = date.get(ChronoField.MONTH_OF_YEAR);
            int day = date.get(ChronoField.DAY_OF_MONTH);
            // Counts 7-day blocks from 1 January. For example, 10 February is day 41, so (41 - 1)
            // / 7 + 1 gives week 6.
            int week = date.get(ChronoField.ALIGNED_WEEK_OF_YEAR);
            RefuelGroup group;
            // Any other groupBy class throws IllegalStateException at the first item. An empty
            // list never reaches this check and returns an empty map.
            if (Objects.equals(groupBy, Reflection.getOrCreateKotlinClass(RefuelGroup.WeekRefuelGroup.class))) {
                group = new RefuelGroup.WeekRefuelGroup(year, week);
            } else if (Objects.equals(groupBy, Reflection.getOrCreateKotlinClass(RefuelGroup.MonthRefuelGroup.class))) {
                group = new RefuelGroup.MonthRefuelGroup(year, month);
            } else if (Objects.equals(groupBy, Reflection.getOrCreateKotlinClass(RefuelGroup.YearRefuelGroup.class))) {
                group = new RefuelGroup.YearRefuelGroup(year);
            } else {
                throw new IllegalStateException();
            }
            // Items arrive newest first, so each list is already ordered newest first as it is
            // built.
            Object groupItems = map.get(group);
            if (groupItems == null) {
                groupItems = new ArrayList();
                map.put(group, groupItems);
            }
            ((List) groupItems).add(item);
        }

        // Log every group with the dates of its items
        Iterator entryIterator = map.entrySet().iterator();
        while (entryIterator.hasNext()) {
            Map.Entry entry = (Map.Entry) entryIterator.next();
            // Writes the group's string form, then each item's date on its own tab-indented line.
            Logger.INSTANCE.log(String.valueOf(entry.getKey()));
            Object value = entry.getValue();
            Intrinsics.checkNotNullExpressionValue(value, "<get-value>(...)");
            Iterator valueIterator = ((Iterable) value).iterator();
            while (valueIterator.hasNext()) {
                Logger.INSTANCE.log("\t" + getDate.invoke((T) valueIterator.next()));
            }
        }
        Logger.INSTANCE.log("--------------");
        return map;
    }
}
