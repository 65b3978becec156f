/*
 * Implements ReviewManager. requestReviewFlow hands off to ReviewService. launchReviewFlow starts
 * the Play Core dialog wrapper activity with the review's pending intent and returns a task that
 * completes when that activity reports back through a ResultReceiver on the main thread.
 */
package review;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;

@SuppressLint("RestrictedApi")
public final class ReviewManagerImpl implements ReviewManager {
    private final Handler mainHandler;
    private final ReviewService reviewService;

    ReviewManagerImpl(ReviewService reviewService) {
        // Using the main looper makes the receiver's onReceiveResult run on the main thread.
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.reviewService = reviewService;
    }

    @Override
    public final Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        // A no-op ReviewInfo completes at once with a null result, and no activity is started.
        if (reviewInfo.isNoOp()) {
            return Tasks.forResult(null);
        } else {
            Intent intent = new Intent(activity, PlayCoreDialogWrapperActivity.class);
            intent.putExtra("confirmation_intent", reviewInfo.getPendingIntent());
            intent.putExtra("window_flags", activity.getWindow().getDecorView().getWindowSystemUiVisibility());
            TaskCompletionSource completer = new TaskCompletionSource<>();
            intent.putExtra("result_receiver", new ReviewResultReceiver(this, mainHandler, completer));
            activity.startActivity(intent);
            // The task completes with null whatever result code comes back. It shows that the flow
            // ended, not whether a review was left.
            return completer.getTask();
        }
    }

    @Override
    public final Task<ReviewInfo> requestReviewFlow() {
        return reviewService.requestReviewInfo();
    }
}
