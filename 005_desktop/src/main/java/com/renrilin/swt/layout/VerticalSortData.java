package com.renrilin.swt.layout;

/**
 * Layout data for VerticalSortLayout: the key a child is sorted by, smallest on top.
 */
public class VerticalSortData {

    private final Comparable<?> sortKey;

    public VerticalSortData(Comparable<?> sortKey) {
        this.sortKey = sortKey;
    }

    public Comparable<?> getSortKey() {
        return sortKey;
    }
}
