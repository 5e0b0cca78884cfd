/*
 * Checked exception carrying a message; FirebaseEventsHelper throws it to record non-fatal
 * Crashlytics reports.
 */
package com.game.helper;

public class CustomNetworkException extends Exception
{
    public CustomNetworkException(String message) {
        super(message);
    }
}
