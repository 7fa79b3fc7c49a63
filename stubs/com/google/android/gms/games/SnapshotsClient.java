/*
 * Stand-in for Play Games' SnapshotsClient (not the real library).
 * Saved games kept in memory for the process, one store per snapshot name. open() gives a snapshot
 * holding the bytes last committed under its name (empty when new); commitAndClose() stores the
 * bytes written to it, its description and the commit time, and closes it. There is a single copy
 * of each save, so no conflicts arise: isConflict() is always false.
 * Read-back for tests: getCommittedBytes(name), getCommittedDescription(name); reset() clears all.
 */
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SnapshotsClient {
    public static final int RESOLUTION_POLICY_MANUAL = -1;
    public static final int RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED = 3;

    /** Stand-in status code: open() without create for a name that was never committed. */
    private static final int STATUS_SNAPSHOT_NOT_FOUND = 26570;

    private static final Map<String, Stored> store = new HashMap<>();

    private final GoogleSignInAccount account;

    SnapshotsClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy) {
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("Snapshot name must not be empty");
        }
        if (conflictPolicy != RESOLUTION_POLICY_MANUAL && conflictPolicy != RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED) {
            throw new IllegalArgumentException("Unknown conflict policy " + conflictPolicy);
        }
        Stored saved;
        synchronized (store) {
            saved = store.get(name);
        }
        if (saved == null) {
            if (!createIfNotFound) {
                return Tasks.forException(new ApiException(STATUS_SNAPSHOT_NOT_FOUND,
                        "No snapshot named " + name + " for " + account.getEmail()));
            }
            saved = new Stored(new byte[0], null, 0L);
        }
        return Tasks.forResult(new DataOrConflict<Snapshot>(new OpenSnapshot(name, saved), null));
    }

    /**
     * Commits the chosen snapshot as the saved game and gives it back reopened. Conflicts never
     * arise in this stand-in, so the conflict id only needs to be present.
     */
    public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, Snapshot snapshot) {
        if (conflictId == null) {
            throw new NullPointerException("conflictId");
        }
        OpenSnapshot open;
        try {
            open = commit(snapshot, null);
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
        Stored saved;
        synchronized (store) {
            saved = store.get(open.name);
        }
        return Tasks.forResult(new DataOrConflict<Snapshot>(new OpenSnapshot(open.name, saved), null));
    }

    /** Stores the snapshot's bytes under its name with the change's description, and closes it. */
    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange metadataChange) {
        try {
            return Tasks.forResult(commit(snapshot, metadataChange).getMetadata());
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    private static OpenSnapshot commit(Snapshot snapshot, SnapshotMetadataChange change) {
        if (!(snapshot instanceof OpenSnapshot)) {
            throw new IllegalArgumentException("Not a snapshot opened by this client: " + snapshot);
        }
        OpenSnapshot open = (OpenSnapshot) snapshot;
        synchronized (store) {
            byte[] data = open.contents.close();
            Stored previous = store.get(open.name);
            String description = change != null ? change.getDescription() : null;
            if (description == null && previous != null) {
                description = previous.description;
            }
            long now = System.currentTimeMillis();
            if (previous != null && now <= previous.modified) {
                // Each commit is strictly later than the one before it.
                now = previous.modified + 1;
            }
            store.put(open.name, new Stored(data, description, now));
            open.metadata = new Metadata(now);
        }
        return open;
    }

    /** The bytes last committed under the name, or null if nothing was. */
    public static byte[] getCommittedBytes(String name) {
        synchronized (store) {
            Stored saved = store.get(name);
            return saved == null ? null : saved.data.clone();
        }
    }

    /** The description last committed under the name, or null. */
    public static String getCommittedDescription(String name) {
        synchronized (store) {
            Stored saved = store.get(name);
            return saved == null ? null : saved.description;
        }
    }

    /** Forgets every saved game. */
    public static void reset() {
        synchronized (store) {
            store.clear();
        }
    }

    public static class DataOrConflict<T> {
        private final T data;
        private final SnapshotConflict conflict;

        DataOrConflict(T data, SnapshotConflict conflict) {
            this.data = data;
            this.conflict = conflict;
        }

        /** The opened snapshot, or null when there is a conflict. */
        public T getData() {
            return data;
        }

        public boolean isConflict() {
            return conflict != null;
        }

        /** The conflict, or null when there is none. */
        public SnapshotConflict getConflict() {
            return conflict;
        }
    }

    public static class SnapshotConflict {
        private final Snapshot snapshot;
        private final String conflictId;

        SnapshotConflict(Snapshot snapshot, String conflictId) {
            this.snapshot = snapshot;
            this.conflictId = conflictId;
        }

        /** The other version of the saved game. */
        public Snapshot getSnapshot() {
            return snapshot;
        }

        public String getConflictId() {
            return conflictId;
        }
    }

    /** A committed save. */
    private static final class Stored {
        final byte[] data;
        final String description;
        final long modified;

        Stored(byte[] data, String description, long modified) {
            this.data = data;
            this.description = description;
            this.modified = modified;
        }
    }

    private static final class OpenSnapshot implements Snapshot {
        final String name;
        final Contents contents;
        SnapshotMetadata metadata;

        OpenSnapshot(String name, Stored saved) {
            this.name = name;
            this.contents = new Contents(saved.data.clone());
            this.metadata = new Metadata(saved.modified);
        }

        @Override
        public SnapshotContents getSnapshotContents() {
            return contents;
        }

        @Override
        public SnapshotMetadata getMetadata() {
            return metadata;
        }

        @Override
        public String toString() {
            return "Snapshot{" + name + "}";
        }
    }

    private static final class Contents implements SnapshotContents {
        private byte[] data;
        private boolean closed;

        Contents(byte[] data) {
            this.data = data;
        }

        @Override
        public synchronized byte[] readFully() throws IOException {
            if (closed) {
                throw new IOException("Snapshot contents are closed");
            }
            return data.clone();
        }

        @Override
        public synchronized boolean writeBytes(byte[] content) {
            if (closed) {
                return false;
            }
            data = content.clone();
            return true;
        }

        /** Closes the contents and returns their final bytes. */
        synchronized byte[] close() {
            if (closed) {
                throw new IllegalStateException("Snapshot is already closed");
            }
            closed = true;
            return data.clone();
        }
    }

    private static final class Metadata implements SnapshotMetadata {
        private final long lastModified;

        Metadata(long lastModified) {
            this.lastModified = lastModified;
        }

        @Override
        public long getLastModifiedTimestamp() {
            return lastModified;
        }
    }
}
