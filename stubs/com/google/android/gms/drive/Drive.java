/*
 * Stand-in for Google Drive API's Drive (not the real library).
 * Only names the app-folder scope that saved games ask for at sign-in.
 */
package com.google.android.gms.drive;

public final class Drive {
    public static final String SCOPE_APPFOLDER = "https://www.googleapis.com/auth/drive.appdata";

    private Drive() {
    }
}
