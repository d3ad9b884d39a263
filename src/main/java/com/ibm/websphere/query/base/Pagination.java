package com.ibm.websphere.query.base;

import java.io.Serializable;

/**
 * Which page of a query's results is wanted: the page index (0 for the first page) and the
 * number of results a page holds. Paging is applied to the results, not to the query's text.
 */
public class Pagination implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int page;
    private final int pageSize;

    public Pagination(int page, int pageSize) {
        this.page = page;
        this.pageSize = pageSize;
    }

    public int getPage() {
        return page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public String toString() {
        return "Pagination[" + page + "," + pageSize + "]";
    }
}
