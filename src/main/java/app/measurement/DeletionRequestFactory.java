/*
 * Supplies a new, empty DeletionRequest.Builder from a static factory method.
 */
package app.measurement;

import android.adservices.measurement.DeletionRequest;

public final class DeletionRequestFactory {

    public static DeletionRequest.Builder newBuilder() {
        return new DeletionRequest.Builder();
    }
}
