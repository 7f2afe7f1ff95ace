/*
 * Has two read-only fields set only through a constructor. OAuthCredsValidationResultDeserializer
 * builds instances from the agent's JSON.
 */
package com.quabelor.reb.services.integrations;

/**
 * The cloud agent's answer to an OAuth credentials check: whether the credentials obtained a token
 * and, if not, the error it reported.
 */
public class OAuthCredsValidationResult {

    private boolean valid;
    private String errorMessage;

    /**
     * Gives a failed result with no message, because both fields keep their default values.
     */
    public OAuthCredsValidationResult() {
    }

    public OAuthCredsValidationResult(boolean valid, String errorMessage) {
        this.valid = valid;
        this.errorMessage = errorMessage;
    }

    public boolean isValid() {
        return valid;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
