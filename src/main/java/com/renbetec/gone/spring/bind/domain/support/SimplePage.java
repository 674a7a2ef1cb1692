/*
 * Holds one page of query results: its own copy of the rows, the total record count and the
 * Pageable that produced it, which may be null. Page number, size, sort, page count and the next
 * or previous request are all worked out from that pageable and count. With no pageable it acts as
 * page 1 of size 0, which counts as one page. Jackson writes the count as "total" and the rows as
 * "rows".
 */
package com.renbetec.gone.spring.bind.domain.support;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.renbetec.gone.spring.bind.domain.Page;
import com.renbetec.gone.spring.bind.domain.Pageable;
import com.renbetec.gone.spring.bind.domain.Sort;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SimplePage<E> implements Page<E> {
	private static final long serialVersionUID = -7930126971384123318L;

	// 分页信息
	protected final Pageable pageable;

	// 总记录数
	@JsonProperty("total")
	protected final int recordCount;

	// 分页数据
	@JsonProperty("rows")
	protected final List<E> data = new LinkedList<E>();

	/**
	 * 用于支持查询结果中的汇总
	 */
	public Map<String, Object> customData;

	public SimplePage(List<E> data) {
		this(null, data, data.size());
	}

	public SimplePage(Pageable pageable, List<E> data, int recordCount) {
		this.pageable = pageable;
		this.recordCount = recordCount;
		// Copies the rows, so later changes to the caller's list do not show here.
		this.data.addAll(data);
	}

	@Override
	public int getPage() {
		return (null == pageable ? PageRequest.DEFAULT_PAGE : pageable.getPage());
	}

	@Override
	public int getPageSize() {
		return (null == pageable ? 0 : pageable.getPageSize());
	}

	@Override
	public Sort getSort() {
		return null == pageable ? null : pageable.getSort();
	}

	@Override
	public int getTotalPages() {
		// Example: 45 records at size 20 gives ceil(2.25) = 3 pages, while 0 records gives 0
		// pages.
		return getPageSize() == 0 ? 1 : (int) Math.ceil(getRecordCount() / 1.0 / getPageSize());
	}

	@Override
	public int getRecordCount() {
		return recordCount;
	}

	@Override
	public boolean hasPreviousPage() {
		return (PageRequest.START_PAGE < getPage());
	}

	@Override
	public boolean hasNextPage() {
		return (getPage() < getTotalPages());
	}

	@Override
	public boolean isFirstPage() {
		return !hasPreviousPage();
	}

	@Override
	public boolean isLastPage() {
		return !hasNextPage();
	}

	@Override
	public List<E> getData() {
		return data;
	}

	@Override
	public Iterator<E> iterator() {
		return data.iterator();
	}

	@Override
	public Pageable nextPageable() {
		// Null on the last page; otherwise the next request keeps this size and sort.
		return isLastPage() ? null : new PageRequest(getPage() + 1, getPageSize(), getSort());
	}

	@Override
	public Pageable previousPageable() {
		return isFirstPage() ? null : new PageRequest(getPage() - 1, getPageSize(), getSort());
	}

	public void setCustomData(Map<String, Object> customData) {
		this.customData = customData;
	}

	public Map<String, Object> getCustomData() {
		return customData;
	}
}
