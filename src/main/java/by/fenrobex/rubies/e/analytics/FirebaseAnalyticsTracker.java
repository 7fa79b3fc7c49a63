/*
 * Sends analytics events through Firebase Analytics and reads feature values from Firebase Remote
 * Config, with defaults taken from an XML resource. The constructor starts a config fetch. When
 * the fetch completes, the fetched values are activated if it succeeded, a start event is logged
 * with first-start time, play time and solved-level count, and the init callback runs. Getters
 * read remoteConfig directly, so before activation they see only the resource defaults or values
 * activated earlier. If init threw before setting a field, later calls fail on that null field,
 * and the catch blocks turn this into a default or a dropped event.
 */
package by.fenrobex.rubies.e.analytics;

import android.content.Context;
import android.os.Bundle;

import by.fenrobex.rubies.free.R;

import by.fenrobex.rubies.generator.SettingsStore;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.acra.ACRA;

/**
 * Every method catches Throwable and reports it to ACRA instead of throwing, so analytics failures
 * never reach callers. Getters then fall back to defaultValue.
 */
public class FirebaseAnalyticsTracker implements AnalyticsTracker {
    /**
     * Set in init. It stays null if FirebaseAnalytics.getInstance threw.
     */
    private FirebaseAnalytics firebaseAnalytics;
    private FirebaseRemoteConfig remoteConfig;

    /**
     * Protected so that package code such as AnalyticsManager builds it. All setup is done in
     * init.
     */
    protected FirebaseAnalyticsTracker(final Context context, final InitCallback callback) {
        init(context, callback);
    }

    private void init(final Context context, final InitCallback callback) {
        try {
            firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            remoteConfig = FirebaseRemoteConfig.getInstance();
            // Defaults are set before the fetch, so getters fall back to the resource values until
            // fetched ones are activated.
            remoteConfig.setDefaultsAsync(R.xml.fbd);
            // fetch alone does not make values visible to getters; activate in the listener does.
            Task<Void> task = remoteConfig.fetch();
            // The listener runs asynchronously, so onReady fires after the constructor returns. On
            // a failed task remoteConfig.activate() is skipped, but the start event and callback
            // still run.
            task.addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    try {
                        if (task.isSuccessful()) {
                            // The task that activate returns is not awaited, so the start event
                            // and callback may run before the new values are visible.
                            remoteConfig.activate();
                        }
                        // Arguments alternate name and value. These three pairs become three
                        // string entries in the Bundle built by logEvent below.
                        logEvent("e_app_start",
                                "d_first_start", SettingsStore.getFirstStartTime(context),
                                "d_gameplay_time", SettingsStore.getGameTotalSeconds(context),
                                "d_levels_complete", SettingsStore.getSolvedLevels(context));
                        if (callback != null) {
                            callback.onReady();
                        }
                    } catch (Throwable e){
                        try {
                            ACRA.getErrorReporter().handleException(e, false);
                        } catch (Throwable ignore) {
                        }
                    }
                }
            });
        } catch (Throwable e){
            try {
                ACRA.getErrorReporter().handleException(e, false);
            } catch (Throwable ignore) {
            }
        }
    }

    @Override
    public boolean getBoolean(String name, boolean defaultValue) {
        try {
            // For an unknown key Remote Config returns its own static default, not defaultValue.
            // defaultValue is used only when this call throws.
            return remoteConfig.getBoolean(name);
        } catch (Throwable e){
            try {
                ACRA.getErrorReporter().handleException(e, false);
            } catch (Throwable ignore) {
            }
            return defaultValue;
        }
    }

    @Override
    public void logEvent(String eventName, Object... params) {
        try {
            Bundle bundle = new Bundle();
            // Params come as key/value pairs
            String k = null;
            // An odd count drops the last key, and no params log an empty bundle. Example: ("a",
            // 1, "b") stores only a="1". A null param throws on toString, so the whole event is
            // dropped and reported.
            for (Object p : params) {
                if (k == null)
                    k = p.toString();
                else {
                    String v = p.toString();
                    bundle.putString(k, v);
                    k = null;
                }
            }
            firebaseAnalytics.logEvent(eventName, bundle);
        } catch(Throwable e){
            try {
                ACRA.getErrorReporter().handleException(e, false);
            } catch (Throwable ignore) {
            }
        }
    }

    @Override
    public String getString(String name, String defaultValue) {
        try {
            String value = remoteConfig.getString(name);
            // An empty value counts as missing and yields defaultValue.
            if (value != null && value.length() > 0)
                return value;
        } catch (Throwable e){
            try {
                ACRA.getErrorReporter().handleException(e, false);
            } catch (Throwable ignore) {
            }
        }
        return defaultValue;
    }

    @Override
    public void logEventWithParam(String event, String paramName, String paramValue) {
        try {
            Bundle bundle = new Bundle();
            // Stores the single value as given under paramName.
            bundle.putString(paramName, paramValue);
            firebaseAnalytics.logEvent(event, bundle);
        } catch(Throwable e){
            try {
                ACRA.getErrorReporter().handleException(e, false);
            } catch (Throwable ignore) {
            }
        }
    }

    @Override
    public long getLong(String name, long defaultValue) {
        try {
            // As with getBoolean, an unknown key yields Remote Config's own default rather than
            // defaultValue.
            return remoteConfig.getLong(name);
        } catch (Throwable e){
            try {
                ACRA.getErrorReporter().handleException(e, false);
            } catch (Throwable ignore) {
            }
            return defaultValue;
        }
    }
}
