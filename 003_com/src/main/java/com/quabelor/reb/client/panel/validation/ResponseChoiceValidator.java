/*
 * Validates the response choices of a panel, each identified by a UUID that is appended to a field
 * prefix to form the UI context id. validateResponseChoices runs the per-choice checks (required
 * fields, a 255-character cap and a digit range of 0 to 8) and then checks uniqueness across
 * choices. Per-choice checks read translations when a choice has any, and the choice's own fields
 * otherwise. Uniqueness checks digits through ValidationHelper, and text responses and voice
 * prompts by exact string match across choices. validateI18nUniqueness separately checks one
 * candidate value, lower-cased, against every other choice's translations.
 */
package com.quabelor.reb.client.panel.validation;

import com.quabelor.reb.client.panel.InternationalizedResponseChoice;
import com.quabelor.reb.client.panel.ResponseChoice;
import com.quabelor.reb.client.validation.ValidationHelper;
import com.quabelor.reb.client.validation.ValidationResult;
import com.quabelor.reb.client.validation.ValidationResults;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ResponseChoiceValidator implements Serializable {
	private static final long serialVersionUID = 4349256425616655832L;

	/**
	 * The same cap applies to translated and untranslated text, voice-prompt and description
	 * values.
	 */
	public static final int MAX_FIELD_LENGTH = 255;

	/**
	 * A null list yields empty results; otherwise per-choice checks run before the uniqueness
	 * checks.
	 */
	public ValidationResults validateResponseChoices(List<ResponseChoice> responseChoices, String preferredLanguage) {
		ValidationResults results = new ValidationResults();
		if (responseChoices != null) {
			for (ResponseChoice responseChoice : responseChoices) {
				results.addResults(validateResponseChoice(responseChoice));
			}
			results.addResults(validateUniqueness(responseChoices, preferredLanguage));
		}
		return results;
	}

	/**
	 * All four results are added whether or not they hold an error.
	 */
	public ValidationResults validateResponseChoice(ResponseChoice responseChoice) {
		ValidationResults results = new ValidationResults();
		results.addResult(validateField(responseChoice, ResponseChoice.Field.TEXT_RESPONSE));
		results.addResult(validateField(responseChoice, ResponseChoice.Field.DESCRIPTION));
		results.addResult(validateField(responseChoice, ResponseChoice.Field.VOICE_PROMPT));
		results.addResult(validateDigit(responseChoice));
		return results;
	}

	/**
	 * The context id is a field-specific prefix plus the choice UUID, such as "rcVoicePromptId"
	 * plus the UUID. With translations, the first non-empty value in set iteration order decides
	 * both the required check and the length check. For example, with translations "" and "Yes",
	 * the empty one is skipped and "Yes" clears both flags, so no error is added.
	 */
	public ValidationResult validateField(ResponseChoice responseChoice, ResponseChoice.Field field) {
		String context = "rcTextResponseId";
		if (field == ResponseChoice.Field.DESCRIPTION) {
			context = "rcEmailDescription";
		} else if (field == ResponseChoice.Field.VOICE_PROMPT) {
			context = "rcVoicePromptId";
		}
		ValidationResult result = new ValidationResult(context + responseChoice.getUuid());
		Set<InternationalizedResponseChoice> ircList = responseChoice.getInternationalizedChoices();
		boolean isEmpty = true;
		// Starts true but is only reported when isEmpty is false, so it acts as "the checked value
		// is within the limit" being false.
		boolean isToolong = true;
		if (ircList != null && !ircList.isEmpty()) {
			// only the first non-empty translation is checked for length
			for (InternationalizedResponseChoice rc : ircList) {
				String value = "";
				if (field == ResponseChoice.Field.TEXT_RESPONSE) {
					value = rc.getTextResponse();
				} else if (field == ResponseChoice.Field.DESCRIPTION) {
					value = rc.getDescription();
				} else if (field == ResponseChoice.Field.VOICE_PROMPT) {
					value = rc.getVoicePrompt();
				}
				
				if (!ValidationHelper.isEmpty(value)) {
					isEmpty = false;
					if (!ValidationHelper.isExceedMaxChars(value, MAX_FIELD_LENGTH)) {
						isToolong = false;
					}
					break;
				}
			}
		} else {
			String value = "";
			if (field == ResponseChoice.Field.TEXT_RESPONSE) {
				value = responseChoice.getTextResponse();
			} else if (field == ResponseChoice.Field.DESCRIPTION) {
				value = responseChoice.getDescription();
			} else if (field == ResponseChoice.Field.VOICE_PROMPT) {
				value = responseChoice.getVoicePrompt();
			} 
			
			if (!ValidationHelper.isEmpty(value)) {
				isEmpty = false;	
			}
			if (!isEmpty) {
				if (!ValidationHelper.isExceedMaxChars(value, MAX_FIELD_LENGTH)) {
					isToolong = false;
				}
			}
		}
		if (isEmpty) {
			result.addErrorMessage("isRequiredField");
		} else if (isToolong) {
			// No limit argument is passed with this key, unlike the other validators.
			result.addErrorMessage("exceededMaxCharsLength");
		}
		return result;
	}

	public ValidationResults validateUniqueness(List<ResponseChoice> responseChoices, String preferredLanguage) {
		ValidationResults results = new ValidationResults();
		results.addResults(validateDigitUniqueness(responseChoices));
		results.addResults(validateLanguageUniqueness(responseChoices));
		return results;
	}

	/**
	 * A text response or voice prompt that already appeared in an earlier choice flags the later
	 * choice. The same text in two languages of one choice is allowed, because each choice's set
	 * is merged into the totals only after its own loop. Matching is exact: case-sensitive and
	 * untrimmed. For example, with A = {"Yes"} and B = {"Yes", "Oui"}, B's text id gets one
	 * "mustBeUnique" error. Null choices are skipped, but each non-null choice must have a
	 * non-null translation set.
	 */
	private ValidationResults validateLanguageUniqueness(List<ResponseChoice> responseChoices) {
		ValidationResults results = new ValidationResults();
		Set<String> allTextResponses = new HashSet<String>();
		Set<String> allVoicePrompts = new HashSet<String>();
		for (ResponseChoice response : responseChoices) {
			if (response == null) {
				continue;
			}
			Set<String> choiceTextResponseTranslations = new HashSet<String>();
			Set<String> choiceVoicePromptTranslations = new HashSet<String>();
			for (InternationalizedResponseChoice translation : response.getInternationalizedChoices()) {
				String textResponse = translation.getTextResponse();
				if (textResponse != null && !textResponse.trim().isEmpty()) {
					if (!choiceTextResponseTranslations.contains(textResponse)) {
						choiceTextResponseTranslations.add(textResponse);
						if (allTextResponses.contains(textResponse)) {
							results.addResult(
									new ValidationResult("rcTextResponseId" + response.getUuid()).addErrorMessage("mustBeUnique"));
						}
					}
				}
				String voicePrompt = translation.getVoicePrompt();
				if (voicePrompt != null && !voicePrompt.trim().isEmpty()) {
					if (!choiceVoicePromptTranslations.contains(voicePrompt)) {
						choiceVoicePromptTranslations.add(voicePrompt);
						if (allVoicePrompts.contains(voicePrompt)) {
							results.addResult(
									new ValidationResult("rcVoicePromptId" + response.getUuid()).addErrorMessage("mustBeUnique"));
						}
					}
				}
			}
			allTextResponses.addAll(choiceTextResponseTranslations);
			allVoicePrompts.addAll(choiceVoicePromptTranslations);
		}
		return results;
	}

	/**
	 * Digits 0 through 8 inclusive pass; -1 or 9 add valueOutOfRange.
	 */
	public ValidationResult validateDigit(ResponseChoice responseChoice) {
		ValidationResult result = new ValidationResult("rcDigitId" + responseChoice.getUuid());
		if (responseChoice.getDigit() < 0 || responseChoice.getDigit() > 8) {
			result.addErrorMessage("valueOutOfRange");
		}
		return result;
	}

	/**
	 * Keys are "rcDigitId" plus the UUID, so two choices sharing a UUID collapse to one entry and
	 * the later digit wins.
	 */
	public ValidationResults validateDigitUniqueness(List<ResponseChoice> responseChoices) {
		ValidationResults results = new ValidationResults();
		if (responseChoices != null) {
			Map<String, Integer> digits = new HashMap<String, Integer>();
			for (ResponseChoice responseChoice : responseChoices) {
				digits.put("rcDigitId" + responseChoice.getUuid(), responseChoice.getDigit());
			}
			results.addResults(validateDigitUniqueness(digits));
		}
		return results;
	}

	/**
	 * Every translation of one choice shares a key built from the field prefix and the UUID. A
	 * later non-empty value therefore overwrites an earlier one, so at most one lower-cased value
	 * per choice survives. When checkCurrentLang is false, translations in the given language are
	 * skipped; when it is true, the && short-circuits and getLanguageCode is never called.
	 */
	private static Map<String, String> getFieldsFromI18nChoices(ResponseChoice responseChoice, String language, ResponseChoice.Field field,
			boolean checkCurrentLang) {
		Map<String, String> fields = new HashMap<String, String>();
		Set<InternationalizedResponseChoice> i18nChoices = responseChoice.getInternationalizedChoices();
		InternationalizedResponseChoice[] i18nChoiceArray = i18nChoices.toArray(new InternationalizedResponseChoice[i18nChoices.size()]);
		for (InternationalizedResponseChoice irc : i18nChoiceArray) {
			boolean checkLang = true;
			if (!checkCurrentLang && irc.getLanguageCode().equals(language)) {
				checkLang = false;
			}
			if (checkLang) {
				if (field == ResponseChoice.Field.TEXT_RESPONSE) {
					if (irc.getTextResponse() != null && !irc.getTextResponse().isEmpty()) {
						fields.put("rcTextResponseId" + responseChoice.getUuid(), irc.getTextResponse().toLowerCase());
					}
				} else if (field == ResponseChoice.Field.VOICE_PROMPT) {
					if (irc.getVoicePrompt() != null && !irc.getVoicePrompt().isEmpty()) {
						fields.put("rcVoicePromptId" + responseChoice.getUuid(), irc.getVoicePrompt().toLowerCase());
					}
				}
			}
		}
		return fields;
	}

	/**
	 * Validates that the value doesn't already exist in the other response choices
	 * 
	 * @param responseChoice
	 *            current response choice, skipped in the comparison
	 */
	public static ValidationResults validateI18nUniqueness(String value, List<ResponseChoice> responseChoices,
			ResponseChoice responseChoice, String languageCode, ResponseChoice.Field field) {
		ValidationResults results = new ValidationResults();
		if (responseChoices != null) {
			Map<String, String> fields = new HashMap<String, String>();
			// The candidate is stored under its own key and lower-cased like the collected values,
			// so "Yes" and "yes" compare equal. A null value is stored as null.
			fields.put("**INPUT**", value != null ? value.toLowerCase() : null);
			for (ResponseChoice rc : responseChoices) {
				// skip current response choice when translating one of the responses
				if (responseChoice.getUuid().equals(rc.getUuid())) {
					continue;
				} else {
					// Passing true collects translations in every language, including
					// languageCode.
					fields.putAll(getFieldsFromI18nChoices(rc, languageCode, field, true));
				}
			}
			results.addResults(validateFieldUniqueness(fields));
		}
		return results;
	}

	/**
	 * @param digits
	 *            map of field id -> digit
	 */
	private ValidationResults validateDigitUniqueness(Map<String, Integer> digits) {
		return ValidationHelper.validateUniqueness(digits);
	}

	private static ValidationResults validateFieldUniqueness(Map<String, String> textResponses) {
		return ValidationHelper.validateUniqueness(textResponses);
	}

}
