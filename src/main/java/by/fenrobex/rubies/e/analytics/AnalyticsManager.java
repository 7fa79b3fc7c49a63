/*
 * Keeps one shared analytics tracker, built by init and returned by getInstance. Until an init
 * call with a non-null context succeeds, getInstance returns null. After that, each further init
 * call builds nothing and runs the callback at once.
 */
package by.fenrobex.rubies.e.analytics;

import android.content.Context;
import android.os.Build;

import by.fenrobex.rubies.generator.AppHooks;

public class AnalyticsManager {
    private static AnalyticsTracker instance = null;
    public static void init(Context context, InitCallback callback) {
        if (instance == null) {
            if (context != null) {
                // Above FROYO a Firebase tracker is built, and it calls the callback itself after
                // its config fetch. Otherwise a tracker that only returns defaults is used,
                // AppHooks.tearDown runs, and the callback is not called on this call.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                    instance = new FirebaseAnalyticsTracker(context, callback);
                } else {
                    instance = new NoOpAnalyticsTracker();
                    AppHooks.tearDown(context);
                }
            }
        } else if (callback != null) {
            callback.onReady();
        }
    }
    public static AnalyticsTracker getInstance() {
        return instance;
    }
}
