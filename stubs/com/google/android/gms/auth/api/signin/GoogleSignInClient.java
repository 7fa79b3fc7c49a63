/*
 * Stand-in for Google Sign-In's GoogleSignInClient (not the real library).
 * Gives the intent for the interactive sign-in screen (its answer goes to
 * GoogleSignIn.getSignedInAccountFromIntent) and the silent sign-in, which succeeds only once an
 * account has been remembered in this process.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    /** Action of the sign-in screen's intent. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN";

    /** Status code of a silent sign-in that needs the interactive screen. */
    private static final int SIGN_IN_REQUIRED = 4;

    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN);
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(null);
        if (account == null) {
            return Tasks.forException(new ApiException(SIGN_IN_REQUIRED, "Sign-in required"));
        }
        return Tasks.forResult(account);
    }
}
