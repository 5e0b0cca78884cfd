package org.cocos2dx.lua;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Launches the app from the manifest's launcher entry, as Android does. */
public class Start {
    public static ActivityController<AppActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        // No Play services here: Facebook's ad-id lookup must fail at once, not wait forever.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // Lua calls are kept in statics across launches; clearing them here makes received() show
        // only this launch's calls.
        Cocos2dxLuaJavaBridge.clear();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start, post-create, resume and visible, as a real launch would.
        return Robolectric.buildActivity(AppActivity.class, launch).setup();
    }

    public static AppActivity app() {
        return launch().get();
    }

    /** Runs what was posted to the main looper (the engine's GL thread here). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
