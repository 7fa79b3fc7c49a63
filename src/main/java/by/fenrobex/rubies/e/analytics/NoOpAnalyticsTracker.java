/*
 * Tracker that records nothing and answers every getter with the caller's defaultValue.
 * AnalyticsManager uses it on FROYO and older in place of the Firebase tracker.
 */
package by.fenrobex.rubies.e.analytics;

public class NoOpAnalyticsTracker implements AnalyticsTracker {
    @Override
    public boolean getBoolean(String name, boolean defaultValue) {
        return defaultValue;
    }

    @Override
    public void logEvent(String eventName, Object... params) {
    }

    @Override
    public String getString(String name, String defaultValue) {
        return defaultValue;
    }

    @Override
    public void logEventWithParam(String event, String paramName, String paramValue) {
    }

    @Override
    public long getLong(String name, long defaultValue) {
        return defaultValue;
    }
}
