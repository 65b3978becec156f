/*
 * Shows a tappable text summary of which route options, among TOLL, MOTORWAY and FERRY, are
 * excluded, and edits that set through a multi-choice dialog. A click calls showExclusionDialog,
 * which seeds the checkboxes from excludedRules. Confirming writes the choices back into the set,
 * notifies the listener and rebuilds the text through updateSummary and joinWithLastSeparator. The
 * set survives view re-creation: onSaveInstanceState fills a SavedState from a copy, and
 * onRestoreInstanceState feeds it back through setExclusionRules.
 */
package fr.sylelin.android.path.view;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import fr.sylelin.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.functions.Function1;

import logging.Logger;
import app.station.RouteOption;
import app.util.DialogUtils;

public final class ExclusionRulesView extends AppCompatTextView {
    /**
     * Fixed display order of the dialog rows; index i of the dialog's checkedItems array always
     * refers to rules.get(i).
     */
    private final List<RouteOption> rules = Arrays.asList(RouteOption.TOLL, RouteOption.MOTORWAY, RouteOption.FERRY);
    /**
     * Current exclusions. The summary text and the saved state are built from this set, and the
     * listener receives this same instance, not a copy.
     */
    private HashSet<RouteOption> excludedRules = new HashSet<>();
    private OnExclusionRulesChangedListener listener;

    private final void showExclusionDialog() {
        // Snapshot of the current set in rules order; for example excludedRules {FERRY} gives
        // [false, false, true]. Row clicks only change this array, so Cancel leaves excludedRules
        // untouched.
        final boolean[] checkedItems = new boolean[rules.size()];
        int index = 0;
        for (final RouteOption routeOption : rules) {
            checkedItems[index] = excludedRules.contains(routeOption);
            index++;
        }
        final List<String> labels = new ArrayList<>(rules.size());
        for (final RouteOption rule : rules) {
            labels.add(getExclusionLabel(rule));
        }
        final String[] items = labels.toArray(new String[0]);

        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(getContext())
                .setTitle(R.string.path_exclude_title)
                .setMultiChoiceItems(items, checkedItems, (dialogInterface, which, isChecked) -> checkedItems[which] = isChecked)
                .setPositiveButton(android.R.string.ok, (dialogInterface, which) -> {
                    // Builds a log line such as "true,false,true" with no trailing comma, since a
                    // comma is written only before entries after the first.
                    final StringBuilder checkedList = new StringBuilder();
                    for (int i = 0; i < checkedItems.length; i++) {
                        if (i > 0) {
                            checkedList.append(",");
                        }
                        checkedList.append(checkedItems[i]);
                    }
                    Logger.INSTANCE.log("checked : " + checkedList);
                    // Applies each row to the set by position: checked rows are added and
                    // unchecked ones removed, so for the options in rules the set ends up matching
                    // the dialog.
                    int ruleIndex = 0;
                    for (boolean checked : checkedItems) {
                        final RouteOption routeOption = rules.get(ruleIndex);
                        if (checked) {
                            excludedRules.add(routeOption);
                        } else {
                            excludedRules.remove(routeOption);
                        }
                        ruleIndex++;
                    }
                    // The listener runs before the summary is redrawn, and it is skipped when none
                    // was set.
                    if (listener != null) {
                        listener.onRulesChanged(excludedRules);
                    }
                    updateSummary();
                    dialogInterface.dismiss();
                })
                .setNegativeButton(android.R.string.cancel, (dialogInterface, which) -> dialogInterface.dismiss());
        DialogUtils.show(alertDialogBuilder);
    }

    /**
     * Maps an option to its dialog row label; any option other than TOLL, MOTORWAY or FERRY
     * throws.
     */
    private final String getExclusionLabel(RouteOption rule) {
        final int resId;
        switch (rule) {
            case TOLL: resId = R.string.path_exclude_tolls; break;
            case MOTORWAY: resId = R.string.path_exclude_motorways; break;
            case FERRY: resId = R.string.path_exclude_ferries; break;
            default: throw new NoWhenBranchMatchedException();
        }
        final Context context = getContext();
        return context.getString(resId);
    }

    /**
     * Same mapping as getExclusionLabel, but to the label used inside the summary sentence.
     */
    private final String getRuleLabel(RouteOption rule) {
        final int resId;
        switch (rule) {
            case TOLL: resId = R.string.path_tolls; break;
            case MOTORWAY: resId = R.string.path_motorways; break;
            case FERRY: resId = R.string.path_ferries; break;
            default: throw new NoWhenBranchMatchedException();
        }
        final Context context = getContext();
        return context.getString(resId);
    }

