/*
 * Runs the game's platform helpers inside a launched AppActivity and checks their effects through
 * the Lua bridge stub, Robolectric's shadows and captured System.out. Each test begins with
 * Start.app, which also clears what the bridge recorded, so received(id) holds only that test's
 * deliveries. Helpers post their Lua callbacks to the main looper, so tests call Start.idle before
 * reading received.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Process;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.game.helper.DeployHelper;
import com.game.helper.GPlusHelper;
import com.game.helper.MaxAdHelper;
import com.game.helper.NotificationHelper;
import com.game.helper.RateHelper;
import com.game.helper.obb.ObbManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.common.api.Scope;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    /** An ad network object (MaxAd, MaxError) answering the given values, by method name. */
    @SuppressWarnings("unchecked")
    static <T> T answering(Class<T> type, Object... nameValue) {
        // Each call on the proxy looks up the method's name in the list and answers the element
        // after it. For example, ("getCode", -23, "getMessage", "no fill") makes getCode give -23.
        // A name that is not in the list gives index -1 and so the first element. The type must be
        // an interface, since Proxy implements only interfaces.
        List<Object> pairs = Arrays.asList(nameValue);
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> pairs.get(pairs.indexOf(method.getName()) + 1));
    }

    static GoogleSignInAccount account() {
        // Only the first two values are read back below, as gPlusId and idToken in the success
        // JSON.
        return GoogleSignInAccount.zaa("gplus-1", "id-token-1", null, null, null, null, null, 4102444800L, "obfuscated-1",
                Collections.singleton(new Scope("email")));
    }

    @Test
    public void googleSignIn() {
        AppActivity activity = Start.app();
        // Lua function 41 receives each login result as JSON.
        GPlusHelper.setOnGPlusLoginHandler(41);
        GPlusHelper.login();
        // With no Play services here, login shows an error dialog instead of signing in.
        Start.idle();
        Dialog playServicesError = ShadowDialog.getLatestDialog();
        assertTrue(playServicesError.isShowing());
        playServicesError.dismiss();
        // Once the dialog is dismissed and the looper has run, handler 41 holds exactly one
        // failure.
        Start.idle();
        assertEquals(Collections.singletonList("{\"isSuccess\":false}"), Cocos2dxLuaJavaBridge.received(41));

        // Four results are sent from here, yet handler 41 gains only one success, carrying
        // account()'s token and id, followed by one failure.
        GPlusHelper.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account()));
        activity.onActivityResult(GPlusHelper.RC_SIGN_IN, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account()));
        activity.onActivityResult(GPlusHelper.RC_SIGN_IN, Activity.RESULT_CANCELED, null);
        Start.idle();
        // With handler 0 set, this result must not be delivered to a Lua function under id 0.
        GPlusHelper.setOnGPlusLoginHandler(0);
        GPlusHelper.callLuaOnLoginHandler(true);
        Start.idle();
        assertEquals(Arrays.asList("{\"isSuccess\":false}", "{\"isSuccess\":true,\"idToken\":\"id-token-1\",\"gPlusId\":\"gplus-1\"}",
                "{\"isSuccess\":false}"), Cocos2dxLuaJavaBridge.received(41));
        assertEquals(Collections.emptyList(), Cocos2dxLuaJavaBridge.received(0));

        zbn signInStore = zbn.zbc(activity); // where the sign-in service keeps the signed-in account
        signInStore.zbd();
        // hasLogined follows what the store holds when onStart runs: false after zbd, true once
        // zbe has stored account().
        GPlusHelper.onStart();
        assertFalse(GPlusHelper.hasLogined());
        signInStore.zbe(GoogleSignInOptions.DEFAULT_SIGN_IN, account());
        GPlusHelper.onStart();
        assertTrue(GPlusHelper.hasLogined());
    }

    @Test
    public void rewardedAdEventsReachLua() {
        AppActivity activity = Start.app();
        assertFalse(MaxAdHelper.isMaxRewardedAdReady());
        // With no ad ready, showing one starts no activity.
        MaxAdHelper.showMaxAd();
        assertNull(shadowOf(activity).getNextStartedActivity());

        MaxAd ad = answering(MaxAd.class, "getRevenue", 0.02);
        MaxAdHelper.setMaxAdRewardedHandler(51);
        MaxAdHelper.setMaxAdRevenuePaidHandler(52);
        MaxAdHelper.setMaxAdDisplayFailedHandler(0);
        // A null reward still sends the revenue JSON, {"revenue":0.02}, to handler 51.
        activity.onUserRewarded(ad, null);
        activity.onAdRevenuePaid(ad);
        activity.onAdDisplayFailed(ad, answering(MaxError.class, "getCode", -23, "getMessage", "no fill"));
        Start.idle(); // the handler is read when the GL thread runs the call
        // The first failure ran under handler 0 and reached no Lua function, so only this second
        // one reaches 53.
        MaxAdHelper.setMaxAdDisplayFailedHandler(53);
        activity.onAdDisplayFailed(ad, answering(MaxError.class, "getCode", -23, "getMessage", "no fill"));
        Start.idle();
        assertEquals(Collections.singletonList("{\"revenue\":0.02}"), Cocos2dxLuaJavaBridge.received(51));
        assertEquals(Collections.singletonList("{\"revenue\":0.02}"), Cocos2dxLuaJavaBridge.received(52));
        assertEquals(Collections.singletonList("{\"code\":-23,\"message\":\"no fill\"}"), Cocos2dxLuaJavaBridge.received(53));
        assertEquals(Collections.emptyList(), Cocos2dxLuaJavaBridge.received(0));
    }

    @Test
    public void localNotificationAlarms() {
        AppActivity activity = Start.app();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // Taken before scheduling; the trigger checks allow 1000 ms either way.
        long now = System.currentTimeMillis();
        // Delay and repeat are given in seconds. A delay of 60 gives a trigger 60000 ms ahead, and
        // a repeat of 0 leaves the alarm with interval 0.
        NotificationHelper.addAlarmRepeat("Your heroes are back", "sub", 7, 60, 0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.peekNextScheduledAlarm().getType());
        assertEquals(now + 60000, alarms.peekNextScheduledAlarm().getTriggerAtMs(), 1000);
        assertEquals(0, alarms.peekNextScheduledAlarm().getIntervalMs());

        // Reusing id 7 replaces the first alarm, so only one stays scheduled.
        NotificationHelper.addAlarmRepeat("Daily chest", "sub", 7, 30 * 24 * 3600, 24 * 3600);
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // 30 days is 2,592,000 s. In milliseconds that is 2,592,000,000, which is beyond int
        // range, hence 30L. The repeat of 86,400 s becomes 86,400,000 ms.
        assertEquals(now + 30L * 24 * 3600 * 1000, alarm.getTriggerAtMs(), 1000);
        assertEquals(24L * 3600 * 1000, alarm.getIntervalMs());

        // The pending intent keeps what the alarm would broadcast, and passing it to the receiver
        // by hand plays the alarm firing.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        new AlarmBroadCastReceiver().onReceive(activity, fired);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        // The title is the app name and the text is the first argument of addAlarmRepeat; the
        // channel and the tap target, AppActivity, are fixed.
        assertEquals(activity.getString(com.game.idle.fantasy.R.string.app_name), shadowOf(shown).getContentTitle());
        assertEquals("Daily chest", shadowOf(shown).getContentText());
        assertEquals("TOH_NOTIFICATION", shown.getChannelId());
        assertEquals(AppActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // Cancelling id 7 removes both the scheduled alarm and the notification already shown.
        NotificationHelper.cancelAlarm(7);
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void reviewRequestTakesFailureBranchWithoutPlayStore() throws Exception {
        Start.app();
        // RateHelper's outcome is read from what it prints, so System.out is captured and then
        // restored in finally even if the wait throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            RateHelper.rate();
            // The review request finishes asynchronously. The loop polls up to 250 times, 20 ms
            // apart (about 5 s), running posted work each time, until any RateHelper line appears.
            for (int i = 0; i < 250 && !printed.toString().contains("RateHelper"); i++) {
                Thread.sleep(20);
                Start.idle();
            }
        } finally {
            System.setOut(out);
        }
        // The captured output is the assertion message, so any other outcome shows what was
        // printed.
        assertTrue(printed.toString(), printed.toString().contains("RateHelper fail"));
    }

    @Test
    public void obbFileIsFoundOnlyAsAFile() throws Exception {
        AppActivity activity = Start.app();
        // Robolectric's device has no shared storage (getObbDir answers null): lend the helper a folder for it.
        File obbDir = new File(activity.getFilesDir(), "obb");
        // ObbManager takes its folder from the context given to init; the wrapper changes only
        // getObbDir.
        ObbManager.init(new ContextWrapper(activity) {
            @Override public File getObbDir() { return obbDir; }
        });
        File obb = new File(obbDir, "main.1.com.game.idle.fantasy.obb");
        assertEquals(obb.getPath(), ObbManager.getSavedFileFullpath());
        assertFalse(ObbManager.isObbExists());
        // Both steps must succeed, so the folder must not exist yet; a regular file at the path
        // counts as present.
        assertTrue(obbDir.mkdir() && obb.createNewFile());
        assertTrue(ObbManager.isObbExists());
        // A folder with the same name does not count.
        assertTrue(obb.delete() && obb.mkdir());
        assertFalse(ObbManager.isObbExists());
    }

    @Test
    public void contactMailAndDeviceFacts() throws Exception {
        AppActivity activity = Start.app();
        AppUtil.showContact("lost my sword");
        // The mail intent arrives wrapped in a chooser, under EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"support@gamestudio.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Trials of Heroes Problems", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // Only the ends of the body are checked, because the model text depends on the device. The
        // player's text follows the app version and ends with a comma and a newline.
        assertTrue(body, body.startsWith(", Device model: ") && body.endsWith(", App version: 1, lost my sword,\n"));

        // The email member of the JSON becomes the recipient, while the subject stays the same.
        AppUtil.showContactInMoreDetail("{\"content\":\"hi\",\"email\":\"me@player.example\"}");
        mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"me@player.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Trials of Heroes Problems", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // isCutout answers 0 both before and after posted work has run.
        assertEquals(0, AppUtil.isCutout());
        Start.idle();
        assertEquals(0, AppUtil.isCutout());
        assertEquals("US", AppUtil.getCountry());
        assertEquals(1, AppUtil.getAndroidPlatformType());
    }

    @Test
    public void luaMessagesAreQueuedUntilAHandlerIsFed() {
        Start.app();
        // With handler 0 set, sendMsg answers false and the message waits.
        LuaEventDispatcher.feedLuaHandler(0);
        assertFalse(LuaEventDispatcher.sendMsg("first", "1"));
        assertFalse(LuaEventDispatcher.sendMsg("second", "2"));
        LuaEventDispatcher.feedLuaHandler(61);
        // Once a handler is fed, sendMsg answers true. After the looper runs, handler 61 gets the
        // waiting messages first, in order, then the new one.
        assertTrue(LuaEventDispatcher.sendMsg("third", "3"));
        Start.idle();
        // Everything went to 61, so a handler fed later receives nothing.
        LuaEventDispatcher.feedLuaHandler(62);
        assertEquals(Arrays.asList("{\"msgType\":\"first\",\"msgContent\":\"1\"}", "{\"msgType\":\"second\",\"msgContent\":\"2\"}",
                "{\"msgType\":\"third\",\"msgContent\":\"3\"}"), Cocos2dxLuaJavaBridge.received(61));
        assertEquals(Collections.emptyList(), Cocos2dxLuaJavaBridge.received(62));
    }

    @Test
    public void quitKillsTheAppsOwnProcess() {
        Start.app();
        // ShadowProcess records the kill by pid instead of ending the test JVM.
        DeployHelper.quitGame();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
