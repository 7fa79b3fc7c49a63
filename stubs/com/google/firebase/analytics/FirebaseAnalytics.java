/*
 * Stand-in for Firebase Analytics (not the real library).
 * Nothing is sent anywhere: each event is written to the Android log with tag "FirebaseAnalytics"
 * at INFO level, as the event name followed by the parameters in key order, " key=value" each
 * (for example "e_a_start d_activity=Menu"). Tests read events back with Robolectric's ShadowLog.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";

    private static FirebaseAnalytics instance;

    private final Context appContext;

    private FirebaseAnalytics(Context appContext) {
        this.appContext = appContext;
    }

    /** One instance per application; a new application (as in a new test) gets a new one. */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.appContext != appContext) {
            instance = new FirebaseAnalytics(appContext);
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        if (name == null || name.length() == 0) {
            Log.w(TAG, "Event dropped: it has no name");
            return;
        }
        StringBuilder message = new StringBuilder(name);
        if (params != null) {
            List<String> keys = new ArrayList<>(params.keySet());
            Collections.sort(keys);
            for (String key : keys) {
                message.append(' ').append(key).append('=').append(params.get(key));
            }
        }
        Log.i(TAG, message.toString());
    }
}
