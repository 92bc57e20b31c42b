/*
 * Configures Robolectric shadows so that the code under test finds a badge receiver and a bindable
 * referrer service, and so that its alarms can be delivered on demand. lastBadge reads back what
 * the badge broadcasts carried.
 */
package com.belratix;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.google.android.finsky.externalreferrer.InstallReferrerBinder;

import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;

/**
 * Plays the parts of the device that Robolectric leaves out, for the tests and the example: the
 * launcher that shows the badge, the Play Store's referrer service, and the firing of alarms.
 */
class AndroidHost {
    /** A launcher that takes ShortcutBadger's broadcast. */
    static void installLauncher(Application app) {
        // The component names are arbitrary. The intent filter registered below is what lets a
        // BADGE_COUNT_UPDATE broadcast resolve to a receiver; without it the package manager has
        // no match for that action.
        ComponentName launcher = new ComponentName("com.example.launcher", "com.example.launcher.BadgeReceiver");
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.addReceiverIfNotPresent(launcher);
        packageManager.addIntentFilterForReceiver(launcher, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
    }

    /** The badge count of the last broadcast to the launcher, or -1. */
    static int lastBadge(Application app) {
        // Robolectric records every broadcast the application sent. Scanning from the end returns
        // the newest one that carries badge_count and skips unrelated broadcasts such as the
        // first-launch intent. For example, badges sent as 2 and then 0 give 0.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).hasExtra("badge_count")) {
                return sent.get(i).getIntExtra("badge_count", -1);
            }
        }
        // -1 means no badge broadcast was sent at all, which is distinct from a badge cleared to
        // 0.
        return -1;
    }

    /** A Play Store whose referrer service answers with the given referrer. */
    static void installPlayStore(Application app, String referrer) {
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        playStore.versionCode = 80837300;
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.installPackage(playStore);
        ComponentName service = new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        // The service is declared with the bind action's intent filter and also mapped to a
        // binder, so a bindService call for that action connects and receives an
        // InstallReferrerBinder that answers with the given referrer.
        packageManager.addServiceIfNotPresent(service);
        packageManager.addIntentFilterForService(service, new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        shadowOf(app).setComponentNameAndServiceForBindService(service, new InstallReferrerBinder(referrer));
    }

    /** Fires the next scheduled alarm, as Android would, and lets the main looper deliver it. */
    static void fireNextAlarm(Application app) throws Exception {
        // getNextScheduledAlarm takes the earliest pending alarm off the shadow's list, so
        // repeated calls fire alarms in trigger order. Sending its PendingIntent only queues the
        // broadcast, and the receiver runs once the main looper is idled.
        shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
