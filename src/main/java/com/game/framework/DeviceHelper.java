/*
 * Reads the running app's package name and version code from the Cocos2d-x activity's context.
 */
package com.game.framework;

import android.content.Context;
import android.content.pm.PackageManager;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Facts about the running app.
 */
public class DeviceHelper {
    public static int getVersionCode() {
        Context context = Cocos2dxActivity.getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package entry yields 0 instead of an exception.
            return 0;
        }
    }

    public static String getPackageName() {
        return Cocos2dxActivity.getContext().getPackageName();
    }
}
