/*
 * Stand-in for UMP's ConsentRequestParameters (see UserMessagingPlatform: no consent form, nothing to ask).
 */
package com.google.android.ump;

public final class ConsentRequestParameters {
    private ConsentRequestParameters() {
    }

    public static final class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
