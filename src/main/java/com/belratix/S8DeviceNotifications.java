/*
 * Schedules, posts and clears local notifications, and keeps a backlog and a running count that
 * drive the icon badge. scheduleNotification packs the fields into a broadcast intent for
 * AlarmReceiver and sets an alarm. When the alarm fires, AlarmReceiver calls PresentNotification,
 * which logs the entry, raises the count and badge, and posts either a standalone notification or
 * one summary per category. Dismissed notifications broadcast their category to
 * NotificationDeletedReceiver, and RemoveCategory prunes the backlog for a category or for all of
 * them.
 */
package com.belratix;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class S8DeviceNotifications {
    public static final String NOTIFICATION_ALERT_FIELD = "alert";
    /**
     * These key names are shared by the alarm intent extras that AlarmReceiver reads, the
     * deleted-intent extra, the posted notification extras and the JSON attached to the launch
     * intent.
     */
    public static final String NOTIFICATION_CATEGORY_FIELD = "category";
    public static final String NOTIFICATION_TITLE_FIELD = "title";
    public static final String NOTIFICATION_MSG_FIELD = "message";
    public static final String NOTIFICATION_SUMMARY_FIELD = "summary";
    public static final String NOTIFICATION_ID_FIELD = "id";
    public static final String NOTIFICATION_ORIGIN_FIELD = "origin";
    public static final String NOTIFICATION_INFO_FIELD = "notificationInfo";

    /**
     * A category of NOCATEGORY posts a standalone notification, and any other value is grouped
     * into one summary per category. ALLCATEGORIES is private and is only used to clear everything
     * at once.
     */
    public static final int NOCATEGORY = -1;
    private static final int ALLCATEGORIES = -2;

    private static final String TAG = "S8";

    private static final Executor executor = Executors.newCachedThreadPool();

    private static String mProjectId;
    private final Context mContext;

    /**
     * Message sent to Unity after each presented notification. While it is null, which is the
     * default, no callback is made.
     */
    private static String unityCallback;

    public S8DeviceNotifications(Context context) {
        mContext = context;
    }

    /**
     * The action is the package name plus ".notify" and the target is AlarmReceiver. Scheduling
     * and cancelling build this same intent; because extras are not part of intent matching, the
     * same reqId finds the same PendingIntent in both.
     */
    private Intent CreateLocalNotificationIntent() {
        Intent intent = new Intent(mContext.getPackageName() + ".notify");
        intent.setClass(mContext, AlarmReceiver.class);
        return intent;
    }

    public boolean deviceNotificationsEnabled() {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(mContext);
        return notificationManagerCompat.areNotificationsEnabled();
    }

    /**
     * reqId is the PendingIntent request code. Scheduling again with the same reqId updates the
     * extras (FLAG_UPDATE_CURRENT) and replaces the earlier alarm, while different reqIds remain
     * separate alarms.
     */
    public void scheduleNotification(int reqId, int delaySeconds,
                                     String title, String message, int category,
                                     String summary, int id, String origin) {
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            Log.e(TAG, "---------------- Failed to get to get Alarm Service to schedule notification.");
            return;
        }
        // The fire time is the current wall-clock time plus delaySeconds; for example, a delay of
        // 3600 fires one hour later. RTC_WAKEUP wakes the device when that time arrives.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, delaySeconds);
        long atTime = calendar.getTimeInMillis();
        Intent i = CreateLocalNotificationIntent();

        i.putExtra(NOTIFICATION_TITLE_FIELD, title);
        i.putExtra(NOTIFICATION_MSG_FIELD, message);
        i.putExtra(NOTIFICATION_CATEGORY_FIELD, category);
        i.putExtra(NOTIFICATION_SUMMARY_FIELD, summary);
        i.putExtra(NOTIFICATION_ID_FIELD, id);
        i.putExtra(NOTIFICATION_ORIGIN_FIELD, origin);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, reqId, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, atTime, pendingIntent);
    }

    /**
     * Rebuilds the scheduling intent without extras and looks it up under the same reqId, then
     * cancels the alarm tied to that PendingIntent.
     */
    public void cancelNotification(int reqId) {
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            Log.e(TAG, "---------------- Failed to get to get Alarm Service to cancel notification.");
            return;
        }
        Intent i = CreateLocalNotificationIntent();
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, reqId, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (pendingIntent != null)
            alarmManager.cancel(pendingIntent);
    }

    public static String ProjectId()
    {
        return mProjectId;
    }

    /**
     * Removes every notification this app has posted. It then broadcasts the deleted intent with
     * ALLCATEGORIES, the same signal a single dismissed notification sends for its own category.
     */
    public void cancelAllRemoteNotification() {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(mContext);
        notificationManagerCompat.cancelAll();
        mContext.sendBroadcast(createDeletedIntent(mContext, ALLCATEGORIES));
    }

    public static void RemoveCategory(Context context, int category) {
        ArrayList<S8Notification> notifications = S8SharedPrefs.GetNotificationBacklog(context);
        // The loop walks backwards so that removing an entry does not shift the entries still to
        // be checked.
        for (int i = notifications.size() - 1; i >= 0; i--) {
            if (category == ALLCATEGORIES || notifications.get(i).category == category) {
                notifications.remove(i);
            }
        }
        S8SharedPrefs.UpdateNotificationBacklog(context, notifications);
        // Only the all-categories case resets the stored count and badge to 0. Removing a single
        // category leaves the count unchanged.
        if (category == ALLCATEGORIES) {
            S8SharedPrefs.UpdateTotalNotificationCount(context, 0);
            S8BadgeWrapper.SetBadgeCount(context, 0);
        }
    }

    /**
     * Explicit intent to NotificationDeletedReceiver that carries only the category. It is used as
     * both the dismiss action and the clear-all broadcast.
     */
    private static Intent createDeletedIntent(Context context, int category) {
        Intent intent = new Intent(context, NotificationDeletedReceiver.class);
        intent.putExtra(NOTIFICATION_CATEGORY_FIELD, category);
        return intent;
    }

    public static void PresentNotification(Context context, String title,
                                           String message, int category,
                                           String summary, int id, String origin) {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        // Tapping the notification opens the app's launch activity, so the package must have one.
        // The intent carries a JSON object with the id as a string, for example "7", and the
        // origin, under the key "<package>.notificationInfo".
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Map<String, String> infoData = new HashMap<>();
        infoData.put(NOTIFICATION_ID_FIELD, String.valueOf(id));
        infoData.put(NOTIFICATION_ORIGIN_FIELD, origin);
        JSONObject jsonObject = new JSONObject(infoData);
        String jsonString = jsonObject.toString();
        launchIntent.putExtra(String.format("%s.%s", context.getPackageName(), NOTIFICATION_INFO_FIELD), jsonString);
        
        // getIdentifier returns 0 when the dedicated notification drawable is missing, and the
        // app's own icon is used instead. If the application info cannot be read, the method
        // returns before anything is logged, counted or posted.
        int iconId = context.getResources().getIdentifier("storm8_notification_icon", "drawable", context.getPackageName());
        if (iconId == 0) {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai;
            try {
                ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            iconId = ai.icon;
        }

        // Casting the millisecond clock to int keeps its low 32 bits, giving an id that changes on
        // each call so standalone notifications do not replace each other. The same value serves
        // as the request code for their PendingIntents.
        int notificationId = (int) System.currentTimeMillis();

        S8Notification notification = new S8Notification();
        notification.title = title;
        notification.message = message;
        notification.category = category;
        // The list returned here is what the grouped branch below filters to build this category's
        // lines.
        ArrayList<S8Notification> currentNotifications = S8SharedPrefs.AddNotificationLog(context, notification);
        // Each presented notification raises the count by one; for example, a stored 4 becomes 5.
        // The badge shows at most 99.
        int newCount = S8SharedPrefs.GetTotalNotificationCount(context) + 1;
        S8SharedPrefs.UpdateTotalNotificationCount(context, newCount);

        S8BadgeWrapper.SetBadgeCount(context, newCount);

        String channelID = "s8_notifications";
        // From Android O on, a notification needs a channel. The channel is created on the first
        // call with high importance, vibration, a badge and the default notification sound; later
        // calls find it by ID and skip creation. If the manager is unavailable, the method returns
        // after the count and badge have already been raised.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                Log.e(TAG, "---------------- Failed to get to get Notification Manager to create NotificationChannel.");
                return;
            }
            if (notificationManager.getNotificationChannel(channelID) == null) {
                NotificationChannel channel = new NotificationChannel(channelID, "Notifications", NotificationManager.IMPORTANCE_HIGH);
                channel.enableVibration(true);
                channel.setShowBadge(true);
                channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PRIVATE);
                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
                channel.setSound(soundUri, audioAttributes);
                notificationManager.createNotificationChannel(channel);
            }
        }

        // The id and origin also travel in the notification's own extras, in addition to the
        // launch intent JSON.
        Bundle extrasBundle = new Bundle();
        extrasBundle.putInt(NOTIFICATION_ID_FIELD, id);
        extrasBundle.putString(NOTIFICATION_ORIGIN_FIELD, origin);

        if (notification.category == NOCATEGORY) {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle()
                .bigText(notification.message)
                .setSummaryText("");

            // Tapping opens the app, and dismissing sends the category to
            // NotificationDeletedReceiver. Both PendingIntents use the time-based id as their
            // request code, and FLAG_CANCEL_CURRENT discards any older delete intent that has the
            // same code.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                    .setContentTitle(notification.title)
                    .setContentText(notification.message)
                    .setContentIntent(PendingIntent.getActivity(context, notificationId, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                    .setSmallIcon(iconId)
                    .setAutoCancel(true)
                    .setDeleteIntent(PendingIntent.getBroadcast(context, notificationId, createDeletedIntent(context, notification.category), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                    .setGroupSummary(false)
                    .setChannelId(channelID)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setStyle(bigTextStyle)
                    .setExtras(extrasBundle);

            try {
                // A failure to post is printed and does not prevent the Unity callback below.
                notificationManagerCompat.notify(notificationId, notificationBuilder.build());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Collects this category's entries in backlog order. The loop below adds them last to
            // first, so the entry latest in the list becomes the first inbox line.
            ArrayList<S8Notification> notificationsOfCategory = new ArrayList<>();
            for (int i = 0; i < currentNotifications.size(); i++) {
                S8Notification oldNotification = currentNotifications.get(i);
                if (oldNotification.category == notification.category) {
                    notificationsOfCategory.add(oldNotification);
                }
            }

            String groupName = "category_" + notification.category;
            // Each category has a single summary notification. For example, category 3 uses group
            // "category_3" and id 1003, so posting again updates that notification instead of
            // adding another.
            int groupNotificationId = notification.category + 1000;

            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

            for (int i = notificationsOfCategory.size() - 1; i >= 0; i--) {
                inboxStyle.addLine(notificationsOfCategory.get(i).message);
            }

            // The summary text replaces the message only when the category holds at least two
            // entries and summary is non-empty. For example, one entry shows its own message,
            // while three show the summary. summary is read only in the case of two or more
            // entries, and it must be non-null then.
            String notificationText = (notificationsOfCategory.size() > 1 && !summary.isEmpty()) ? summary : notification.message;
            
            // Both PendingIntents use the group id as their request code. FLAG_CANCEL_CURRENT
            // replaces the earlier delete intent, so dismissing the summary reports this category.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                    .setContentTitle(notification.title)
                    .setContentText(notificationText)
                    .setContentIntent(PendingIntent.getActivity(context, groupNotificationId, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                    .setSmallIcon(iconId)
                    .setAutoCancel(true)
                    .setDeleteIntent(PendingIntent.getBroadcast(context, groupNotificationId, createDeletedIntent(context, notification.category), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                    .setGroup(groupName)
                    .setGroupSummary(true)
                    .setChannelId(channelID)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setStyle(inboxStyle)
                    .setExtras(extrasBundle);

            try {
                notificationManagerCompat.notify(groupNotificationId, notificationBuilder.build());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Unity is notified only after SetUnityCallback has stored a message, and the same stored
        // string is sent every time.
        if (unityCallback != null) {
            CallbackToUnity(unityCallback);
        }
    }

    public static void SetUnityCallback(String callback) {
        unityCallback = callback;
    }

    public static void CallbackToUnity(String callbackInfo)
    {
        try
        {
            // Sends the string to the OnHandleAndroidEvent method of the Unity object named
            // DeviceEventReceiver. Any failure is logged and swallowed.
            UnityPlayer.UnitySendMessage("DeviceEventReceiver", "OnHandleAndroidEvent", callbackInfo);
        }
        catch (Exception ex)
        {
            Log.e(TAG, "---------- UnitySendMessage failed" + ex.getMessage());
        }    
    }
}
