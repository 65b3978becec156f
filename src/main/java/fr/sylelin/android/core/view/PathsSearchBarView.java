/*
 * Implements a search bar with two fields, one for a route's origin and one for its destination.
 * Each field is a DebounceEditText, and its debounced queries go to one shared
 * SearchViewFocusListener. When a field gains focus, `mode` is set to that field, and the listener
 * gets onFocus followed by the field's current text as a query. When a field loses focus, `mode`
 * is cleared, the field is redrawn from its stored Place, and the listener gets onBlur. The stored
 * origin and destination decide what the fields show, and SavedState carries them across
 * instance-state saves.
 */
package fr.sylelin.android.core.view;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import fr.sylelin.android.R;
import fr.sylelin.android.search.view.DebounceEditText;

import logging.Logger;

import app.station.Place;

public final class PathsSearchBarView extends ConstraintLayout {

    /**
     * These four views are looked up with requireViewById in the constructor, so they are non-null
     * for the rest of the view's life.
     */
    private DebounceEditText destinationView;
    private DebounceEditText originView;
    private ImageView destinationIconView;
    private ImageView originIconView;

    /**
     * onQuery does not say which field sent the text, so a receiver reads getMode to learn which
     * field the focus handlers last marked as focused.
     */
    public interface SearchViewFocusListener {
        void onQuery(String query);

        void onFocus();

        void onBlur();
    }

    public enum FocusTarget {ORIGIN, DESTINATION}

    /**
     * Null until a field gains focus, and set back to null whenever the focused field loses it.
     */
    private FocusTarget mode;
    private Place origin;
    private Place destination;
    private SearchViewFocusListener searchViewFocusListener;

    public PathsSearchBarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflating adds the layout's views as children of this bar, and it must run before the
        // lookups below, which throw if an id is absent.
        inflate(context, R.layout.view_search_bar_paths, this);

