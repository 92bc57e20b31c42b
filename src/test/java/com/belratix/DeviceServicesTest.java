/*
 * Checks two device services under Robolectric. The first checked flow is the first-launch
 * broadcast fetching the install referrer from the Play Store's service into both the static field
 * and shared preferences. The second is S8DeviceUtilsService forwarding memory trims to a named
 * engine object. setUp resets the static referrer and the engine's message list, because both are
 * static and outlive a single test.
 */
package com.belratix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DeviceServicesTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        S8DeviceUtils.installReferrer = null;
        UnityPlayer.messages.clear();
    }

    private void firstLaunch() {
        app.sendBroadcast(new Intent("android.intent.action.PACKAGE_FIRST_LAUNCH"));
        // Broadcast delivery is queued on the main looper, so idling runs the receiver and
        // whatever it posted before the assertions read the referrer.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstLaunchRecordsThePlayStoreReferrer() {
        AndroidHost.installPlayStore(app, "utm_source=ads");

        firstLaunch();

        assertEquals("utm_source=ads", S8DeviceUtils.installReferrer);
        assertEquals("utm_source=ads", S8SharedPrefs.GetInstallReferrer(app));
    }

    @Test
    public void withoutThePlayStoreTheReferrerStaysUnset() {
        firstLaunch();

        assertNull(S8DeviceUtils.installReferrer);
        // With no Play Store installed, nothing is stored: the static field stays null and the
        // stored referrer reads back as an empty string.
        assertEquals("", S8SharedPrefs.GetInstallReferrer(app));
    }

    @Test
    public void memoryTrimAtRunningLowOrAboveWarnsTheEngine() {
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        S8DeviceUtilsService.StartService(activity, "Engine");
        // StartService only records a start request, because Robolectric does not create started
        // services itself. Building the service from the recorded intent runs its creation, after
        // which trims reach the engine.
        Robolectric.buildService(S8DeviceUtilsService.class, shadowOf(app).getNextStartedService()).create();

        // TRIM_MEMORY_RUNNING_MODERATE (5) sends nothing, while TRIM_MEMORY_RUNNING_LOW (10) does,
        // and the level appears as the message's argument.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE);
        assertTrue(UnityPlayer.messages.isEmpty());
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertEquals(Arrays.asList("Engine.OnApplicationDidReceiveMemoryWarning(10)"), UnityPlayer.messages);
    }
}
