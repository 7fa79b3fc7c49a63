/*
 * Stand-in for Google Sign-In's GoogleSignInAccount (not the real library).
 * The signed-in player, known by an account name (see GoogleSignIn.EXTRA_ACCOUNT_NAME).
 */
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {
    private final String name;

    GoogleSignInAccount(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "GoogleSignInAccount{" + name + "}";
    }
}
