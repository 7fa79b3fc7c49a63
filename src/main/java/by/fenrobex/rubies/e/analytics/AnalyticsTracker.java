package by.fenrobex.rubies.e.analytics;

/**
 * Getters return their default_ whenever the value cannot be read.
 */
public interface AnalyticsTracker {
    boolean getBoolean(String name, boolean default_);
    /**
     * params alternate key and value.
     */
    void logEvent(String eventName, Object... params);
    String getString(String name, String default_);
    void logEventWithParam(String event, String paramName, String paramValue);
    long getLong(String name, long default_);
}
