/*
 * Turns an alarm broadcast into a status-bar notification. It reads the title, text and subtext
 * from the intent extras and builds a notification that opens AppActivity when tapped. It then
 * clears this app's earlier notifications, makes sure the channel exists on Android 8 and later,
 * and posts the result under id 0.
 */
package org.cocos2dx.lua;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.game.idle.fantasy.R;

public class AlarmBroadCastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String title,context_text,sub_text;
        int requestCode;
        Bundle bundle = intent.getExtras();
        title = bundle.getString("title");
        context_text = bundle.getString("contenttext");
        sub_text = bundle.getString("subtext");
        requestCode = bundle.getInt("requestCode",0);

        Intent intent2 = new Intent(context, AppActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every alarm reuse one PendingIntent, which
        // is updated in place instead of a new one being created.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
        // This channel id must match the channel created below, because on Android 8 and later a
        // notification posted to a channel that does not exist is not shown.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context,"TOH_NOTIFICATION");
        mBuilder.setSmallIcon(R.drawable.ic_notification);// 设置通知小ICON
        mBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND);// 设置默认提示音
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setAutoCancel(true);// 点击后通知消失
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(context_text);
        mBuilder.setSubText(sub_text);
        NotificationManager mNotificationMgr =

                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Together with the fixed id 0 in notify, this leaves only the latest alarm visible.
        mNotificationMgr.cancelAll();//增加之前清空所有通知
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does nothing, so running this on every
            // broadcast leaves the channel in place.
            NotificationChannel channel = new NotificationChannel("TOH_NOTIFICATION","TOH_NOTIFICATION",NotificationManager.IMPORTANCE_DEFAULT );

            mNotificationMgr.createNotificationChannel(channel);
        }
        mNotificationMgr.notify(0, mBuilder.build());

    }
}
