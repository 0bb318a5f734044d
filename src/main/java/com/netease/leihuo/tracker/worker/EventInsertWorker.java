/*
 * Runs as a Worker loop. Each doWork call blocks until an event is queued, waits 200 ms, looks up
 * the event repository and inserts one row holding the event's fields, with its data map
 * serialized to JSON. Other code adds events through the public queue.
 */
package com.netease.leihuo.tracker.worker;

import com.netease.leihuo.tracker.meta.Event;
import com.netease.leihuo.tracker.repository.EventRepository;
import com.netease.leihuo.tracker.repository.RepositoryManager;
import com.netease.leihuo.tracker.util.JsonUtil;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Takes queued events and stores them in the database.
 */
public final class EventInsertWorker extends Worker {

    public LinkedBlockingQueue<Event> eventQueue = new LinkedBlockingQueue<>();
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault());

    @Override
    protected final void doWork() throws InterruptedException {
        // take will block while queue is empty
        Event event = eventQueue.take();
        // The pause follows every take, so one thread inserts at most about five events per
        // second.
        Thread.sleep(200L);
        EventRepository eventRepository = RepositoryManager.getInstance().getRepository(EventRepository.class);
        if (eventRepository == null) {
            // When the repository is missing, the event already taken from the queue is dropped
            // and not put back.
            logUploadFailure("repository is empty,this app may crash but not recovery correct");
        } else if (event != null && eventRepository.dbHelper != null) {
            String eventData = JsonUtil.toJson(event.getEventData());
            // The deviceInfo column always gets an empty string. The eight placeholders match the
            // eight values in the same order.
            eventRepository.dbHelper.execute("insert into Event(`eventId`,`eventName`,`eventData`,`deviceInfo`,`tWhen`,`eventTime`,`type`,`guid`)values(?,?,?,?,?,?,?,?)",
                    new Object[]{event.getEventId(), event.getEventName(), eventData, "",
                            event.gettWhen(), event.getEventTime(), event.getType(), event.getGuid()});
        }
    }
}
