package session;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.time.Duration;

/**
 * Provides session configuration values.
 */
public interface SessionConfigSource {

    /**
     * Returns if sessions are enabled.
     */
    public Boolean getSessionEnabled();

    /**
     * Returns the session restart timeout.
     */
    public Duration getRestartTimeout();

    /**
     * Returns the sampling rate.
     */
    public Double getSamplingRate();

    /**
     * Refreshes the configuration values.
     */
    public Object refresh(Continuation<? super Unit> continuation);

    /**
     * Shared refresh for sources whose values are fixed. It returns Unit.INSTANCE at once.
     */
    final public class SessionConfigSourceDefaults {
        public static Object refresh(SessionConfigSource sessionConfigSource, Continuation<? super Unit> continuation) {
            return Unit.INSTANCE;
        }
    }
}
