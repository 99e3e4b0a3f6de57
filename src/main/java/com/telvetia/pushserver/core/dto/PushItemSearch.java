/*
 * Holds the paging state of a search that runs page by page. It keeps the page size (100 by
 * default), the current page and page count, a running count of items found, flags for whether to
 * continue and whether an error occurred, the last id reached (a string starting at "0") and a
 * validity period that starts at 7.
 */
package com.telvetia.pushserver.core.dto;

public class PushItemSearch {

	private int totalSize = 0;

	private int pageSize = 100;

	private int pagingCount = 0;

	private int currentPage = 0;

	private int searchedItemCount = 0;

	private boolean moreSearch = false;

	private boolean searchError = false;

	private String lastSearchId = "0";

	private int pushDataValidPeriod = 7;

	public int getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(int totalSize) {
		this.totalSize = totalSize;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getPagingCount() {
		return pagingCount;
	}

	public void setPagingCount(int pagingCount) {
		this.pagingCount = pagingCount;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	public boolean isMoreSearch() {
		return moreSearch;
	}

	public void setMoreSearch(boolean moreSearch) {
		this.moreSearch = moreSearch;
	}

	public boolean isSearchError() {
		return searchError;
	}

	public void setSearchError(boolean searchError) {
		this.searchError = searchError;
	}

	public String getLastSearchId() {
		return lastSearchId;
	}

	public void setLastSearchId(String lastSearchId) {
		this.lastSearchId = lastSearchId;
	}

	public int getSearchedItemCount() {
		return searchedItemCount;
	}

	public void setSearchedItemCount(int searchedItemCount) {
		this.searchedItemCount = searchedItemCount;
	}

	/**
	 * Adds to the running count instead of replacing it, while setSearchedItemCount overwrites it.
	 * Example: starting at 0, add(100) and then add(37) give 137.
	 */
	public void addSearchItemCount(int searchedItemCount) {
		this.searchedItemCount += searchedItemCount;
	}

	public int getPushDataValidPeriod() {
		return pushDataValidPeriod;
	}

	public void setPushDataValidPeriod(int pushDataValidPeriod) {
		this.pushDataValidPeriod = pushDataValidPeriod;
	}
}
