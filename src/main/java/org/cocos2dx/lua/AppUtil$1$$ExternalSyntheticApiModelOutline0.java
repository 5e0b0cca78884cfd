package org.cocos2dx.lua;

import android.app.NotificationChannel;
import android.view.WindowManager;

/**
 * Each method wraps a single API call that needs a newer SDK: NotificationChannel needs API 26,
 * and layoutInDisplayCutoutMode needs API 28. Callers must check the SDK level first.
 */
public final /* synthetic */ class AppUtil$1$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ NotificationChannel createNotificationChannel(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static /* synthetic */ void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams layoutParams, int i) {
        layoutParams.layoutInDisplayCutoutMode = i;
    }
}
