/*
 * Checks that AppsFlyerEvents' event methods reach no SDK before the app has started. Once
 * Start.app has run, each call hands its event name and values to the AppsFlyer shadow, which
 * writes one line into SdkSpy.calls. The expected strings come from SdkSpy.text, so keys are
 * sorted and string values quoted.
 */
package com.game.helper;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.cocos2dx.lua.Start;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Its own Robolectric config, so it alone runs in a process where AppsFlyerEvents isn't set up yet. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SdkSpy.AppsFlyer.class)
public class AppsFlyerEventsTest {
    @Test
    public void typedEventsAreDroppedBeforeInitAndLoggedAfter() {
        // Before start-up these calls must not reach the SDK, so calls stays empty.
        AppsFlyerEvents.levelAchieved(1);
        AppsFlyerEvents.tutorialComplete();
        assertEquals(Collections.emptyList(), SdkSpy.calls);
        // Index 1 is the second message logged under this tag, so at least two must exist by now.
        assertEquals("plz init first", ShadowLog.getLogsForTag("AppsFlyerEvents").get(1).msg);

        Start.app();
        AppsFlyerEvents.achievementUnlock("boss1");
        AppsFlyerEvents.registrationComplete("google");
        // Prices are recorded as doubles: 1.5 stays 1.5, and the int 12 passed to spendCredits
        // shows as 12.0. Content views and purchases also gain af_currency USD.
        AppsFlyerEvents.contentView("hero7", "hero", 1.5);
        AppsFlyerEvents.levelAchieved(3);
        AppsFlyerEvents.spendCredits("sword", "vip2", 12);
        AppsFlyerEvents.tutorialComplete();
        AppsFlyerEvents.trackFirstPurchase();
        AppsFlyerEvents.logPurchase("gem1", 0.99f);
        AppsFlyerEvents.trackCustomEvent("open_shop");
        AppsFlyerEvents.trackCustomEvent("open_bag", new HashMap<>(Collections.singletonMap("slots", 20)));
        // Values taken from the JSON are recorded as strings, so stage 5 appears as "5".
        AppsFlyerEvents.trackCustomEventJson("{\"eventName\":\"raid\",\"eventValue\":{\"stage\":5,\"mode\":\"hard\"}}");
        // An event without eventValue records nothing: thirteen calls follow start-up but the list
        // below has twelve lines.
        AppsFlyerEvents.trackCustomEventJson("{\"eventName\":\"no_values\"}");
        AppsFlyerEvents.setCustomerUserId("user-42");
        assertEquals(Arrays.asList(
                "af af_achievement_unlocked {af_achievement_id=\"boss1\"}",
                "af af_complete_registration {af_registration_method=\"google\"}",
                "af af_content_view {af_content_id=\"hero7\", af_content_type=\"hero\", af_currency=\"USD\", af_price=1.5}",
                "af af_level_achieved {af_level=3}",
                "af af_spent_credits {af_content_id=\"sword\", af_content_type=\"vip2\", af_price=12.0}",
                "af af_tutorial_completion {}",
                "af mobiler_first_purchase {}",
                "af af_purchase {af_content_id=\"gem1\", af_currency=\"USD\", af_revenue=0.99}",
                "af open_shop {}",
                "af open_bag {slots=20}",
                "af raid {mode=\"hard\", stage=\"5\"}",
                "af user user-42"), SdkSpy.calls);
    }
}
