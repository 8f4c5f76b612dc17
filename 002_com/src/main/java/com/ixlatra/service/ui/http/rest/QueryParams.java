/*
 * Wraps a servlet request's query parameters with typed getters. Each typed getter reads the raw
 * string and converts it. Required or malformed values throw BadRequestException, so callers need
 * no checks of their own.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.ui.http.BadRequestException;

import jakarta.servlet.http.HttpServletRequest;

/**
 * The query parameters of a request.
 */
public class QueryParams {

    private final HttpServletRequest request;

    public QueryParams(HttpServletRequest request) {
        this.request = request;
    }

    public String getStringOptional(String name) {
        // Null when the parameter is absent. The first value is used when it repeats.
        return request.getParameter(name);
    }

    public String getString(String name) {
        String value = getStringOptional(name);
        if (value == null) {
            throw new BadRequestException(name + " is required");
        }
        return value;
    }

    public Long getLongOptional(String name) {
        String value = getStringOptional(name);
        try {
            // Surrounding spaces are trimmed, so " 42 " gives 42. Text such as "abc" throws
            // BadRequestException.
            return value == null ? null : Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            throw new BadRequestException(name + " must be a number", e);
        }
    }

    public Integer getIntegerOptional(String name) {
        Long value = getLongOptional(name);
        // Values outside int range wrap, for example 2147483648 becomes -2147483648.
        return value == null ? null : Integer.valueOf(value.intValue());
    }

    public Boolean getBooleanOptional(String name) {
        String value = getStringOptional(name);
        // True only for "true" in any letter case. Any other text, such as "yes" or "1", gives
        // false.
        return value == null ? null : Boolean.valueOf(value.trim());
    }
}
