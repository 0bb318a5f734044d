/*
 * Gathers device and app attributes into one DeviceInfo, which subclasses fill by calling these
 * package-private collect and put helpers from build(). getDeviceInfo runs build on the shared
 * info object and returns it; when context is null it returns the object without collecting
 * anything. Many collectors run inside runSafely, so a failing system call only logs and leaves
 * that field unset while later collectors still run. The same info instance is reused, so a
 * repeated getDeviceInfo call overwrites fields in place, and a field a later run fails to set
 * keeps its earlier value.
 */
package com.netease.leihuo.tracker.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.netease.leihuo.tracker.collector.DeviceIdStore;
import com.netease.leihuo.tracker.collector.GeoIpUpdater;
import com.netease.leihuo.tracker.collector.LocationHelper;
import com.netease.leihuo.tracker.internal.AdLogger;
import com.netease.leihuo.tracker.meta.DeviceInfo;
import com.netease.leihuo.tracker.repository.ConstantConfigRepository;
import com.netease.leihuo.tracker.repository.RepositoryManager;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;

/**
 * 用户设备&应用信息
 */
@SuppressLint({"MissingPermission"})
public abstract class DeviceBuilder {

    // Shared result object that every collector writes into. It is never replaced, so values from
    // an earlier build persist when a later collector sets nothing.
    protected DeviceInfo info = new DeviceInfo();

    protected Context context;

    // Stores the application context instead of the one passed in, so the builder does not keep an
    // Activity alive; a null argument throws here.
    DeviceBuilder(Context context) {
        this.context = context.getApplicationContext();
    }

    // Runs one collector step and swallows any Exception, logging only its message; Errors still
    // propagate. This is why a missing permission or an absent system service leaves a field unset
    // instead of aborting build().
    static void runSafely(Runnable runnable) {
        try {
            runnable.run();
        } catch (Exception e) {
            AdLogger.getLogger().info("DeviceBuilder", e.getMessage());
        }
    }

    public abstract void build();

