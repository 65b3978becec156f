package session;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.Intrinsics;
import kotlin.time.Duration;
import kotlin.time.DurationKt;
import kotlin.time.DurationUnit;

/**
 * A session configuration source that fetches the configurations from the manifest metadata.
 */
public final class ManifestSessionConfigSource implements SessionConfigSource {
    private static final Companion COMPANION = new Companion();
    private final Bundle metadata;

    /**
     * Metadata is read once here, and the getters only see this snapshot. A missing metaData
     * bundle becomes Bundle.EMPTY, so every getter returns null instead of failing.
     */
    public ManifestSessionConfigSource(Context context) {
        Bundle bundle;
        try {
            Intrinsics.checkNotNullParameter(context, "context");
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData == null) {
                bundle = Bundle.EMPTY;
            } else {
                bundle = metaData;
            }
            this.metadata = bundle;
        } catch (Throwable e) {
            // Any failure, including a checked lookup exception, is rethrown unchanged, so the
            // constructor needs no throws clause.
            throw sneakyThrow(e);
        }
    }

    @Override
    public Boolean getSessionEnabled() {
        // Returns null when the key is absent, so callers can tell "not set" apart from false.
        if (this.metadata.containsKey("firebase_sessions_enabled")) {
            return Boolean.valueOf(this.metadata.getBoolean("firebase_sessions_enabled"));
        }
        return null;
    }

    @Override
    public Duration getRestartTimeout() {
        if (this.metadata.containsKey("firebase_sessions_sessions_restart_timeout")) {
            // The metadata value is read as an int count of seconds.
            long timeout = DurationKt.toDuration(this.metadata.getInt("firebase_sessions_sessions_restart_timeout"), DurationUnit.SECONDS);
            // Duration is a Kotlin value class: Java reaches its boxing method only by its JVM name.
            try {
                return (Duration) Duration.class.getMethod("box-impl", long.class).invoke(null, timeout);
            } catch (ReflectiveOperationException e) {
                throw sneakyThrow(e);
            }
        }
        return null;
    }

    @Override
    public Object refresh(Continuation<? super Unit> continuation) {
        // Manifest values cannot change at runtime, so this uses the shared default, which returns
        // Unit.INSTANCE without doing any work.
        return SessionConfigSource.SessionConfigSourceDefaults.refresh(this, continuation);
    }

    @Override
    public Double getSamplingRate() {
        if (this.metadata.containsKey("firebase_sessions_sampling_rate")) {
            return Double.valueOf(this.metadata.getDouble("firebase_sessions_sampling_rate"));
        }
        return null;
    }

    private static final class Companion {
        private Companion() {
        }
    }

    // Rethrows any throwable without declaring it as checked.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable exception) throws T {
        // Never returns normally. Callers write "throw sneakyThrow(e)" so the compiler treats that
        // branch as ending.
        throw (T) exception;
    }
}
