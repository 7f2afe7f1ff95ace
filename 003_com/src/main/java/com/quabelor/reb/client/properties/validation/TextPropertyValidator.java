/*
 * Static checks for free-text properties. Some check the settings: minimum and maximum length,
 * default value and pattern size. Others check entered text, either as a list of per-language
 * translations or as a single string. The length rule is shared through validateLength, which
 * trims the text and compares it with the property's inclusive bounds. The recording, translation
 * and recording-in-progress checks add warnings, not errors. They compare the configured set of
 * languages with the languages that have non-empty text or a recording.
 */
package com.quabelor.reb.client.properties.validation;

import com.quabelor.reb.client.properties.RecordingDTO;
import com.quabelor.reb.client.properties.TextProperty;
import com.quabelor.reb.client.properties.Translation;
import com.quabelor.reb.client.properties.value.SimpleTextPropertyValue;
import com.quabelor.reb.client.properties.value.TextPropertyValue;
import com.quabelor.reb.client.validation.ValidationHelper;
import com.quabelor.reb.client.validation.ValidationResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TextPropertyValidator extends PropertyValidator
{
    private static final long serialVersionUID = 4212839569641571202L;

    public static ValidationResult validateMinimumSize(TextProperty property)
    {
        ValidationResult result = new ValidationResult("minimumSizeId");
        long minLength = property.getMinLength();
        // The minimum must lie between 0 and 2000. Only after that is it compared with the
        // maximum, so each call reports at most one message.
        if (minLength < 0)
        {
            result.addErrorMessage("mustBePositiveNumber");
        }
        else if (minLength > 2000)
        {
            List<String> args = new ArrayList<String>();
            args.add(String.valueOf(2000));
            result.addErrorMessage("exceededMaximumLimit", args);
        }
        else
        {
            long maxLength = property.getMaxLength();
            // A maximum of zero or less skips the cross check. Min 50 with max 30 gives
            // cannotBeGreaterThanMaxSize, while min 50 with max 0 gives no message here.
            if (maxLength > 0)
            {
                if (minLength > maxLength)
                {
                    result.addErrorMessage("cannotBeGreaterThanMaxSize");
                }
            }
        }

        return result;
    }

    public static ValidationResult validateInUseMinimumSize(TextProperty property, TextProperty origProperty)
    {
        ValidationResult result = new ValidationResult("minimumSizeId");
        // For a property already in use, raising the minimum is refused, so 5 to 10 is an error
        // while 10 to 5 passes.
        if (property.getMinLength() > origProperty.getMinLength())
        {
            result.addErrorMessage("cannotBeIncreasedWhileInUse");
        }
        return result;
    }

    public static ValidationResult validateMaximumSize(TextProperty property)
    {
        ValidationResult result = new ValidationResult("maximumSizeId");
        long maxLength = property.getMaxLength();
        if (maxLength < 0)
        {
            result.addErrorMessage("mustBePositiveNumber");
        }
        else if (maxLength > 2000)
        {
            List<String> args = new ArrayList<String>();
            args.add(String.valueOf(2000));
            result.addErrorMessage("exceededMaximumLimit", args);
        }
        else
        {
            long minLength = property.getMinLength();
            // A minimum of zero sets no lower bound, so the cross check is skipped. Max 20 with
            // min 30 gives cannotBeLessThanMinSize.
            if (minLength > 0)
            {
                if (maxLength < minLength)
                {
                    result.addErrorMessage("cannotBeLessThanMinSize");
                }
            }
        }
        return result;
    }

    public static ValidationResult validateDefaultValue(TextProperty property)
    {
        ValidationResult result = new ValidationResult("defaultValueId");
        String defaultValue = property.getDefaultValue();
        // An empty default is accepted even when the minimum is above zero. A non-empty default
        // must meet the same trimmed-length rule as entered text.
        if (!ValidationHelper.isEmpty(defaultValue))
        {
            validateLength(result, defaultValue, property);
        }
        return result;
    }

    public static ValidationResult validatePattern(TextProperty property)
    {
        ValidationResult result = new ValidationResult("patternId");
        String pattern = property.getValidationRegularExpression();
        // A pattern may be up to 4000 characters, twice the text limit, and longer patterns get
        // that limit as the message argument.
        if (!ValidationHelper.isEmpty(pattern) && pattern.length() > 4000)
        {
            List<String> args = new ArrayList<String>();
            args.add(String.valueOf(4000));
            result.addErrorMessage("exceededMaxCharsLength", args);
        }
        return result;
    }

    public static ValidationResult validateValue(TextPropertyValue propertyValue)
    {
        ValidationResult result = new ValidationResult(propertyValue.getProperty().getName());

        boolean hasValue = false;
        // Each non-empty translation is length-checked in turn. The method returns as soon as the
        // result reports an error, so at most one length message appears. hasValue records whether
        // any language has text, and a required property needs at least one.
        for(Translation translation : propertyValue.getValue())
        {
            if (!ValidationHelper.isEmpty(translation.getValue()))
            {
                hasValue = true;
                validateLength(result, translation.getValue(), propertyValue.getProperty());
                if(result.isError())
                {
                    return result;
                }
            }
        }

        if (propertyValue.isRequired() && !hasValue)
        {
            result.addErrorMessage("isRequiredField");
        }

        return result;
    }

    public static ValidationResult validateValue(SimpleTextPropertyValue propertyValue)
    {
        ValidationResult result = new ValidationResult(propertyValue.getProperty().getName());

        boolean hasValue = false;
        // The same rule for a single string: length is checked only for non-empty text, and
        // missing text matters only when the property is required.
        if (!ValidationHelper.isEmpty(propertyValue.getValue()))
        {
            hasValue = true;
            validateLength(result, propertyValue.getValue(), propertyValue.getProperty());
            if(result.isError())
            {
                return result;
            }
        }

        if (propertyValue.isRequired() && !hasValue)
        {
            result.addErrorMessage("isRequiredField");
        }

        return result;
    }

    public static ValidationResult validateLength(ValidationResult result, String value, TextProperty property)
    {
        if (!ValidationHelper.isEmpty(value))
        {
            // Length is measured after trimming, and both bounds are inclusive. With min 3, "  ab
            // " counts as 2 and fails low. The minimum is checked first, so only one message is
            // added.
            int length = value.trim().length();
            long minLength = property.getMinLength();
            long maxLength = property.getMaxLength();
            if (length < minLength)
            {
                result.addErrorMessage("cannotBeLessThanSpecifiedMinCharsLength");
            }
            else if (length > maxLength)
            {
                result.addErrorMessage("exceededSpecifiedMaxCharsLength");
            }
        }
        return result;
    }

    public static ValidationResult validateRecordedTranslations(TextPropertyValue propertyValue, Set<String> recordingLanguages, Set<String> languages)
    {
        ValidationResult result = new ValidationResult(propertyValue.getProperty().getName());

        // With no configured languages the check is skipped. A missing recording is a warning, not
        // an error.
        if (languages != null)
        {
            if (hasMissingRecordedTranslations(propertyValue, recordingLanguages, languages))
            {
                result.addWarningMessage("missingRecordings");
            }
        }
        return result;
    }

    public static ValidationResult validateTranslations(TextPropertyValue propertyValue, Set<String> languages)
    {
        ValidationResult result = new ValidationResult(propertyValue.getProperty().getName());

        // Translations are checked in two cases: when more than one language is configured and a
        // recording exists, or when any translation has text. A value with no text and no
        // recording is never warned.
        if ((languages != null && languages.size() > 1 && propertyValue.getRecording() != null)
            || hasAtLeastOneTranslation(propertyValue))
        {
            if (hasMissingTranslations(propertyValue, languages))
            {
                result.addWarningMessage("missingTranslations");
            }
        }

        return result;
    }

    public static boolean hasMissingRecordedTranslations(TextPropertyValue propertyValue, Set<String> recordingLanguages, Set<String> languages)
    {
        boolean missing = false;
        if (languages == null)
        {
            return false;
        }

        // A copy is used so that removing languages doesn't change the caller's set.
        HashSet<String> missingLanguages = new HashSet<String>(languages);

        RecordingDTO recording = propertyValue.getRecording();
        // With a recording and known recording languages, any configured language left uncovered
        // counts as missing. For languages {en, fr} and recordings {en}, fr remains, so the result
        // is true. Without them, any translation text counts as missing a recording.
        if (recording != null && recordingLanguages != null)
        {
            for (String recordingLanguage : recordingLanguages)
            {
                missingLanguages.remove(recordingLanguage);
            }

            missing = !missingLanguages.isEmpty();
        }
        else
        {
            missing = hasAtLeastOneTranslation(propertyValue);
        }

        return missing;
    }

    public static boolean hasMissingTranslations(TextPropertyValue propertyValue, Set<String> languages)
    {
        if (languages == null)
        {
            return false;
        }

        HashSet<String> missingLanguages = new HashSet<String>(languages);
        // Only translations with text remove their language, and a language outside the configured
        // set removes nothing.
        for (Translation translation : propertyValue.getValue())
        {
            String value = translation.getValue();
            if (!ValidationHelper.isEmpty(value))
            {
                missingLanguages.remove(translation.getLanguage());
            }
        }

        // A warning needs partial coverage or a recording, and at least one language still
        // uncovered. With {en, fr, de} and text only in en, the set drops from 3 to 2, so the
        // result is true. With no text and no recording, the sizes stay equal, so the result is
        // false.
        return (missingLanguages.size() != languages.size() || propertyValue.getRecording() != null) && !missingLanguages.isEmpty();
    }

    public static ValidationResult validateIsRecordingLaunched(TextPropertyValue textPropertyValue)
    {
        ValidationResult result = new ValidationResult(textPropertyValue.getProperty().getName());
        // A recording still in progress is reported as a warning only, so it does not add an
        // error.
        if (textPropertyValue.isRecordingLaunched())
        {
            result.addWarningMessage("recordingInProgress");
        }
        return result;
    }

    private static boolean hasAtLeastOneTranslation(TextPropertyValue propertyValue)
    {
        // Returns true at the first translation whose text the helper doesn't count as empty.
        for (Translation translation : propertyValue.getValue())
        {
            String value = translation.getValue();
            if (!ValidationHelper.isEmpty(value))
            {
                return true;
            }
        }

        return false;
    }
}
