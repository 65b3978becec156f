package session;

import bb.d_2;

import xa.t_2;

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
    public vb.a_2 getRestartTimeout();

    /**
     * Returns the sampling rate.
     */
    public Double getSamplingRate();

    /**
     * Refreshes the configuration values.
     */
    public Object refresh(d_2<? super t_2> continuation);

    /**
     * Shared refresh for sources whose values are fixed. It returns t_2.a at once.
     */
    final public class SessionConfigSourceDefaults {
        public static Object refresh(SessionConfigSource sessionConfigSource, d_2<? super t_2> continuation) {
            return t_2.a;
        }
    }
}
