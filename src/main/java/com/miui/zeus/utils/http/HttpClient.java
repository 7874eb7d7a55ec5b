/*
 * Sends one request and parses the answer into a T. connect stores the context, lets the subclass
 * build the request, adds the app key and token, and sends it with a 15-second connect and read
 * timeout. A 200 answer's body is read as UTF-8 and passed to parseHttpResponse; any other code
 * gives a response with a null result. IOException reaches the caller.
 */
package com.miui.zeus.utils.http;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A request to a server whose answer's body is parsed to a T.
 */
public abstract class HttpClient<T> {
    private static final int TIMEOUT = 15000;
    protected String mUrl;
    /**
     * Set at the start of each connect, before buildHttpRequest, so subclasses can use it there.
     */
    protected Context mContext;

    public HttpClient(String url) {
        mUrl = url;
    }

    protected abstract HttpRequest buildHttpRequest();

    protected abstract T parseHttpResponse(String body);

    protected abstract String getTagPrefix();

    protected String getFullTag() {
        return getTagPrefix() + "-http";
    }

    /**
     * Sends the request with the app key and token, POST as a form-encoded body, GET as a query string;
     * null when no request can be built.
     */
    public HttpResponse<T> connect(Context context, String appKey, String appToken) throws IOException {
        mContext = context;
        HttpRequest request = buildHttpRequest();
        if (request == null) {
            return null;
        }
        // Added after the subclass's own params; a param already named appKey or appToken has its
        // value replaced.
        request.addParam("appKey", appKey);
        request.addParam("appToken", appToken);
        boolean post = request.mMethod == HttpRequest.Method.POST;
        String params = request.encodedParams();
        // GET puts the params after a question mark, e.g. url?appKey=k&appToken=t; POST sends them
        // in the body.
        HttpURLConnection conn = (HttpURLConnection) new URL(post ? request.mUrl : request.mUrl + "?" + params)
                .openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            if (post) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // The body must be fully written before getResponseCode sends the request.
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(params.getBytes("UTF-8"));
                }
            }
            int code = conn.getResponseCode();
            // The body isn't read for other codes.
            if (code != HttpURLConnection.HTTP_OK) {
                return new HttpResponse<T>(code, null);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            return new HttpResponse<T>(code, parseHttpResponse(body.toString("UTF-8")));
        } finally {
            // Runs on every path, including a thrown parse error.
            conn.disconnect();
        }
    }
}
