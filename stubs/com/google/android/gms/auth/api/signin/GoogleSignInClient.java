/*
 * Stand-in for Google Sign-In's GoogleSignInClient (not the real library).
 * Gives the intent for the interactive sign-in screen (its answer goes to
 * GoogleSignIn.getSignedInAccountFromIntent) and the silent sign-in, which succeeds only once an
 * account has been remembered in this process.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class GoogleSignInClient {
    /** Action of the sign-in screen's intent. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN";
    /** Extra of the sign-in screen's intent: the scope URIs asked for (a String array). */
    public static final String EXTRA_SCOPES = "scopes";

    /** Status code of a silent sign-in that needs the interactive screen. */
    private static final int SIGN_IN_REQUIRED = 4;

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        List<String> uris = new ArrayList<>();
        for (Scope scope : options.getScopes()) {
            uris.add(scope.toString());
        }
        Intent intent = new Intent(ACTION_SIGN_IN);
        intent.putExtra(EXTRA_SCOPES, uris.toArray(new String[0]));
        return intent;
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.rememberedAccount();
        if (account == null) {
            return Tasks.forException(new ApiException(SIGN_IN_REQUIRED, "Sign-in required"));
        }
        return Tasks.forResult(account);
    }
}
