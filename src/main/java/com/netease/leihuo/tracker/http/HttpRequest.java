/*
 * Sends one HTTP request over HttpURLConnection and reports an HttpResult to a Callback. execute
 * hands the request to HandlerInitTask, while send does the work synchronously: it normalises the
 * URL, appends params as a query string for GET, encodes and gzips the body for POST or PUT, and
 * reads the full response on HTTP 200. Success, non-200 responses and exceptions each reach the
 * listener through dispatchResult, which posts to handler when one is set and runs inline
 * otherwise. The random boundary doubles as the request key given to the callback.
 */
package com.netease.leihuo.tracker.http;

import android.net.Uri;
import android.os.Handler;

import com.netease.leihuo.tracker.internal.AdLogger;
import com.netease.leihuo.tracker.util.JsonUtil;
import com.netease.leihuo.tracker.util.Md5Util;
import com.netease.leihuo.tracker.util.RandomStringUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * A simple http connection abstraction implemented by {@link HttpURLConnection}
 *
 * All url encoding follow UTF-8 charset.
 *
 */
public class HttpRequest {
    /**
     * Raw URL as given; send trims it and adds a scheme in a local copy, leaving this field
     * unchanged.
     */
    private String url;
    /**
     * Query parameters for GET; the only public constructor supplies an empty map.
     */
    protected Map<String, Object> params;
    /**
     * Serialised only when contentType is APPLICATION_JSON or TEXT_PLAIN.
     */
    protected Object body;
    protected HttpMethod method;
    protected ContentType contentType;
    /**
     * An MD5 of 16 random characters plus the current time, falling back to the time string; it is
     * also the key passed to Callback.onResult, so callers can match results to requests.
     */
    protected String boundary;
    Callback listener;
    /**
     * Built on the first send and cached; volatile so a value written by one thread is seen by
     * others.
     */
    private volatile String userAgent = null;

    /**
     * Http connection listener
     */
    public interface Callback {
        /**
         * requestKey is this request's boundary string.
         */
        void onResult(String requestKey, HttpResult result);
    }

    /**
     * When set, results are posted to this Handler's thread; when null, the callback runs on the
     * thread that called send.
     */
    Handler handler = null;

    private HttpRequest(String url, Map<String, Object> params, HttpMethod method,
                ContentType contentType, Callback listener) {
        this.url = url;
        this.params = params;
        this.method = method;
        this.contentType = contentType;
        this.listener = listener;
        this.boundary = Md5Util.md5OrDefault(
                RandomStringUtil.randomString(16) + System.currentTimeMillis(),
                System.currentTimeMillis() + "");
    }

    private HttpRequest(String url, Map<String, Object> params,
                        HttpMethod method, Callback listener) {
        // Defaults to multipart form data; through this chain, public instances start as GET with
        // an empty param map.
        this(url, params, method, ContentType.MULTIPART_FORM_DATA_VALUE,
                listener);
    }

    private HttpRequest(String url, Map<String, Object> params,
                        Callback listener) {
        this(url, params, HttpMethod.GET, listener);
    }

    public HttpRequest(String url, Callback listener) {
        this(url, new HashMap<String, Object>(), listener);
    }

    private void dispatchResult(final HttpResult result) {
        Runnable delivery = new Runnable() {
            @Override
            public final void run() {
                // The listener is checked inside the Runnable, so with no listener the result is
                // dropped.
                if (listener != null) {
                    listener.onResult(boundary, result);
                }
            }
        };
        if (handler != null) {
            handler.post(delivery);
        } else {
            delivery.run();
        }
    }

