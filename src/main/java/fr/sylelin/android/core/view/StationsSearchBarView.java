/*
 * Implements a card-shaped search bar with one debounced text field, a toolbar whose filters menu
 * item carries a count badge, and a progress indicator. Queries, clicks and focus changes from the
 * field go to one SearchViewFocusListener, whose handlers are installed in onAttachedToWindow.
 * setFilters stores the active StationFilters. Until refreshFiltersMenu has created a badge, it
 * only stores them; after that it also updates the badge in place.
 */
package fr.sylelin.android.core.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.Keep;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.badge.BadgeUtils;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import app.filters.StationFilters;

import fr.sylelin.android.R;
import fr.sylelin.android.search.view.DebounceEditText;

import kotlin.math.MathKt;
import kotlin.text.StringsKt;

import logging.Logger;

import app.station.ServicesMask;

public final class StationsSearchBarView extends MaterialCardView {

    public interface SearchViewFocusListener {
        void onQuery(String query);

        void onFocus();

        void onBlur();
    }

    private Toolbar toolbar;
    private DebounceEditText searchEditView;
    private LinearProgressIndicator progressIndicator;
    private SearchViewFocusListener searchViewFocusListener;
    private boolean loading;

    /**
     * Null until the first refreshFiltersMenu, then the badge currently attached to the
     * menu_filters item.
     */
    private BadgeDrawable filtersBadge;
    private StationFilters filters;

