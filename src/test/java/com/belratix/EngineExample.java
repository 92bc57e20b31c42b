/*
 * Runs the plug-in's jobs in order against one activity and its application, printing results
 * instead of asserting. Each section relies on state left by the earlier steps: the launcher
 * installed first receives every badge broadcast, and the backlog and total count persist in the
 * application's shared preferences across the notification steps.
 */
package com.belratix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the engine's part: opens the engine's player activity and, as the engine's scripts would,
 * drives each job of the plug-in once. Every message the engine receives is printed by the
 * UnityPlayer stand-in ("engine <- ..."). Robolectric plays Android: it fires the alarms and
 * creates the started service. Not part of the test run: mvn -q test -Dtest=EngineExample
 */
@RunWith(RobolectricTestRunner.class)
public class EngineExample {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        Application app = activity.getApplication();
        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        // The launcher must be installed before any notification is shown so that badge broadcasts
        // resolve to a receiver and lastBadge can find them.
        AndroidHost.installLauncher(app);

        System.out.println("== notifications");
        S8DeviceNotifications notifications = new S8DeviceNotifications(activity);
        System.out.println("enabled: " + notifications.deviceNotificationsEnabled());
        S8DeviceNotifications.SetUnityCallback("notification shown");
        // The first notification has no category and an empty summary, and the second uses
        // category 5 with a summary text. The delays are 60 and 120 seconds, so their alarms fire
        // in that order.
        notifications.scheduleNotification(1, 60, "Daily bonus", "Your bonus is ready", S8DeviceNotifications.NOCATEGORY, "", 1, "bonus");
        notifications.scheduleNotification(2, 120, "Farm", "Your crops are ripe", 5, "Your farm needs you", 2, "farm");
        // Each call removes and fires the earliest alarm, so two calls deliver the 60-second
        // notification and then the 120-second one.
        AndroidHost.fireNextAlarm(app);
        AndroidHost.fireNextAlarm(app);
        for (Notification posted : shadowOf(notificationManager).getAllNotifications()) {
            System.out.println("posted: " + shadowOf(posted).getContentTitle() + " - " + shadowOf(posted).getContentText());
        }
        System.out.println("count: " + S8SharedPrefs.GetTotalNotificationCount(app) + ", badge: " + AndroidHost.lastBadge(app));
        notifications.cancelAllRemoteNotification();
        // Per NotificationDeletedReceiver, clearing sends a broadcast, which is delivered only
        // when the main looper is idled, before the backlog and count are read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("after clearing: posted " + shadowOf(notificationManager).size() + ", backlog "
                + S8SharedPrefs.GetNotificationBacklog(app).size() + ", count " + S8SharedPrefs.GetTotalNotificationCount(app)
                + ", badge " + AndroidHost.lastBadge(app));

        System.out.println("== memory warnings");
        S8DeviceUtilsService.StartService(activity, "DeviceUtils");
        Robolectric.buildService(S8DeviceUtilsService.class, shadowOf(app).getNextStartedService()).create();
        // Only levels at TRIM_MEMORY_RUNNING_LOW or above reach the engine, as DeviceServicesTest
        // checks. The message goes to the object named "DeviceUtils".
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);

        System.out.println("== install referrer");
        AndroidHost.installPlayStore(app, "utm_source=example");
        // This is the same flow as DeviceServicesTest.firstLaunch: the first-launch broadcast,
        // followed by idling, fetches the referrer from the Play Store service installed just
        // above.
        app.sendBroadcast(new Intent("android.intent.action.PACKAGE_FIRST_LAUNCH"));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("referrer: " + S8DeviceUtils.installReferrer + " (stored: " + S8SharedPrefs.GetInstallReferrer(app) + ")");

        System.out.println("== billing");
        S8GoogleIAB iab = new S8GoogleIAB(activity, "Store");
        iab.init();
        // BillingClient answers startConnection on the main looper. Without this idle the client
        // is not ready, and queryInventory reports "BillingClient is not ready."
        shadowOf(Looper.getMainLooper()).idle();
        iab.queryInventory(new String[] {"gems", "coins"});
        // No BillingClient.payNextFlow call precedes this purchase, so the flow ends as
        // USER_CANCELED and gems is never owned for the consume that follows.
        iab.purchaseProduct("gems");
        iab.consumeProduct("gems");
    }
}
