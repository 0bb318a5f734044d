/*
 * Maps each supported body type to the MIME string HttpRequest sends as Content-Type.
 */
package com.netease.leihuo.tracker.http;

public enum ContentType {
    APPLICATION_JSON("application/json"),
    MULTIPART_FORM_DATA_VALUE("multipart/form-data"),
    APPLICATION_FORM_URLENCODED_VALUE("application/x-www-form-urlencoded"),
    TEXT_PLAIN("text/plain");

    /**
     * Package-private and read directly by HttpRequest when it sets the header.
     */
    String mimeType;

    ContentType(String mimeType){
        this.mimeType=mimeType;
    }
}
