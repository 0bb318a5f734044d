/*
 * Tests DynamicLoader.init against the AdServiceStub. A known app starts three named worker
 * threads, stores its settings and geo-IP data, and removes old cached images, and destroy closes
 * the database and ends the threads. Unknown and switched-off apps fail with codes 1 and 3, and a
 * switched-off app gets proxy APIs until the stub switches it on. The switch counts only with
 * detectShutdown, and a null context or empty app id throws.
 */
package com.netease.leihuo.tracker.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.netease.leihuo.tracker.TrackerTestBase;
import com.netease.leihuo.tracker.db.Database;
import com.netease.leihuo.tracker.impl.NativeAdApiImpl;
import com.netease.leihuo.tracker.meta.ImageCache;
import com.netease.leihuo.tracker.repository.AppSettingsDao;
import com.netease.leihuo.tracker.repository.ConstantConfigRepository;
import com.netease.leihuo.tracker.repository.RepositoryManager;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class InitTest extends TrackerTestBase {

    /**
     * Names of live threads, narrowed to the SDK's three workers. An empty set means they have all
     * ended.
     */
    private static Set<String> workerThreads() {
        Set<String> names = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.isAlive()) {
                names.add(thread.getName());
            }
        }
        names.retainAll(Arrays.asList("upload-worker", "instant-upload-worker", "persistent-worker"));
        return names;
    }

    @Test
    public void knownAppInitializesAndDestroyStopsEverything() throws Exception {
        // an image cached six days ago is cleaned up by init
        RepositoryManager.getInstance().init(app);
        File oldImage = new File(app.getFilesDir(), "old.png");
        assertTrue(oldImage.createNewFile());
        Database database = RepositoryManager.getInstance().dbHelper;
        // Its updateTime is six days in the past, so init's cleanup must delete both the row and
        // the file it names.
        database.execute("insert into `ImageCache`(`url`,`path`,`updateTime`)values(?,?,?)",
                new Object[]{"http://old", oldImage.getAbsolutePath(), System.currentTimeMillis() - 6 * 24 * 3600 * 1000L});

        assertEquals(0, init("demo_app", true));
        assertTrue(loader.isInitialized());
        assertEquals("demo_app", AppSettingsDao.getAppId());
        assertEquals("leihuo", AppSettingsDao.getAppChannel());
        // Only the token's length, 32, is checked.
        assertEquals(32, AppSettingsDao.getToken().length());
        assertTrue(loader.createNativeAdApi() instanceof NativeAdApiImpl);
        // All three workers are running right after a successful init.
        assertEquals(3, workerThreads().size());

        final ConstantConfigRepository config = RepositoryManager.getInstance().getRepository(ConstantConfigRepository.class);
        // Geo-IP data arrives in the background. Once the IPv4 key holds the local address, the
        // country must also be set.
        await(() -> "127.0.0.1".equals(config.getConfigValue("key_ipv4_info")));
        assertEquals("CN", config.getCountryInfo());
        // Cleanup also runs in the background, so the file's deletion is awaited before the table
        // is checked.
        await(() -> !oldImage.exists());
        assertTrue(database.queryList("select * from `ImageCache`", new String[]{}, ImageCache.class).isEmpty());

        loader.destroy();
        // Destroy drops the repository's database helper and closes the database it held.
        assertNull(RepositoryManager.getInstance().dbHelper);
        assertFalse(database.db.isOpen());
        await(() -> workerThreads().isEmpty());
    }

    @Test
    public void unknownAppFails() {
        assertEquals(1, init("unknown_app", true));
        assertFalse(loader.isInitialized());
        // A failed init must leave no worker threads running.
        await(() -> workerThreads().isEmpty());
    }

    @Test
    public void switchedOffAppGetsTheFallbackUntilSwitchedOn() {
        // the switch only counts with detectShutdown
        assertEquals(3, init("off_app", true));
        // Code 3 leaves the loader uninitialized, yet every create method still returns an object:
        // a dynamic proxy rather than null.
        assertFalse(loader.isInitialized());
        assertTrue(Proxy.isProxyClass(loader.createNativeAdApi().getClass()));
        assertTrue(Proxy.isProxyClass(loader.createNativeAdEventApi().getClass()));
        assertTrue(Proxy.isProxyClass(loader.createNativeAdSettingApi().getClass()));
        assertTrue(Proxy.isProxyClass(loader.createNativeAdTrackerApi(null).getClass()));
        // The proxy answers false here rather than throwing.
        assertFalse(loader.createNativeAdApi().isLoaded("image_ad"));

        // After the stub switches the app on, a second init on the same loader succeeds with the
        // real implementation.
        stub.setSwitch("off_app", true);
        assertEquals(0, init("off_app", true));
        assertTrue(loader.isInitialized());
        assertTrue(loader.createNativeAdApi() instanceof NativeAdApiImpl);
        assertNotNull(loader.createNativeAdEventApi());
    }

    @Test
    public void switchIsIgnoredWithoutDetectShutdown() {
        assertEquals(0, init("off_app", false));
        assertTrue(loader.isInitialized());
    }

    @Test
    public void missingContextOrAppIdThrows() {
        // Both argument checks throw at once, so the listener can be null.
        assertThrows(IllegalArgumentException.class, () -> loader.init(null, "demo_app", null, true, null));
        assertThrows(IllegalArgumentException.class, () -> loader.init(app, "", null, true, null));
        // Rejected arguments leave the loader uninitialized.
        assertFalse(loader.isInitialized());
    }
}
