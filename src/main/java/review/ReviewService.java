/*
 * Asks the store's in-app review service for a review flow. The constructor builds one service
 * connector whose intent carries the bind action and is limited to the store's package. Each
 * request posts a RequestReviewFlowTask on that connector and returns the Task of a new completion
 * source, which settles only when the completion source is completed.
 */
package review;

import android.content.Context;
import android.content.Intent;

import binding.IInAppReviewService;
import binding.ServiceConnector;
import binding.ServiceLogger;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Asks the store's in-app review service for a review flow for this app, binding to the service
 * for each request.
 */
final class ReviewService {
    static final String BIND_ACTION = "com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE";
    static final String STORE_PACKAGE = "com.android.vending";
    private static final ServiceLogger logger = new ServiceLogger("ReviewService");

    final ServiceConnector service;
    private final String packageName;

    ReviewService(Context context) {
        this.packageName = context.getPackageName();
        this.service = new ServiceConnector(context, logger,
                new Intent(BIND_ACTION).setPackage(STORE_PACKAGE), IInAppReviewService.DESCRIPTOR);
    }

    /**
     * Static accessor for the package name, which the request task can read through its
     * ReviewService.
     */
    static String getPackageName(ReviewService reviewService) {
        return reviewService.packageName;
    }

    static ServiceLogger getLogger() {
        return logger;
    }

    Task<ReviewInfo> requestReviewInfo() {
        logger.log("requestInAppReview (%s)", packageName);
        TaskCompletionSource<ReviewInfo> completer = new TaskCompletionSource<>();
        // The same completion source goes to both the task and post, and requestReviewInfo returns
        // its Task at once, before the request completes.
        service.post(new RequestReviewFlowTask(this, completer, completer), completer);
        return completer.getTask();
    }
}
