package com.netease.leihuo.tracker.api;

import com.netease.leihuo.tracker.collector.ApiConfig;
import com.netease.leihuo.tracker.http.HttpRequest;

/**
 * Asks for the app's token, which every upload carries.
 */
public final class TokenListRequest extends HttpRequest {

    public TokenListRequest(String appId, Callback callback) {
        super(ApiConfig.getBaseUrl() + "/api/v1/app/token", callback);
        params.put("app_id", appId);
    }
}
