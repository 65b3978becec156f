/*
 * Runs an onboarding pager whose pages are plain layouts chosen at creation: only the colors page
 * when launched with step 1, otherwise welcome and colors, plus a permission page when location
 * permission is missing. The button and the back key move one page at a time, and the button label
 * reads OK on the last page. On the permission page the button requests location permission
 * instead of advancing. The permission callback sets the result, RESULT_OK when granted and 2 when
 * not, and finishes. Companion.createIntent builds the step-1 launch intent.
 */
package fr.sylelin.android.onboarding;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.util.AnalyticsEvents;
import app.util.PermissionUtils;

import fr.sylelin.android.R;

import java.util.List;

import kotlin.collections.CollectionsKt;

import ui.BaseActivity;

public final class OnboardingActivity extends BaseActivity {

    public static final Companion companion = new Companion();
    private Button nextButton;
    private ViewPager2 viewPager;
    /**
     * These are the page layout ids in display order; the adapter uses the same list, and
     * goToNextPage reads it to detect the permission page.
     */
    private List<Integer> layoutList;

    // region onCreate

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this call precedes
        // setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_onboarding);

        List<Integer> layoutList;

        // A missing extra defaults to 0, which gives the full flow; only the value 1 selects the
        // colors-only list.
        int step = getIntent().getIntExtra("OnboardingActivity.STEP", 0);
        if (step == 1) {
            layoutList = CollectionsKt.mutableListOf(new Integer[]{R.layout.fragment_onboarding_colors});
        } else {
            layoutList = CollectionsKt.mutableListOf(new Integer[]{
                    R.layout.fragment_onboarding_welcome,
                    R.layout.fragment_onboarding_colors
            });

            // The permission page is appended last, so it is reached only after welcome and
            // colors.
            if (!PermissionUtils.INSTANCE.hasLocationPermission(this)) {
                layoutList.add(R.layout.fragment_onboarding_permission);
            }
        }

        this.layoutList = layoutList;

        viewPager = findViewById(R.id.view_pager);
        viewPager.setPageTransformer(new OnboardingPageTransformer());
        viewPager.setAdapter(new LayoutAdapter(this.layoutList));
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                updateNextButton(position);
            }
        });

        nextButton = findViewById(android.R.id.button1);
        nextButton.setOnClickListener(ignored -> {
            goToNextPage();
        });
    }

    private void goToNextPage() {

        // This check comes first, so the button on the permission page never advances or finishes
        // directly; the permission callback finishes instead.
        if (layoutList.get(viewPager.getCurrentItem()) == R.layout.fragment_onboarding_permission) {
            requestPermissions();
        } else {
            int currentPage = viewPager.getCurrentItem();
            // For example, with 2 pages lastPage is 1. On page 0 the pager scrolls to page 1, and
            // on page 1 the activity finishes without calling setResult, which leaves
            // RESULT_CANCELED.
            int lastPage = viewPager.getAdapter().getItemCount() - 1;

            if (currentPage == lastPage) {
                finish();
            } else {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
            }
        }
    }

    private void updateNextButton(int currentItem) {
        int lastPage = viewPager.getAdapter().getItemCount() - 1;

        int textId;
        // In the single-page step-1 flow lastPage is 0, so page 0 is labelled OK.
        if (currentItem == lastPage) {
            textId = R.string.onboarding_ok;
        } else {
            textId = R.string.onboarding_next;
        }

        nextButton.setText(textId);
    }

    // endregion

    // region requestPermissions

    private void requestPermissions() {
        // The code 1000 must match the check in onRequestPermissionsResult.
        PermissionUtils.INSTANCE.requestLocationPermission(this, 1000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The grant is read back with hasLocationPermission rather than from grantResults, and
        // other request codes are ignored.
        if (requestCode == 1000) {
            int result;
            if (PermissionUtils.INSTANCE.hasLocationPermission(this)) {
                AnalyticsEvents.INSTANCE.logOnboardingPermissionGranted(this);
                result = RESULT_OK;
            } else {
                AnalyticsEvents.INSTANCE.logOnboardingPermissionDenied(this);
                // The value 2 differs from RESULT_OK (-1) and RESULT_CANCELED (0), so a denial can
                // be told apart from leaving by back.
                result = 2;
            }
            setResult(result);
            finish();
        }
    }

    // endregion

    // region onBackPressed

    @Override
    public void onBackPressed() {
        // Back leaves the activity only from the first page, and on any later page it steps back
        // one page.
        if (viewPager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
        }
    }

    // endregion

    // region Adapter
    public static final class LayoutAdapter extends RecyclerView.Adapter<LayoutAdapter.LayoutViewHolder> {
        private final List<Integer> layoutResIds;

        public LayoutAdapter(List<Integer> layoutResIds) {
            this.layoutResIds = layoutResIds;
        }

        @Override
        public int getItemViewType(int position) {
            // Each position gets its own view type, so onCreateViewHolder can use viewType as an
            // index into layoutResIds, and holders are never shared between different layouts.
            return position;
        }

        @Override
        public int getItemCount() {
            return layoutResIds.size();
        }

        @Override
        public LayoutViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(layoutResIds.get(viewType), parent, false);
            return new LayoutViewHolder(view);
        }

        /**
         * Pages are static layouts, so there is nothing to bind.
         */
        @Override
        public void onBindViewHolder(LayoutViewHolder holder, int position) {
        }

        public static final class LayoutViewHolder extends RecyclerView.ViewHolder {
            public LayoutViewHolder(View itemView) {
                super(itemView);
            }
        }
    }

    // endregion

    // region PageTransformer

    public static final class OnboardingPageTransformer implements ViewPager2.PageTransformer {
        public static final Companion companion = new Companion();

        @Override
        public void transformPage(View view, float position) {
            // pageWidth feeds the translation that holds a right-hand page in place as it fades.
            int pageWidth = view.getWidth();

            if (position < -1f) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0f);
            } else if (position <= 0f) { // [-1,0]
                // Use the default slide transition when moving to the left page
                view.setAlpha(1f);
                view.setTranslationX(0f);
                view.setScaleX(1f);
                view.setScaleY(1f);
            } else if (position <= 1f) { // (0,1]
                // Fade the page out.
                view.setAlpha(1f - position);
                // Counteract the default slide transition
                view.setTranslationX(pageWidth * -position);
                // Scale the page down (between minScale and 1)
                float minScale = 0.75f;
                // For example, at position 0.5 the scale is 0.75 + 0.25 × 0.5 = 0.875, alpha is
                // 0.5 and the translation is minus half the width.
                float scaleFactor = minScale
                        + (1f - minScale) * (1f - Math.abs(position));
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);
            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0f);
            }
        }

        public static final class Companion {
            private Companion() {
            }
        }
    }

    // endregion

    // region Companion

    public static final class Companion {
        private Companion() {
        }

        /**
         * The intent always carries step 1, which onCreate turns into the colors-only page list.
         */
        public Intent createIntent(Context context) {
            Intent intent = new Intent(context, OnboardingActivity.class);
            intent.putExtra(
                    "OnboardingActivity.STEP",
                    1
            );
            return intent;
        }
    }

    // endregion
}
