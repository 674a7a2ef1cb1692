/*
 * Describes one page of results and its place in the full result set. It gives the page number,
 * size and sort, the totals, and checks for the first, last, previous and next pages. It supplies
 * Pageable requests for the neighbouring pages, carries a free-form map of extra data, and
 * iterates over the page's elements.
 */
package com.renbetec.gone.spring.bind.domain;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public interface Page<E> extends Iterable<E>, Serializable {

    /**
     * 当前页码
     */
    int getPage();

    int getPageSize();

    Sort getSort();

    int getTotalPages();

    int getRecordCount();

    boolean hasPreviousPage();

    boolean hasNextPage();

    boolean isFirstPage();

    boolean isLastPage();

    List<E> getData();

    Iterator<E> iterator();

    Pageable nextPageable();

    Pageable previousPageable();

    /**
     * 向翻页对象中添加自定义数据
     */
    void setCustomData(Map<String, Object> customData);

    /**
     * 从翻页对象中获取自定义数据
     */
    Map<String, Object> getCustomData();
}
