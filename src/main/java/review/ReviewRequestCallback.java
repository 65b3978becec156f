/*
 * The base callback for review service replies. When the launch info arrives it takes its
 * completer off the connector's pending tasks and logs the event. It keeps the ReviewService, a
 * logger and that completer so subclasses can complete the task afterwards.
 */
package review;

import android.os.Bundle;

import binding.ReviewServiceCallback;
import binding.ServiceConnector;
import binding.ServiceLogger;

import com.google.android.gms.tasks.TaskCompletionSource;

class ReviewRequestCallback extends ReviewServiceCallback {
    final ReviewService reviewService;
    final ServiceLogger logger;
    final TaskCompletionSource completer;

    ReviewRequestCallback(ReviewService reviewService, ServiceLogger logger, TaskCompletionSource completer) {
        super();
        this.reviewService = reviewService;
        this.logger = logger;
        this.completer = completer;
    }

    @Override
    public void onGetLaunchReviewFlowInfo(Bundle bundle) {
        ServiceConnector connector = this.reviewService.service;
        // If the service has no connector, the removal is skipped and only the log runs.
        if (connector != null) {
            connector.removeTask(this.completer);
        }

        this.logger.log("onGetLaunchReviewFlowInfo");
    }
}
