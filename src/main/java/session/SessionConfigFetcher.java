package session;

import java.util.Map;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import org.json.JSONObject;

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
    public Object fetch(Map<String, String> headers, Function2<? super JSONObject, ? super Continuation<? super Unit>,? extends Object > onNewConfig, Function2<? super String, ? super Continuation<? super Unit>,? extends Object > onError, Continuation<? super Unit> continuation);

}
