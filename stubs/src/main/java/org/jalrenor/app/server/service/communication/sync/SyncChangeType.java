// Stand-in for the maker's shared library class SyncChangeType: only the members this program calls.
package org.jalrenor.app.server.service.communication.sync;

import lombok.Value;

/**
 * The kind of a cluster sync change, by name.
 */
@Value
public class SyncChangeType {
    String name;
}
