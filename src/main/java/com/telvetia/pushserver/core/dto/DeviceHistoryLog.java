/*
 * Carries one device history row as plain mutable fields with getters and setters and no
 * validation; both PushDao and PsDao return lists of it from getDeviceHistoryLog.
 */
package com.telvetia.pushserver.core.dto;

public class DeviceHistoryLog {
	/**
	 * Primitive int, so an unset value reads as 0 rather than null.
	 */
	private int userDevceIdnfr;
	private String serno;
	private String curStatus;
	private String relatedKey;
	/**
	 * Held as a String, so nothing is parsed here and comparing two values compares text.
	 */
	private String lastUpdate;
	private String lastWorker;
	
	public int getUserDevceIdnfr() {
		return userDevceIdnfr;
	}
	public void setUserDevceIdnfr(int userDevceIdnfr) {
		this.userDevceIdnfr = userDevceIdnfr;
	}
	public String getSerno() {
		return serno;
	}
	public void setSerno(String serno) {
		this.serno = serno;
	}
	public String getCurStatus() {
		return curStatus;
	}
	public void setCurStatus(String curStatus) {
		this.curStatus = curStatus;
	}
	public String getRelatedKey() {
		return relatedKey;
	}
	public void setRelatedKey(String relatedKey) {
		this.relatedKey = relatedKey;
	}
	public String getLastUpdate() {
		return lastUpdate;
	}
	public void setLastUpdate(String lastUpdate) {
		this.lastUpdate = lastUpdate;
	}
	public String getLastWorker() {
		return lastWorker;
	}
	public void setLastWorker(String lastWorker) {
		this.lastWorker = lastWorker;
	}
	
}
