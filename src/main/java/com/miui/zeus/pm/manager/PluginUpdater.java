/*
 * Asks the plugin update server about a newer build and parses the JSON reply into a RemotePlugin.
 * The POST request describes the host app, the SDK, the current plugin version and the client.
 * buildHttpRequest assembles the parameters and parseHttpResponse turns a body into a
 * RemotePlugin. doUpdate makes up to two attempts, retrying only when connect throws.
 */
package com.miui.zeus.pm.manager;

import android.text.TextUtils;

import com.miui.zeus.logger.Logger;
import com.miui.zeus.utils.AppContext;
import com.miui.zeus.utils.a.PackageUtils;
import com.miui.zeus.utils.http.HttpClient;
import com.miui.zeus.utils.http.HttpRequest;
import com.miui.zeus.utils.http.HttpResponse;
import com.miui.zeus.utils.http.JsonResult;

import org.json.JSONException;
import org.json.JSONObject;

final class PluginUpdater extends HttpClient<PluginUpdater.RemotePlugin> {
    private static final String TAG = "PluginUpdater";
    private PluginUpdaterInfo mPluginUpdaterInfo = null;
    /**
     * Counts total attempts, not extra retries: the loop in doUpdate runs with count 0 and 1.
     */
    private static final int MAX_RETRY_COUNT = 2;

    private static final String KEY_API_LEVEL = "apiLevel";
    private static final String KEY_HOST_PACKAGE_NAME = "pn";  //HostPackageName
    private static final String KEY_HOST_PACKAGE_VERSION = "v";//HostPackageVersion

    public PluginUpdater(PluginUpdaterInfo pluginUpdaterInfo) {
        // Needs a non-null info, since its update URL is read here.
        super(pluginUpdaterInfo.getUpdateUrl());
        mPluginUpdaterInfo = pluginUpdaterInfo;
    }

    @Override
    protected HttpRequest buildHttpRequest() {
        HttpRequest httpRequest = HttpRequest.create(mUrl);
        if (httpRequest == null) {
            return null;
        }
        httpRequest.setMethod(HttpRequest.Method.POST);

        // mUrl and mContext are inherited from HttpClient.
        httpRequest.addParam(KEY_API_LEVEL, "1");
        httpRequest.addParam(KEY_HOST_PACKAGE_NAME, mContext.getPackageName());
        httpRequest.addParam(KEY_HOST_PACKAGE_VERSION, String.valueOf(PackageUtils.getVersionCode(mContext)));

        addSdkAndPluginInfo(httpRequest);
        addClientInfo(httpRequest);
        Logger.d(getFullTag(), "HttpRequest: " + httpRequest.toString());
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

    public HttpResponse<RemotePlugin> doUpdate() {
        int count = 0;
        if (mPluginUpdaterInfo != null) {
            // Any returned response ends the loop, even a null or unsuccessful one; only an
            // exception leads to a second attempt, and two exceptions give null.
            while (count++ < MAX_RETRY_COUNT) {
                try {
                    return connect(AppContext.getApplicationContext(),
                            mPluginUpdaterInfo.getAppKey(), mPluginUpdaterInfo.getAppToken());
                } catch (Exception e) {
                    Logger.e(getFullTag(), "doUpdate exception", e);
                }
            }
        }
        return null;
    }

    private void addSdkAndPluginInfo(HttpRequest request) {
        request.addParam("pln", mPluginUpdaterInfo.getPluginName());
        request.addParam("plv", mPluginUpdaterInfo.getCurrentPluginVersion().toString());
        request.addParam("sv", mPluginUpdaterInfo.getSdkVersion().toString());
        request.addParam("jav", mPluginUpdaterInfo.getSdkJoinerApiVersion().toString());
    }

    private void addClientInfo(HttpRequest request) {
        PluginUpdaterClientInfo clientInfo = new PluginUpdaterClientInfo(mContext, mPluginUpdaterInfo);
        request.addParam("clientInfo", clientInfo.clientInfo());
    }

    public static class RemotePlugin extends JsonResult {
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
            // A reply has content only when it carries both a URL and a version.
            return !TextUtils.isEmpty(mPluginUrl) && !TextUtils.isEmpty(mVersion);
        }

        @Override
        protected void parse(JSONObject result) {
            // optString returns an empty string for a missing url or md5, which PluginManager
            // treats as no plugin or as no MD5 check; a missing version stays null.
            mPluginUrl = result.optString("url");
            mVersion = result.optString("v", null);
            // Force stop is true only when fs equals 1.
            mForceStop = result.optInt("fs", 0) == 1;
            mMd5 = result.optString("md5");
        }

        public static RemotePlugin parse(String response) {
            RemotePlugin result = null;
            // Returns null instead of throwing when the body cannot be parsed.
            try {
                result = new RemotePlugin(response);
            } catch (Exception e) {
                Logger.e(TAG, "parse response exception, response: " + response, e);
            }
            return result;
        }
    }
}
