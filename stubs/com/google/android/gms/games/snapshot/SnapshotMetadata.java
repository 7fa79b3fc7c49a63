/*
 * Stand-in for Play Games' SnapshotMetadata (not the real library).
 * Facts about a saved game: when it was last committed.
 */
package com.google.android.gms.games.snapshot;

public interface SnapshotMetadata {
    /** Milliseconds since the epoch of the last commit, 0 for a snapshot never committed. */
    long getLastModifiedTimestamp();
}
