/*
 * Stand-in for Play Games' SnapshotMetadataChange (not the real library).
 * The change of a saved game's description made at commit; the stand-in keeps no description.
 */
package com.google.android.gms.games.snapshot;

public final class SnapshotMetadataChange {
    private SnapshotMetadataChange() {
    }

    public static final class Builder {
        public Builder setDescription(String description) {
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange();
        }
    }
}
