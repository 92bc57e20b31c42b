/*
 * Receives the alarm broadcast that S8DeviceNotifications.scheduleNotification sets up. It reads
 * the notification fields back out of the extras under the same key constants and passes them to
 * PresentNotification, which posts the notification.
 */
package com.belratix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {
    private static final String TAG = "S8";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // Without extras there is nothing to show, so the broadcast is logged and dropped.
        if (bundle == null) {
            Log.e(TAG, "---------------- Failed to get to get local notification information.");
            return;
        }

        String title = bundle.getString(S8DeviceNotifications.NOTIFICATION_TITLE_FIELD);
        String message = bundle.getString(S8DeviceNotifications.NOTIFICATION_MSG_FIELD);
        // Bundle.getInt returns 0 for an absent key, so a missing category or id arrives as 0
        // rather than failing.
        int category = bundle.getInt(S8DeviceNotifications.NOTIFICATION_CATEGORY_FIELD);
        String summary = bundle.getString(S8DeviceNotifications.NOTIFICATION_SUMMARY_FIELD);
        int id = bundle.getInt(S8DeviceNotifications.NOTIFICATION_ID_FIELD);
        String origin = bundle.getString(S8DeviceNotifications.NOTIFICATION_ORIGIN_FIELD);

        S8DeviceNotifications.PresentNotification(context, title, message, category, summary, id, origin);
    }
}
