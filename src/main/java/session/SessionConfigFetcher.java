package session;

import java.util.Map;

import bb.d_2;

import kb.p_2;

import org.json.JSONObject;

import xa.t_2;

/**
 * Used to fetch session configurations.
 */
public interface SessionConfigFetcher {

    /**
     * Fetches a session configuration and reports it through the given callbacks.
     * @param headers Request values
     * @param onNewConfig Callback to report successfully fetched configuration
     * @param onError Callback to report error with error message string
     * @param continuation Coroutine continuation.
     */
    public Object fetch(Map<String, String> headers, p_2<? super JSONObject, ? super d_2<? super t_2>,? extends Object > onNewConfig, p_2<? super String, ? super d_2<? super t_2>,? extends Object > onError, d_2<? super t_2> continuation);

}
