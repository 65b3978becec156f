package review;

import android.app.Activity;

import com.google.android.gms.tasks.Task;

/**
 * Requests {@link ReviewInfo} and launches the in-app review flow with it.
 */
public interface ReviewManager {
    /**
     * Pass a ReviewInfo from requestReviewFlow; an info marked no-op starts no activity.
     */
    Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo);

    Task<ReviewInfo> requestReviewFlow();
}
