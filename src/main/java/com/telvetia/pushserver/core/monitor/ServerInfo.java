/*
 * Mutable snapshot with no derived values. memoryUsage is stored as set, not computed from free
 * and total memory, so a caller must set all four fields together to keep them consistent.
 */
package com.telvetia.pushserver.core.monitor;

/**
 * Last CPU and memory sample of this host.
 */
public class ServerInfo {
	private long freeMemory;
	private long totalMemory;
	private float cpu;
	private float memoryUsage;

	public long getFreeMemory() {
		return freeMemory;
	}

	public void setFreeMemory(long freeMemory) {
		this.freeMemory = freeMemory;
	}

	public long getTotalMemory() {
		return totalMemory;
	}

	public void setTotalMemory(long totalMemory) {
		this.totalMemory = totalMemory;
	}

	public float getCpu() {
		return cpu;
	}

	public void setCpu(float cpu) {
		this.cpu = cpu;
	}

	public float getMemoryUsage() {
		return memoryUsage;
	}

	public void setMemoryUsage(float memoryUsage) {
		this.memoryUsage = memoryUsage;
	}
}
