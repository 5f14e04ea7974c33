/*
 * A plain holder filled through its setters rather than by Gson, since no field carries a JSON
 * key; T is the type of the page's items.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

/**
 * One page of a paged list: its title, the page number, the total number of items on all pages
 * and the items of this page (data, e.g. a List of ProductV3).
 */
public class ResultPage<T> {
    private String title;
    private int pageNumber;
    /**
     * dataTotal counts the items of every page, so it can exceed the size of data.
     */
    private int dataTotal;
    private T data;

    public ResultPage() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public int getDataTotal() {
        return dataTotal;
    }

    public void setDataTotal(int dataTotal) {
        this.dataTotal = dataTotal;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
