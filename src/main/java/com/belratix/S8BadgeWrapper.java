/*
 * Sets the app icon badge through ShortcutBadger using the application context, capping the count
 * at 99.
 */
package com.belratix;

import android.content.Context;

import me.leolin.shortcutbadger.ShortcutBadger;

public class S8BadgeWrapper
{
    private static final int MAX_BADGE_COUNT = 99;

    public static void SetBadgeCount(Context context, int count)
    {
        int badgeCount = Math.min(count, MAX_BADGE_COUNT);
        ShortcutBadger.applyCount(context.getApplicationContext(), badgeCount);
    }
}
