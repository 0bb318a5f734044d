/*
 * Polls stored instant events in a loop. Each doWork call reads every TYPE_INSTANT event, builds
 * request parameters from them, posts them to the charge endpoint and then sleeps for delayMillis.
 * The callback deletes the sent events only when the HTTP status is 200, there is no exception and
 * the body's code field is 200. It sets the next sleep to 100 ms after any HTTP 200 response and
 * to 3000 ms otherwise.
 */
package com.netease.leihuo.tracker.worker;

import android.content.Context;

import com.netease.leihuo.tracker.api.PostRequest;
import com.netease.leihuo.tracker.collector.ApiConfig;
import com.netease.leihuo.tracker.collector.EventParamBuilder;
import com.netease.leihuo.tracker.http.HttpRequest;
import com.netease.leihuo.tracker.http.HttpResult;
import com.netease.leihuo.tracker.meta.Event;
import com.netease.leihuo.tracker.repository.EventRepository;
import com.netease.leihuo.tracker.repository.RepositoryManager;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Uploads instant events, backing off when the request fails.
 */
public final class InstantUploadWorker extends Worker {

    /**
     * Passed to EventParamBuilder on every upload. It is not set here, so whoever creates the
     * worker must assign it before start.
     */
    public Context context;
    /**
     * volatile so that a value written in the request callback is seen by the loop, even if the
     * callback runs on another thread.
     */
    volatile long delayMillis = 100;

    @Override
    protected final void doWork() throws InterruptedException {
        final EventRepository eventRepository = RepositoryManager.getInstance().getRepository(EventRepository.class);
        if (eventRepository != null) {
            // The list read here is final and captured by the callback, so only these events are
            // deleted later.
            final List<Event> list = eventRepository.findByType(Event.TYPE_INSTANT);
            if (!list.isEmpty()) {
                Map map = EventParamBuilder.buildEventParams(context, list);
                if (map != null) {
                    new PostRequest(ApiConfig.getBaseUrl() + "/api/v1/collection/event/charge", map, new HttpRequest.Callback() {
                        @Override
                        public void onResult(String requestKey, HttpResult result) {
                            if (result.code == HttpURLConnection.HTTP_OK && result.exception == null) {
                                try {
                                    JSONObject jsonObject = new JSONObject(result.content);
                                    if (jsonObject.getInt("code") == 200) {
                                        EventRepository eventRepository = RepositoryManager.getInstance()
                                                .getRepository(EventRepository.class);
                                        if (eventRepository != null) {
                                            // Events stored after the list was read are kept for
                                            // the next pass.
                                            eventRepository.deleteEvents(list);
                                        }
                                    } else {
                                        logUploadFailure("instant upload failed," + result.content);
                                    }
                                } catch (Exception e) {
                                    logUploadFailure("instant upload failed," + e.getMessage());
                                }
                                // Reset after any HTTP 200 response, even when the body's code was
                                // not 200 or could not be parsed.
                                delayMillis = 100;
                            } else {
                                // A failed request or exception waits 3000 ms before the next
                                // poll, not 100.
                                delayMillis = 3000;
                            }
                        }
                    }).execute();
                }
            }

            // The sleep uses whatever delayMillis the latest callback left. With no repository,
            // doWork returns without sleeping.
            Thread.sleep(delayMillis);
        }
    }
}
