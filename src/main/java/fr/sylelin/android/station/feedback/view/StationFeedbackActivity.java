/*
 * Hosts the station feedback flow. It reads a station, a fuel id and an optional feedback type
 * from the launching intent, titles the toolbar after the station, and shows a home fragment from
 * which a type is picked. onTypeSelected then puts the matching form on the back stack, and the
 * fragments read the station and fuel back through the getStation and getFuel callbacks. Companion
 * builds the launching intents with the same extra keys that onCreate reads.
 */
package fr.sylelin.android.station.feedback.view;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.elevation.SurfaceColors;

import app.res.AppModule;

import app.feedback.StationFeedback;

import fr.sylelin.android.SylelinApplication;
import fr.sylelin.android.R;

import di.DependencyDelegates;
import di.DependencyHolder;

import java.io.Serializable;

import app.station.FuelType;
import app.station.Station;

import ui.BaseActivity;

public final class StationFeedbackActivity extends BaseActivity implements DependencyHolder<AppModule>, FeedbackFragment.Callback, HomeFeedbackFragment.Callback {
    public static final Companion companion = new Companion();
    /**
     * Extra keys shared by Companion, which writes them, and onCreate, which reads them.
     */
    private static final String KEY_STATION = "StationFeedbackActivity.STATION";
    private static final String KEY_FUEL = "StationFeedbackActivity.FUEL_ID";
    private static final String KEY_FEEDBACK_TYPE = "StationFeedbackActivity.FEEDBACK_TYPE";
    private Station station;
    private FuelType fuel;
    private View fragmentHolder;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // The status bar colour is set before super.onCreate, and only on API 27 and above.
            getWindow().setStatusBarColor(SurfaceColors.SURFACE_3.getColor(this));
        }

        super.onCreate(savedInstanceState);
        // Dependencies are injected right after super.onCreate, before any view or fragment work.
        DependencyDelegates.inject(this, SylelinApplication.getContainer());
        // Without a station the screen closes before any view is set up.
        Station station = getIntent().getParcelableExtra(KEY_STATION);
        if (station == null) {
            finish();
            return;
        }
        this.station = station;
        // -1 goes to fromId when the extra is absent.
        this.fuel = FuelType.Companion.fromId(this.getIntent().getIntExtra(KEY_FUEL, -1));
        this.setContentView(R.layout.activity_feedback_station);
        setSupportActionBar(this.findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close);

            String subTitle;
            // With a name, the title is the name and the subtitle is "address, city"; without one,
            // the title is the address and the subtitle only the city.
            if (station.getName() != null) {
                actionBar.setTitle(station.getName());
                subTitle = station.getAddress() + ", " + station.getCity();
            } else {
                actionBar.setTitle(station.getAddress());
                subTitle = station.getCity();
            }

            actionBar.setSubtitle(subTitle);
            actionBar.setDisplayShowTitleEnabled(true);
        }
        fragmentHolder = findViewById(R.id.fragment_holder);
        // The tag check keeps a re-created activity, whose fragments the manager restores, from
        // adding a second home fragment.
        if (getSupportFragmentManager().findFragmentByTag("HomeFeedbackFragment") == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_holder, new HomeFeedbackFragment(), "HomeFeedbackFragment")
                    .commit();
        }
        // A feedback type extra of any other value type is ignored. A given type
        // opens its form straight away over the home fragment, on the first creation only: a
        // re-created activity gets the form back with its back stack.
        final Serializable serializableExtra = getIntent().getSerializableExtra(KEY_FEEDBACK_TYPE);
        StationFeedback.FeedbackType feedbackType = serializableExtra instanceof StationFeedback.FeedbackType
                ? (StationFeedback.FeedbackType) serializableExtra : null;
        if (feedbackType != null && savedInstanceState == null) {
            onTypeSelected(feedbackType);
        }
        // Cancelled is the result set on every creation that gets this far.
        setResult(RESULT_CANCELED);
    }

    @Override
    public FuelType getFuel() {
        return this.fuel;
    }

    @Override
    public Station getStation() {
        return this.station;
    }

    @Override
    public void onTypeSelected(StationFeedback.FeedbackType type) {
        // WRONG_PRICES and SHORTAGE have dedicated forms; every other type uses the generic form,
        // which keeps the type.
        FeedbackFragment feedbackFragment;
        switch (type) {
            case WRONG_PRICES -> feedbackFragment = new WrongPricesFragment();
            case SHORTAGE -> feedbackFragment = new ShortagePatchFragment();
            default -> feedbackFragment = new AnyFeedbackFragment(type);
        }

        // The replace is recorded as a back-stack entry named after the type, so Back pops the
        // form and brings the home fragment back with the right-slide animations.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit)
                .replace(R.id.fragment_holder, feedbackFragment)
                .addToBackStack(type.name())
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // The home item closes the screen; all other items go to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * fuel must not be null since its id is read here; only the id travels in the intent, and
         * onCreate rebuilds the FuelType from it.
         */
        public final Intent createIntent(final Context context, final Station station, final FuelType fuel) {
            final Intent intent = new Intent(context, StationFeedbackActivity.class);
            intent.putExtra(KEY_STATION, station);
            intent.putExtra(KEY_FUEL, fuel.getFuelId());
            return intent;
        }

        public final Intent createFeedbackIntent(final Context context, final Station station, final FuelType fuel, final StationFeedback.FeedbackType feedbackType) {
            final Intent intent = createIntent(context, station, fuel);
            // The added type makes onCreate open that form directly on first creation.
            intent.putExtra(KEY_FEEDBACK_TYPE, feedbackType);
            return intent;
        }
    }
}