    /**
     * Compresses the whole payload in memory. Closing before toByteArray writes the gzip trailer,
     * and nulling gzip keeps finally from closing it twice; failures are rethrown unchecked.
     */
    private static byte[] gzip(byte[] raw) {
        GZIPOutputStream gzip = null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            gzip = new GZIPOutputStream(out);
            gzip.write(raw);
            gzip.flush();
            gzip.close();
            gzip = null;
            return out.toByteArray();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        } finally {
            if (gzip != null) {
                try {
                    gzip.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Returns null for GET so no body is sent; JSON serialises body through JsonUtil and
     * TEXT_PLAIN uses body.toString(), so a null body there throws and send reports a failed
     * result.
     */
    private String encodeBody() {
        if (this.method == HttpMethod.GET) {
            return null;
        }
        StringBuilder paramsStr = new StringBuilder();
        switch (contentType) {
            case APPLICATION_JSON:
                return JsonUtil.toJson(this.body);
            case MULTIPART_FORM_DATA_VALUE:
                for (Map.Entry<String, Object> entry : this.params.entrySet()) {
                    if (entry.getValue() != null) {
                        entry.getValue();
                    }
                }
                break;
            case APPLICATION_FORM_URLENCODED_VALUE:
                for (Map.Entry<String, Object> entry : this.params.entrySet()) {
                    if (entry.getValue() != null) {
                        entry.getValue();

                    }
                }
                break;
            case TEXT_PLAIN:
                return this.body.toString();
            default:
                return "";
        }
        return paramsStr.toString();
    }

    /**
     * Asynchronous entry point; HandlerInitTask receives this request.
     */
    public final void execute() {
        new HandlerInitTask(this).execute();
    }


    /**
     * Blocking: Android rejects network I/O on the main thread, so this runs on a worker thread.
     */
    public final void send() {
        HttpURLConnection con = null;
        OutputStream os = null;
        InputStream is = null;
        BufferedReader reader = null;
        try {
            String url = this.url;
            if (url != null) {
                url = url.trim();
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "http://" + url;
                }
            }
            URL urlInstance;

            // Only GET carries params in the URL, and a null value becomes an empty parameter,
            // e.g. a=1 and b=null give "a=1&b=" in map iteration order.
            if (this.method == HttpMethod.GET) {
                Uri.Builder builder = Uri.parse(url).buildUpon();
                for (Map.Entry<String, Object> entry : this.params.entrySet()) {
                    String value = entry.getValue() == null ? "" : entry
                            .getValue().toString();
                    builder.appendQueryParameter(entry.getKey(), value);
                }
                url = builder.toString();
            }
            urlInstance = new URL(url);
            con = (HttpURLConnection) urlInstance.openConnection();

            //body
            byte[] bodyRaw = new byte[0];
            // GET yields null here, so bodyRaw stays empty.
            String body = this.encodeBody();
            if (body != null) {
                bodyRaw = body.getBytes("UTF-8");
            }

            con.setRequestMethod(this.method.name());
            con.setUseCaches(false);
            con.setDoInput(true);
            // 60-second limits for both connecting and reading.
            con.setConnectTimeout(60000);
            con.setReadTimeout(60000);

            //User-Agent
            String agent = this.userAgent;
            // Format is "UX_SDK.1.1.6;" followed by the system http.agent; if that property is
            // unset, the text "null" is appended.
            if (agent == null || agent.length() <= 0) {
                StringBuilder sbAgent = new StringBuilder();
                sbAgent.append(String.format("%s.%s", "UX_SDK", "1.1.6"));
                sbAgent.append(";");
                sbAgent.append(System.getProperty("http.agent"));//the original user-agent
                agent = sbAgent.toString();
                this.userAgent = agent;
            }
            con.addRequestProperty("User-Agent", agent);
            // Declared on every request, matching the gzip applied to any body written below.
            con.addRequestProperty("Content-Encoding", "gzip");

            boolean doOutput = false;
            // Only POST and PUT write a body; DELETE never sends one even when encodeBody produced
            // text.
            if (this.method == HttpMethod.POST || this.method == HttpMethod.PUT) {
                con.setDoOutput(true);
                doOutput = true;
            }
            //set body
            if (this.contentType != null) {
                con.setRequestProperty("Content-Type", this.contentType.mimeType);
            } else {
                con.setRequestProperty("Content-Type",
                        ContentType.TEXT_PLAIN.mimeType);
            }
            // An empty encoded body skips opening the output stream entirely.
            if (doOutput && bodyRaw.length > 0) {
                os = con.getOutputStream();
                os.write(gzip(bodyRaw));
                os.flush();
                os.close();
            }

            int code = con.getResponseCode();
            // Any status other than 200, including other 2xx codes, is reported as an exception
            // carrying the status line from getHeaderField(null).
            if (code != HttpURLConnection.HTTP_OK) {
                Exception ex = new RuntimeException("Non-200 response to "
                        + this.method + " to URL: " + url + " : "
                        + con.getHeaderField(null));
                HttpResult result = new HttpResult(ex);
                dispatchResult(result);
                return;
            }

            is = con.getInputStream();
            // Decodes with the platform default charset, and readLine drops line breaks, so a
            // multi-line response is joined without separators.
            reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            HttpResult result = new HttpResult(code, builder.toString());
            dispatchResult(result);
        } catch (Exception ex) {
            dispatchResult(new HttpResult(ex));
            AdLogger.getLogger().info("HttpRequest", "request failed," + ex);
        } finally {
            // Closes the connection's input stream even when is was never assigned, e.g. after a
            // non-200 status, where getInputStream itself may throw; that failure is ignored.
            if (con != null) {
                try {
                    con.getInputStream().close();
                } catch (Exception ignore) {
                    // ignore,maybe not connected
                }
                try {
                    con.disconnect();
                } catch (Exception ignore) {
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }
    }


}
