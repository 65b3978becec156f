/*
 * Stand-in for the store's in-app review service (bound with the action
 * com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE), which can't be had here. Like the store, it
 * answers a review request with the intent that shows its review screen, and answers a package that
 * already got a review flow with a no-op one (the store's quota of one review prompt). It runs in the
 * app's process: a test hands it to Robolectric as the binder that binding to the store gives.
 */
package store;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import binding.IInAppReviewService;
import binding.ReviewServiceCallback;
import java.util.HashSet;
import java.util.Set;

public final class InAppReviewStore extends Binder implements IInAppReviewService {
    public static final String REVIEW_ACTION = "store.REVIEW";
    private final Context context;
    private final Set<String> prompted = new HashSet<>();

    public InAppReviewStore(Context context) {
        this.context = context;
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public void requestInAppReview(String packageName, Bundle args, ReviewServiceCallback callback) {
        Intent review = new Intent(REVIEW_ACTION).putExtra("package", packageName);
        Bundle answer = new Bundle();
        answer.putParcelable("confirmation_intent",
                PendingIntent.getActivity(context, 0, review, PendingIntent.FLAG_IMMUTABLE));
        answer.putBoolean("is_review_no_op", !prompted.add(packageName));
        callback.onGetLaunchReviewFlowInfo(answer);
    }
}
