/*
 * Turns a RefuelGroup into a heading. A week group gets the localized "week" string followed by
 * the week number and year. A month group gets the month name and year, and a year group just the
 * year. Any other subtype throws.
 */
package app.refuel.ui;

import android.content.Context;

import app.refuel.RefuelGroup;

import fr.sylelin.android.R;

import java.text.DateFormatSymbols;

import kotlin.NoWhenBranchMatchedException;

public final class RefuelGroupLabelFormatter {
    /**
     * Month names are taken in the default locale when the formatter is created, and index 0 is
     * January.
     */
    private final String[] months = DateFormatSymbols.getInstance().getMonths();

    public final String formatLabel(Context context, RefuelGroup refuelGroup) {
        if (refuelGroup instanceof RefuelGroup.WeekRefuelGroup) {
            return context.getString(R.string.refuels_history_week) + " " + ((RefuelGroup.WeekRefuelGroup) refuelGroup).getWeek() + " " + ((RefuelGroup.WeekRefuelGroup) refuelGroup).getYear();
        } else if (refuelGroup instanceof RefuelGroup.MonthRefuelGroup) {
            // Reads getMonth() as 1-based: month 3 gives months[2], which is March, and 0 or 13
            // would fall outside the real names.
            return this.months[((RefuelGroup.MonthRefuelGroup) refuelGroup).getMonth() - 1] + " " + ((RefuelGroup.MonthRefuelGroup) refuelGroup).getYear();
        } else if (refuelGroup instanceof RefuelGroup.YearRefuelGroup) {
            return String.valueOf(((RefuelGroup.YearRefuelGroup) refuelGroup).getYear());
        } else {
            throw new NoWhenBranchMatchedException();
        }
    }
}
