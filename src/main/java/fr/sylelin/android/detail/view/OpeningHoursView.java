/*
 * Shows a place's opening hours: a title and subtitle for whether it is open now, plus a
 * collapsible list with one row per weekday, starting from today. setOpeningHours parses an
 * opening-hours string into rules, then updateStatus and populateDays each read those rules
 * against the current clock. Both look up a day's rule the same way: the first rule whose day
 * ranges contain that day wins. A click anywhere on the view calls toggle, which expands or
 * collapses the list. The isH24 flag only matters when there are no rules, or when it is closed at
 * the moment.
 */
package fr.sylelin.android.detail.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.TextViewCompat;

import ch.poole.openinghoursparser.OpeningHoursParseException;
import ch.poole.openinghoursparser.OpeningHoursParser;
import ch.poole.openinghoursparser.Rule;
import ch.poole.openinghoursparser.TimeSpan;
import ch.poole.openinghoursparser.WeekDay;
import ch.poole.openinghoursparser.WeekDayRange;

import java.io.ByteArrayInputStream;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static java.util.Calendar.DAY_OF_WEEK;
import static java.util.Calendar.HOUR_OF_DAY;
import static java.util.Calendar.MILLISECOND;
import static java.util.Calendar.MINUTE;
import static java.util.Calendar.SECOND;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.text.Charsets;

import timber.log.Timber;

public final class OpeningHoursView extends ConstraintLayout {
    private final View dropdownView;
    private final LinearLayout listView;
    /**
     * Holds the last parsed rules; null when the input was null, empty or could not be parsed.
     */
    private List<? extends Rule> openingHours;
    private final TextView subtitleView;
    private DateFormat timeFormat;
    private final TextView titleView;

