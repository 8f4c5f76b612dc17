package com.ixlatra.service;

/**
 * Define all of the Text Resource names.
 *
 * @see CPText
 */
public interface CPSTextNames {

    /**
     * = History
     */
    public static final String HISTORY = "History";

}
