package com.quabelor.reb.client.panel;

import com.mitebex.apex.model.Contribution;
import com.quabelor.reb.helper.AbstractModelWithUuid;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Canonical representation of a Response Choice.
 */
public class ResponseChoice
	extends AbstractModelWithUuid {

	public static final String LANGUAGE_CODE_EN = "en";
	public static final String DEFAULT_LANGUAGE_CODE = LANGUAGE_CODE_EN;

	private static final long serialVersionUID = -3354620494395531443L;

	private String textResponse;
	private String voicePrompt;
	private int digit;
	private Contribution contribution;
	private ResponseChoiceAction action;
	private int order;
	private String description;
	private boolean isJoinConference;
	private Set<InternationalizedResponseChoice> internationalizedChoices;
	private String textResponseLanguageCode;
	private String descriptionLanguageCode;
	private String voicePromptLanguageCode;

	/** Recording phrase for response voice prompt */
	private String recordingPhrase;
	/** Flag to track if use recording phrase was chosen for voice prompt */
	private boolean isRecordingInProgress;

	/** Enclosing presentation. */
	private Presentation presentation;

	/**
	 * Marks an order that has not been set yet.
	 */
	private static final int UNINITIALIZED_ORDER = -1;

	/** Translatable fields of a response choice. */
	public enum Field {
		TEXT_RESPONSE,
		VOICE_PROMPT,
		DESCRIPTION
	};

	public ResponseChoice(){
		this.textResponse = "";
		this.voicePrompt = "";
		this.digit = -1;
		this.contribution = null;
		action = ResponseChoiceAction.ASSIGN_TO_USER;
		order = UNINITIALIZED_ORDER;
		// Unlike the other strings, description starts as null, so it can surface as a null value
		// in choices and translations.
		this.description = null;
		this.isJoinConference = false;
		this.internationalizedChoices = new HashSet<>();
		this.textResponseLanguageCode = DEFAULT_LANGUAGE_CODE;
		this.descriptionLanguageCode = DEFAULT_LANGUAGE_CODE;
		this.voicePromptLanguageCode = DEFAULT_LANGUAGE_CODE;
		this.recordingPhrase = "";
	}

	/** Replace the internationalized choices with a new copy of the set */
	public void cleanCollections(){
		// Copies the set, so later changes to the previous set object do not reach this choice.
		internationalizedChoices = new HashSet<>(internationalizedChoices);
	}

	/**
	 * Get the preferred Texts and Voice Prompts for the default Response Choice fields: textResponse, VoicePrompt and description. Use the first defined translation found using
	 * the following logic: User Preferred Language, Site Language, or default of 'en'
	 *
	 * @param preferedLanguageCode
	 *            User Preferred Language
	 * @param siteLanguageCode
	 *            Site level language
	 * @return Map containing collection of preferred translations for each <i>Field</i>.
	 */
	public Map<Field, Choice> getPreferedChoicesWithFallback(final String preferedLanguageCode, final String siteLanguageCode){
		final Map<Field, Choice> choices = new HashMap<>();

		InternationalizedResponseChoice preferedChoice = null; // User Preferred Language
		InternationalizedResponseChoice siteChoice = null; // Site Language
		InternationalizedResponseChoice defaultChoice = null; // Default of 'en'

		// Ensure the current fields are categorized as default choice
		Choice defaultTextResponseChoice = new Choice(textResponse, textResponseLanguageCode);
		Choice defaultVoicePromptChoice = new Choice(voicePrompt, voicePromptLanguageCode);
		Choice defaultDescriptionChoice = new Choice(description, descriptionLanguageCode);

		if (internationalizedChoices != null){
			for (final InternationalizedResponseChoice rci : internationalizedChoices){

				// This is a case-sensitive prefix test, so "en", "en-GB" and "en_US" all count as
				// the default choice. If several match, the last one iterated wins, and a HashSet
				// has no defined order.
				if ((rci.getLanguageCode() != null) && rci.getLanguageCode().startsWith("en")){
					defaultChoice = rci;
				}

				// Site and preferred matches ignore case but need the whole code: "FR" matches
				// "fr" but not "fr-CA".
				if ((rci.getLanguageCode() != null) && (siteLanguageCode != null) && rci.getLanguageCode().equalsIgnoreCase(siteLanguageCode)){
					siteChoice = rci;
				}

				if ((rci.getLanguageCode() != null) && (preferedLanguageCode != null) && rci.getLanguageCode().equalsIgnoreCase(preferedLanguageCode)){
					preferedChoice = rci;
				}

				// For each choice, take any defined text response, voice prompt and description as a fallback
				// The last one found in the list will be chosen
				if ((rci.getTextResponse() != null) && (rci.getTextResponse().trim().length() > 0)){
					defaultTextResponseChoice = new Choice(rci.getTextResponse(), rci.getLanguageCode());
				}
				if ((rci.getVoicePrompt() != null) && (rci.getVoicePrompt().trim().length() > 0)){
					defaultVoicePromptChoice = new Choice(rci.getVoicePrompt(), rci.getLanguageCode());
				}
				if ((rci.getDescription() != null) && (rci.getDescription().trim().length() > 0)){
					defaultDescriptionChoice = new Choice(rci.getDescription(), rci.getLanguageCode());
				}
			}

		}

		// Each field is resolved on its own, in the order preferred, then site, then "en", taking
		// the first with non-blank text. If preferred "fr" has only text and site "de" has only a
		// description, text comes from "fr" and the description from "de".
		Choice textResponseChoice = getPreferedChoiceWithFallback(Field.TEXT_RESPONSE, preferedChoice, siteChoice, defaultChoice);
		Choice voicePromptChoice = getPreferedChoiceWithFallback(Field.VOICE_PROMPT, preferedChoice, siteChoice, defaultChoice);
		Choice descriptionChoice = getPreferedChoiceWithFallback(Field.DESCRIPTION, preferedChoice, siteChoice, defaultChoice);

		// When none of the three has the field, the last translation with non-blank text for it is
		// used; failing that, this object's own field and language code.
		if (textResponseChoice == null){
			textResponseChoice = defaultTextResponseChoice;
		}
		if (voicePromptChoice == null){
			voicePromptChoice = defaultVoicePromptChoice;
		}
		if (descriptionChoice == null){
			descriptionChoice = defaultDescriptionChoice;
		}

		// All three keys are always put, so callers can get any Field without a null check. The
		// Choice values can still be null or blank, for example a null description.
		choices.put(Field.TEXT_RESPONSE, textResponseChoice);
		choices.put(Field.VOICE_PROMPT, voicePromptChoice);
		choices.put(Field.DESCRIPTION, descriptionChoice);

		return choices;
	}

	/**
	 * Sets the default texResponse, voicePrompt and description fields from the first internationalized choice. Logic: User Preferred Language, Site Language, or default of
	 * 'en'.
	 *
	 * @param preferredLanguageCode
	 * @param siteLanguageCode
	 */
	public void setDefaultResponseChoiceFields(final String preferredLanguageCode, final String siteLanguageCode){

		// Default the fields to ensure no existing data
		this.textResponse = "";
		this.voicePrompt = "";
		this.description = "";
		this.textResponseLanguageCode = DEFAULT_LANGUAGE_CODE;
		this.voicePromptLanguageCode = DEFAULT_LANGUAGE_CODE;
		this.descriptionLanguageCode = DEFAULT_LANGUAGE_CODE;

		// The fields were just cleared, so a field that no translation supplies ends up as "" in
		// "en" rather than keeping its old value.
		final Map<ResponseChoice.Field, Choice> choices = getPreferedChoicesWithFallback(preferredLanguageCode, siteLanguageCode);
		// get never returns null here, because all three fields are always in the map.
		this.textResponse = choices.get(Field.TEXT_RESPONSE).getValue();
		this.voicePrompt = choices.get(Field.VOICE_PROMPT).getValue();
		this.description = choices.get(Field.DESCRIPTION).getValue();
		this.textResponseLanguageCode = choices.get(Field.TEXT_RESPONSE).getLanguageCode();
		this.voicePromptLanguageCode = choices.get(Field.VOICE_PROMPT).getLanguageCode();
		this.descriptionLanguageCode = choices.get(Field.DESCRIPTION).getLanguageCode();
	}

	/**
	 * Returns the translation map for text, voice prompt, and description. All known translations are used; otherwise the default language is used
	 *
	 * @param field
	 * @param preferredLanguageCode
	 * @param availableLanguages
	 * @return translations collection.
	 */
	public Map<String, String> getTranslationsForField(final Field field, final String preferredLanguageCode, final Set<String> availableLanguages){
		final Map<String, String> translations = new HashMap<>();
		boolean useDefaultResponse = true; // Only use default response if none of the submitted fields have a value
		if (internationalizedChoices != null){
			for (final InternationalizedResponseChoice rci : internationalizedChoices){
				switch (field){
					case TEXT_RESPONSE :
						// Every translation is put, blank or null values included. Translations
						// sharing a language code overwrite each other, with the last one iterated
						// winning, and a null code becomes a null key.
						translations.put(rci.getLanguageCode(), rci.getTextResponse());
						if ((rci.getTextResponse() != null) && (rci.getTextResponse().trim().length() > 0)){
							useDefaultResponse = false;
						}
						break;
					case VOICE_PROMPT :
						translations.put(rci.getLanguageCode(), rci.getVoicePrompt());
						if ((rci.getVoicePrompt() != null) && (rci.getVoicePrompt().trim().length() > 0)){
							useDefaultResponse = false;
						}
						break;
					case DESCRIPTION :
						translations.put(rci.getLanguageCode(), rci.getDescription());
						if ((rci.getDescription() != null) && (rci.getDescription().trim().length() > 0)){
							useDefaultResponse = false;
						}
						break;
				}
			}
		}
		// Uses the preferred language if it is non-blank, else "en"; this only matters when the
		// default text is added.
		String fallbackLanguage = DEFAULT_LANGUAGE_CODE;
		if ((preferredLanguageCode != null) && (preferredLanguageCode.trim().length() > 0)){
			fallbackLanguage = preferredLanguageCode;
		}

		// The default is only added when no translation has non-blank text for this field, and it
		// can replace a blank entry stored under the same code.
		addDefaultTranslationForField(translations, field, useDefaultResponse, fallbackLanguage, availableLanguages);

		return translations;
	}

	@Override
	public String toString(){
		final StringBuilder sb = new StringBuilder();
		sb.append("ResponseChoice");
		sb.append("{id=").append(getUuid());
		sb.append(",textResponse=").append(textResponse);
		sb.append(",voicePrompt=").append(voicePrompt);
		sb.append(",digit=").append(digit);
		sb.append(",contribution=").append(contribution);
		sb.append(",action=").append(action);
		sb.append(",order=").append(order);
		sb.append(",description=").append(description);
		sb.append(",isJoinConference=").append(isJoinConference);
		sb.append('}');

		sb.append("\ninternationalizedChoices: \n");

		for (final InternationalizedResponseChoice c : internationalizedChoices){
			sb.append(c.toString()).append("\n");
		}

		return sb.toString();
	}

	/**
	 * Returns the Choice whose field is populated either from the preferedChoice, siteChoice, or defaultChoice; which ever is populated first
	 *
	 * @param field
	 * @param preferedChoice
	 * @param siteChoice
	 * @param defaultChoice
	 * @return the first populated Choice, or null
	 */
	private Choice getPreferedChoiceWithFallback(final Field field,
		final InternationalizedResponseChoice preferedChoice,
		final InternationalizedResponseChoice siteChoice,
		final InternationalizedResponseChoice defaultChoice){
		Choice choice = getInternationalizedChoice(field, preferedChoice);
		if (choice == null){
			choice = getInternationalizedChoice(field, siteChoice);
		}
		if (choice == null){
			choice = getInternationalizedChoice(field, defaultChoice);
		}

		return choice;
	}

	/**
	 * Gets the populated Field produced in the internationalizedChoice. Returns null if the input is not valid
	 *
	 * @param field
	 * @param internationalizedChoice
	 * @return Field or null
	 */
	private Choice getInternationalizedChoice(final Field field, final InternationalizedResponseChoice internationalizedChoice){
		Choice choice = null;
		if (internationalizedChoice != null){
			switch (field){
				case TEXT_RESPONSE :
					if ((internationalizedChoice.getTextResponse() != null) && (internationalizedChoice.getTextResponse().trim().length() > 0)){
						choice = new Choice(internationalizedChoice.getTextResponse(), internationalizedChoice.getLanguageCode());
					}
					break;
				case VOICE_PROMPT :
					if ((internationalizedChoice.getVoicePrompt() != null) && (internationalizedChoice.getVoicePrompt().trim().length() > 0)){
						choice = new Choice(internationalizedChoice.getVoicePrompt(), internationalizedChoice.getLanguageCode());
					}
					break;
				case DESCRIPTION :
					if ((internationalizedChoice.getDescription() != null) && (internationalizedChoice.getDescription().trim().length() > 0)){
						choice = new Choice(internationalizedChoice.getDescription(), internationalizedChoice.getLanguageCode());
					}
					break;
			}
		}
		return choice;
	}

	/**
	 * If there are no other fields for other existing languages, use the default values in the underlying fields. textResponse, voicePrompt, description. The default response
	 * needs to be versus available languages to ensure that there is an available fall back.
	 *
	 * @param translations
	 * @param field
	 * @param useDefault
	 * @param fallbackLanguage
	 * @param availableLanguages
	 */
	private void addDefaultTranslationForField(final Map<String, String> translations, final Field field, final boolean useDefault, final String fallbackLanguage,
		final Set<String> availableLanguages){
		// If there were no internationalized values for the field, assign the default
		if (useDefault){

			String translation = "";
			String translationLanguageCode = null;
			switch (field){
				case TEXT_RESPONSE :
					translation = getTextResponse();
					translationLanguageCode = getTextResponseLanguageCode();
					break;
				case VOICE_PROMPT :
					translation = getVoicePrompt();
					translationLanguageCode = getVoicePromptLanguageCode();
					break;
				case DESCRIPTION :
					translation = getDescription();
					translationLanguageCode = getDescriptionLanguageCode();
					break;

			}

			String languageCode = fallbackLanguage;

			// The field's own language code is used only if it is among availableLanguages;
			// otherwise the fallback is used. Example: text code "fr", available {"en","de"},
			// fallback "de" stores the default under "de". With availableLanguages null, the
			// fallback is always used.
			if ((availableLanguages != null) && (translationLanguageCode != null) && availableLanguages.contains(translationLanguageCode)){
				languageCode = translationLanguageCode;
			}
			translations.put(languageCode, translation);
		}
	}

	public String getTextResponse(){
		return textResponse;
	}

	public void setTextResponse(final String textResponse){
		this.textResponse = textResponse;
	}

	public String getVoicePrompt(){
		return voicePrompt;
	}

	public void setVoicePrompt(final String voicePrompt){
		this.voicePrompt = voicePrompt;
	}

	public int getDigit(){
		return digit;
	}

	public void setDigit(final int digit){
		this.digit = digit;
	}

	public Contribution getContribution(){
		return contribution;
	}

	public void setContribution(final Contribution contribution){
		this.contribution = contribution;
	}

	public Presentation getPresentation(){
		return presentation;
	}

	/**
	 * This only sets the back-reference and does not list the choice in the presentation.
	 * Presentation.addResponseChoice and removeResponseChoice keep both sides in step.
	 */
	public void setPresentation(final Presentation presentation){
		this.presentation = presentation;
	}

	public int getOrder(){
		return order;
	}

	public void setOrder(final int order){
		this.order = order;
	}

	public ResponseChoiceAction getAction(){
		return action;
	}

	public void setAction(final ResponseChoiceAction action){
		this.action = action;
	}

	public String getDescription(){
		return description;
	}

	public void setDescription(final String description){
		this.description = description;
	}

	public boolean isJoinConference(){
		return isJoinConference;
	}

	/**
	 * joinConference is unboxed, so it must not be null.
	 */
	public void setIsJoinConference(Boolean joinConference){
		this.isJoinConference = joinConference;
	}

	public Set<InternationalizedResponseChoice> getInternationalizedChoices(){
		// Returns the live set, so changes made by callers change this choice.
		return internationalizedChoices;
	}

	public void setInternationalizedChoices(final Set<InternationalizedResponseChoice> internationalizedChoices){
		// The given set is kept as is, not copied.
		this.internationalizedChoices = internationalizedChoices;
	}

	public String getVoicePromptLanguageCode(){
		return voicePromptLanguageCode;
	}

	public void setVoicePromptLanguageCode(final String voicePromptLanguageCode){
		this.voicePromptLanguageCode = voicePromptLanguageCode;
	}

	public String getTextResponseLanguageCode(){
		return textResponseLanguageCode;
	}

	public void setTextResponseLanguageCode(final String textResponseLanguageCode){
		this.textResponseLanguageCode = textResponseLanguageCode;
	}

	public String getDescriptionLanguageCode(){
		return descriptionLanguageCode;
	}

	public void setDescriptionLanguageCode(final String descriptionLanguageCode){
		this.descriptionLanguageCode = descriptionLanguageCode;
	}

	/**
	 * @return the recordingPhrase
	 */
	public String getRecordingPhrase(){
		return recordingPhrase;
	}

	/**
	 * @param recordingPhrase
	 *            the recordingPhrase to set
	 */
	public void setRecordingPhrase(final String recordingPhrase){
		this.recordingPhrase = recordingPhrase;
	}

	/**
	 * @return the isRecordingInProgress
	 */
	public boolean isRecordingInProgress(){
		return isRecordingInProgress;
	}

	/**
	 * @param isRecordingInProgress
	 *            the isRecordingInProgress to set
	 */
	public void setRecordingInProgress(boolean isRecordingInProgress){
		this.isRecordingInProgress = isRecordingInProgress;
	}
}
