/*
 * One page of a paged query: the paging data (page number, size, total) and the rows of the page.
 * The total is usually counted after the rows are read, through getPagination().setTotal.
 */
package kd.tsc.recru.common.dto;

public class PageDto<T> {
    // 分页信息
    private Pagination pagination;
    // 当前页数据
    private T data;

    public PageDto() {
    }

    public PageDto(Pagination pagination, T data) {
        this.pagination = pagination;
        this.data = data;
    }

    public Pagination getPagination() {
        return pagination;
    }

    public void setPagination(Pagination pagination) {
        this.pagination = pagination;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
