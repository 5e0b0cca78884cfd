/*
 * Keeps the Cocos2d-x activity given to init in a public static field so static code elsewhere can
 * reach it.
 */
package com.game.helper;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AliyunNetworkDiagnosisHelper {
    public static Cocos2dxActivity _actiActivity;
    private static boolean _aliyunNetworkDiagnosisInited = false;

    public static void init(Cocos2dxActivity activity) {
        _actiActivity = activity;
    }

    public static void initAliyunNetworkDiagnosis(final String appKey, final String uid) {
    }
}
