/*
 * A remote task that asks the bound in-app review service to start a review request for this app's
 * package. execute gets the service from the ReviewService connector and passes a
 * ReviewInstallCallback, which later completes the callback completer with a ReviewInfo. If the
 * call throws RemoteException, execute logs it and fails that same completer instead.
 */
package review;

import android.os.RemoteException;

import binding.IInAppReviewService;
import binding.RemoteTask;

import com.google.android.gms.tasks.TaskCompletionSource;

final class RequestReviewFlowTask extends RemoteTask {
    final ReviewService reviewService;
    final TaskCompletionSource completer;

    /**
     * taskCompleter goes to the base class. callbackCompleter is the one handed to the callback and used on
     * failure.
     */
    RequestReviewFlowTask(ReviewService reviewService, TaskCompletionSource taskCompleter, TaskCompletionSource callbackCompleter) {
        super(taskCompleter);
        this.reviewService = reviewService;
        this.completer = callbackCompleter;
    }

    @Override
    protected final void execute() {
        try {
            ((IInAppReviewService) this.reviewService.service.getService()).requestInAppReview(ReviewService.getPackageName(this.reviewService), ReviewRequestArgs.create(), new ReviewInstallCallback(this.reviewService, this.completer, ReviewService.getPackageName(this.reviewService)));
        } catch (RemoteException e) {
            ReviewService.getLogger().logError(e, "error requesting in-app review for %s", ReviewService.getPackageName(this.reviewService));
            // The checked RemoteException is wrapped in a RuntimeException. trySetException does
            // nothing if the task has already completed.
            this.completer.trySetException(new RuntimeException(e));
        }

    }
}
