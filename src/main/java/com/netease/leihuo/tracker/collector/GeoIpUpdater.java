/*
 * An AtomicBoolean lets one request run at a time. The HTTP callback parses the JSON answer and,
 * when every check passes, writes key_country_info and key_ipv4_info, then reopens the gate in
 * finally.
 */
package com.netease.leihuo.tracker.collector;

import com.netease.leihuo.tracker.http.HttpRequest;
import com.netease.leihuo.tracker.http.HttpResult;
import com.netease.leihuo.tracker.internal.AdLogger;
import com.netease.leihuo.tracker.repository.ConstantConfigRepository;
import com.netease.leihuo.tracker.repository.RepositoryManager;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Asks the service for the device's country and public IPv4 and keeps them in the Config table.
 */
public final class GeoIpUpdater {

    private static final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Asynchronous; a call while a request is running is dropped.
     */
    public static void refreshCountryInfo() {
        // compareAndSet makes the check and the claim one step, so when two threads race here only
        // one request starts.
        if (!running.compareAndSet(false, true)) {
            return;
        }
        new HttpRequest(ApiConfig.getBaseUrl() + "/api/v1/geo/ip", new HttpRequest.Callback() {
            @Override
            public void onResult(String requestKey, HttpResult result) {
                try {
                    // Transport errors and non-200 HTTP answers leave the stored values as they
                    // were.
                    if (result.code == HttpURLConnection.HTTP_OK && result.exception == null) {
                        JSONObject json = new JSONObject(result.content);
                        JSONObject data = json.optJSONObject("data");
                        ConstantConfigRepository repository = RepositoryManager.getInstance().getRepository(ConstantConfigRepository.class);
                        // The JSON code must also be 200; a missing data object or Config
                        // repository skips the write.
                        if (json.optInt("code") == 200 && data != null && repository != null) {
                            // optString with a null fallback writes null for a field the answer
                            // lacks.
                            repository.putConfigValue("key_country_info", data.optString("country", null));
                            repository.putConfigValue("key_ipv4_info", data.optString("ip", null));
                        }
                    }
                } catch (Exception e) {
                    AdLogger.getLogger().info("GeoIpUpdater", "refresh country failed," + e);
                } finally {
                    // Released in finally, so a parse failure or a null result still lets the next
                    // call run.
                    running.set(false);
                }
            }
        }).execute();
    }
}
