/*
 * Stand-in for Play Games' SnapshotContents (not the real library).
 * The bytes of an opened saved game.
 */
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public interface SnapshotContents {
    byte[] readFully() throws IOException;

    boolean writeBytes(byte[] content);
}
