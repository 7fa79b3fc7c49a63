/*
 * Stand-in for Google Drive API's Drive (not the real library).
 * Only provides the app-folder scope that saved games ask for at sign-in.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Scope;

public final class Drive {
    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");

    private Drive() {
    }
}
