/*
 * Base for Robolectric tests that run the SDK against an AdServiceStub started fresh for each
 * test. Before each test it sets tracker.base.url to the stub's address, clears the static loader
 * and the GeoIpUpdater running flag by reflection, and resets the adult and GDPR settings. After
 * each test it destroys the loader and stops the stub. await drives the main looper while the
 * SDK's real threads work, and init and stored wrap the calls most tests need.
 */
package com.netease.leihuo.tracker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.netease.leihuo.tracker.collector.GeoIpUpdater;
import com.netease.leihuo.tracker.internal.dynamicloading.DynamicLoader;
import com.netease.leihuo.tracker.internal.dynamicloading.DynamicLoaderFactory;
import com.netease.leihuo.tracker.meta.Event;
import com.netease.leihuo.tracker.repository.AppSettingsDao;
import com.netease.leihuo.tracker.repository.EventRepository;
import com.netease.leihuo.tracker.repository.RepositoryManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import adservice.AdServiceStub;

/**
 * Each test gets the ad service stand-in on 127.0.0.1 and a fresh loader, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TrackerTestBase {

    protected AdServiceStub stub;
    protected Application app;
    protected DynamicLoader loader;

    @Before
    public void startService() throws Exception {
        stub = AdServiceStub.start(Paths.get("stubs/adservice.properties"), 0);
        // Set before getLoader and init, so the SDK built in this test sees this stub's address.
        System.setProperty("tracker.base.url", stub.baseUrl());
        // Clearing the static field makes getLoader build a new DynamicLoaderImpl, so no state
        // from an earlier test's loader carries over.
        Field loaderField = DynamicLoaderFactory.class.getDeclaredField("loader");
        loaderField.setAccessible(true);
        loaderField.set(null, null);
        // A static flag, reset for the same reason as the loader so an earlier test's value
        // doesn't carry over.
        Field running = GeoIpUpdater.class.getDeclaredField("running");
        running.setAccessible(true);
        ((AtomicBoolean) running.get(null)).set(false);
        // Known starting values, not adult and GDPR on, which SettingsTest relies on after init.
        AppSettingsDao.setAdult(false);
        AppSettingsDao.setGdpr(true);
        app = RuntimeEnvironment.getApplication();
        loader = DynamicLoaderFactory.getLoader();
    }

    @After
    public void stopService() {
        // Destroying the loader stops its worker threads and closes the database, as InitTest
        // checks.
        loader.destroy();
        stub.stop();
    }

    /**
     * Runs the main looper until the condition holds; the SDK's workers are real threads.
     */
    protected static void await(BooleanSupplier condition) {
        // Polls for up to 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Robolectric runs posted main-thread callbacks, such as listener results, only when
            // the looper is idled, so each round runs them first.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // A short pause gives the real worker threads time to progress between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last check after the deadline, so a condition met at the very end still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Inits the loader as a host app does and gives the listener's code.
     */
    protected int init(String appId, boolean detectShutdown) {
        // -1 means no result yet. The tests expect 0 on success, 1 for an unknown app and 3 for a
        // switched-off app.
        final AtomicInteger code = new AtomicInteger(-1);
        loader.init(app, appId, null, detectShutdown, new InitializeListener() {
            @Override
            public void callback(int result) {
                code.set(result);
            }
        });
        await(() -> code.get() != -1);
        return code.get();
    }

    /**
     * The stored normal events with that action id.
     */
    protected static List<Event> stored(String eventId) {
        List<Event> found = new ArrayList<>();
        // Filters the stored normal events by action id. The list is empty until the event has
        // been stored, which is why callers await it.
        for (Event event : RepositoryManager.getInstance().getRepository(EventRepository.class).findByType(Event.TYPE_NORMAL)) {
            if (eventId.equals(event.getEventId())) {
                found.add(event);
            }
        }
        return found;
    }
}
