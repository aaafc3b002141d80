/*
 * Mutable holder passed to paged queries, which read pageNo and pageSize and write the rows and
 * total back.
 */
package org.obdeno.taurus.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * 分页：pageNo从1开始，查询后填入当页数据result和总条数totalCount
 */
public class Page<T> {

	private int pageNo = 1;

	private int pageSize = 10;

	private long totalCount;

	/**
	 * Starts as an empty list, so getResult is non-null before any query unless setResult is given
	 * null.
	 */
	private List<T> result = new ArrayList<T>();

	public Page() {
	}

	/**
	 * No checks are made, so zero or negative values are stored as given.
	 */
	public Page(int pageNo, int pageSize) {
		this.pageNo = pageNo;
		this.pageSize = pageSize;
	}

	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public long getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(long totalCount) {
		this.totalCount = totalCount;
	}

	public List<T> getResult() {
		return result;
	}

	public void setResult(List<T> result) {
		this.result = result;
	}
}
