/*
 * Handles the review service's reply. The base class first removes the pending task and logs the
 * reply. This class then reads the confirmation intent and the no-op flag from the Bundle and
 * completes the task with a ReviewInfoImpl.
 */
package review;

import android.app.PendingIntent;
import android.os.Bundle;

import binding.ServiceLogger;

import com.google.android.gms.tasks.TaskCompletionSource;

final class ReviewInstallCallback extends ReviewRequestCallback {
    final String packageName;

    ReviewInstallCallback(ReviewService reviewService, TaskCompletionSource completer, String packageName) {
        super(reviewService, new ServiceLogger("OnRequestInstallCallback"), completer);
        this.packageName = packageName;
    }

    @Override
    public final void onGetLaunchReviewFlowInfo(Bundle bundle) {
        super.onGetLaunchReviewFlowInfo(bundle);
        // A missing "confirmation_intent" gives null, and ReviewInfoImpl then throws
        // NullPointerException. A missing flag reads as false.
        PendingIntent pendingIntent = (PendingIntent) bundle.get("confirmation_intent");
        boolean isNoOp = bundle.getBoolean("is_review_no_op");
        // trySetResult ignores the result if the task has already completed.
        this.completer.trySetResult(new ReviewInfoImpl(pendingIntent, isNoOp));
    }
}
