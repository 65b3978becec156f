/*
 * Holds a station's action menu: itinerary, share and feedback entries and a bookmark button. Each
 * click is passed on to a single StationMenuListener, and when none is set the click is ignored.
 * The bookmark icon and the feedback entry's enabled state follow values set from outside.
 * Clicking the bookmark button does not change the icon by itself; the caller must call
 * setBookmark.
 */
package fr.sylelin.android.detail.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;

public final class StationMenuView extends ConstraintLayout {
    private MaterialButton bookmarkButton;
    /**
     * Only decides which bookmark icon is shown.
     */
    private boolean bookmarked;
    /**
     * Read at click time, so a listener set after construction still gets every later click.
     */
    private StationMenuListener menuListener;
    private TextView shareMenu;
    private TextView itineraryMenu;
    private TextView feedbackMenu;
    private boolean feedbackEnabled;

    public interface StationMenuListener {
        void onBookmarkClick();

        void onFeedbackClick();

        void onItineraryClick();

        void onShareClick();
    }

    public StationMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, fr.sylelin.android.R.layout.view_station_menu, this);
        this.itineraryMenu = findViewById(fr.sylelin.android.R.id.menu_itinerary);
        this.shareMenu = findViewById(fr.sylelin.android.R.id.menu_share);
        this.feedbackMenu = findViewById(fr.sylelin.android.R.id.menu_feedback);
        this.bookmarkButton = findViewById(fr.sylelin.android.R.id.menu_bookmark);
        // Each handler passes the click on without using the clicked view.
        this.itineraryMenu.setOnClickListener(view -> handleItineraryClick(this, view));
        this.shareMenu.setOnClickListener(view -> handleShareClick(this, view));
        this.feedbackMenu.setOnClickListener(view -> handleFeedbackClick(this, view));
        this.bookmarkButton.setOnClickListener(view -> handleBookmarkClick(this, view));
    }

    private static final void handleItineraryClick(StationMenuView menuView, View view) {
        StationMenuListener stationMenuListener = menuView.menuListener;
        if (stationMenuListener != null) {
            stationMenuListener.onItineraryClick();
        }
    }

    private static final void handleShareClick(StationMenuView menuView, View view) {
        StationMenuListener stationMenuListener = menuView.menuListener;
        if (stationMenuListener != null) {
            stationMenuListener.onShareClick();
        }
    }

    private static final void handleFeedbackClick(StationMenuView menuView, View view) {
        StationMenuListener stationMenuListener = menuView.menuListener;
        if (stationMenuListener != null) {
            stationMenuListener.onFeedbackClick();
        }
    }

    private static final void handleBookmarkClick(StationMenuView menuView, View view) {
        StationMenuListener stationMenuListener = menuView.menuListener;
        if (stationMenuListener != null) {
            stationMenuListener.onBookmarkClick();
        }
    }

    /**
     * Gives callers direct access to the feedback entry view.
     */
    public final TextView getFeedbackMenu() {
        return this.feedbackMenu;
    }

    public final StationMenuListener getOnMenuClickListener() {
        return this.menuListener;
    }

    /**
     * Updates the icon at once; the listener's onBookmarkClick is expected to call this with the
     * new state.
     */
    public final void setBookmark(boolean bookmarked) {
        this.bookmarked = bookmarked;
        updateBookmarkIcon();
    }

    public final void setFeedbackEnabled(boolean enabled) {
        this.feedbackEnabled = enabled;
        // A disabled entry ignores clicks, so onFeedbackClick is not called while feedback is
        // disabled.
        this.feedbackMenu.setEnabled(this.feedbackEnabled);
    }

    public final void setOnMenuClickListener(StationMenuListener stationMenuListener) {
        this.menuListener = stationMenuListener;
    }

    private final void updateBookmarkIcon() {
        this.bookmarkButton.setIconResource(this.bookmarked ? fr.sylelin.android.R.drawable.ic_bookmark_on : fr.sylelin.android.R.drawable.ic_bookmark_off);
    }
}
