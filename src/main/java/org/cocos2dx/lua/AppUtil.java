/*
 * Static helpers for the game layer. They compose a support e-mail that includes device details,
 * detect a display cutout, and report the locale country and a fixed platform type. init must be
 * called with the activity first: sendEmail returns silently without it, and the cutout check
 * reaches the window through it. Cutout detection is asynchronous, because isCutout starts a
 * one-time check posted to the decor view and returns the cached flag. Early calls can therefore
 * return 0 before the posted check has run.
 */
package org.cocos2dx.lua;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.utils.Logger;

import java.util.List;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;

public class AppUtil {
    /**
     * Set by init. It launches the mail chooser and supplies the window for the cutout check.
     */
    private static Cocos2dxActivity _actiActivity;

    private static final String DEFAULT_EMAIL = "support@gamestudio.example";
    private static final String DEFAULT_INTENT_TITLE = "Problem e-mail";
    private static final String DEFAULT_TITLE = "Trials of Heroes Problems";
    private static final String JSON_CONTENT_KEY = "content";
    private static final String JSON_EMAIL_KEY = "email";
    private static final String JSON_TITLE_KEY = "title";

    private static final int ANDROID_PLATFORM_TYPE_GOOGLEPLAY  = 1;

    /**
     * Volatile because it is written inside the Runnable posted to the decor view and read by
     * isCutout.
     */
    private static volatile boolean _isCutout = false;
    private static boolean _isInited = false;

    public static void init(Cocos2dxActivity actiActivity) {
        _actiActivity = actiActivity;
    }

    /**
     * Returns text that starts with a separator, such as ", Device model: X Y, Firmware version:
     * 14, App version: 57". The package lookup runs before anything is appended, so if it throws,
     * the result is an empty string.
     */
    private static String getDeviceDescription() {
        StringBuilder builder = new StringBuilder();
        try {
            Context context = Cocos2dxActivity.getContext();
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);

            builder.append(", Device model: ").append(Build.BRAND + " " + Build.MODEL);
            builder.append(", Firmware version: ").append(Build.VERSION.RELEASE);
            builder.append(", App version: ").append(pi.versionCode);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return builder.toString();
    }

    /**
     * The body is the device description, then ", " plus extraDes when extraDes is not empty, then
     * ",\n". For example, extraDes "uid 42" yields "..., App version: 57, uid 42,\n".
     */
    private static void sendEmail(String extraDes, String emailTo, String title) {
        if(_actiActivity == null)
            return;

        final Intent intent = new Intent(Intent.ACTION_SEND);

        StringBuilder builder = new StringBuilder();
        builder.append(getDeviceDescription());
        if(!"".equals(extraDes))
            builder.append(", ").append(extraDes);
        builder.append(",\n");

        intent.setType("plain/text");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {emailTo});
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, builder.toString());

        // The chooser lets the user pick a mail app, and the launch goes through
        // startActivityTracked.
        startActivityTracked(_actiActivity, Intent.createChooser(intent, DEFAULT_INTENT_TITLE));
    }

    public static void showContact(String extraDes) {
        try {
            sendEmail(extraDes, DEFAULT_EMAIL, DEFAULT_TITLE);
        }
        catch(Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * optString returns "" for a missing key, so a missing email or title falls back to the
     * default. For example, {"content":"x"} goes to the default address with the default subject.
     * Invalid JSON is caught and printed, so no mail is sent, and because every Throwable is
     * caught, the declared exception never escapes.
     */
    public static void showContactInMoreDetail(String jsonData) throws PackageManager.NameNotFoundException {
        try {
            JSONObject json = new JSONObject(jsonData);
            String extraDes = json.optString(JSON_CONTENT_KEY);
            String emailTo = json.optString(JSON_EMAIL_KEY);
            String title = json.optString(JSON_TITLE_KEY);

            sendEmail(extraDes, "".equals(emailTo) ? DEFAULT_EMAIL : emailTo, "".equals(title) ? DEFAULT_TITLE : title);
        }
        catch(Throwable t) {
            t.printStackTrace();
        }
    }

    public static void geCutoutParams()
    {
        // Below API 28 nothing runs, so the flag stays false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            System.out.print("isCutout SDK_INT "+Build.VERSION.SDK_INT);

            final View decorView = _actiActivity.getWindow().getDecorView();
            if(decorView == null)
                return;

            // Posting defers the inset read until the view has been laid out; root window insets
            // are null while the view is not attached.
            decorView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        WindowInsets rootInsets = decorView.getRootWindowInsets();
                        // Missing insets count as no cutout. isCutout has already marked the check
                        // done, so it is not retried.
                        if(rootInsets == null)
                        {
                            _isCutout = false;
                            return;
                        }

                        DisplayCutout displayCutout = rootInsets.getDisplayCutout();

                        if (displayCutout == null)
                            _isCutout = false;
                        else
                        {
                            List<Rect> rects = displayCutout.getBoundingRects();
                            // A cutout counts only when it reports at least one bounding
                            // rectangle.
                            if (rects == null || rects.size() == 0)
                            {
                                _isCutout = false;
                                System.out.print("isCutout SDK_INT 不是刘海屏");
                                Log.e("geCutoutParams ==","不是刘海屏");
                            }
                            else
                            {
                                _isCutout = true;
                                System.out.print("isCutout SDK_INT 刘海屏");
                                Log.e("TAG", "刘海屏数量:" + rects.size());
                                for (Rect rect : rects)
                                {
                                    Log.e("geCutoutParams ==","刘海屏区域："+rect);
                                }
                            }
                        }
                    } catch (Exception e) {}
                }
            });
        }
    }

    /**
     * Returns 1 or 0. The first call starts the async check and sets _isInited before that check
     * finishes, so later calls only read the flag.
     */
    public static int isCutout() {
        if(!_isInited) {
            geCutoutParams();
            _isInited = true;
        }

        if(_isCutout) {
            System.out.print("isCutout 1,");
            return 1;
        }
        System.out.print("isCutout 0,");
        return 0;
    }

    public static String getCountry() {
        // Returns the country code of the default locale, such as "US", or an empty string when
        // the locale has no country.
        return Locale.getDefault().getCountry();
    }

    public static int getAndroidPlatformType() {
        return ANDROID_PLATFORM_TYPE_GOOGLEPLAY;
    }

    // Starts the activity after logging the call and reporting it to SafeDK brand safety
    public static void startActivityTracked(Cocos2dxActivity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lorg/cocos2dx/lib/Cocos2dxActivity;->startActivity(Landroid/content/Intent;)V");
        // A null intent is logged but nothing is started.
        if (intent == null) {
            return;
        }
        BrandSafetyUtils.detectAdClick(intent, "org.coco2dx");
        activity.startActivity(intent);
    }
}
