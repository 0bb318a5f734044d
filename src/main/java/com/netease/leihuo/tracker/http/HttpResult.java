/*
 * Holds one request outcome: a status code with body text on success, or code 0, null content and
 * the exception on failure.
 */
package com.netease.leihuo.tracker.http;

/**
 * Http Request 请求结果
 */
public final class HttpResult {
    public int code;                   //状态码
    public String content;              //结果
    public Exception exception;

    public HttpResult() {
    }

    public HttpResult(int code, String content) {
        this(code, content, null);
    }

    private HttpResult(int code, String content, Exception exception) {
        this.code = code;
        this.content = content;
        this.exception = exception;
    }
    public HttpResult(Exception exception) {
        this(0, null, exception);
    }



    @Override
    public String toString() {
        // Adds the identity hash so separate results with equal fields can be told apart in logs.
        return String.format("code:%s,content:%s,exception:%s,hash:%s", code,
                content, exception, super.hashCode());
    }
}