        originView = ViewCompat.requireViewById(this, R.id.path_origin);
        // The query listener is set once here, not in onAttachedToWindow, and onDetachedFromWindow
        // does not remove it.
        originView.setOnQueryListener(new DebounceEditText.QueryListener() {
            @Override
            public void onQuery(String query) {
                // The listener is read at each query, so one set after construction is used, and
                // while it is null queries are dropped.
                SearchViewFocusListener searchViewFocusListener = getOnSearchViewFocusListener();
                if (searchViewFocusListener != null) {
                    searchViewFocusListener.onQuery(query);
                }
            }
        });
        originIconView = ViewCompat.requireViewById(this, R.id.path_origin_icon);
        destinationView = ViewCompat.requireViewById(this, R.id.path_destination);
        destinationView.setOnQueryListener(new DebounceEditText.QueryListener() {
            @Override
            public void onQuery(String query) {
                SearchViewFocusListener searchViewFocusListener = getOnSearchViewFocusListener();
                if (searchViewFocusListener != null) {
                    searchViewFocusListener.onQuery(query);
                }
            }
        });
        destinationIconView = ViewCompat.requireViewById(this, R.id.path_destination_icon);
    }

    private InputMethodManager getInputMethodManager() {
        return (InputMethodManager) originView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Returns null when the input method service is unavailable, otherwise the result of
     * hideSoftInputFromWindow, using the origin field's window token, which both fields share.
     */
    public Boolean hideKeyboard() {
        final InputMethodManager inputMethodManager = getInputMethodManager();
        return inputMethodManager != null ? inputMethodManager.hideSoftInputFromWindow(originView.getApplicationWindowToken(), 0) : null;
    }

    /**
     * Hides the keyboard and drops focus from both fields, then redraws both from the stored
     * places, so text typed but never turned into a Place is replaced.
     */
    @Override
    public void clearFocus() {
        super.clearFocus();
        Logger.INSTANCE.info("clearFocus");
        hideKeyboard();
        originView.clearFocus();
        destinationView.clearFocus();

        setPlace(origin, originView, originIconView, true);
        setPlace(destination, destinationView, destinationIconView, false);
    }

    /**
     * For example, an origin that is a CurrentLocationPlace gets the current-location origin icon
     * and the my_location text, and a NamedPlace destination gets the plain destination icon and
     * its name. A null place fails both instanceof checks and gets the plain icon and empty text.
     */
    private void setPlace(Place place, DebounceEditText view, ImageView iconView, boolean isOrigin) {
        Logger.INSTANCE.debug(String.format("setPlace %s isOrigin=%s", place, isOrigin));
        final boolean current = place instanceof Place.CurrentLocationPlace;
        iconView.setImageResource(isOrigin ? (current ? R.drawable.ic_path_origin_current_location : R.drawable.ic_path_origin) : (current ? R.drawable.ic_path_destination_current_location : R.drawable.ic_path_destination));
        view.setTextSilent(current ? view.getContext().getString(R.string.my_location) : (place instanceof Place.NamedPlace) ? ((Place.NamedPlace) place).getName() : "");
    }

    /**
     * Focus handlers are installed only while the bar is attached, so only then does this set
     * `mode` and send onFocus and a query.
     */
    public void requestDestinationFocus() {
        Logger.INSTANCE.info("requestDestinationFocus");
        destinationView.requestFocus();
    }

    public void requestOriginFocus() {
        Logger.INSTANCE.info("requestOriginFocus");
        originView.requestFocus();
    }

    public Place getDestination() {
        return destination;
    }

    public Place getOrigin() {
        return origin;
    }

    /**
     * Stores the place and redraws the field without calling the listener; null shows an empty
     * field with the plain icon.
     */
    public void setDestination(Place place) {
        Logger.INSTANCE.info("setDestination " + place);
        this.destination = place;
        setPlace(place, destinationView, destinationIconView, false);
    }

    public void setOrigin(Place place) {
        Logger.INSTANCE.info("setOrigin " + place);
        this.origin = place;
        setPlace(place, originView, originIconView, true);
    }

    public FocusTarget getMode() {
        return mode;
    }

    public SearchViewFocusListener getOnSearchViewFocusListener() {
        return searchViewFocusListener;
    }

    /**
     * Clicking a field that already has focus causes no focus change, so the click sends onFocus
     * on its own.
     */
    private static void handleOriginClick(PathsSearchBarView searchBar, View view) {
        SearchViewFocusListener searchViewFocusListener = searchBar.searchViewFocusListener;
        if (searchViewFocusListener != null) {
            searchViewFocusListener.onFocus();
        }
    }

    /**
     * On gain, onFocus is sent before the query, so the listener is told of focus before it
     * receives the field's current text.
     */
    private static void handleOriginFocusChange(PathsSearchBarView searchBar, View view, boolean hasFocus) {
        Logger.INSTANCE.debug("originTextView onFocus " + hasFocus);
        if (hasFocus) {
            searchBar.mode = FocusTarget.ORIGIN;
            SearchViewFocusListener searchViewFocusListener = searchBar.searchViewFocusListener;
            if (searchViewFocusListener != null) {
                searchViewFocusListener.onFocus();
            }
            Editable text = searchBar.originView.getText();
            String query;
            // An empty field still sends a query, with an empty string.
            if (text != null && (query = text.toString()) != null) {
                SearchViewFocusListener searchViewFocusListener2 = searchBar.searchViewFocusListener;
                if (searchViewFocusListener2 != null) {
                    searchViewFocusListener2.onQuery(query);
                }
            }
        } else {
            // `mode` is cleared before onBlur, so the listener sees null from getMode.
            searchBar.mode = null;

            // Replaces whatever was typed with the stored origin's text and icon.
            searchBar.setPlace(searchBar.origin, searchBar.originView, searchBar.originIconView, true);

            SearchViewFocusListener searchViewFocusListener = searchBar.searchViewFocusListener;
            if (searchViewFocusListener != null) {
                searchViewFocusListener.onBlur();
            }
        }
    }

    private static void handleDestinationClick(PathsSearchBarView searchBar, View view) {
        SearchViewFocusListener searchViewFocusListener = searchBar.searchViewFocusListener;
        if (searchViewFocusListener != null) {
            searchViewFocusListener.onFocus();
        }
    }

    /**
     * Does for the destination field what handleOriginFocusChange does for the origin, in the same
     * order.
     */
    private static void handleDestinationFocusChange(PathsSearchBarView searchBar, View view, boolean hasFocus) {
        Logger.INSTANCE.debug("destinationTextView onFocus " + hasFocus);
        if (hasFocus) {
            searchBar.mode = FocusTarget.DESTINATION;
            SearchViewFocusListener searchViewFocusListener = searchBar.searchViewFocusListener;
            if (searchViewFocusListener != null) {
                searchViewFocusListener.onFocus();
            }
            Editable text = searchBar.destinationView.getText();
            String query;
            if (text != null && (query = text.toString()) != null) {
                SearchViewFocusListener searchViewFocusListener2 = searchBar.searchViewFocusListener;
                if (searchViewFocusListener2 != null) {
                    searchViewFocusListener2.onQuery(query);
                }
            }
        } else {
            searchBar.mode = null;
            searchBar.setPlace(searchBar.destination, searchBar.destinationView, searchBar.destinationIconView, false);

            SearchViewFocusListener searchViewFocusListener = searchBar.searchViewFocusListener;
            if (searchViewFocusListener != null) {
                searchViewFocusListener.onBlur();
            }
        }
    }

    /**
     * Click and focus listeners exist only between attach and detach, so focus changes while
     * detached send no callbacks.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        originView.setOnClickListener(view -> handleOriginClick(this, view));
        originView.setOnFocusChangeListener((view, hasFocus) -> handleOriginFocusChange(this, view, hasFocus));

        destinationView.setOnClickListener(view -> handleDestinationClick(this, view));
        destinationView.setOnFocusChangeListener((view, hasFocus) -> handleDestinationFocusChange(this, view, hasFocus));
    }

    @Override
    protected void onDetachedFromWindow() {
        originView.setOnClickListener(null);
        originView.setOnFocusChangeListener(null);
        originView.setOnEditorActionListener(null);

        destinationView.setOnClickListener(null);
        destinationView.setOnFocusChangeListener(null);
        destinationView.setOnEditorActionListener(null);

        super.onDetachedFromWindow();
    }

    /**
     * setOrigin and setDestination redraw both fields from the saved places before the unwrapped
     * super state is restored; any other state type is passed straight to super.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Parcelable superState;
        if (state instanceof SavedState) {
            final SavedState savedState = (SavedState) state;
            setOrigin(savedState.getOrigin());
            setDestination(savedState.getDestination());
            Logger.INSTANCE.info("onRestoreInstanceState origin=" + origin + " destination=" + destination);
            superState = savedState.getSuperState();
        } else {
            superState = state;
        }
        super.onRestoreInstanceState(superState);
    }

    /**
     * Wraps the super state and adds both places, which may be null since Parcel.writeParcelable
     * accepts null.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        final SavedState savedState = new SavedState(superState);
        savedState.setOrigin(origin);
        savedState.setDestination(destination);

        Logger.INSTANCE.info("onSaveInstanceState origin=" + origin + " destination=" + destination);
        return savedState;
    }

    public void setOnSearchViewFocusListener(SearchViewFocusListener searchViewFocusListener) {
        this.searchViewFocusListener = searchViewFocusListener;
    }

    /**
     * Parcel layout is the super state, then origin, then destination; the parcel constructor must
     * read in the same order that writeToParcel writes.
     */
    private static final class SavedState extends BaseSavedState {

        private Place origin;
        private Place destination;

        private SavedState(Parcel source) {
            super(source);
            // Place's class loader is passed so the app's Place classes can be found when
            // unmarshalling.
            origin = source.readParcelable(Place.class.getClassLoader());
            destination = source.readParcelable(Place.class.getClassLoader());
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public Place getDestination() {
            return destination;
        }

        public Place getOrigin() {
            return origin;
        }

        public void setDestination(Place place) {
            this.destination = place;
        }

        public void setOrigin(Place origin) {
            this.origin = origin;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeParcelable(origin, flags);
            out.writeParcelable(destination, flags);
        }

        /**
         * Parcelable requires this static CREATOR, and it rebuilds SavedState through the parcel
         * constructor.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
