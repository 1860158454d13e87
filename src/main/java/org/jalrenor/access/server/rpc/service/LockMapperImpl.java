/*
 * Implements LockMapper by copying lockName and owner from the request and stamping modified with
 * the current epoch milliseconds.
 */
package org.jalrenor.access.server.rpc.service;

import org.jalrenor.access.proto.generated.AcquireRequest;
import org.jalrenor.access.server.service.lock.LockEntity;
import org.jalrenor.common.ClockUtils;
import org.springframework.stereotype.Component;

@Component
public class LockMapperImpl implements LockMapper {

    @Override
    public LockEntity toEntity(AcquireRequest acquireRequest) {
        // A null request maps to null instead of throwing.
        if (acquireRequest == null) {
            return null;
        }

        LockEntity.LockEntityBuilder lockEntity = LockEntity.builder();
        lockEntity.lockName(acquireRequest.getLockName());
        lockEntity.owner(acquireRequest.getOwner());
        // Two mappings of the same request therefore differ in modified.
        lockEntity.modified(ClockUtils.epochMillis());

        return lockEntity.build();
    }
}
