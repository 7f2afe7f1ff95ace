/*
 * Abstract, so only subclasses are created; every field is set through setters and may stay null.
 */
package com.mitebex.apex.dao.nosql.esclient;

/**
 * Result of a request to ElasticSearch: whether it succeeded, the raw JSON response and, on
 * failure, the reason.
 */
public abstract class ESResult {

    private String json;

    /**
     * False until setSuccess(true), so a result nobody filled in reads as a failure.
     */
    private boolean success;

    private String errorMessage;

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
