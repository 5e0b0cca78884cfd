/*
 * Launches AppActivity from the launcher intent. It checks that start-up gives the activity to
 * each helper's static field and builds the Facebook logger and the Google sign-in client.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.*;

import com.game.billing.GooglePlayBillingHelper;
import com.game.helper.AppsFlyerHelper;
import com.game.helper.ContextHelper;
import com.game.helper.FacebookLuaHelper;
import com.game.helper.GPlusHelper;
import com.game.helper.MaxAdHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void startsFromLauncherWithEveryHelperSetUp() {
        AppActivity activity = Start.app();
        assertSame(activity, ContextHelper.getContext());
        assertSame(activity, AppsFlyerHelper._actiActivity);
        assertSame(activity, GPlusHelper._activity);
        assertSame(activity, MaxAdHelper._activity);
        assertNotNull(FacebookLuaHelper._logger);
        assertNotNull(GPlusHelper._GoogleSignInClient);
        assertFalse(GooglePlayBillingHelper.getInstance().isSetupDone()); // no Play billing here: the unpaid answer
        // No rewarded ad loads in this environment, so the helper reports none ready.
        assertFalse(MaxAdHelper.isMaxRewardedAdReady());
    }
}