    public StationsSearchBarView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.view_search_bar_stations, this);

        this.toolbar = this.findViewById(R.id.toolbar);

        this.searchEditView = findViewById(R.id.search_editview);
        this.progressIndicator = findViewById(android.R.id.progress);

        // These shadow colour setters exist only from API 28 on; setting them transparent hides
        // the card's shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            this.setOutlineSpotShadowColor(Color.TRANSPARENT);
            this.setOutlineAmbientShadowColor(Color.TRANSPARENT);
        }
    }

    // The badge shows how many filter options are active
    private void applyFilters(BadgeDrawable badge, StationFilters filters) {
        final int optionEnabled = filters != null && filters.getHideShortages() ? 1 : 0;
        final ServicesMask services = filters != null ? filters.getServices() : null;
        // For example, hideShortages on and two services in the mask give 3, while null filters
        // give 0, so the badge is cleared and hidden.
        final int optionsCount = optionEnabled + (services != null ? services.countServices() : 0);
        if (optionsCount == 0) {
            badge.clearNumber();
        } else {
            badge.setNumber(optionsCount);
        }
        badge.setVisible(optionsCount > 0);
    }

    private InputMethodManager getInputMethodManager() {
        return (InputMethodManager) this.searchEditView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Returns null when the input method service is unavailable, otherwise the result of
     * hideSoftInputFromWindow.
     */
    public Boolean hideKeyboard() {
        final InputMethodManager inputMethodManager = getInputMethodManager();
        return inputMethodManager != null ? inputMethodManager.hideSoftInputFromWindow(this.searchEditView.getApplicationWindowToken(), 0) : null;
    }

    /**
     * False when the text is null; true when it is empty or only whitespace.
     */
    public boolean isTextBlank() {
        final Editable text = searchEditView.getText();
        return text != null && StringsKt.isBlank(text);
    }

    /**
     * The keyboard is hidden before the field drops focus, and dropping focus sends onBlur through
     * the focus handler while attached.
     */
    @Override
    public void clearFocus() {
        super.clearFocus();
        this.hideKeyboard();
        this.searchEditView.clearFocus();
    }

    /**
     * Empties the field and then drops its focus, which sends onBlur if the field was focused and
     * the bar is attached.
     */
    public void clearSearch() {
        Logger.INSTANCE.info("clear");
        this.searchEditView.setText(null);
        this.searchEditView.clearFocus();
    }

    public SearchViewFocusListener getOnSearchViewFocusListener() {
        return this.searchViewFocusListener;
    }

    private static void handleSearchClick(StationsSearchBarView searchBar, View view) {
        SearchViewFocusListener searchViewFocusListener = searchBar.searchViewFocusListener;
        if (searchViewFocusListener != null) {
            searchViewFocusListener.onFocus();
        }
    }

    /**
     * Unlike the two-field paths bar, gaining focus sends only onFocus, with no query.
     */
    private static void handleSearchFocusChange(StationsSearchBarView searchBar, View view, boolean hasFocus) {
        SearchViewFocusListener searchViewFocusListener = searchBar.searchViewFocusListener;
        if (hasFocus) {
            if (searchViewFocusListener != null) {
                searchViewFocusListener.onFocus();
            }
        } else {
            if (searchViewFocusListener != null) {
                searchViewFocusListener.onBlur();
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Installed on every attach, so a later attach replaces it with a new one;
        // onDetachedFromWindow does not remove it.
        this.searchEditView.setOnQueryListener(new DebounceEditText.QueryListener() {
            @Override
            public void onQuery(String query) {
                final SearchViewFocusListener searchViewFocusListener = getOnSearchViewFocusListener();
                if (searchViewFocusListener != null) {
                    searchViewFocusListener.onQuery(query);
                }
            }
        });

        this.searchEditView.setOnClickListener(view -> handleSearchClick(this, view));
        this.searchEditView.setOnFocusChangeListener((view, hasFocus) -> handleSearchFocusChange(this, view, hasFocus));
    }

    @Override
    protected void onDetachedFromWindow() {
        this.searchEditView.setOnClickListener(null);
        this.searchEditView.setOnFocusChangeListener(null);
        this.searchEditView.setOnEditorActionListener(null);
        super.onDetachedFromWindow();
    }

    /**
     * Builds a new badge on each call. It detaches the previous one from the toolbar, fills the
     * new one from the stored filters, attaches it to menu_filters and keeps it for setFilters.
     */
    @SuppressLint("UnsafeExperimentalUsageError")
    public void refreshFiltersMenu() {
        final Drawable oldBadge = this.filtersBadge;
        Logger.INSTANCE.debug("onPrepareOptionsMenu badgeDrawable=" + oldBadge + " " + (oldBadge != null ? oldBadge.getBounds() : null));
        if (this.filtersBadge != null) {
            BadgeUtils.detachBadgeDrawable(this.filtersBadge, this.toolbar, R.id.menu_filters);
        }
        final BadgeDrawable badge = BadgeDrawable.create(this.toolbar.getContext());
        this.applyFilters(badge, this.filters);
        BadgeUtils.attachBadgeDrawable(badge, this.toolbar, R.id.menu_filters);
        this.filtersBadge = badge;
    }

    public void setDebounceTime(long debounceTimeout) {
        this.searchEditView.setDebounceTime(debounceTimeout);
    }

    /**
     * The filters are stored for the next refreshFiltersMenu, and any existing badge is updated at
     * once.
     */
    public void setFilters(StationFilters filters) {
        this.filters = filters;

        final BadgeDrawable filtersBadge = this.filtersBadge;
        if (filtersBadge != null) {
            this.applyFilters(filtersBadge, filters);
        }
    }

    public void setLoading(boolean isLoading) {
        Logger.INSTANCE.info("setLoading " + isLoading);
        this.loading = isLoading;
        if (isLoading) {
            this.progressIndicator.show();
        } else {
            this.progressIndicator.hide();
        }
    }

    public void setOnSearchViewFocusListener(SearchViewFocusListener searchViewFocusListener) {
        this.searchViewFocusListener = searchViewFocusListener;
    }

    @Keep
    public void setStrokeWidth(float strokeWidth) {
        // The card's stroke width is an int, so the float is rounded to the nearest whole number,
        // for example 1.5 to 2 and 1.4 to 1.
        super.setStrokeWidth(MathKt.roundToInt(strokeWidth));
    }

    public void setText(final CharSequence text) {
        Logger.INSTANCE.info("setText " + text);
        this.searchEditView.setText(text);
    }
}
