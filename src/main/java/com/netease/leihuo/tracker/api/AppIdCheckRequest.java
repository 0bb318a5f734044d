package com.netease.leihuo.tracker.api;

import com.netease.leihuo.tracker.collector.ApiConfig;
import com.netease.leihuo.tracker.http.HttpRequest;

/**
 * Asks whether the app id is known and whether the service is on for it.
 */
public final class AppIdCheckRequest extends HttpRequest {

    public AppIdCheckRequest(String appId, Callback callback) {
        super(ApiConfig.getBaseUrl() + "/api/v1/app/check", callback);
        params.put("app_id", appId);
    }
}
