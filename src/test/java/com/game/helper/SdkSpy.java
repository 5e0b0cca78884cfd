/*
 * Replaces chosen methods of the AppsFlyer, Facebook, Firebase Analytics and Crashlytics classes,
 * so each call appends one line of text to the shared calls list instead of running SDK code. Each
 * line starts with a tag for its SDK (af, fb, firebase, crashlytics), then the name and the values
 * rendered by text, so tests can compare whole strings. Nothing in this class clears the list, so
 * it keeps growing while the process runs.
 */
package com.game.helper;

import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric shadows that record, as text, what the helpers hand the analytics SDKs; the SDKs' servers aren't reachable. */
public class SdkSpy {
    public static final List<String> calls = new ArrayList<>();

    /** Values in key order; strings quoted. */
    static String text(Map<String, ?> values) {
        StringBuilder sb = new StringBuilder("{");
        // Copying into a TreeMap sorts the keys whatever the source order was, so {stage=5,
        // mode=hard} prints as {mode=..., stage=...}. An empty map gives {}.
        for (Map.Entry<String, ?> e : new TreeMap<>(values).entrySet()) {
            Object v = e.getValue();
            // A length above 1 means an entry already follows the brace, so a separator is needed.
            // Strings get quotes and anything else its toString, so a double 12 prints as 12.0.
            sb.append(sb.length() > 1 ? ", " : "").append(e.getKey()).append('=').append(v instanceof String ? "\"" + v + "\"" : v);
        }
        return sb.append('}').toString();
    }

    /**
     * Copies every key of the Bundle into a map and reuses the map version, so Bundle and Map
     * values print alike.
     */
    static String text(Bundle bundle) {
        Map<String, Object> values = new TreeMap<>();
        for (String key : bundle.keySet()) {
            values.put(key, bundle.get(key));
        }
        return text(values);
    }

    /**
     * The class is named by string, and the shadow takes effect only for methods whose signatures
     * match that class's own.
     */
    @Implements(className = "com.appsflyer.internal.AFb1vSDK")
    public static class AppsFlyer {
        @Implementation protected void logEvent(Context context, String name, Map<String, Object> values) { calls.add("af " + name + " " + text(values)); }
        @Implementation protected void setCustomerUserId(String id) { calls.add("af user " + id); }
    }

    @Implements(AppEventsLogger.class)
    public static class Facebook {
        @Implementation protected void logEvent(String name) { calls.add("fb " + name); }
        @Implementation protected void logEvent(String name, Bundle values) { calls.add("fb " + name + " " + text(values)); }
        @Implementation protected void logEvent(String name, double value, Bundle values) { calls.add("fb " + name + " " + value + " " + text(values)); }
        /**
         * Both values print by toString, so a purchase shows the amount and then the currency
         * code.
         */
        @Implementation protected void logPurchase(BigDecimal amount, Currency currency) { calls.add("fb purchase " + amount + " " + currency); }
    }

    @Implements(FirebaseAnalytics.class)
    public static class Firebase {
        @Implementation protected void logEvent(String name, Bundle values) { calls.add("firebase " + name + " " + text(values)); }
        @Implementation protected void setUserId(String id) { calls.add("firebase user " + id); }
    }

    @Implements(FirebaseCrashlytics.class)
    public static class Crashlytics {
        @Implementation protected void setCustomKey(String key, String value) { calls.add("crashlytics " + key + "=" + value); }
        @Implementation protected void log(String message) { calls.add("crashlytics log " + message); }
        @Implementation protected void recordException(Throwable e) { calls.add("crashlytics non-fatal " + e); }
    }
}
