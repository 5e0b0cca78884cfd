package com.safedk.android.analytics.brandsafety;

import android.util.Log;
import android.view.MotionEvent;

/**
 * Stand-in for SafeDK's touch detection, which no registry serves: it only logs.
 */
public class DetectTouchUtils {
    public static void activityOnTouch(String sdkPackage, MotionEvent event) {
        Log.d("SafeDK", "touch in " + sdkPackage + ": " + event);
    }
}
