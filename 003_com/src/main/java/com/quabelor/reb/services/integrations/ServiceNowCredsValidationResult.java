/*
 * Holds one int status code, which is 0 until setCode runs, for callers to compare against HTTP
 * codes.
 */
package com.quabelor.reb.services.integrations;

/**
 * The result of checking ServiceNow credentials: the HTTP status code the instance answered with
 * (404 when its host is unknown).
 */
public class ServiceNowCredsValidationResult {

    private int code;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
