/*
 * Serializable holder for one generic list. The list starts empty instead of null, but setList can
 * still store null.
 */
package com.alnora.training.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 列表数据
 */
public class ListEntity<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<T> list = new ArrayList<T>();

    public ListEntity() {
    }

    public List<T> getList() {
        return list;
    }

    public void setList(List<T> list) {
        this.list = list;
    }
}
