package com.norvivel.core.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 分页数据：当前页号、每页条数、总条数与本页列表
 */
public class Page<T> extends Entity {

    private static final long serialVersionUID = 1L;

    private int pageIndex;
    private int pageSize;
    private long total;
    private List<T> list = new ArrayList<T>();

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public List<T> getList() {
        return list;
    }

    public void setList(List<T> list) {
        this.list = list;
    }
}
