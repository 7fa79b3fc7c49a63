/*
 * Stand-in for Play Games' SnapshotsClient (not the real library).
 * Saved games kept in memory for the process, one per snapshot name. open() gives a snapshot
 * holding the bytes last committed under its name (empty when new); commitAndClose() stores the
 * bytes written to it with the commit time; discardAndClose() drops an opened snapshot unsaved.
 * There is a single copy of each save, so no conflicts arise: isConflict() is always false.
 * Read-back for tests: getCommittedBytes(name).
 */
package com.google.android.gms.games;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class SnapshotsClient {
    public static final int RESOLUTION_POLICY_MANUAL = -1;
    public static final int RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED = 3;

    private static final Map<String, Saved> store = new HashMap<>();

    SnapshotsClient() {
    }

    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy) {
        Saved saved;
        synchronized (store) {
            saved = store.get(name);
        }
        Saved opened = new Saved(name, saved != null ? saved.data.clone() : new byte[0], saved != null ? saved.modified : 0L);
        return Tasks.forResult(new DataOrConflict<Snapshot>(opened));
    }

    /** Conflicts never arise here; the chosen snapshot becomes the saved game. */
    public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, Snapshot snapshot) {
        commitAndClose(snapshot, null);
        return Tasks.forResult(new DataOrConflict<Snapshot>(snapshot));
    }

    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange metadataChange) {
        Saved saved = (Saved) snapshot;
        synchronized (store) {
            saved.modified = System.currentTimeMillis();
            store.put(saved.name, saved);
        }
        return Tasks.forResult(saved.getMetadata());
    }

    /** The opened copy is dropped: the saved game keeps what was last committed. */
    public Task<Void> discardAndClose(Snapshot snapshot) {
        return Tasks.forResult(null);
    }

    /** The bytes last committed under the name, or null if nothing was. */
    public static byte[] getCommittedBytes(String name) {
        synchronized (store) {
            Saved saved = store.get(name);
            return saved == null ? null : saved.data.clone();
        }
    }

    public static class DataOrConflict<T> {
        private final T data;

        DataOrConflict(T data) {
            this.data = data;
        }

        public T getData() {
            return data;
        }

        public boolean isConflict() {
            return false;
        }

        /** Always null: the stand-in keeps a single copy of each save. */
        public SnapshotConflict getConflict() {
            return null;
        }
    }

    public static class SnapshotConflict {
        public Snapshot getSnapshot() {
            return null;
        }

        public Snapshot getConflictingSnapshot() {
            return null;
        }

        public String getConflictId() {
            return null;
        }
    }

    /** A saved game: the snapshot, its contents and its metadata in one. */
    private static final class Saved implements Snapshot, SnapshotContents, SnapshotMetadata {
        final String name;
        byte[] data;
        long modified;

        Saved(String name, byte[] data, long modified) {
            this.name = name;
            this.data = data;
            this.modified = modified;
        }

        @Override
        public SnapshotContents getSnapshotContents() {
            return this;
        }

        @Override
        public SnapshotMetadata getMetadata() {
            return this;
        }

        @Override
        public byte[] readFully() {
            return data.clone();
        }

        @Override
        public boolean writeBytes(byte[] content) {
            data = content.clone();
            return true;
        }

        @Override
        public long getLastModifiedTimestamp() {
            return modified;
        }
    }
}
