/*
 * Checks a shared list's name, description and values, collecting every failure into one
 * ValidationResults that lives as long as the validator. Each validate method returns this so
 * checks can be chained, and each failure adds a result carrying a field id and a message key.
 * Callers read hasErrors or getValidationResults after the chain. Results only accumulate, so
 * repeating a check repeats its error.
 */
package com.quabelor.reb.client.sharedlists;

import com.quabelor.reb.client.validation.ValidationHelper;
import com.quabelor.reb.client.validation.ValidationResult;
import com.quabelor.reb.client.validation.ValidationResults;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * Used to validate all aspects of a Shared List
 */
@SuppressWarnings("PMD.GodClass")
public class SharedListValidator implements Serializable {

    private static final long serialVersionUID = 3210655663356470488L;

    private ValidationResults validationResults = new ValidationResults();

    /**
     * Wraps one error in its own ValidationResult. The args become message arguments, for example
     * the limit "2000"; with no args the list is empty.
     */
    private void addErrorResult(String fieldId, String messageKey, String... args) {

        ValidationResult result = new ValidationResult(fieldId);
        result.addErrorMessage(messageKey, Arrays.asList(args));
        validationResults.addResult(result);

    }

    /**
     * Each SharedList overload reads one field and delegates, so sharedList must not be null.
     */
    public SharedListValidator validateDescription(SharedList sharedList) {

        return validateDescription(sharedList.getDescription());
    }

    public SharedListValidator validateDescription(String description) {

        if (ValidationHelper.isExceedMaxChars(description, 2000)) {
            addErrorResult("descriptionLabel", "exceededMaxCharsLength", String.valueOf(2000));
        }

        return this;
    }

    public SharedListValidator validateRequiredName(SharedList sharedList) {

        return validateRequiredName(sharedList.getName());
    }

    public SharedListValidator validateRequiredName(String name) {

        // Checks presence only. The 100-character limit is in validateName, so both are needed for
        // a full name check.
        if (ValidationHelper.isEmpty(name)) {
            addErrorResult("nameLabel", "isRequiredField");
        }

        return this;
    }

    public SharedListValidator validateName(SharedList sharedList) {

        return validateName(sharedList.getName());
    }

    public SharedListValidator validateName(String name) {

        if (ValidationHelper.isExceedMaxChars(name, 100)) {
            addErrorResult("nameLabel", "exceededMaxCharsLength", String.valueOf(100));
        }
        return this;
    }

    public SharedListValidator validateUniqueName(SharedList sharedList, Collection<SharedListThinDTO> sharedLists) {

        return validateUniqueName(sharedList.getId(), sharedList.getName(), sharedLists);
    }

    /**
     * Matches names ignoring case and skips the list with the same id. So id 5 renamed from
     * "colors" to "Colors" passes, while a name matching "COLORS" on id 7 fails. The break adds at
     * most one error per call. name must be non-null because compareToIgnoreCase rejects null.
     */
    public SharedListValidator validateUniqueName(long id, String name, Collection<SharedListThinDTO> sharedLists) {
        for (SharedListThinDTO sl : sharedLists) {
            if (sl.getId() != id && sl.getName().compareToIgnoreCase(name) == 0) {
                addErrorResult("nameLabel", "nameAlreadyInUse");
                break;
            }
        }

        return this;
    }

    /**
     * Tells if there are any validation error messages
     *
     * @return true if there are errors, false otherwise
     */
    public boolean hasErrors() {

        return validationResults.hasErrors();
    }

    /**
     * Gets the ValidationResults
     *
     * @return ValidationResults
     */
    public ValidationResults getValidationResults() {

        return validationResults;
    }

    /**
     * Empty text is reported as required. Otherwise the text is parsed into a new LinkedHashSet
     * and stored on sharedList. If parsing throws IllegalArgumentException, setValues is never
     * reached, so the list keeps its old values.
     */
    public SharedListValidator validateAndSetValues(SharedList sharedList, String text) {

        if (ValidationHelper.isEmpty(text)) {
            addErrorResult("sharedListValues", "isRequiredField");
        } else {
            try {
                sharedList.setValues(SharedListValue.toValues(new LinkedHashSet<SharedListValue>(), text));
            } catch (IllegalArgumentException e) {
                addErrorResult("sharedListValues", "invalidEmptyLines");
            }
        }

        return this;
    }
}
