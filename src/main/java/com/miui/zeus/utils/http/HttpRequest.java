/*
 * A request URL, its method and its named parameters in insertion order, checked when created and
 * encoded for HttpClient.
 */
package com.miui.zeus.utils.http;

import android.net.Uri;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public class HttpRequest {
    public enum Method {
        GET, POST
    }

    final String mUrl;
    /**
     * GET unless setMethod changes it.
     */
    Method mMethod = Method.GET;
    /**
     * Keeps insertion order; putting an existing name replaces the value but keeps the first
     * position.
     */
    private final Map<String, String> mParams = new LinkedHashMap<String, String>();

    private HttpRequest(String url) {
        mUrl = url;
    }

    /**
     * A request to url, or null when the url is empty or malformed.
     */
    public static HttpRequest create(String url) {
        try {
            // Built only to check the URL; a null or empty url throws MalformedURLException and
            // gives null.
            new URL(url);
            return new HttpRequest(url);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public void setMethod(Method method) {
        mMethod = method;
    }

    public void addParam(String name, String value) {
        mParams.put(name, value);
    }

    String encodedParams() {
        // Uri.Builder percent-encodes names and values, so appKey k and appToken a b encode to
        // appKey=k&appToken=a%20b.
        Uri.Builder builder = new Uri.Builder();
        for (Map.Entry<String, String> param : mParams.entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        return builder.build().getEncodedQuery();
    }

    @Override
    public String toString() {
        return mMethod + " " + mUrl + " " + mParams;
    }
}
