/*
 * Spring component keeping three independent AtomicLong counters, each starting at zero. Every
 * getter increments its counter and returns the new value, so the first call returns 1. Each
 * setter moves its counter so that the next getter call returns the set value plus one.
 */
package com.telvetia.pushserver.core.generator;

import java.util.concurrent.atomic.AtomicLong;

import org.springframework.stereotype.Component;

@Component
public class UniqueIdentityGenerator implements UniqueIdentity {

    private AtomicLong pushGroupUniqueId = new AtomicLong(0L);
    private AtomicLong pushDataUniqueId = new AtomicLong(0L);
    private AtomicLong pushDeviceUniqueId = new AtomicLong(0L);

    @Override
    public long getPushGroupIdentity() {
        return pushGroupUniqueId.incrementAndGet();
    }

    @Override
    public long getPushDataIdentity() {
        return pushDataUniqueId.incrementAndGet();
    }

    @Override
    public long getPushDeviceIdentity() {
        return pushDeviceUniqueId.incrementAndGet();
    }

    /**
     * Setting 100 makes the next getPushGroupIdentity return 101; nothing checks the value, so
     * setting one below what was already issued makes later calls return ids handed out before.
     */
    @Override
    public void setPushGroupIdentity(long pushGroupId) {
        pushGroupUniqueId.set(pushGroupId);
    }

    @Override
    public void setPushDataIdentity(long pushDataId) {
        pushDataUniqueId.set(pushDataId);
    }

    @Override
    public void setPushDeviceIdentity(long pushDeviceId) {
        pushDeviceUniqueId.set(pushDeviceId);
    }
}
