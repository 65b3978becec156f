/*
 * Sends an HTTPS GET built from a base URL plus encoded query values and returns the status code
 * with the body as text. Headers added through addHeader beforehand are applied after the
 * 10-second timeouts are set; the body comes from the normal stream below status 400 and from the
 * error stream otherwise, and both stream and connection are released in a finally block.
 */
package network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import com.google.firebase.crashlytics.internal.Logger;
import com.google.firebase.crashlytics.internal.network.HttpResponse;

public class HttpRequest {

    /**
     * Kept by reference, not copied, so changes to the caller's map before execute still reach the
     * URL.
     */
    private final Map<String, String> params;
    private final String baseUrl;
    private final Map<String, String> headers;

    public HttpRequest (String baseUrl, Map<String, String> query) {
        this.baseUrl = baseUrl;
        this.params = query;
        this.headers = new HashMap<>();
    }

    /**
     * Joins entries as key=value with & in map iteration order; only values are encoded, e.g. q
     * mapped to a b gives q=a+b, a null value gives q=, and an empty map gives an empty string.
     */
    private String query(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator();
        if (!iter.hasNext()) {
            return "";
        }
        Map.Entry<String, String> param = iter.next();
        result.append(param.getKey());
        result.append("=");
        String value = "";
        if (param.getValue() != null) {
            value = URLEncoder.encode(param.getValue(), "UTF-8");
        }
        result.append(value);

        while (iter.hasNext()) {
            param = iter.next();
            result.append("&");
            result.append(param.getKey());
            result.append("=");
            value = "";
            if (param.getValue() != null) {
                value = URLEncoder.encode(param.getValue(), "UTF-8");
            }
            result.append(value);
        }
        return result.toString();
    }

    /**
     * Picks the separator from the base URL: p becomes p?q=1, p?x=2 becomes p?x=2&q=1, and a URL
     * already ending in & gets no second one.
     */
    private String appendQueryString(String url, Map<String, String> params) throws UnsupportedEncodingException {
        String queryString = query(params);
        if (queryString.isEmpty())
            return url;
        if (url.contains("?")) {
            if (!url.endsWith("&")) {
                queryString = "&" + queryString;
            }
        } else {
            queryString = "?" + queryString;
        }
        return url + queryString;
    }

    /**
     * Reads the whole stream as UTF-8 in 8192-char chunks until read returns -1.
     */
    private String readStream(InputStream is) throws IOException {
        Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        char[] rawBuffer = new char[8192];
        int readSize;
        StringBuilder buffer = new StringBuilder();
        while ((readSize = reader.read(rawBuffer)) != -1) {
            buffer.append(rawBuffer, 0, readSize);
        }
        return buffer.toString();
    }

    public HttpResponse execute() throws IOException {
        String url = appendQueryString(baseUrl, params);
        Logger.getLogger().v("GET Request URL: " + url);

        HttpsURLConnection connection = null;
        InputStream is = null;
        String rawString = null;

        int status;
        try {
            URL qUrl = new URL(url);
            // The cast needs an https URL; another scheme yields a connection of another class and
            // the cast throws.
            connection = (HttpsURLConnection) qUrl.openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(10000);
            connection.setRequestMethod("GET");

            for(Map.Entry<String, String> header : headers.entrySet()){
                connection.addRequestProperty(header.getKey(), header.getValue());
            }

            connection.connect();
            // getErrorStream may return null, in which case the body stays null in the response.
            status = connection.getResponseCode();
            is = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (is != null)
                rawString = readStream(is);
        } finally {
            if (is != null) {
                is.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return new HttpResponse(status, rawString);
    }

    /**
     * Returns this so calls can chain; a repeated key replaces the earlier value.
     */
    public HttpRequest addHeader(String key, String value) {
        headers.put(key, value);
        return this;
    }
}
