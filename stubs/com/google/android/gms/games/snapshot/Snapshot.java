/*
 * Stand-in for Play Games' Snapshot (not the real library).
 * An opened saved game: its contents and its metadata (see SnapshotsClient).
 */
package com.google.android.gms.games.snapshot;

public interface Snapshot {
    SnapshotContents getSnapshotContents();

    SnapshotMetadata getMetadata();
}
