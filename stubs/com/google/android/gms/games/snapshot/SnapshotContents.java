/*
 * Stand-in for Play Games' SnapshotContents (not the real library).
 * The bytes of an opened saved game. Once the snapshot is committed, the contents are closed:
 * reading fails and writing is refused.
 */
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public interface SnapshotContents {
    byte[] readFully() throws IOException;

    /** Replaces the contents; false if they are closed. */
    boolean writeBytes(byte[] content);
}
