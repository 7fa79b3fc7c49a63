/*
 * Signals the caller that the analytics tracker is ready.
 */
package by.fenrobex.rubies.e.analytics;

public interface InitCallback {
    void onReady();
}
