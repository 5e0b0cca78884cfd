/*
 * Callbacks through which the game receives Facebook results; in the code shown, FacebookHelper
 * calls only setToken, setUser, onLogin and onLogout.
 */
package com.game.framework.facebook;

/**
 * What FacebookHelper reports to the game.
 */
public interface FacebookHelperCustomHandler {
    void setUser(String fb_id, String email, String name);
    void setFriends(String[] listbaseUserName, String[] listFbName, String[] listProfile);
    void onGameRequestPost(int total);
    void onGameRequestFetched(String jmessage);
    void onRequestDeleted(String message, boolean result);
    void setToken(String token);
    void onLogin(boolean isSuccess);
    void onLogout(boolean isSuccess);
    void onShare(int status);
}
