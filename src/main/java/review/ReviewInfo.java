package review;

import android.app.PendingIntent;

/**
 * A review flow the store handed out: the intent that shows it, and whether launching it should
 * do nothing.
 */
public abstract class ReviewInfo {
    abstract PendingIntent getPendingIntent();

    abstract boolean isNoOp();
}
