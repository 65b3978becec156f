package review;

import android.app.Activity;

/**
 * Requests {@link ReviewInfo} and launches the in-app review flow with it.
 */
public interface ReviewManager {
    /**
     * Pass a ReviewInfo from requestReviewFlow; an info marked no-op starts no activity.
     */
    k5.j_2<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo);

    k5.j_2<ReviewInfo> requestReviewFlow();
}
