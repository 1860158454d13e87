// Stand-in for the maker's shared library class SyncService: only the members this program calls.
package org.jalrenor.app.server.service.communication.sync;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Applies the changes other cluster nodes send by keeping each one, in the order given.
 */
public class SyncService {
    private final List<SyncChange> appliedChanges = new CopyOnWriteArrayList<>();

    public List<SyncChange> getAppliedChanges() {
        return List.copyOf(appliedChanges);
    }

    public void applyChangeOnServer(SyncChange change) {
        appliedChanges.add(change);
    }
}
