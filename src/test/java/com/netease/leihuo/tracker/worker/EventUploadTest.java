package com.netease.leihuo.tracker.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.netease.leihuo.tracker.TrackerTestBase;
import com.netease.leihuo.tracker.internal.api.NativeAdEventApi;
import com.netease.leihuo.tracker.meta.Event;
import com.netease.leihuo.tracker.repository.AppSettingsDao;
import com.netease.leihuo.tracker.repository.EventRepository;
import com.netease.leihuo.tracker.repository.RepositoryManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventUploadTest extends TrackerTestBase {

    private EventRepository events;

    @Before
    public void initialize() {
        assertEquals(0, init("demo_app", true));
        events = RepositoryManager.getInstance().getRepository(EventRepository.class);
    }

    @Test
    public void gameEventIsStoredThenUploadedWithDeviceInfo() throws Exception {
        NativeAdEventApi api = loader.createNativeAdEventApi();
        api.event("", "dropped", null);
        api.logout("s1", "player", "uid-1", 3);
        await(() -> !stored("7").isEmpty());
        // without a stored login the online time is unknown
        assertEquals(-1, ((Number) stored("7").get(0).getEventData().get("online_time")).intValue());
        api.login("s1", "player", "uid-1");
        Thread.sleep(5);
        api.logout("s1", "player", "uid-1", 3);
        await(() -> events.findByType(Event.TYPE_NORMAL).size() == 3);

        loader.createNativeAdSettingApi().upload();
        await(() -> !stub.received("normal").isEmpty() && events.findByType(Event.TYPE_NORMAL).isEmpty());
        JSONObject body = new JSONObject(stub.received("normal").get(0));
        assertEquals("demo_app", body.getString("app_id"));
        assertEquals("leihuo", body.getString("channel"));
        assertEquals(AppSettingsDao.getToken(), body.getString("token"));
        JSONObject device = body.getJSONObject("device_info");
        assertEquals("Android", device.getString("os_name"));
        assertEquals(32, device.getString("device_cookie").length());
        assertEquals(0, device.getInt("is_adult"));
        JSONArray uploaded = body.getJSONArray("events");
        assertEquals(3, uploaded.length());
        JSONObject login = uploaded.getJSONObject(1);
        assertEquals("Login", login.getString("event_name"));
        assertEquals(32, login.getJSONObject("event_data").getString("account").length());
        assertTrue(uploaded.getJSONObject(2).getJSONObject("event_data").getLong("online_time") > 0);
    }

    @Test
    public void customEventKeepsItsListsAndBooleans() {
        Map<String, Object> data = new HashMap<>();
        data.put("tags", Arrays.asList("pvp", "guild"));
        data.put("vip", true);
        loader.createNativeAdEventApi().event("100", "level_up", data);
        await(() -> !stored("100").isEmpty());
        Map<String, Object> saved = stored("100").get(0).getEventData();
        assertEquals(Arrays.asList("pvp", "guild"), saved.get("tags"));
        assertEquals(true, saved.get("vip"));
    }

    @Test
    public void failedUploadKeepsTheEventsForTheNextInterval() {
        String token = AppSettingsDao.getToken();
        AppSettingsDao.setToken("not-the-token");
        loader.createNativeAdEventApi().register("s1", "player", "uid-1");
        await(() -> !stored("2").isEmpty());
        loader.createNativeAdSettingApi().upload();
        // the refused upload is reported as an anomalous event
        await(() -> !stored("13").isEmpty());
        assertTrue(stub.received("normal").isEmpty());
        assertEquals(1, stored("2").size());

        AppSettingsDao.setToken(token);
        loader.createNativeAdSettingApi().upload();
        await(() -> events.findByType(Event.TYPE_NORMAL).isEmpty());
        assertTrue(stub.received("normal").get(0).contains("\"event_name\":\"Register\""));
    }

    @Test
    public void persistentEventGoesToTheChargeUpload() {
        loader.event("9", "Click", Collections.<String, Object>singletonMap("ad_id", 1001L), true);
        await(() -> !stub.received("charge").isEmpty());
        await(() -> events.findByType(Event.TYPE_INSTANT).isEmpty());
        List<String> charged = stub.received("charge");
        assertTrue(charged.get(0).contains("\"event_name\":\"Click\""));
        assertFalse(charged.get(0).contains("\"event_name\":\"Register\""));
        assertTrue(stub.received("normal").isEmpty());
    }
}