    private final void updateSummary() {
        // With nothing excluded, the view shows the dialog title instead of a summary.
        if (excludedRules.isEmpty()) {
            setText(R.string.path_exclude_title);
            return;
        }

        final String last = getContext().getString(R.string.path_summary_format_and);
        // Labels come out in the HashSet's iteration order, which is not tied to the order of the
        // rules list.
        final String rulesLabel = joinWithLastSeparator(excludedRules, ", ", last, (rule) -> getRuleLabel(rule));
        setText(getContext().getString(R.string.path_summary_format_exclude, rulesLabel));
    }

    // Joins the items with separator, but puts lastSeparator before the final item.
    private final <T> String joinWithLastSeparator(final Iterable<? extends T> items, final String separator,
            final String lastSeparator, final Function1<? super T, ? extends CharSequence> transform) {
        // Counts first because the separator chosen at each position depends on which item is
        // last. The Iterable is therefore walked twice and must yield the same order both times.
        int count = 0;
        for (final T ignored : items) {
            count++;
        }
        final StringBuilder builder = new StringBuilder();
        final Iterator<? extends T> iterator = items.iterator();
        int index = 0;
        while (iterator.hasNext()) {
            final T item = iterator.next();
            // Trace for A, B, C: A is written alone, separator goes before B and lastSeparator
            // before C, giving "A, B" + lastSeparator + "C". Two items get only lastSeparator, and
            // one item gets neither.
            if (index > 0 && index < count - 1) {
                builder.append(separator);
            } else if (index > 0 && index == count - 1) {
                builder.append(lastSeparator);
            }
            builder.append(transform.invoke(item));
            index++;
        }
        return builder.toString();
    }

    public ExclusionRulesView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Any tap on the text opens the dialog.
        setOnClickListener(view -> showExclusionDialog());
    }

    /**
     * Replaces the set's contents in place, keeping the same instance, and refreshes the text
     * without notifying the listener.
     */
    private final void setExclusionRules(final Set<? extends RouteOption> rules) {
        excludedRules.clear();
        excludedRules.addAll(rules);
        updateSummary();
    }

    public final HashSet<RouteOption> getExclusionRules() {
        // Returns a copy, so neither callers nor SavedState can change the view's set through it.
        return new HashSet<>(excludedRules);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Only state this view saved is unwrapped; the inner super state is then passed to the
        // superclass, which expects its own format.
        if (state instanceof SavedState) {
            final SavedState ss = (SavedState) state;
            setExclusionRules(ss.getSelectedRules());
            state = ss.getSuperState();
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Wraps the superclass state so the text view's own state is kept alongside the
        // exclusions.
        final SavedState ss = new SavedState(super.onSaveInstanceState());
        ss.setSelectedRules(getExclusionRules());
        return ss;
    }

    public final void setOnExclusionRulesChangedListener(final OnExclusionRulesChangedListener listener) {
        this.listener = listener;
    }

    public static interface OnExclusionRulesChangedListener {
        void onRulesChanged(Set<? extends RouteOption> rules);
    }

    // Stores one byte per RouteOption, in enum order.
    private static final class SavedState extends View.BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(final Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(final int size) {
                return new SavedState[size];
            }
        };
        private HashSet<RouteOption> selectedRules = new HashSet<>();

        /**
         * Reads the superclass fields first, then one byte per enum value in the order
         * writeToParcel wrote them; a byte of 1 marks that option as selected.
         */
        private SavedState(final Parcel parcel) {
            super(parcel);
            for (RouteOption routeOption : RouteOption.values()) {
                if (parcel.readByte() == 1) {
                    selectedRules.add(routeOption);
                }
            }
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public final HashSet<RouteOption> getSelectedRules() {
            return selectedRules;
        }

        /**
         * Stores the given set itself; onSaveInstanceState passes a fresh copy here.
         */
        public final void setSelectedRules(final HashSet<RouteOption> selectedRules) {
            this.selectedRules = selectedRules;
        }

        @Override
        public void writeToParcel(final Parcel out, final int flags) {
            // Superclass state must be written first to match the read order of the parcel
            // constructor.
            super.writeToParcel(out, flags);
            for (RouteOption routeOption : RouteOption.values()) {
                out.writeByte(selectedRules.contains(routeOption) ? (byte) 1 : (byte) 0);
            }
        }
    }
}
