package com.netease.leihuo.tracker.api;

import com.netease.leihuo.tracker.collector.ApiConfig;
import com.netease.leihuo.tracker.meta.DeviceInfo;

import java.util.HashMap;

/**
 * Asks for the ad of a placement, sent with the app id and the device info.
 */
public final class AdDetailRequest extends PostRequest {

    public AdDetailRequest(String appId, String placementId, DeviceInfo deviceInfo, Callback callback) {
        super(ApiConfig.getBaseUrl() + "/api/v1/ad/detail", new HashMap<String, Object>(), callback);
        params.put("app_id", appId);
        params.put("placement_id", placementId);
        params.put("device_info", deviceInfo);
    }
}
