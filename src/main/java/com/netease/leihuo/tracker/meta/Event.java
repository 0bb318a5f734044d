/*
 * Models one tracked event: an id, a name, a free-form data map, a time string, a numeric
 * timestamp, a guid, a row id and a type. The type picks one of the two constants below. Getters
 * and setters hold the values, and toString turns the whole object into JSON.
 */
package com.netease.leihuo.tracker.meta;

import android.support.annotation.Keep;

import com.netease.leihuo.tracker.annotation.TrackField;
import com.netease.leihuo.tracker.util.JsonUtil;

import java.util.Map;

/**
 * 待持久化的事件模型
 *
 */
@Keep
public class Event {

    @TrackField(value = "event_data")
    private Map<String, Object> eventData;
    @TrackField(value = "event_id")
    private String eventId;
    @TrackField(value = "event_name")
    private String eventName;
    @TrackField(value = "event_time")
    private String eventTime;
    /**
     * id and type are marked required and have no key, unlike the other fields.
     */
    @TrackField(required = true)
    private int id;
    @TrackField(required = true)
    private int type;
    /**
     * tWhen is a long while eventTime is a string; EventInsertWorker writes each one to its own
     * column.
     */
    @TrackField(value = "t_when")
    private long tWhen;
    @TrackField(value = "guid")
    private String guid;

    /**
     * The upload workers select events by these values: NormalUploadWorker queries TYPE_NORMAL and
     * InstantUploadWorker queries TYPE_INSTANT.
     */
    @TrackField(required = true)
    public static final int TYPE_NORMAL = 0;
    @TrackField(required = true)
    public static final int TYPE_INSTANT = 1;

    public Map<String, Object> getEventData() {
        return eventData;
    }

    public String getEventId() {
        return eventId;
    }

    public String getEventName() {
        return eventName;
    }

    public String getEventTime() {
        return eventTime;
    }

    public String getGuid() {
        return guid;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    /**
     * The accessors keep the field's lower-case t, as gettWhen and settWhen, and EventInsertWorker
     * calls them by these names.
     */
    public long gettWhen() {
        return tWhen;
    }

    public void setEventData(Map<String, Object> eventData) {
        this.eventData = eventData;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public void setEventTime(String eventTime) {
        this.eventTime = eventTime;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void settWhen(long tWhen) {
        this.tWhen = tWhen;
    }

    @Override
    public String toString() {
        // Delegates to JsonUtil.toJson on the whole event, so printing one builds a full JSON
        // string that includes the data map.
        return JsonUtil.toJson(this);
    }
}
