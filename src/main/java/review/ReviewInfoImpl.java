/*
 * An immutable value holding the pending intent that starts the review flow and a no-op flag.
 * equals, hashCode and toString are all built from these two fields.
 */
package review;

import android.app.PendingIntent;

final class ReviewInfoImpl extends ReviewInfo {
    private final PendingIntent pendingIntent;
    private final boolean isNoOp;

    ReviewInfoImpl(PendingIntent pendingIntent, boolean isNoOp) {
        // Null is rejected here, so the other methods use the intent without checks.
        if (pendingIntent != null) {
            this.pendingIntent = pendingIntent;
            this.isNoOp = isNoOp;
        } else {
            throw new NullPointerException("Null pendingIntent");
        }
    }

    @Override
    final PendingIntent getPendingIntent() {
        return this.pendingIntent;
    }

    @Override
    final boolean isNoOp() {
        return this.isNoOp;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        } else {
            // Comparison goes through ReviewInfo's getters, so an instance of another ReviewInfo
            // subclass can equal this one.
            if (o instanceof ReviewInfo) {
                ReviewInfo reviewInfo = (ReviewInfo) o;
                if (this.pendingIntent.equals(reviewInfo.getPendingIntent())) {
                    if (this.isNoOp == reviewInfo.isNoOp()) {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    @Override
    public final int hashCode() {
        // Mixes both fields with the multiplier 1000003. The values 1231 and 1237 are what
        // Boolean.hashCode gives for true and false, so equal objects get equal hashes.
        return (this.pendingIntent.hashCode() ^ 1000003) * 1000003 ^ (this.isNoOp ? 1231 : 1237);
    }

    @Override
    public final String toString() {
        String pendingIntentText = String.valueOf(this.pendingIntent.toString());
        boolean noOp = this.isNoOp;
        // The fixed text needs at most 40 characters, so the intent text length plus 56 is a large
        // enough starting capacity.
        StringBuilder builder = new StringBuilder(String.valueOf(pendingIntentText).length() + 56);
        builder.append("ReviewInfo{pendingIntent=");
        builder.append(pendingIntentText);
        builder.append(", isNoOp=");
        builder.append(noOp);
        builder.append("}");
        return builder.toString();
    }
}
