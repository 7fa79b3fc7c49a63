/*
 * Stand-in for Google Sign-In's GoogleSignIn (not the real library).
 * Keeps the signed-in account for the process. The answer Intent of the sign-in screen signs the
 * player in: the account name is read from the extra EXTRA_ACCOUNT_NAME ("authAccount"), or is
 * DEFAULT_ACCOUNT_NAME when absent; a null answer is a cancelled sign-in. reset() forgets the
 * account.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    /** Extra of the sign-in answer Intent that names the account signing in. */
    public static final String EXTRA_ACCOUNT_NAME = "authAccount";
    /** Account name used when the answer Intent names none. */
    public static final String DEFAULT_ACCOUNT_NAME = "player@example.com";

    /** Status code of a sign-in the user cancelled. */
    private static final int SIGN_IN_CANCELLED = 12501;

    private static GoogleSignInAccount account;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return account;
    }

    /**
     * Reads the sign-in screen's answer. A non-null Intent signs the player in and remembers the
     * account; a null one fails with ApiException (cancelled).
     */
    public static synchronized Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null) {
            return Tasks.forException(new ApiException(SIGN_IN_CANCELLED, "Sign-in cancelled"));
        }
        String name = data.getStringExtra(EXTRA_ACCOUNT_NAME);
        account = new GoogleSignInAccount(name != null ? name : DEFAULT_ACCOUNT_NAME);
        return Tasks.forResult(account);
    }

    /** Forgets the signed-in account, as if nobody had signed in during this process. */
    public static synchronized void reset() {
        account = null;
    }
}
