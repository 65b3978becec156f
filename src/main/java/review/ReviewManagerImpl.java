package review;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;

@SuppressLint("RestrictedApi")
public final class ReviewManagerImpl implements ReviewManager {
    private final Handler mainHandler;
    private final ReviewService manager;

    ReviewManagerImpl(ReviewService reviewService) {
        // Results from the dialog activity are delivered through this main-thread handler.
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.manager = reviewService;
    }

    @Override
    public final k5.j_2<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        // A no-op info returns at once without starting any activity.
        if (reviewInfo.isNoOp()) {
            return k5.m_2.e(null);
        } else {
            Intent intent = new Intent(activity, PlayCoreDialogWrapperActivity.class);
            intent.putExtra("confirmation_intent", reviewInfo.getPendingIntent());
            // Copies the caller's system UI visibility flags so the wrapper activity receives
            // them.
            intent.putExtra("window_flags", activity.getWindow().getDecorView().getWindowSystemUiVisibility());
            // The receiver and the returned value share this completer, so the result depends on
            // the receiver's callback.
            k5.k_2 completer = new k5.k_2<>();
            intent.putExtra("result_receiver", new ReviewResultReceiver(this, mainHandler, completer));
            activity.startActivity(intent);
            return completer.a();
        }
    }

    /**
     * Passed straight to the service; this class adds nothing.
     */
    @Override
    public final k5.j_2<ReviewInfo> requestReviewFlow() {
        return manager.requestReviewInfo();
    }
}