    // Walks every address on the interface and records the non-loopback IPv6 ones; when there are
    // several, the last one enumerated wins because each match overwrites the previous one.
    final void collectIpv6(final NetworkInterface networkInterface) {
        runSafely(new Runnable() {
            @Override
            public final void run() {
                Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress address = inetAddresses.nextElement();
                    if (address instanceof Inet6Address && !address.isLoopbackAddress() && address.getHostAddress() != null && address.getHostAddress().length() > 0) {
                        info.setIpv6(address.getHostAddress());
                    }
                }
            }
        });
    }

    // Stores the flag as 1 for true and 0 for false.
    final void applyAdultFlag(final boolean adult) {
        runSafely(new Runnable() {
            @Override
            public final void run() {
                info.setIsAdult(adult ? 1 : 0);
            }
        });
    }

    // build() runs on every call, so the result reflects the current device state plus any fields
    // left over from earlier runs.
    public final DeviceInfo getDeviceInfo() {
        if (context == null) {
            return info;
        }
        build();
        return info;
    }

    // fromCache is passed straight to DeviceIdStore; the full and protected builders pass false,
    // the minimal and opt-out builders pass true.
    final void collectDeviceCookie(final boolean fromCache) {
        runSafely(new Runnable() {
            @Override
            public final void run() {
                info.setDeviceCookie(DeviceIdStore.getDeviceId(fromCache));
            }
        });
    }

    // The same literal is hard-coded in HttpRequest's User-Agent, so the two change together.
    final void putSdkVersion() {
        info.setSdkVer("1.1.6");
    }

    final void putOsVersion() {
        // Stores the numeric API level, e.g. "26" on Android 8.0, not the release name.
        info.setOsVer(String.valueOf(Build.VERSION.SDK_INT));
    }

    final void putOsName() {
        info.setOsName("Android");
    }

    final void putDeviceModel() {
        info.setDeviceModel(Build.MODEL);
    }

    // The package name is set before the version lookup, so it is kept even if getPackageInfo
    // throws; the inner catch logs with toString, which keeps the exception type.
    final void collectPackageInfo() {
        runSafely(new Runnable() {
            @Override
            public final void run() {
                String packageName = context.getPackageName();
                info.setPackageName(packageName);
                try {
                    // From API 24 the flag is named MATCH_UNINSTALLED_PACKAGES; both branches read
                    // versionName the same way.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.MATCH_UNINSTALLED_PACKAGES);
                        info.setAppVer(packageInfo.versionName);
                    } else {
                        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
                        info.setAppVer(packageInfo.versionName);
                    }
                } catch (Exception e) {
                    AdLogger.getLogger().info("DeviceBuilder", e.toString());
                }
            }
        });
    }

    // Reads carrier name, subscriber id, device id and SIM serial, storing the subscriber id as
    // both isp and imsi. A throw partway, such as a SecurityException without phone-state
    // permission, stops the remaining reads, so every field after the failing call stays unset.
    final void collectTelephonyInfo() {
        runSafely(new Runnable() {
            @Override
            public final void run() {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                info.setNetOperator(telephonyManager.getSimOperatorName());
                String subscriberId = telephonyManager.getSubscriberId();
                info.setIsp(subscriberId);
                info.setImsi(subscriberId);
                // getImei exists from API 26; older versions use getDeviceId.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    info.setImei(telephonyManager.getImei());
                } else {
                    info.setImei(telephonyManager.getDeviceId());
                }
                info.setIccId(telephonyManager.getSimSerialNumber());
            }
        });
    }

    // From API 23 the MAC is read from the wlan0 interface's hardware address, and that interface
    // also supplies the IPv6; below that, WifiManager gives the MAC and every named interface is
    // scanned for IPv6.
    final void collectMacAddress() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // Any exception in this loop is dropped without logging, leaving mac unchanged.
                for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    String name = networkInterface.getName();
                    // Case-insensitive match, so "WLAN0" also qualifies.
                    if (!TextUtils.isEmpty(name) && TextUtils.equals(name.toLowerCase(), "wlan0")) {
                        collectIpv6(networkInterface);
                        byte[] hardwareAddress = networkInterface.getHardwareAddress();
                        StringBuilder stringBuilder = new StringBuilder();
                        // Each byte becomes two uppercase hex digits and a colon, e.g. bytes 0x02
                        // and 0x1A give "02:1A:", and the trailing colon is trimmed below to
                        // "02:1A".
                        for (byte b : hardwareAddress) {
                            stringBuilder.append(String.format("%02X:", b));
                        }
                        // Guards the trim for an empty hardware address, where there is no
                        // trailing colon to delete.
                        if (stringBuilder.length() > 0) {
                            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                        }
                        info.setMac(stringBuilder.toString());
                    }
                }
            } catch (Exception e) {
            }
        } else {
            runSafely(new Runnable() {
                @Override
                public final void run() {
                    // A null MAC from the Wi-Fi connection info becomes an empty string.
                    String macAddress = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
                    final String mac = macAddress == null ? "" : macAddress;
                    // The nested runSafely keeps a failed IPv6 scan from skipping setMac below.
                    runSafely(new Runnable() {
                        @Override
                        public final void run() {
                            try {
                                for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                                    if (!TextUtils.isEmpty(networkInterface.getName())) {
                                        collectIpv6(networkInterface);
                                    }
                                }
                            } catch (Exception e) {
                                AdLogger.getLogger().info("DeviceBuilder", e.getMessage());
                            }
                        }
                    });
                    // Any throw before this point, such as no Wi-Fi service, leaves both the MAC
                    // and IPv6 unset.
                    info.setMac(mac);
                }
            });
        }
    }

    // Not wrapped in runSafely, so an exception here propagates out of build(). The stored country
    // is read before GeoIpUpdater.refreshCountryInfo is called, so this build uses the value
    // already stored; nothing runs when the repository is absent.
    final void collectCountry() {
        ConstantConfigRepository constantConfigRepository = RepositoryManager.getInstance().getRepository(ConstantConfigRepository.class);
        if (constantConfigRepository != null) {
            info.setCountry(constantConfigRepository.getCountryInfo());
            GeoIpUpdater.refreshCountryInfo();
        }
    }

    // Reads the stored "key_ipv4_info" value; like collectCountry it calls refreshCountryInfo, so
    // a builder using both calls it twice.
    final void collectIpv4() {
        ConstantConfigRepository constantConfigRepository = RepositoryManager.getInstance().getRepository(ConstantConfigRepository.class);
        if (constantConfigRepository != null) {
            info.setIpv4(constantConfigRepository.getConfigValue("key_ipv4_info"));
            GeoIpUpdater.refreshCountryInfo();
        }
    }

    final void collectResolution() {
        runSafely(new Runnable() {
            @Override
            public final void run() {
                DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                // Width by height in pixels, e.g. "1080x2340".
                info.setResolution(displayMetrics.widthPixels + "x" + displayMetrics.heightPixels);
            }
        });
    }

    final void collectLanguage() {
        runSafely(new Runnable() {
            @Override
            public final void run() {
                // From API 24 every configured locale is joined as BCP 47 tags, e.g.
                // "en-US,zh-CN"; earlier versions report only the primary language code, e.g.
                // "en".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    info.setLanguage(context.getResources().getConfiguration().getLocales().toLanguageTags());
                } else {
                    info.setLanguage(context.getResources().getConfiguration().locale.getLanguage());
                }
            }
        });
    }

    final void collectGaId() {
        runSafely(new Runnable() {
            @Override
            public void run() {
                try {
                    // Probes for the Play Services class first so that a missing library is logged
                    // as a ClassNotFoundException warning. getAdvertisingIdInfo blocks and throws
                    // when called on the main thread, which lands in the second catch.
                    Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
                    AdvertisingIdClient.Info advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    if (advertisingIdInfo != null) {
                        info.setGaId(advertisingIdInfo.getId());
                    }
                } catch (ClassNotFoundException e) {
                    AdLogger.getLogger().warn("DeviceBuilder", e.getMessage());
                } catch (Exception e2) {
                    AdLogger.getLogger().warn("DeviceBuilder", e2.toString());
                }
            }
        });
    }

    final void collectNetworkType() {
        runSafely(new Runnable() {
            @Override
            public final void run() {
                // Records a type name such as "WIFI" or "MOBILE"; with no active network the field
                // keeps its previous value.
                NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                if (activeNetworkInfo != null) {
                    info.setNetworkType(activeNetworkInfo.getTypeName());
                }
            }
        });
    }

    @SuppressLint({"MissingPermission"})
    final void collectLocation() {
        // Not wrapped in runSafely; lat and lng are set only when a last known location exists.
        Location lastKnownLocation = LocationHelper.getInstance().getLastKnownLocation(context);
        if (lastKnownLocation != null) {
            info.setLat(lastKnownLocation.getLatitude());
            info.setLng(lastKnownLocation.getLongitude());
        }
    }
}
