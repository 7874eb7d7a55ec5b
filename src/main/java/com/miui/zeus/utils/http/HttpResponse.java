/*
 * A status code with the parsed result; HttpClient leaves the result null for codes other than
 * 200, and only 200 counts as success.
 */
package com.miui.zeus.utils.http;

import java.net.HttpURLConnection;

public class HttpResponse<T> {
    private final int mCode;
    private final T mResult;

    HttpResponse(int code, T result) {
        mCode = code;
        mResult = result;
    }

    public boolean isSuccessful() {
        return mCode == HttpURLConnection.HTTP_OK;
    }

    public T getResult() {
        return mResult;
    }

    @Override
    public String toString() {
        return "code: " + mCode + ", result: " + mResult;
    }
}
