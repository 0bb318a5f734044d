/*
 * Tests NativeAdSettingApi before and after init, and how EventParamBuilder.getDeviceInfo changes
 * with the adult and GDPR flags set through AppSettingsDao.
 */
package com.netease.leihuo.tracker.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.netease.leihuo.tracker.TrackerTestBase;
import com.netease.leihuo.tracker.collector.EventParamBuilder;
import com.netease.leihuo.tracker.internal.api.NativeAdSettingApi;
import com.netease.leihuo.tracker.meta.DeviceInfo;
import com.netease.leihuo.tracker.repository.AppSettingsDao;
import com.netease.leihuo.tracker.repository.RepositoryManager;

import org.junit.Test;

import java.util.List;
import java.util.Map;

public class SettingsTest extends TrackerTestBase {

    @Test
    public void settingsAreIgnoredBeforeInitThenFollowTheirRules() throws Exception {
        // Before init, setters have no effect and getters give false and 0.
        NativeAdSettingApi settings = loader.createNativeAdSettingApi();
        settings.setAdult(true);
        settings.setUploadInterval(60);
        assertFalse(settings.isAdult());
        assertFalse(settings.isGDPR());
        assertEquals(0, settings.getLastInterval());

        assertEquals(0, init("demo_app", true));
        assertFalse(settings.isAdult());
        // After init, the interval starts at 30.
        assertEquals(30, settings.getLastInterval());
        settings.setUploadInterval(2);
        // A value of 2 is raised to 5, while 60 is kept as asked.
        assertEquals(5, settings.getLastInterval());
        settings.setUploadInterval(60);
        assertEquals(60, settings.getLastInterval());
        settings.setAdult(true);
        assertTrue(settings.isAdult());
        // GDPR is still on from the base class setup.
        assertTrue(settings.isGDPR());
        assertFalse(settings.debug());

        // leaving GDPR sends the installed apps, at most once a day
        settings.setGDPR(false);
        // The repeated call checks that a second switch-off doesn't send the app list again.
        settings.setGDPR(false);
        assertFalse(settings.isGDPR());
        // Waits for the first event 16, then sleeps so a duplicate would have time to appear
        // before the count is checked.
        await(() -> stored("16").size() == 1);
        Thread.sleep(500);
        assertEquals(1, stored("16").size());
        // app_list is a list of maps, and its first entry holds the test app's own package name
        // under pkg.
        List<?> list = (List<?>) stored("16").get(0).getEventData().get("app_list");
        assertEquals(app.getPackageName(), ((Map<?, ?>) list.get(0)).get("pkg"));
    }

    @Test
    public void deviceInfoFollowsAdultAndGdpr() {
        // Initializes only the repository, not the loader, so AppSettingsDao and getDeviceInfo
        // work without a full init.
        RepositoryManager.getInstance().init(app);
        AppSettingsDao.setAdult(true);
        AppSettingsDao.setGdpr(false);
        // Adult with GDPR off: the serial is present.
        DeviceInfo full = EventParamBuilder.getDeviceInfo(app);
        assertEquals(1, full.getIsAdult());
        assertNotNull(full.getSn());

        AppSettingsDao.setGdpr(true);
        DeviceInfo protectedInfo = EventParamBuilder.getDeviceInfo(app);
        assertEquals(1, protectedInfo.getIsAdult());
        // GDPR on removes the serial, even for an adult.
        assertNull(protectedInfo.getSn());

        AppSettingsDao.setAdult(false);
        DeviceInfo minimal = EventParamBuilder.getDeviceInfo(app);
        assertEquals(0, minimal.getIsAdult());
        assertNull(minimal.getSn());
        // Not adult: the serial and IMEI are both null.
        assertNull(minimal.getImei());

        AppSettingsDao.setGdpr(false);
        DeviceInfo optOut = EventParamBuilder.getDeviceInfo(app);
        assertEquals(0, optOut.getIsAdult());
        assertNull(optOut.getSn());
        // The device cookie stays the same across flag changes.
        assertEquals(full.getDeviceCookie(), optOut.getDeviceCookie());
    }
}
