package binding;

import android.os.Bundle;

/**
 * Receives the review service's answer to a review request.
 */
public abstract class ReviewServiceCallback {
    /**
     * bundle holds "confirmation_intent" (a PendingIntent) and "is_review_no_op".
     */
    public abstract void onGetLaunchReviewFlowInfo(Bundle bundle);
}
