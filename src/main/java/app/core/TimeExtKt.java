/*
 * Converts an OffsetDateTime to epoch milliseconds at whole-second precision; the sub-second part
 * is dropped, so 12:00:00.750 and 12:00:00 give the same value.
 */
package app.core;

import java.time.OffsetDateTime;
import kotlin.jvm.internal.Intrinsics;

public final class TimeExtKt {

    public static final long toEpochMillis(final OffsetDateTime time) {
        Intrinsics.checkNotNullParameter(time, "<this>");
        return time.toEpochSecond() * 1000L;
    }
}
