/*
 * Pairs a package name with a count. The name starts as an empty string rather than null and the
 * count starts at 0, both changed only through the plain setters.
 */
package com.telvetia.pushserver.core.dto;

public class SummaryCnt {

	private String ppcApplicationPackageName = "";
	private int summaryCnt = 0;
	
	public String getPpcApplicationPackageName() {
		return ppcApplicationPackageName;
	}
	public void setPpcApplicationPackageName(String ppcApplicationPackageName) {
		this.ppcApplicationPackageName = ppcApplicationPackageName;
	}
	public int getSummaryCnt() {
		return summaryCnt;
	}
	public void setSummaryCnt(int summaryCnt) {
		this.summaryCnt = summaryCnt;
	}
}
