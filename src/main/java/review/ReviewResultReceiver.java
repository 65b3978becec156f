/*
 * Receives the review dialog's result and completes the launch task with null, whatever the result
 * code or data.
 */
package review;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.google.android.gms.tasks.TaskCompletionSource;

final class ReviewResultReceiver extends ResultReceiver {
    final TaskCompletionSource completer;

    ReviewResultReceiver(ReviewManagerImpl reviewManager, Handler handler, TaskCompletionSource completer) {
        // The handler sets the thread that onReceiveResult runs on. The manager argument is not
        // kept.
        super(handler);
        this.completer = completer;
    }

    @Override
    public final void onReceiveResult(int resultCode, Bundle resultData) {
        // trySetResult ignores any result after the first.
        this.completer.trySetResult(null);
    }
}
