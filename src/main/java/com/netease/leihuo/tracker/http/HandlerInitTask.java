package com.netease.leihuo.tracker.http;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

/**
 * Sends a request in the background; its result is posted back to the main thread.
 */
final class HandlerInitTask extends AsyncTask<Void, Void, Void> {

    private final HttpRequest request;

    HandlerInitTask(HttpRequest request) {
        this.request = request;
        request.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected Void doInBackground(Void... voids) {
        request.send();
        return null;
    }
}
