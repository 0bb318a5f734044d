/*
 * Turns an HttpRequest into a JSON POST whose body is the same map as its params.
 */
package com.netease.leihuo.tracker.api;

import com.netease.leihuo.tracker.http.ContentType;
import com.netease.leihuo.tracker.http.HttpMethod;
import com.netease.leihuo.tracker.http.HttpRequest;

import java.util.Map;

/**
 * POST with the map as a JSON body.
 */
public class PostRequest extends HttpRequest {

    public PostRequest(String url, Map<String, Object> params, Callback callback) {
        super(url, callback);
        method = HttpMethod.POST;
        contentType = ContentType.APPLICATION_JSON;
        // params and body share one map, so entries subclasses put after super() also go into the
        // body.
        this.params = params;
        body = params;
    }
}
