/*
 * Holder built once by its constructor. The fields are final, but the error list is stored as
 * given and shared with the caller.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.model.dataimport.ImportError;

import java.util.List;

/**
 * One page of the errors of an import job, with the page count and the total number of errors.
 */
public class ImportErrorPage {

    private final List<ImportError> errors;

    private final int numberOfPages;

    private final int total;

    /**
     * numberOfPages and total are not checked against the list or against each other.
     */
    public ImportErrorPage(List<ImportError> errors, int numberOfPages, int total) {
        this.errors = errors;
        this.numberOfPages = numberOfPages;
        this.total = total;
    }

    public List<ImportError> getErrors() {
        return errors;
    }

    public int getNumberOfPages() {
        return numberOfPages;
    }

    public int getTotal() {
        return total;
    }
}
