/*
 * Runs one HTTP exchange on a new thread and reports the outcome through the callbacks attached to
 * it. start snapshots the URL and params, then the thread picks POST, download or a bare GET by
 * the kind fixed at construction. Any exception becomes a NetworkException for the error callback;
 * otherwise the success callback gets the result. Callbacks are read only when the exchange ends,
 * so release before then silences it, and an absent callback is skipped.
 */
package com.beldedor.playablead.request;

import com.beldedor.playablead.network.AdResource;
import com.beldedor.playablead.network.NetworkException;
import com.beldedor.playablead.network.RequestCallbacks.ErrorCallback;
import com.beldedor.playablead.network.RequestCallbacks.SuccessCallback;
import com.beldedor.playablead.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * One HTTP exchange, run off the caller's thread. A config request POSTs its params form-encoded
 * and answers the body text; a resource request GETs the URL into the params' path/name and
 * answers an AdResource; a tracking request only GETs.
 */
public class RequestManager {
    /**
     * Request kinds chosen by the factories in EventRecorder; any value other than CONFIG or
     * RESOURCE is handled as a bare GET.
     */
    static final int CONFIG = 1;
    static final int RESOURCE = 2;
    static final int TRACKING = 3;

    private final int kind;
    private volatile String url;
    private volatile HashMap<String, String> params;
    /**
     * Volatile because the fields are set on the caller's thread and read on the request thread.
     */
    private volatile SuccessCallback successCallback;
    private volatile ErrorCallback errorCallback;

    RequestManager(int kind) {
        this.kind = kind;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setParams(HashMap<String, String> params) {
        this.params = params;
    }

    public void setSuccessCallback(SuccessCallback successCallback) {
        this.successCallback = successCallback;
    }

    public void setErrorCallback(ErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
    }

    public void start() {
        // Local copies mean a later setUrl or setParams does not change a request already started.
        final String url = this.url;
        final HashMap<String, String> params = this.params;
        // Each call starts its own thread, so calling start twice runs two exchanges.
        new Thread(new Runnable() {
            @Override
            public void run() {
                exchange(url, params);
            }
        }, "PlayableAdRequest").start();
    }

    /**
     * Fires a tracking request; nothing hears its answer.
     */
    public void send() {
        start();
    }

    /**
     * Drops the callbacks, so an exchange still running reports to nobody.
     */
    public void release() {
        successCallback = null;
        errorCallback = null;
    }

    @SuppressWarnings("unchecked")
    private void exchange(String url, HashMap<String, String> params) {
        Object response;
        try {
            if (kind == CONFIG) {
                response = post(url, params);
            } else if (kind == RESOURCE) {
                response = download(url, params);
            } else {
                // getResponseCode sends the GET and waits for the status. Any status, not only
                // 200, reaches the success callback as an Integer.
                response = open(url).getResponseCode();
            }
        } catch (Exception e) {
            // The callback is read once into a local, so a release racing with this code cannot
            // turn it null between the check and the call.
            ErrorCallback callback = errorCallback;
            if (callback != null) {
                // String.valueOf turns a null exception message into the text "null".
                callback.onError(new NetworkException(String.valueOf(e.getMessage())));
            }
            return;
        }
        SuccessCallback callback = successCallback;
        if (callback != null) {
            callback.onResponse(response);
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Connecting may take up to 15 seconds, and each read may wait up to 30 seconds.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        return connection;
    }

    private static String post(String url, Map<String, String> params) throws IOException {
        HttpURLConnection connection = open(url);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = connection.getOutputStream();
        out.write(formEncode(params).getBytes("UTF-8"));
        out.close();
        // body throws for any status but 200 before the response is read, so the error callback
        // gets it.
        InputStream in = body(connection);
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try {
            FileUtils.copy(in, text);
        } finally {
            in.close();
        }
        return text.toString("UTF-8");
    }

    private static AdResource download(String url, Map<String, String> params) throws IOException {
        HttpURLConnection connection = open(url);
        InputStream in = body(connection);
        // Needs path and name in params; a null params map or a missing path throws and ends in
        // the error callback.
        File dir = new File(params.get("path"));
        dir.mkdirs();
        File file = new File(dir, params.get("name"));
        OutputStream out = new FileOutputStream(file);
        try {
            FileUtils.copy(in, out);
        } finally {
            out.close();
            in.close();
        }
        AdResource resource = new AdResource();
        resource.name = params.get("name");
        resource.filePath = file.getPath();
        // The length the server announced, or -1 when it sent none, giving "-1"; it is not a count
        // of the bytes written.
        resource.fileSize = String.valueOf(connection.getContentLength());
        resource.hashName = params.get("hashName");
        return resource;
    }

    private static InputStream body(HttpURLConnection connection) throws IOException {
        int code = connection.getResponseCode();
        // Only 200 passes; for example a 204 throws with the code and URL in the message.
        if (code != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + code + " from " + connection.getURL());
        }
        return connection.getInputStream();
    }

    private static String formEncode(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder form = new StringBuilder();
        // Pairs follow the HashMap's iteration order, and '&' goes only between pairs. For example
        // {a=1, b=x y} gives "a=1&b=x+y". A null value is sent as "null".
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        return form.toString();
    }
}
