/*
 * Exercises the notification path end to end under Robolectric. scheduleNotification arms an
 * RTC_WAKEUP alarm, and firing it presents a notification grouped by category. The backlog and the
 * total count are kept in S8SharedPrefs, and the launcher badge follows the count. Robolectric
 * gives each test a fresh application with empty preferences, alarms and notifications, whereas
 * the static engine callback and UnityPlayer's message list are reset by hand in setUp.
 */
package com.belratix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class S8DeviceNotificationsTest {
    private Application app;
    private NotificationManager notificationManager;
    private AlarmManager alarmManager;
    private S8DeviceNotifications notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notificationManager = app.getSystemService(NotificationManager.class);
        alarmManager = app.getSystemService(AlarmManager.class);
        notifications = new S8DeviceNotifications(app);
        // The callback is static, so a value set by an earlier test would otherwise stay in force.
        S8DeviceNotifications.SetUnityCallback(null);
        UnityPlayer.messages.clear();
        // Needed in every test so that lastBadge can see badge broadcasts.
        AndroidHost.installLauncher(app);
    }

    /** Schedules a notification and fires its alarm, as Android would. */
    private void deliver(int reqId, String message, int category, String summary) throws Exception {
        // A delay of 0 makes the alarm due at once. The values 7 and "daily" are what the
        // summary's content intent later carries as id and origin.
        notifications.scheduleNotification(reqId, 0, "Title", message, category, summary, 7, "daily");
        AndroidHost.fireNextAlarm(app);
    }

    /**
     * Lists the categories of the stored entries in stored order, so assertions can check both
     * content and order.
     */
    private List<Integer> backlogCategories() {
        List<Integer> categories = new ArrayList<>();
        for (S8Notification notification : S8SharedPrefs.GetNotificationBacklog(app)) {
            categories.add(notification.category);
        }
        return categories;
    }

    @Test
    public void scheduledAlarmPresentsTheNotification() throws Exception {
        // now is read before scheduling, so the expected trigger is now plus 3,600,000 ms. The
        // 1000 ms tolerance covers the time that passes between the two reads.
        long now = System.currentTimeMillis();
        notifications.scheduleNotification(1, 3600, "Title", "Hello", S8DeviceNotifications.NOCATEGORY, "", 7, "daily");

        ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(now + 3600 * 1000L, alarm.triggerAtTime, 1000);
        // Sent by hand rather than through fireNextAlarm, because the alarm was already taken off
        // the list to check its type and time.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        Notification posted = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals("Title", shadowOf(posted).getContentTitle().toString());
        // The message appears as big text, which shows the notification uses the expanded text
        // style, while the title is the content title.
        assertEquals("Hello", shadowOf(posted).getBigText().toString());
    }

    @Test
    public void cancelRemovesOnlyThatAlarm() {
        notifications.scheduleNotification(1, 60, "Title", "One", S8DeviceNotifications.NOCATEGORY, "", 1, "o");
        notifications.scheduleNotification(2, 60, "Title", "Two", S8DeviceNotifications.NOCATEGORY, "", 2, "o");

        notifications.cancelNotification(1);

        List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(1, alarms.size());
        // Cancelling reqId 1 left only the alarm whose PendingIntent has request code 2, so
        // request codes follow reqId.
        assertEquals(2, shadowOf(alarms.get(0).operation).getRequestCode());
    }

    @Test
    public void categoryCollapsesIntoOneSummaryAndReportsToTheEngine() throws Exception {
        S8DeviceNotifications.SetUnityCallback("notified");
        deliver(1, "First", 5, "2 new");
        deliver(2, "Second", 5, "2 new");

        // Two deliveries in category 5 leave a single posted notification, with id 1000 plus the
        // category, here 1005. The same rule gives 1003 for category 3 below.
        assertEquals(1, shadowOf(notificationManager).size());
        Notification summary = shadowOf(notificationManager).getNotification(1005);
        assertEquals("category_5", summary.getGroup());
        assertEquals("2 new", shadowOf(summary).getContentText().toString());
        // The inbox lines list the newest message first, so "Second" precedes "First".
        assertEquals(Arrays.asList("Second", "First"),
                Arrays.asList(summary.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)).stream().map(CharSequence::toString).toList());
        // The content intent carries the id and origin as a JSON string under
        // com.belratix.notificationInfo. The id arrives as the string "7", not as a number.
        JSONObject info = new JSONObject(shadowOf(summary.contentIntent).getSavedIntent().getStringExtra("com.belratix.notificationInfo"));
        assertEquals("7", info.getString("id"));
        assertEquals("daily", info.getString("origin"));

        // Both entries stay in the backlog with their category, and the count and badge each equal
        // 2, one per delivery.
        assertEquals(Arrays.asList(5, 5), backlogCategories());
        assertEquals(2, S8SharedPrefs.GetTotalNotificationCount(app));
        assertEquals(2, AndroidHost.lastBadge(app));
        // Each delivered notification sends one OnHandleAndroidEvent message to
        // DeviceEventReceiver, with the callback string as its argument.
        assertEquals(Arrays.asList("DeviceEventReceiver.OnHandleAndroidEvent(notified)",
                "DeviceEventReceiver.OnHandleAndroidEvent(notified)"), UnityPlayer.messages);
    }

    @Test
    public void summaryTextOnlyStandsForMoreThanOneEntry() {
        S8DeviceNotifications.PresentNotification(app, "Title", "Only", 3, "many", 1, "o");
        // With a single entry, the summary text "many" is not used and the message itself is
        // shown.
        assertEquals("Only", shadowOf(shadowOf(notificationManager).getNotification(1003)).getContentText().toString());

        S8DeviceNotifications.PresentNotification(app, "Title", "Newest", 3, "", 1, "o");
        // A second entry in category 3 with an empty summary text still shows its own message, the
        // newest one.
        assertEquals("Newest", shadowOf(shadowOf(notificationManager).getNotification(1003)).getContentText().toString());
    }

    @Test
    public void dismissingANotificationRemovesOnlyItsCategory() throws Exception {
        deliver(1, "Gold", 5, "");
        deliver(2, "Wood", 6, "");

        // The deleteIntent is the broadcast that NotificationDeletedReceiver handles. Idling
        // delivers it, and it drops category 5 only.
        shadowOf(notificationManager).getNotification(1005).deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(6), backlogCategories());
        // Dismissal shrinks the backlog but leaves the total count, and so the badge, at 2.
        assertEquals(2, S8SharedPrefs.GetTotalNotificationCount(app));
        assertEquals(2, AndroidHost.lastBadge(app));
    }

    @Test
    public void cancelAllClearsNotificationsBacklogCountAndBadge() throws Exception {
        deliver(1, "Alone", S8DeviceNotifications.NOCATEGORY, "");
        deliver(2, "Gold", 5, "");

        notifications.cancelAllRemoteNotification();
        // Clearing also goes through a broadcast, so the looper must be idled before checking.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, shadowOf(notificationManager).size());
        assertTrue(S8SharedPrefs.GetNotificationBacklog(app).isEmpty());
        assertEquals(0, S8SharedPrefs.GetTotalNotificationCount(app));
        // The last badge broadcast carries 0 rather than -1, so clearing sends an explicit zero.
        assertEquals(0, AndroidHost.lastBadge(app));
    }

    @Test
    public void notificationsEnabledFollowsTheSystem() {
        assertTrue(notifications.deviceNotificationsEnabled());
        shadowOf(notificationManager).setNotificationsEnabled(false);
        // deviceNotificationsEnabled follows NotificationManager's switch, so turning it off in
        // the shadow flips the result.
        assertFalse(notifications.deviceNotificationsEnabled());
    }

    @Test
    public void badgeIsCappedAt99() {
        S8BadgeWrapper.SetBadgeCount(app, 7);
        assertEquals(7, AndroidHost.lastBadge(app));
        S8BadgeWrapper.SetBadgeCount(app, 150);
        // Counts above 99 are sent as 99, while lower counts pass unchanged.
        assertEquals(99, AndroidHost.lastBadge(app));
    }

    @Test
    public void backlogSurvivesTheStorageRoundTrip() throws Exception {
        // An empty store reads back as an empty list, not null.
        assertTrue(S8SharedPrefs.GetNotificationBacklog(app).isEmpty());
        // Pins ObjectSerializer's byte encoding to a fixed text in both directions. Stored
        // backlogs go through this encoding, so a change to it would fail here.
        assertEquals("dmpp", ObjectSerializer.encodeBytes(new byte[] {0x3C, -1}));
        assertArrayEquals(new byte[] {0x3C, -1}, ObjectSerializer.decodeBytes("dmpp"));

        S8Notification entry = new S8Notification();
        entry.title = "Title";
        entry.message = "Hello";
        entry.category = 4;
        S8SharedPrefs.AddNotificationLog(app, entry);

        S8Notification read = S8SharedPrefs.GetNotificationBacklog(app).get(0);
        assertEquals("Hello", read.message);
        assertEquals(4, read.category);
        // An empty string deserializes to null instead of throwing.
        assertNull(ObjectSerializer.deserialize(""));
    }
}
