/*
 * Validates text property definitions and text values. Static checks from TextPropertyValidator
 * come first, and server-side regular-expression checks are layered on top. Those extra checks
 * call back into the service only after the static check succeeded, and only when the property's
 * validate flag is on. Values split into simple text and translated text, and only translated
 * values use the language sets given at construction.
 */
package com.quabelor.reb.services.properties;

import com.quabelor.reb.client.properties.Property;
import com.quabelor.reb.client.properties.TextProperty;
import com.quabelor.reb.client.properties.Translation;
import com.quabelor.reb.client.properties.validation.TextPropertyValidator;
import com.quabelor.reb.client.properties.value.PropertyValue;
import com.quabelor.reb.client.properties.value.SimpleTextPropertyValue;
import com.quabelor.reb.client.properties.value.TextPropertyValue;
import com.quabelor.reb.client.validation.ValidationHelper;
import com.quabelor.reb.client.validation.ValidationResult;
import com.quabelor.reb.client.validation.ValidationResults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Determines whether a TextPropertyValue is valid.
 */
public class TextPropertyServerSideValidator extends PropertyServerSideValidator {

    /**
     * May be null, since the one-argument constructor passes null and validateProperties may pass
     * null.
     */
    private final Set<String> languages;
    /**
     * The languages covered by the value's recording, or null when the value has no recording.
     */
    private final Set<String> recordingLanguages;

    public TextPropertyServerSideValidator(PropertyService service, Set<String> recordingLanguages, Set<String> languages) {
        super(service, new TextPropertyValidator());

        this.languages = languages;
        this.recordingLanguages = recordingLanguages;
    }

    /**
     * Used for definition checks, where no language sets are needed.
     */
    public TextPropertyServerSideValidator(PropertyService service) {
        this(service, null, null);
    }

    @Override
    public ValidationResults validateProperty(Property property) {
        TextProperty textProperty = (TextProperty) property;

        // The base checks run first; the four text checks are then appended in a fixed order:
        // minimum size, maximum size, default value, pattern.
        ValidationResults results = super.validateProperty(textProperty);

        results.addResult(validateMinimumSize(textProperty));
        results.addResult(validateMaximumSize(textProperty));
        results.addResult(validateDefaultValue(textProperty));
        results.addResult(validatePattern(textProperty));

        return results;
    }

    public ValidationResult validateMinimumSize(TextProperty property) {
        ValidationResult result = TextPropertyValidator.validateMinimumSize(property);

        return result;
    }

    public ValidationResult validateMaximumSize(TextProperty property) {
        ValidationResult result = TextPropertyValidator.validateMaximumSize(property);

        return result;
    }

    /**
     * A non-empty default with the validate flag on is matched in full against the property's
     * pattern, as a one-item list. For example, with pattern "[a-z]+", the default "abc" passes,
     * while "abc1" adds "mustMatchSpecifiedPattern". A null pattern counts as a match in the
     * service.
     */
    public ValidationResult validateDefaultValue(TextProperty property) {
        ValidationResult result = TextPropertyValidator.validateDefaultValue(property);
        if (result.isSuccess()) {
            String defaultValue = property.getDefaultValue();
            boolean isValidate = property.getValidate();
            if (!ValidationHelper.isEmpty(defaultValue) && isValidate) {
                String regex = property.getValidationRegularExpression();

                List<String> values = new ArrayList<String>();
                values.add(defaultValue);

                boolean isMatch = getService().isMatchRegularExpression(values, regex);

                if (!isMatch) {
                    result.addErrorMessage("mustMatchSpecifiedPattern");
                }
            }
        }

        return result;
    }

    public ValidationResult validatePattern(TextProperty property) {
        ValidationResult result = TextPropertyValidator.validatePattern(property);
        if (result.isSuccess()) {
            String regex = property.getValidationRegularExpression();
            boolean isValidate = property.getValidate();

            // An empty pattern or a validate flag that is off skips the compile test; a pattern
            // that fails to compile adds "invalidPattern".
            if (!ValidationHelper.isEmpty(regex) && isValidate) {

                boolean isValid = getService().isValidRegularExpression(regex);

                if (!isValid) {
                    result.addErrorMessage("invalidPattern");
                }
            }
        }

        return result;
    }

    @Override
    public ValidationResults validateValue(PropertyValue propertyValue) {

        boolean isValidate;
        ValidationResults results = new ValidationResults();
        ValidationResult result;

        // A simple text value is checked as a single string: when the static check passes and the
        // validate flag is on, the whole string is matched against the pattern.
        if (propertyValue instanceof SimpleTextPropertyValue) {
            SimpleTextPropertyValue textPropertyValue = (SimpleTextPropertyValue) propertyValue;
            result = TextPropertyValidator.validateValue(textPropertyValue);
            if (result.isSuccess()) {
                isValidate = textPropertyValue.getProperty().getValidate();

                if (isValidate) {
                    String regex = textPropertyValue.getProperty().getValidationRegularExpression();

                    List<String> objects = Arrays.asList(new String[] { propertyValue.getValueAsString() });
                    boolean isMatch = getService().isMatchRegularExpression(objects, regex);

                    if (!isMatch) {
                        result.addErrorMessage("mustMatchSpecifiedPattern");

                    }
                }
            }
        } else {
            // For translated text, the recording-launch, recorded-translation and translation
            // checks each add their own result, and all three run only after the basic value check
            // passes.
            TextPropertyValue textPropertyValue = (TextPropertyValue) propertyValue;
            result = TextPropertyValidator.validateValue(textPropertyValue);
            if (result.isSuccess()) {
                results.addResult(TextPropertyValidator.validateIsRecordingLaunched(textPropertyValue));
                results.addResult(TextPropertyValidator.validateRecordedTranslations(textPropertyValue, recordingLanguages, languages));

                results.addResult(TextPropertyValidator.validateTranslations(textPropertyValue, languages));

                isValidate = propertyValue.getProperty().getValidate();
                if (isValidate) {
                    List<String> values = new ArrayList<String>();

                    TextPropertyValue approvalTextPropertyValue = (TextPropertyValue) propertyValue;
                    // Empty translations are skipped. Carriage returns and line feeds are removed,
                    // so "ab\r\ncd" is matched as "abcd", and the full-match test treats a
                    // multi-line translation as a single line.
                    for (Translation translation : approvalTextPropertyValue.getValue()) {
                        String value = translation.getValue();

                        if (!ValidationHelper.isEmpty(value)) {
                            // strip line breaks before matching
                            values.add(value.replaceAll("[\r\n]", ""));
                        }
                    }

                    String regex = textPropertyValue.getProperty().getValidationRegularExpression();
                    // If every translation is empty, no pattern check is made.
                    if (!values.isEmpty()) {
                        boolean isMatch = getService().isMatchRegularExpression(values, regex);

                        if (!isMatch) {
                            result.addErrorMessage("mustMatchSpecifiedPattern");

                        }
                    }
                }

            }
        }
        // The main value result goes in last, after any translation results added above.
        results.addResult(result);

        return results;
    }

}
