/*
 * Requests one page of data by page number, page size, sort and row offset.
 */
package com.renbetec.gone.spring.bind.domain;

import java.io.Serializable;

public interface Pageable extends Serializable  {

    int getPage();

    int getPageSize();

    int getOffset();

    Sort getSort();

}
