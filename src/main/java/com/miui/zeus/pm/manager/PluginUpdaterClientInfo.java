/*
 * Builds the clientInfo JSON string sent with each update request, combining device, user and
 * application objects from ClientInfo with a context object that names the plugin and its plugin,
 * SDK and joiner API versions.
 */
package com.miui.zeus.pm.manager;

import android.content.Context;

import com.miui.zeus.logger.Logger;
import com.miui.zeus.utils.c.ClientInfo;

import org.json.JSONObject;

final class PluginUpdaterClientInfo {
    private static final String TAG = "PluginUpdaterClientInfo";
    private Context mContext = null;
    private PluginUpdaterInfo mPluginUpdaterInfo = null;

    public PluginUpdaterClientInfo(Context context, PluginUpdaterInfo updaterInfo) {
        mContext = context;
        mPluginUpdaterInfo = updaterInfo;
    }

    private JSONObject buildDeviceInfo() {
        return ClientInfo.getDeviceInfo(mContext);
    }

    private JSONObject buildUserInfo() {
        return ClientInfo.getUserInfo(mContext);
    }

    private JSONObject buildApplicationInfo() {
        return ClientInfo.getApplicationInfo(mContext);
    }

    /**
     * 拼接 context 信息（插件名、插件版本、SDK 版本、joiner API 版本）
     */
    private JSONObject buildContext() {
        // If a put fails part-way, the fields added so far are kept and the object is still
        // returned.
        JSONObject result = new JSONObject();
        try {
            result.put("pln", mPluginUpdaterInfo.getPluginName());
            result.put("plv", mPluginUpdaterInfo.getCurrentPluginVersion());
            result.put("sv", mPluginUpdaterInfo.getSdkVersion());
            result.put("jav", mPluginUpdaterInfo.getSdkJoinerApiVersion());
        } catch (Exception e) {
            Logger.e(TAG, "buildCommonApplicationInfo exception", e);
        }
        return result;
    }

    /**
     * 拼接客户端信息
     */
    public String clientInfo() {
        // Exceptions are logged and the JSON built up to that point is still serialised, so the
        // caller always gets a string.
        JSONObject clientInfo = new JSONObject();
        try {
            clientInfo.put("deviceInfo", buildDeviceInfo());
            clientInfo.put("userInfo", buildUserInfo());
            clientInfo.put("applicationInfo", buildApplicationInfo());
            clientInfo.put("context", buildContext());
        } catch (Exception e) {
            Logger.e(TAG, "clientInfo exception", e);
        }
        return clientInfo.toString();
    }
}
