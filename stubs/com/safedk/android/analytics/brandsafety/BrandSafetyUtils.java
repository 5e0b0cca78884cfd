package com.safedk.android.analytics.brandsafety;

import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for SafeDK's brand safety reporting, which no registry serves: it only logs.
 */
public class BrandSafetyUtils {
    public static void detectAdClick(Intent intent, String sdkPackage) {
        Log.d("SafeDK", "activity start from " + sdkPackage + ": " + intent);
    }
}