    public OpeningHoursView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, fr.sylelin.android.R.layout.view_opening_hours, this);
        // Times show as hours and minutes in the default locale.
        this.timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        this.titleView = findViewById(fr.sylelin.android.R.id.opening_hours_title);
        this.subtitleView = findViewById(fr.sylelin.android.R.id.opening_hours_subtitle);
        this.dropdownView = findViewById(fr.sylelin.android.R.id.opening_hours_dropdown);
        this.listView = findViewById(fr.sylelin.android.R.id.opening_hours_list);
        // Lets the whole view, not just the arrow, expand or collapse the day list.
        setOnClickListener(view -> handleClick(this, view));
    }

    private static final void handleClick(OpeningHoursView view, View it) {
        view.toggle();
    }

    /**
     * Resets every piece of view state before filling it, so calling it again on the same view
     * gives no leftover rows or stale titles.
     */
    public final void setOpeningHours(String openingHoursString, boolean isH24) {
        Timber.i("setOpeningHours \"" + openingHoursString + "\" isH24=" + isH24);
        this.listView.removeAllViews();
        // Restored first because updateStatus leaves the title untouched when it finds neither a
        // current nor a next slot.
        this.titleView.setText(fr.sylelin.android.R.string.openingHours_title);
        // Keeps the arrow in line with the collapsed list, since toggle decides its direction only
        // from the list's visibility.
        this.dropdownView.setRotation(0.0f);
        // The list starts collapsed.
        this.listView.setVisibility(GONE);
        try {
            List<? extends Rule> list = null;
            if (openingHoursString != null) {
                // An empty string is treated like null, so no parse is tried and the view falls
                // back to the no-rules display.
                if (openingHoursString.length() == 0) {
                    openingHoursString = null;
                }
                if (openingHoursString != null) {
                    byte[] bytes = openingHoursString.getBytes(Charsets.UTF_8);
                    // The parser reads from a stream, so the string is first encoded as UTF-8
                    // bytes.
                    list = new OpeningHoursParser(new ByteArrayInputStream(bytes)).rules(false, false);
                }
            }
            this.openingHours = list;
        } catch (OpeningHoursParseException e) {
            Timber.e(e, "Can't parse opening hours \"" + openingHoursString + "\"");
            this.openingHours = null;
        }
        updateStatus(this.openingHours, isH24);
        populateDays(this.openingHours, isH24);
    }

    /**
     * Sets the title and subtitle from the slots of today's rule: open with a closing time, closed
     * with an opening time, or a fallback text when neither slot is found.
     */
    private final void updateStatus(List<? extends Rule> list, boolean isH24) {
        WeekDay[] weekdayArr = new WeekDay[7];
        weekdayArr[0] = WeekDay.SU;
        weekdayArr[1] = WeekDay.MO;
        weekdayArr[2] = WeekDay.TU;
        weekdayArr[3] = WeekDay.WE;
        weekdayArr[4] = WeekDay.TH;
        weekdayArr[5] = WeekDay.FR;
        weekdayArr[6] = WeekDay.SA;
        // Sunday comes first so that the list index lines up with dayIndex below.
        List<WeekDay> weekdays = CollectionsKt.listOf(weekdayArr);
        Calendar calendar = Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so dayIndex runs 0 to 6.
        int dayIndex = calendar.get(DAY_OF_WEEK) - 1;
        // Rules that apply to today
        Rule openingHoursDay = null;
        if (list != null) {
            search:
            for (Rule day : list) {
                List<WeekDayRange> rules = day.getDays();
                if (rules == null) {
                    continue;
                }
                for (WeekDayRange range : rules) {
                    if (isDayInRange(range, weekdays.get(dayIndex))) {
                        openingHoursDay = day;
                        break search;
                    }
                }
            }
        }
        // For example, 14:30 gives 14 * 60 + 30 = 870.
        long minutesOfDay = minutesOfDay(calendar);
        // Slot that contains the current time
        TimeSpan currentSlot = null;
        if (openingHoursDay != null) {
            List<TimeSpan> timeSlots = openingHoursDay.getTimes();
            if (timeSlots != null) {
                for (TimeSpan slot : timeSlots) {
                    // Start is inclusive and end exclusive, and an undefined end means the slot
                    // never closes; at 870, a 540–720 slot (09:00–12:00) does not match but
                    // 840–1080 does.
                    if (slot.getStart() <= minutesOfDay && (slot.getEnd() == Integer.MIN_VALUE || slot.getEnd() > minutesOfDay)) {
                        currentSlot = slot;
                        break;
                    }
                }
            }
        }
        // First slot that has not started yet
        TimeSpan nextSlot = null;
        if (openingHoursDay != null) {
            List<TimeSpan> timeSlots = openingHoursDay.getTimes();
            if (timeSlots != null) {
                for (TimeSpan slot : timeSlots) {
                    // Slots are scanned in list order, so this is the first in the list to start
                    // at or after now. A slot starting exactly now also matches here, but
                    // currentSlot is checked first.
                    if (slot.getStart() >= minutesOfDay && (slot.getEnd() == Integer.MIN_VALUE || slot.getEnd() > minutesOfDay)) {
                        nextSlot = slot;
                        break;
                    }
                }
            }
        }
        // Counts as open only when no rules exist and the isH24 flag is set.
        boolean openByFlag = (list == null || list.isEmpty()) && isH24;
        if (currentSlot != null) {
            showOpen(currentSlot);
        } else if (nextSlot != null) {
            showClosed(isH24, nextSlot);
        } else {
            // In this branch the title keeps the generic text that setOpeningHours set.
            this.subtitleView.setText(openByFlag ? fr.sylelin.android.R.string.openingHours_open : fr.sylelin.android.R.string.empty_no_data);
            this.subtitleView.setVisibility(VISIBLE);
        }
    }

    /**
     * The subtitle names the closing time, or is hidden when the slot has no defined end.
     */
    private final void showOpen(TimeSpan timeSlot) {
        this.titleView.setText(fr.sylelin.android.R.string.openingHours_open);
        Date closeTime = getCloseTime(timeSlot);
        if (closeTime != null) {
            this.subtitleView.setText(getContext().getString(fr.sylelin.android.R.string.openingHours_close_at, this.timeFormat.format(closeTime)));
            this.subtitleView.setVisibility(VISIBLE);
        } else {
            this.subtitleView.setVisibility(GONE);
        }
    }

    /**
     * With isH24, the closed title says self-service only. The subtitle gives the slot's opening
     * time, or is hidden when the start is undefined.
     */
    private final void showClosed(boolean isH24, TimeSpan timeSlot) {
        if (isH24) {
            this.titleView.setText(fr.sylelin.android.R.string.openingHours_closed_self_service_only);
        } else {
            this.titleView.setText(fr.sylelin.android.R.string.openingHours_closed);
        }
        Date openTime = getOpenTime(timeSlot);
        if (openTime != null) {
            this.subtitleView.setText(getContext().getString(fr.sylelin.android.R.string.openingHours_open_at, this.timeFormat.format(openTime)));
            this.subtitleView.setVisibility(VISIBLE);
        } else {
            this.subtitleView.setVisibility(GONE);
        }
    }

    /**
     * Adds seven rows in the order from getDayOrder, pairing each WeekDay with the name at the
     * same index from getWeekdayNames.
     */
    private final void populateDays(List<? extends Rule> list, boolean isH24) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        int today = Calendar.getInstance().get(DAY_OF_WEEK);
        List<WeekDay> dayOrder = getDayOrder(today);
        List<String> weekdayNames = getWeekdayNames(today);
        boolean openByFlag = (list == null || list.isEmpty()) && isH24;
        int index = 0;
        for (WeekDay weekday : dayOrder) {
            View row = inflater.inflate(fr.sylelin.android.R.layout.list_item_opening_hour, this.listView, false);
            TextView dayView = row.findViewById(fr.sylelin.android.R.id.opening_hours_day_range);
            TextView timesView = row.findViewById(fr.sylelin.android.R.id.opening_hours_time_range);
            // Index 0 is always today, because both lists are rotated to start at today.
            if (index == 0) {
                TextViewCompat.setTextAppearance(dayView, fr.sylelin.android.R.style.TextAppearance_Sylelin_OpeningHour_Today);
                TextViewCompat.setTextAppearance(timesView, fr.sylelin.android.R.style.TextAppearance_Sylelin_OpeningHour_Today);
            }
            Rule openingHoursDay = null;
            if (list != null) {
                search:
                for (Rule day : list) {
                    List<WeekDayRange> rules = day.getDays();
                    if (rules == null) {
                        continue;
                    }
                    for (WeekDayRange range : rules) {
                        if (isDayInRange(range, weekday)) {
                            openingHoursDay = day;
                            break search;
                        }
                    }
                }
            }
            // Without a rule for this day, fall back to the first all-day rule
            if (openingHoursDay == null && list != null) {
                for (Rule day : list) {
                    if (day.isTwentyfourseven()) {
                        openingHoursDay = day;
                        break;
                    }
                }
            }
            dayView.setText(weekdayNames.get(index));
            List<TimeSpan> timeSlots;
            if (openingHoursDay != null && openingHoursDay.isTwentyfourseven()) {
                timesView.setText(getContext().getString(fr.sylelin.android.R.string.openingHours_24_7));
            } else if (openingHoursDay == null || (timeSlots = openingHoursDay.getTimes()) == null || timeSlots.isEmpty()) {
                timesView.setText(openByFlag ? getContext().getString(fr.sylelin.android.R.string.openingHours_24_7) : "-");
            } else {
                // Adapts formatTimeSlot to the function type that joinToString expects.
                final class SlotFormatter extends Lambda<CharSequence> implements Function1<TimeSpan, CharSequence> {
                    SlotFormatter() {
                        super(1);
                    }

                    @Override
                    public final CharSequence invoke(TimeSpan slot) {
                        return formatTimeSlot(slot);
                    }
                }
                List<TimeSpan> slots = openingHoursDay.getTimes();
                // Each slot goes on its own line. The limit of -1 means no truncation, so the
                // "..." is never added.
                timesView.setText(slots != null ? CollectionsKt.joinToString(slots, "\n", "", "", -1, "...", new SlotFormatter()) : null);
            }
            this.listView.addView(row);
            index++;
        }
    }

    /**
     * getWeekdays returns eight entries with Sunday at index 1, so takeLast(7) keeps Sunday to
     * Saturday. For Wednesday (4), the rotation by -3 gives Wednesday, Thursday, …, Tuesday.
     */
    private final List<String> getWeekdayNames(int dayOfWeek) {
        String[] weekdays = DateFormatSymbols.getInstance(Locale.getDefault()).getWeekdays();
        List names = ArraysKt.takeLast(weekdays, 7);
        Collections.rotate(names, -dayOfWeek + 1);
        return names;
    }

    /**
     * Uses the same rotation as getWeekdayNames, so both lists match index by index.
     */
    private final List<WeekDay> getDayOrder(int dayOfWeek) {
        List<WeekDay> dayOrder = CollectionsKt.listOf(WeekDay.SU, WeekDay.MO, WeekDay.TU, WeekDay.WE, WeekDay.TH, WeekDay.FR, WeekDay.SA);
        Collections.rotate(dayOrder, -dayOfWeek + 1);
        return dayOrder;
    }

    /**
     * Uses the list's visibility as its only state, so setOpeningHours must keep the arrow and the
     * list in step.
     */
    private final void toggle() {
        // Collapsing turns the arrow back to 0° and expanding turns it to -180°,
        // both over 200 ms.
        if (this.listView.getVisibility() == VISIBLE) {
            this.dropdownView.animate().rotation(0.0f).setDuration(200L).start();
            this.listView.setVisibility(GONE);
        } else {
            this.dropdownView.animate().rotation(-180.0f).setDuration(200L).start();
            this.listView.setVisibility(VISIBLE);
        }
    }

    /**
     * Builds "open - close"; an undefined end formats as an empty string, giving for example
     * "09:00 - ".
     */
    private final String formatTimeSlot(TimeSpan timeSlot) {
        final class DateFormatter extends Lambda<CharSequence> implements Function1<Date, CharSequence> {
            DateFormatter() {
                super(1);
            }

            @Override
            public final CharSequence invoke(Date date) {
                String formatted = date != null ? timeFormat.format(date) : null;
                return formatted == null ? "" : formatted;
            }
        }
        return CollectionsKt.joinToString(CollectionsKt.listOf(new Date[]{getOpenTime(timeSlot), getCloseTime(timeSlot)}), " - ", "", "", -1, "...", new DateFormatter());
    }

    // Integer.MIN_VALUE marks an undefined time
    private final Date getCloseTime(TimeSpan timeSlot) {
        // A null result makes showOpen hide the subtitle and formatTimeSlot print nothing for the
        // end.
        if (timeSlot.getEnd() == Integer.MIN_VALUE) {
            return null;
        }
        return minutesToDate(timeSlot.getEnd());
    }

    /**
     * A null result makes showClosed hide the subtitle and formatTimeSlot print nothing for the
     * start.
     */
    private final Date getOpenTime(TimeSpan timeSlot) {
        if (timeSlot.getStart() == Integer.MIN_VALUE) {
            return null;
        }
        return minutesToDate(timeSlot.getStart());
    }

    // A missing end day means the start day alone, a missing start day matches from the first day
    private final boolean isDayInRange(WeekDayRange dayRange, WeekDay weekday) {
        WeekDay endDay = dayRange.getEndDay() != null ? dayRange.getEndDay() : dayRange.getStartDay();
        WeekDay startDay;
        // Compares enum ordinals, so it depends on the declaration order of the weekday enum. Both
        // ends are inclusive; 10 stands for a range that names no day, -1 for a missing start.
        return (endDay != null ? endDay.ordinal() : 10) >= weekday.ordinal() && ((startDay = dayRange.getStartDay()) != null ? startDay.ordinal() : -1) <= weekday.ordinal();
    }

    /**
     * Gives minutes since midnight in the device time zone, from 0 to 1439.
     */
    private final long minutesOfDay(Calendar calendar) {
        return (calendar.get(HOUR_OF_DAY) * 60) + calendar.get(MINUTE);
    }

    /**
     * Sets the time on today's date. Calendar is lenient by default, so 1440 (24:00) becomes
     * midnight of the next day.
     */
    private final Date minutesToDate(int minutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(HOUR_OF_DAY, minutes / 60);
        calendar.set(MINUTE, minutes % 60);
        calendar.set(SECOND, 0);
        calendar.set(MILLISECOND, 0);
        return calendar.getTime();
    }
}
