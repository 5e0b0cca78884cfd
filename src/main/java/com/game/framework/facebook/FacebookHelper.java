/*
 * Relays the Facebook SDK's access-token changes to one game handler held by a lazily created
 * singleton. The first handler set also builds the token tracker. A new token is reported as
 * setToken, then setUser with the user id and empty email and name, then onLogin(true); a null
 * token is reported as onLogout(true).
 */
package com.game.framework.facebook;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;

/**
 * Reports the Facebook SDK's login state to the game's handler. The Facebook SDK must be
 * initialized before a handler is set.
 */
public class FacebookHelper {
    private static FacebookHelper INSTANCE = null;
    private FacebookHelperCustomHandler mHandler = null;
    private AccessTokenTracker mAccessTokenTracker = null;

    public static FacebookHelper getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new FacebookHelper();
        }
        return INSTANCE;
    }

    public void setFacebookHelperCustomHandler(FacebookHelperCustomHandler handler) {
        mHandler = handler;
        // Only one tracker is ever built; it reads mHandler at each change, so later calls just
        // redirect the events to the new handler.
        if (mAccessTokenTracker != null) {
            return;
        }
        mAccessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                if (currentAccessToken != null) {
                    mHandler.setToken(currentAccessToken.getToken());
                    mHandler.setUser(currentAccessToken.getUserId(), "", "");
                    mHandler.onLogin(true);
                } else {
                    mHandler.onLogout(true);
                }
            }
        };
    }
}
