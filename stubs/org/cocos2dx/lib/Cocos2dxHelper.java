package org.cocos2dx.lib;

/**
 * Stand-in for the Cocos2d-x engine's helper: only the package name of the running app.
 */
public class Cocos2dxHelper {
    public static String getCocos2dxPackageName() {
        return Cocos2dxActivity.getContext().getPackageName();
    }
}
