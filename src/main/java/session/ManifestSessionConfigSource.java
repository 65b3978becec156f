package session;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import bb.d_2;

import collections.g_2;
import collections.l_2;

import xa.t_2;

/**
 * A session configuration source that fetches the configurations from the manifest metadata.
 */
public final class ManifestSessionConfigSource implements SessionConfigSource {
    private static final Companion COMPANION = new Companion(null);
    private final Bundle metadata;

    /**
     * Metadata is read once here, and the getters only see this snapshot. A missing metaData
     * bundle becomes Bundle.EMPTY, so every getter returns null instead of failing.
     */
    public ManifestSessionConfigSource(Context context) {
        Bundle bundle;
        try {
            l_2.h(context, "context");
            // 128 is PackageManager.GET_META_DATA
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), 128);
            Bundle bundle2 = info.metaData;
            if (bundle2 == null) {
                bundle = Bundle.EMPTY;
            } else {
                bundle = bundle2;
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
    public vb.a_2 getRestartTimeout() {
        if (this.metadata.containsKey("firebase_sessions_sessions_restart_timeout")) {
            // The metadata value is read as an int count of seconds.
            return vb.a_2.i(vb.c_2.o(this.metadata.getInt("firebase_sessions_sessions_restart_timeout"), vb.d_2.SECONDS));
        }
        return null;
    }

    @Override
    public Object refresh(d_2<? super t_2> continuation) {
        // Manifest values cannot change at runtime, so this uses the shared default, which returns
        // t_2.a without doing any work.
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
        public Companion(g_2 defaultConstructorMarker) {
            this();
        }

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
