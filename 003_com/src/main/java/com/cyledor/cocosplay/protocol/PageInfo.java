/*
 * Holds the paging fields of a list answer as plain getters and setters: page index, page size and
 * total record count, all zero until set.
 */
package com.cyledor.cocosplay.protocol;

/**
 * Paging data of a list answer.
 */
public class PageInfo {
	private int mPageIndex;
	private int mPageSize;
	private int mTotalRecords;

	public int getPageIndex() {
		return mPageIndex;
	}

	public void setPageIndex(int pageIndex) {
		mPageIndex = pageIndex;
	}

	public int getPageSize() {
		return mPageSize;
	}

	public void setPageSize(int pageSize) {
		mPageSize = pageSize;
	}

	public int getTotalRecords() {
		return mTotalRecords;
	}

	public void setTotalRecords(int totalRecords) {
		mTotalRecords = totalRecords;
	}
}
