package com.game.helper;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.safedk.android.utils.Logger;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static bridge between the Cocos2dx activity, Google Sign-In and a Lua callback; init must run
 * before onStart, login or onActivityResult, since they all read _activity or the client.
 */
public class GPlusHelper {
    public static Cocos2dxActivity _activity = null;
    public static GoogleSignInClient _GoogleSignInClient = null;
    /**
     * Request code matched in onActivityResult; it must differ from every other code the activity
     * passes to startActivityForResult.
     */
    public static final int RC_SIGN_IN = 10003;

    /**
     * Set by onStart from the cached account and by a successful sign-in result; hasLogined is
     * just a null check on it.
     */
    public static GoogleSignInAccount _account = null;

    public static void init(Cocos2dxActivity activity)
    {
        _activity = activity;

        // Configure Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();

        // Built once per init call; login reuses this client for the sign-in intent.
        _GoogleSignInClient = GoogleSignIn.getClient(_activity, gso);
    }

    public static void onStart()
    {
        // Check for existing Google Sign In account, if the user is already signed in
        // the GoogleSignInAccount will be non-null.
        _account = GoogleSignIn.getLastSignedInAccount(_activity);
    }

    public static boolean hasLogined(){
        return _account != null;
    }

    /**
     * Runs on the UI thread because the error dialog and the sign-in activity must be started from
     * there. On success the Lua handler is called later, from onActivityResult.
     */
    public static void login() {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
                int resultCode = googleAPI.isGooglePlayServicesAvailable(_activity);
                // When Play services are unavailable, the sign-in intent is never launched and the
                // handler is told false once the error dialog is dismissed, or at once without one.
                if (resultCode != ConnectionResult.SUCCESS) {
                    Dialog errorDialog = googleAPI.getErrorDialog(_activity, resultCode, 1);
                    // If getErrorDialog returns null, nothing is shown and the handler is told false.
                    if (errorDialog != null) {
                        errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                        {
                            @Override
                            public void onDismiss(DialogInterface dialog)
                            {
                                callLuaOnLoginHandler(false);
                            }
                        });
                        errorDialog.show();
                    } else {
                        callLuaOnLoginHandler(false);
                    }
                }
                else {
                    Intent signInIntent = _GoogleSignInClient.getSignInIntent();
                    // A null intent is skipped by the wrapper, so the Lua handler gets no answer
                    // in that case.
                    startActivityForResultTracked(_activity, signInIntent, RC_SIGN_IN);
                }
            }
        });
    }

    // Starts the activity for a result after logging the call; a null intent is skipped
    public static void startActivityForResultTracked(Cocos2dxActivity activity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lorg/cocos2dx/lib/Cocos2dxActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Must be forwarded from the activity's own onActivityResult; other request codes are ignored
     * here.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data){
        // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                _account = task.getResult(ApiException.class);
                // Assumes an ID token was granted, which requestIdToken in init asks for; a null
                // token would throw here, outside the ApiException catch.
                Log.w("GPlusHelper", "login success "+ _account.getIdToken().length()+" , "+ _account.getId());
                callLuaOnLoginHandler(true);
            } catch (ApiException e) {
                // The ApiException status code indicates the detailed failure reason.
                // Please refer to the GoogleSignInStatusCodes class reference for more information.
                Log.w("GPlusHelper", "signInResult:failed code=" + e.getStatusCode());
                callLuaOnLoginHandler(false);
            }
        }
    }

    /**
     * Lua function reference; 0 or below means no handler is registered and results are dropped.
     */
    public static int _luaGPlusOnLoginHandler = 0;
    public static void setOnGPlusLoginHandler(int luaObj) {
        _luaGPlusOnLoginHandler = luaObj;
    }
    /**
     * Posts to the GL thread because the Lua bridge must be called from the thread running the Lua
     * state. The handler is read when the runnable runs, not when it is posted.
     */
    public static void callLuaOnLoginHandler(final boolean success) {
        try {
            _activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    if (_luaGPlusOnLoginHandler <= 0)
                        return;
                    JSONObject jsonObj = new JSONObject();
                    try {
                        jsonObj.put("isSuccess", success);
                        // Token and id are only added on success, so the Lua side must check
                        // isSuccess before reading them.
                        if (success) {
                            jsonObj.put("idToken", _account.getIdToken());
                            jsonObj.put("gPlusId", _account.getId());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String arg = jsonObj.toString();
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(_luaGPlusOnLoginHandler, arg);
                }
            });
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
