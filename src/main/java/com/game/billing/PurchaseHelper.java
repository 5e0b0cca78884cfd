package com.game.billing;

import org.cocos2dx.lua.LuaEventDispatcher;

/**
 * Keeps the purchase activity and tells Lua about the web payment page.
 */
public class PurchaseHelper {
    /**
     * Holds the activity last passed to init. It is null until init runs.
     */
    private static PurchaseActivity _activity = null;

    public static void init(PurchaseActivity activity) {
        _activity = activity;
    }

    public static void onPingPongWebViewClosed() {
        // Lua gets this event with an empty message body.
        LuaEventDispatcher.sendMsg("pingPongWebViewClosed", "");
    }
}
