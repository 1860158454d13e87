// Stand-in for the maker's shared library class SyncChange: only the members this program calls.
package org.jalrenor.app.server.service.communication.sync;

import lombok.Value;

/**
 * One change another cluster node sends: its type, when it happened and its data (may be null).
 */
@Value
public class SyncChange {
    SyncChangeType type;
    long changeTimestamp;
    String data;
}
