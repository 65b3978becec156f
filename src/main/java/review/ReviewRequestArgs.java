package review;

import android.os.Bundle;

/**
 * The arguments of a review request: the version code of the review library (2.0.1) it speaks
 * for.
 */
final class ReviewRequestArgs {
    private ReviewRequestArgs() {
    }

    static Bundle create() {
        Bundle args = new Bundle();
        args.putInt("playcore_version_code", 20001);
        return args;
    }
}
