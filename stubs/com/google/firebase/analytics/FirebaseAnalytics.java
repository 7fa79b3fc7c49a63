/*
 * Stand-in for Firebase Analytics (not the real library).
 * Nothing is sent anywhere: each event is written to the Android log with tag "FirebaseAnalytics"
 * at INFO level, as the event name followed by the parameters in key order, " key=value" each
 * (for example "e_a_start d_activity=a_main_menu").
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeSet;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder message = new StringBuilder(name);
        for (String key : new TreeSet<>(params.keySet())) {
            message.append(' ').append(key).append('=').append(params.get(key));
        }
        Log.i("FirebaseAnalytics", message.toString());
    }
}
