/*
 * Runs GET and form-encoded POST requests on one static cached thread pool, shared by every
 * instance, and reports each outcome on the main thread. postHttpData builds the url-encoded body
 * and getHttpData passes none. Both go through request, where a non-null body is what switches the
 * connection to POST. The worker thread ends with either a result string or a failure reason,
 * never both, and posts exactly one callback call to a Handler on the main looper.
 */
package com.dranenix.dreamapp_android.httpclient;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends requests to the backend off the main thread and hands the reply, or the reason of the
 * failure, back to its callback on the main thread.
 */
public class HttpClient {

    /**
     * For a request that reaches request, exactly one of these two is called, on the main thread.
     * A body-encoding failure in postHttpData instead calls onHttpClientFailed directly on the
     * caller's thread.
     */
    public interface HttpClientCallback {
        void onHttpClientFinished(String result);
        void onHttpClientFailed(String reason);
    }

    private static final String LOG_TAG = "HttpClient";
    /**
     * Applied to both the connect phase and the read phase, so one request can hold its worker
     * thread for about 15 s in each.
     */
    private static final int TIMEOUT_MS = 15000;
    /**
     * A cached pool makes a new thread whenever none is idle, so concurrent requests never queue
     * behind each other.
     */
    private static final ExecutorService worker = Executors.newCachedThreadPool();

    private Context _context;

    public HttpClient(Context context) {
        _context = context;
    }

    /**
     * Sends the map as an application/x-www-form-urlencoded POST body.
     */
    public void postHttpData(final String url, final HttpClientCallback callback, final Map<String, String> nameValuePair) {
        final StringBuilder body = new StringBuilder();
        // UnsupportedEncodingException is an IOException, so it is caught here. The request is
        // then never queued, and the failure is reported synchronously.
        try {
            for (Map.Entry<String, String> entry : nameValuePair.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                // Keys and values are encoded separately, so an '&' or '=' inside them cannot
                // split a field. For example, {q: "a b"} becomes q=a+b.
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=');
                // A null value is sent as an empty field.
                if (entry.getValue() != null) {
                    body.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
            }
        } catch (IOException e) {
            callback.onHttpClientFailed(e.toString());
            return;
        }
        // An empty map yields an empty string, not null, so it is still sent as a POST, just with
        // an empty body.
        request(url, body.toString(), callback);
    }

    public void getHttpData(final String url, final HttpClientCallback callback) {
        // A null body is what selects GET in request.
        request(url, null, callback);
    }

    public JSONObject parseJSONObject(String result) throws JSONException {
        return new JSONObject(result);
    }

    private void request(final String url, final String postBody, final HttpClientCallback callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                String result = null;
                String reason = null;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(TIMEOUT_MS);
                    connection.setReadTimeout(TIMEOUT_MS);
                    // The body must be written before getResponseCode, because that call is what
                    // sends the request and reads the reply.
                    if (postBody != null) {
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                        OutputStream out = connection.getOutputStream();
                        out.write(postBody.getBytes("UTF-8"));
                        out.close();
                    }
                    int status = connection.getResponseCode();
                    // Any status outside 200–299 counts as a failure, and its body is not read.
                    // For example, 304 / 100 = 3 and 404 / 100 = 4, so both fail, while 204 / 100
                    // = 2 succeeds.
                    if (status / 100 != 2) {
                        reason = "HTTP " + status + " " + connection.getResponseMessage();
                    } else {
                        result = readAll(connection.getInputStream());
                    }
                } catch (IOException e) {
                    reason = e.toString();
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                if (reason != null) {
                    Log.e(LOG_TAG, url + " : " + reason);
                }
                final String finalResult = result;
                final String finalReason = reason;
                // The two locals are copied into finals so the main-thread Runnable can capture
                // them.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // reason decides the outcome, so a successful empty body still reaches
                        // onHttpClientFinished, as "".
                        if (finalReason != null) {
                            callback.onHttpClientFailed(finalReason);
                        } else {
                            callback.onHttpClientFinished(finalResult);
                        }
                    }
                });
            }
        });
    }

    /**
     * Reads to the end of the stream and decodes the bytes as UTF-8, whatever charset the response
     * declares.
     */
    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }
}
