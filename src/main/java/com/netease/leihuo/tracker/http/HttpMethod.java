package com.netease.leihuo.tracker.http;

/**
 * Http请求方法。 pre-defining some http request method.
 *
 */
public enum HttpMethod {
    /**
     * HttpRequest passes name() straight to setRequestMethod. Only POST and PUT ever write a body.
     */
    GET, POST, PUT, DELETE
}
