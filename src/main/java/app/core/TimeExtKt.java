package app.core;

import j$.time.OffsetDateTime;

public final class TimeExtKt {

    public static final long toEpochMillis(final OffsetDateTime time) {
        lb.l_2.h(time, "<this>");
        // Whole seconds only: 12:00:00.750 yields the same value as 12:00:00.
        return time.toEpochSecond() * 1000L;
    }
}
