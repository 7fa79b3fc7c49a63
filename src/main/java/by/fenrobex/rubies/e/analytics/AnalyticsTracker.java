package by.fenrobex.rubies.e.analytics;

/**
 * Getters return their defaultValue whenever the value cannot be read.
 */
public interface AnalyticsTracker {
    boolean getBoolean(String name, boolean defaultValue);
    /**
     * params alternate key and value.
     */
    void logEvent(String eventName, Object... params);
    String getString(String name, String defaultValue);
    void logEventWithParam(String event, String paramName, String paramValue);
    long getLong(String name, long defaultValue);
}
