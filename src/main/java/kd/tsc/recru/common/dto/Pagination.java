/*
 * Paging data of a PageDto: the 1-based page number, the page size and the total number of rows
 * matching the query (0 until set).
 */
package kd.tsc.recru.common.dto;

public class Pagination {
    // 页码
    private int pageNo;
    // 每页条数
    private int pageSize;
    // 总条数
    private int total;

    public Pagination() {
    }

    public Pagination(int pageNo, int pageSize) {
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

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
