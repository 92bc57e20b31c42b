/*
 * Passes the category carried by a broadcast intent on to S8DeviceNotifications.RemoveCategory,
 * which edits the stored backlog.
 */
package com.belratix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the delete intent of a dismissed notification, and the all-categories broadcast of
 * S8DeviceNotifications.cancelAllRemoteNotification, and drops that category from the backlog.
 */
public class NotificationDeletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent without the category extra falls back to NOCATEGORY, so RemoveCategory is
        // called for every broadcast received.
        int category = intent.getIntExtra(S8DeviceNotifications.NOTIFICATION_CATEGORY_FIELD, S8DeviceNotifications.NOCATEGORY);
        S8DeviceNotifications.RemoveCategory(context, category);
    }
}
