/*
 * Stand-in for Google Sign-In's GoogleSignInAccount (not the real library).
 * The signed-in player, known by an account name (see GoogleSignIn.EXTRA_ACCOUNT_NAME).
 */
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {
    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public String toString() {
        return "GoogleSignInAccount{" + email + "}";
    }
}
