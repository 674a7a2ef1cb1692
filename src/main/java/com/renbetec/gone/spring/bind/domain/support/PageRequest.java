package com.renbetec.gone.spring.bind.domain.support;

import com.renbetec.gone.spring.bind.domain.Pageable;
import com.renbetec.gone.spring.bind.domain.Sort;

/**
 * Pages are numbered from one; after construction page and size are at least one and sort is never
 * null.
 */
public class PageRequest implements Pageable {
	private static final long serialVersionUID = -4671969921304671061L;

	/**
	 * Page index of the first page.
	 */
	public static final int START_PAGE = 1;
	public static final int DEFAULT_PAGE = 1;
	public static final int DEFAULT_PAGE_SIZE = 20;
	public static final Sort EMPTY_SORT = new Sort();

	// index
	private int page;
	// 每页总数
	private int pageSize;
	// 排序条件
	private Sort sort;

	public PageRequest() {
		this(DEFAULT_PAGE, DEFAULT_PAGE_SIZE);
	}

	public PageRequest(int page, int pageSize) {
		this(page, pageSize, null);
	}

	/**
	 * Rejects a page or size below one, while a null sort becomes a new empty sort.
	 */
	public PageRequest(int page, int pageSize, Sort sort) {
		if (page < START_PAGE) {
			throw new IllegalArgumentException("Page index must not be less than one!");
		}
		if (pageSize < 1) {
			throw new IllegalArgumentException("Page size must not be less than one!");
		}
		this.page = page > 0 ? page : DEFAULT_PAGE;
		this.pageSize = pageSize > 0 ? pageSize : DEFAULT_PAGE_SIZE;
		this.sort = sort != null ? sort : new Sort();
	}

	public PageRequest(Pageable pageable) {
		this(pageable.getPage(), pageable.getPageSize(), pageable.getSort());
	}

	@Override
	public int getOffset() {
		// Index of the page's first record, e.g. page 3 with size 20 gives 40.
		return (page > 0 ? (page - 1) * pageSize : 0);
	}

	@Override
	public int getPage() {
		return page;
	}

	/**
	 * Values below one are ignored and the current page is kept.
	 */
	public void setPage(int page) {
		this.page = (page > 0 ? page : this.page);
	}

	@Override
	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = (pageSize > 0 ? pageSize : this.pageSize);
	}

	@Override
	public Sort getSort() {
		return sort;
	}

	/**
	 * A null sort resets to a new empty sort, so getSort never returns null.
	 */
	public void setSort(Sort sort) {
		this.sort = (sort != null ? sort : new Sort());
	}

	@Override
	public String toString() {
		return "PageRequest{" + "page=" + page + ", pageSize=" + pageSize + ", sort=" + sort + '}';
	}
}
