package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.game.billing.GooglePlayBillingHelper;
import com.game.helper.ContextHelper;

import java.util.Arrays;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void startsFromLauncherWithEveryHelperSetUp() {
        AppActivity activity = Start.app();
        assertEquals(activity, ContextHelper.getContext());
        assertFalse(GooglePlayBillingHelper.getInstance().isSetupDone());
        assertFalse(activity.isMaxRewardedAdReady());

        // LuaEventDispatcher was set up with the activity: a queued message reaches Lua once fed.
        assertFalse(LuaEventDispatcher.sendMsg("hello", "world"));
        LuaEventDispatcher.feedLuaHandler(7);
        Start.idle();
        assertEquals(Arrays.asList("{\"msgType\":\"hello\",\"msgContent\":\"world\"}"),
                Cocos2dxLuaJavaBridge.received(7).subList(Cocos2dxLuaJavaBridge.received(7).size() - 1, Cocos2dxLuaJavaBridge.received(7).size()));
    }
}
