package com.ixlatra.service.ui.http.rest;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the JSON bodies the REST handlers answer; subclasses add their fields, Gson writes
 * them. Errors are listed by name under "errors" (absent when there are none).
 */
public abstract class ARestResponse {

    private List<String> errors;

    protected void addError(Enum<?> error) {
        addError(error.name());
    }

    protected void addError(String error) {
        if (errors == null) {
            errors = new ArrayList<String>();
        }
        errors.add(error);
    }

    public boolean hasErrors() {
        return errors != null && !errors.isEmpty();
    }
}
