package com.ixlatra.desktop.interfaces;

/**
 * An element shown in priority order, lower values first.
 */
public interface ISortableElement {

    int getPriority();
}
