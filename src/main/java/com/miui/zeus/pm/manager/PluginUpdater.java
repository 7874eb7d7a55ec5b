package com.miui.zeus.pm.manager;

import android.text.TextUtils;

import com.miui.zeus.logger.d;
import com.miui.zeus.utils.a.a;
import com.miui.zeus.utils.e_2;
import com.miui.zeus.utils.http.HttpRequest;
import com.miui.zeus.utils.http.e;
import com.miui.zeus.utils.http.f;

import org.json.JSONException;
import org.json.JSONObject;

final class PluginUpdater extends f<PluginUpdater.RemotePlugin> {
    private static final String TAG = "PluginUpdater";
    private PluginUpdaterInfo mPluginUpdaterInfo = null;
    private static final int MAX_RETRY_COUNT = 2;

    private static final String KEY_API_LEVEL = "apiLevel";
    private static final String KEY_HOST_PACKAGE_NAME = "pn";  //HostPackageName
    private static final String KEY_HOST_PACKAGE_VERSION = "v";//HostPackageVersion

    public PluginUpdater(PluginUpdaterInfo pluginUpdaterInfo) {
        super(pluginUpdaterInfo.getUpdateUrl());
        mPluginUpdaterInfo = pluginUpdaterInfo;
    }

    @Override
    protected HttpRequest buildHttpRequest() {
        HttpRequest httpRequest = HttpRequest.ak(mUrl);
        if (httpRequest == null) {
            return null;
        }
        httpRequest.a(HttpRequest.Method.POST);

        httpRequest.j(KEY_API_LEVEL, "1");
        httpRequest.j(KEY_HOST_PACKAGE_NAME, mContext.getPackageName());
        httpRequest.j(KEY_HOST_PACKAGE_VERSION, String.valueOf(a.w(mContext)));

        addSdkAndPluginInfo(httpRequest);
        addClientInfo(httpRequest);
        d.d(getFullTag(), "HttpRequest: " + httpRequest.toString());
        return httpRequest;
    }

    @Override
    protected RemotePlugin parseHttpResponse(String body) {
        return RemotePlugin.parse(body);
    }

    @Override
    protected String getTagPrefix() {
        return TAG;
    }

    public com.miui.zeus.utils.http.d<RemotePlugin> doUpdate() {
        int count = 0;
        com.miui.zeus.utils.http.d<RemotePlugin> response = null;
        if (mPluginUpdaterInfo != null) {
            while (count++ < MAX_RETRY_COUNT) {
                try {
                    response = connect(e_2.getApplicationContext(),
                            mPluginUpdaterInfo.getAppKey(), mPluginUpdaterInfo.getAppToken());
                    return response;
                } catch (Exception e) {
                    d.b(getFullTag(), "doUpdate exception", e);
                }
            }
        }
        return response;
    }

    private void addSdkAndPluginInfo(HttpRequest request) {
        request.j("pln", mPluginUpdaterInfo.getPluginName());
        request.j("plv", mPluginUpdaterInfo.getCurrentPluginVersion().toString());
        request.j("sv", mPluginUpdaterInfo.getSdkVersion().toString());
        request.j("jav", mPluginUpdaterInfo.getSdkJoinerApiVersion().toString());
    }

    private void addClientInfo(HttpRequest request) {
        PluginUpdaterClientInfo clientInfo = new PluginUpdaterClientInfo(mContext, mPluginUpdaterInfo);
        request.j("clientInfo", clientInfo.clientInfo());
    }

    public static class RemotePlugin extends e {
        // The plugin url
        public String mPluginUrl;
        public String mVersion;
        public boolean mForceStop;
        public String mMd5;

        private RemotePlugin(String response) throws JSONException {
            super(response);
        }

        @Override
        public boolean hasContent() {
            return !TextUtils.isEmpty(mPluginUrl) && !TextUtils.isEmpty(mVersion);
        }

        @Override
        protected void parse(JSONObject result) {
            mPluginUrl = result.optString("url");
            mVersion = result.optString("v", null);
            mForceStop = result.optInt("fs", 0) == 1 ? true : false;
            mMd5 = result.optString("md5");
        }

        public static RemotePlugin parse(String response) {
            RemotePlugin result = null;
            try {
                result = new RemotePlugin(response);
            } catch (Exception e) {
                d.b(TAG, "parse response exception, response: " + response, e);
            }
            return result;
        }
    }
}
