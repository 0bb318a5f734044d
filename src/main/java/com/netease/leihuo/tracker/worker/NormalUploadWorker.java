/*
 * Uploads stored normal events in batches spaced by an interval that is read from
 * ConstantConfigRepository on every pass. Until that interval has passed since lastUploadTime, a
 * pass only sleeps 200 ms. Otherwise it records the time, reads every TYPE_NORMAL event, builds
 * parameters and posts them to the normal endpoint. The callback deletes the sent events when the
 * HTTP status and the body's code are both 200. There is no backoff: after a failure the events
 * simply wait for the next interval.
 */
package com.netease.leihuo.tracker.worker;

import android.content.Context;

import com.netease.leihuo.tracker.api.PostRequest;
import com.netease.leihuo.tracker.collector.ApiConfig;
import com.netease.leihuo.tracker.collector.EventParamBuilder;
import com.netease.leihuo.tracker.http.HttpRequest;
import com.netease.leihuo.tracker.http.HttpResult;
import com.netease.leihuo.tracker.meta.Event;
import com.netease.leihuo.tracker.repository.ConstantConfigRepository;
import com.netease.leihuo.tracker.repository.EventRepository;
import com.netease.leihuo.tracker.repository.RepositoryManager;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Uploads normal events once the configured upload interval has passed.
 */
public final class NormalUploadWorker extends Worker {

    /**
     * Starts at 0, so the first pass uploads at once.
     */
    public long lastUploadTime;
    /**
     * Passed to EventParamBuilder. It must be assigned before the worker starts.
     */
    public Context context;

    @Override
    protected final void doWork() throws InterruptedException {
        long now = System.currentTimeMillis();
        ConstantConfigRepository configRepository = RepositoryManager.getInstance().getRepository(ConstantConfigRepository.class);
        // Stays 0 when there is no config repository, which makes every pass eligible to upload.
        long uploadInterval = 0;
        if (configRepository != null) {
            uploadInterval = configRepository.getUploadInterval();
        }
        // With a 60000 ms interval and a last upload at 1000000, a pass at 1030000 (gap 30000)
        // sleeps 200 ms, while a pass at 1061000 uploads.
        if (now - lastUploadTime < uploadInterval) {
            Thread.sleep(200L);
        } else {
            EventRepository eventRepository = RepositoryManager.getInstance().getRepository(EventRepository.class);
            // With no event repository, the time is not recorded and doWork returns without
            // sleeping.
            if (eventRepository != null) {
                // The time is recorded before the list is read and whatever the outcome, so an
                // empty list or a failed request still waits a full interval.
                lastUploadTime = now;
                final List<Event> list = eventRepository.findByType(Event.TYPE_NORMAL);
                if (!list.isEmpty()) {
                    Map map = EventParamBuilder.buildEventParams(context, list);
                    if (map != null) {
                        new PostRequest(ApiConfig.getBaseUrl() + "/api/v1/collection/event/normal", map, new HttpRequest.Callback() {
                            @Override
                            public void onResult(String requestKey, HttpResult result) {
                                // A non-200 status or an exception is not logged, and the events
                                // stay stored for the next interval.
                                if (result.code == HttpURLConnection.HTTP_OK && result.exception == null) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(result.content);
                                        if (jsonObject.getInt("code") == 200) {
                                            EventRepository eventRepository = RepositoryManager.getInstance()
                                                    .getRepository(EventRepository.class);
                                            if (eventRepository != null) {
                                                // Deletes only the list that was sent, so events
                                                // stored during the request remain.
                                                eventRepository.deleteEvents(list);
                                            }
                                        } else {
                                            logUploadFailure("upload failed," + result.content);
                                        }
                                    } catch (Exception e) {
                                        logUploadFailure("upload failed," + e.getMessage());
                                    }
                                }
                            }
                        }).execute();
                    }
                }
            }
        }
    }
}
