/*
 * Tells a caller that a game-service connection attempt has finished.
 */
package by.fenrobex.rubies.e.gameservices;

public interface ConnectCallback {
    void onConnectFinished();
}
