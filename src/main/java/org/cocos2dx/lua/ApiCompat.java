/*
 * Wraps two newer platform APIs, notification channels and the display-cutout mode, as plain
 * static calls; callers must check the device's API level first.
 */
package org.cocos2dx.lua;

import android.app.NotificationChannel;
import android.view.WindowManager;

public final class ApiCompat {
    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams layoutParams, int mode) {
        layoutParams.layoutInDisplayCutoutMode = mode;
    }
}
