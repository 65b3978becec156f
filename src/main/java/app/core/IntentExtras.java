/*
 * Reads a double extra that must be present, throwing IllegalStateException when the Intent has no
 * extras or no such key instead of falling back to a default.
 */
package app.core;

import android.content.Intent;
import android.os.BaseBundle;
import kotlin.jvm.internal.Intrinsics;

public final class IntentExtras {
    public static final double requireDoubleExtra(Intent intent, String name) {
        Intrinsics.checkNotNullParameter(intent, "<this>");
        Intrinsics.checkNotNullParameter(name, "name");
        BaseBundle extras = intent.getExtras();
        if (extras == null || !extras.containsKey(name)) {
            throw new IllegalStateException("No " + name + " extra found");
        } else {
            // If the key holds another type, Bundle returns the 0.0 default.
            return intent.getDoubleExtra(name, 0.0D);
        }
    }
}
