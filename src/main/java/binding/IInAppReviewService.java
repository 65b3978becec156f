package binding;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The store's in-app review service, found on the binder it returns under DESCRIPTOR.
 */
public interface IInAppReviewService extends IInterface {
    String DESCRIPTOR = "com.google.android.play.core.inappreview.protocol.IInAppReviewService";

    /**
     * Asks for a review flow for packageName; the answer comes to callback.
     */
    void requestInAppReview(String packageName, Bundle args, ReviewServiceCallback callback) throws RemoteException;
}
