package com.netease.leihuo.tracker.collector;

import com.netease.leihuo.tracker.Ad;
import com.netease.leihuo.tracker.http.HttpResult;
import com.netease.leihuo.tracker.util.JsonUtil;

import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * Reads the ad out of an ad detail answer.
 */
public final class AdParser {

    /**
     * The ad in the answer's "data". A failed request, a code other than 200 or an answer without
     * an ad throws, with a message the callers hand to loadFailed.
     */
    public static Ad parse(HttpResult result) throws Exception {
        if (result == null || result.exception != null || result.code != HttpURLConnection.HTTP_OK) {
            throw new IllegalStateException("request ad failed," + (result == null ? "no result" : result.exception));
        }
        JSONObject json = new JSONObject(result.content);
        int code = json.optInt("code");
        if (code != 200) {
            throw new IllegalStateException("request ad failed,code:" + code + "," + json.optString("msg"));
        }
        JSONObject data = json.optJSONObject("data");
        Ad ad = data == null ? null : JsonUtil.fromJson(data.toString(), Ad.class);
        if (ad == null) {
            throw new IllegalStateException("no ad data");
        }
        return ad;
    }
}
