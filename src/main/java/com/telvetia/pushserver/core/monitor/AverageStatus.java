/*
 * Averages integer samples in a ring buffer and accepts at most one sample per sampleTime
 * milliseconds. The buffer holds averageTime/sampleTime slots; for example, 1000 and 10000 give
 * 10.
 */
package com.telvetia.pushserver.core.monitor;

public class AverageStatus {

	private int[] samples = null;
	private int currentPoint = 0;
	private long setPoint = 0;
    private long lastTime = 0;
    private int sampleTime = 0;
    
	public AverageStatus(int sampleTime, int averageTime) {
		this.sampleTime = sampleTime;
        int size = averageTime/sampleTime;
		samples = new int[size];
	}
	
	public void addSample(int value) {
		long thisTime = System.currentTimeMillis();
		// Samples arriving within sampleTime of the last accepted one are dropped. setPoint counts
		// how many times the buffer has wrapped.
		if ((thisTime-lastTime)>sampleTime) {
            if (currentPoint>=samples.length) {
                currentPoint = 0;
                setPoint++;
            }
			samples[currentPoint++] = value;
			lastTime = thisTime;
		}
	}

	public double getAverage() {
		int currentPoint = this.currentPoint;
		long setPoint = this.setPoint;
		// Before the first wrap, only the filled slots are averaged; after it, all slots are
		// averaged.
		int size = setPoint==0? currentPoint: samples.length;
		int total = 0;
		for (int i=0; i<size; i++)
			total += samples[i];
		return ((double)total)/size;
	}
}
