/*
 * Validates a scenario's name and description lengths, and rejects the reserved name "No
 * Scenario". isUsingReservedName writes into a result that the caller passes in, under an error
 * key the caller chooses.
 */
package com.quabelor.reb.client.panel.validation;

import com.quabelor.reb.client.scenario.RebScenario;
import com.quabelor.reb.client.validation.ValidationHelper;
import com.quabelor.reb.client.validation.ValidationResult;

import java.util.ArrayList;
import java.util.List;

public class RebScenarioValidator {

    /**
     * The reserved name is compared without regard to case, so "no scenario" and "NO SCENARIO" are
     * both reserved.
     */
    public static final String NO_REB_SCENARIO_NAME = "No Scenario";

    /**
     * Empty and over-100-character names are exclusive errors.
     */
    public ValidationResult validateName(RebScenario scenario) {
        String name = scenario.getName();

        ValidationResult result = new ValidationResult("panelNameId");
        if (ValidationHelper.isEmpty(name)) {
            result.addErrorMessage("isRequiredField");
        } else if (ValidationHelper.isExceedMaxChars(name, 100)) {
            List<String> args = new ArrayList();
            args.add(String.valueOf(100));
            result.addErrorMessage("exceededMaxCharsLength", args);
        }

        return result;
    }

    public ValidationResult validateDescription(RebScenario scenario) {
        String description = scenario.getDescription();

        ValidationResult result = new ValidationResult("panelDescriptionId");
        if (ValidationHelper.isExceedMaxChars(description, 2000)) {
            List<String> args = new ArrayList();
            args.add(String.valueOf(2000));
            result.addErrorMessage("exceededMaxCharsLength", args);
        }

        return result;
    }

    /**
     * Adds an error to the caller's result and returns that same object, passing the reserved name
     * as the message argument. The scenario name must be non-null because it is lower-cased
     * directly.
     */
    public ValidationResult isUsingReservedName(RebScenario rebScenario, String key, ValidationResult result) {

        if (rebScenario.getName().toLowerCase().equals(NO_REB_SCENARIO_NAME.toLowerCase())) {
            result.addErrorMessage(key, NO_REB_SCENARIO_NAME);
    }

        return result;
}
}
