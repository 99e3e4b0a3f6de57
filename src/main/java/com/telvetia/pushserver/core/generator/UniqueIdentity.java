/*
 * Declares getters and setters for three separate identity values: push group, push data and push
 * device.
 */
package com.telvetia.pushserver.core.generator;

public interface UniqueIdentity {
    public long getPushGroupIdentity();
    public long getPushDataIdentity();
    public long getPushDeviceIdentity();
    public void setPushGroupIdentity(long pushGroupId);
    public void setPushDataIdentity(long pushDataId);
    public void setPushDeviceIdentity(long pushDeviceId);
}
