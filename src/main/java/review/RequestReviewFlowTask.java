package review;

import android.os.RemoteException;

import binding.IInAppReviewService;
import binding.RemoteTask;

import com.google.android.gms.tasks.TaskCompletionSource;

final class RequestReviewFlowTask extends RemoteTask {
    final ReviewService manager;
    final TaskCompletionSource completer;

    /**
     * completer1 goes to the base class. completer2 is the one handed to the callback and used on
     * failure.
     */
    RequestReviewFlowTask(ReviewService reviewService, TaskCompletionSource completer1, TaskCompletionSource completer2) {
        super(completer1);
        this.manager = reviewService;
        this.completer = completer2;
    }

    @Override
    protected final void execute() {
        try {
            ((IInAppReviewService) this.manager.service.getService()).requestInAppReview(ReviewService.getPackageName(this.manager), ReviewRequestArgs.create(), new ReviewInstallCallback(this.manager, this.completer, ReviewService.getPackageName(this.manager)));
        } catch (RemoteException e) {
            // The checked RemoteException is logged, then wrapped in a RuntimeException before
            // reaching the completer.
            ReviewService.getLogger().logError(e, "error requesting in-app review for %s", ReviewService.getPackageName(this.manager));
            this.completer.trySetException(new RuntimeException(e));
        }

    }
}
