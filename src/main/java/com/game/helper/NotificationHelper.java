/*
 * Schedules alarms that broadcast notification text to AlarmBroadCastReceiver, and cancels them.
 * init must supply the context before either method runs. Alarms are keyed by requestCode: adding
 * again with the same code updates the existing PendingIntent's extras through FLAG_UPDATE_CURRENT
 * and replaces its schedule.
 */
package com.game.helper;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.game.idle.fantasy.R;

import java.util.Calendar;

import org.cocos2dx.lua.AlarmBroadCastReceiver;

public class NotificationHelper {
	private static Context s_context = null;

    public static void init(Context context) {
        s_context = context;
    }

    private static AlarmManager am;
	private static Calendar calendar;

	/**
	 * delaySeconds and repeatSeconds are turned into milliseconds as long. For example,
	 * delaySeconds=60 gives a trigger 60000 ms from now.
	 */
	public static void addAlarmRepeat(String contentText, String subText, int requestCode, int delaySeconds, int repeatSeconds) {
        try {
            am = (AlarmManager) s_context.getSystemService(Context.ALARM_SERVICE);
            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            Intent alarmint = new Intent(s_context, AlarmBroadCastReceiver.class);
            Bundle bundle = new Bundle();
            // The title is the app name. The content and sub text come from the caller, and the
            // receiver reads them by these keys.
            bundle.putString("title", s_context.getResources().getString(R.string.app_name));
            bundle.putString("contenttext", contentText);
            bundle.putString("subtext", subText);
            bundle.putInt("requestCode", requestCode);
            alarmint.putExtras(bundle);
            PendingIntent sender = PendingIntent.getBroadcast(s_context, requestCode, alarmint, PendingIntent.FLAG_UPDATE_CURRENT);
            // A repeat of zero or below schedules a single alarm. A positive value repeats every
            // repeatSeconds after the first trigger. Any exception is swallowed, so a failed
            // schedule is never reported.
            if (repeatSeconds <= 0) {
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delaySeconds * 1000L, sender);
            } else {
                am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delaySeconds * 1000L, repeatSeconds * 1000L, sender);
            }
        } catch (Exception e) {
        }
	}

	public static void cancelAlarm(int requestCode) {
        try {

            am = (AlarmManager) s_context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(s_context, AlarmBroadCastReceiver.class);
            // This intent carries no extras. It still matches the scheduled one, because matching
            // uses the component and request code and ignores extras, so cancel removes that
            // alarm.
            PendingIntent sender = PendingIntent.getBroadcast(s_context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            am.cancel(sender);
        } catch (Exception e) {}
        
        // This runs even when cancelling the alarm failed. It clears all of the app's shown
        // notifications, not only the one for this requestCode.
        cancelAllNotification();
	}

    public static void cancelAllNotification(){
        NotificationManager notificationManager = (NotificationManager) s_context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
    }
}
