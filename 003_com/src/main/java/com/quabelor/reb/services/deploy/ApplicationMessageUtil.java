/*
 * Builds the content sent to a recipient: VoiceXML prompts and keypad menus for phone delivery,
 * and HTML or plain-text fragments for other channels. getNonConferencePropertyMap turns an
 * event's variables into a map with lowercase keys. For each translated property it picks the text
 * in the recipient's language, and for properties with a recording phrase it picks a recording or
 * text. convertToVoiceXMLObject reads that map, including its "lang_" and "xapppropphrase_"
 * entries, to build the prompt, and addResponseVoiceXML then appends the menu. Language choice
 * follows one order throughout: the person's preferred language, then the site's language, then
 * English, then whatever exists.
 */
package com.quabelor.reb.services.deploy;

import com.mitebex.apex.component.communication.CommodityField;
import com.mitebex.apex.component.device.engine.phone.PlayType;
import com.mitebex.apex.component.device.engine.phone.VoiceLanguages;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.resource.ResourceItem;
import com.mitebex.apex.model.resource.ResourceItemDetail;
import com.mitebex.apex.model.resource.ResourceSetType;
import com.mitebex.apex.services.node.ResourceService;
import com.mitebex.foundation.utility.FileUtilities;
import com.mitebex.foundation.utility.StringUtility;
import com.quabelor.reb.client.panel.Choice;
import com.quabelor.reb.client.panel.InternationalizedResponseChoice;
import com.quabelor.reb.client.panel.PlayPersonPropertyStep;
import com.quabelor.reb.client.panel.PlayPhraseStep;
import com.quabelor.reb.client.panel.PlayPropertyStep;
import com.quabelor.reb.client.panel.Presentation;
import com.quabelor.reb.client.panel.ResponseChoice;
import com.quabelor.reb.client.panel.VoiceScriptStep;
import com.quabelor.reb.client.properties.PropertyBaseType;
import com.quabelor.reb.client.properties.TextProperty;
import com.quabelor.reb.helper.ListUtil;
import com.quabelor.reb.helper.NullUtil;
import com.quabelor.reb.helper.xstream.voice.FormBlock;
import com.quabelor.reb.helper.xstream.voice.MenuChoice;
import com.quabelor.reb.helper.xstream.voice.SayAs;
import com.quabelor.reb.helper.xstream.voice.VoiceForm;
import com.quabelor.reb.helper.xstream.voice.VoiceMenu;
import com.quabelor.reb.helper.xstream.voice.VoicePrompt;
import com.quabelor.reb.helper.xstream.voice.VoiceXML;
import com.quabelor.reb.services.PresentationService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ApplicationMessageUtil {
	public static final int INVALID_RESPONSE_MAX_RETRY_TIMES = 3;

	public static final int MAX_BROWSER_SUBJECT_CHARACTERS = 50;

	public static final String MESSAGE_DELETE_ACTION = "Remove";

	public static final String QUABELOR_DELETE_ACTION = "QUABELOR_REMOVE";

	// Voice
	public static final int MAX_VOICE_RESPONSE_RETRY = 3;

	public static final String VOICE_KEY_TO_REPEAT = "9";

	public static final String VOICE_KEY_TO_DELETE = "1";

	public static final String VOICE_KEY_NO_DTMF = "[NO_DTMF]";

	public static final String VOICE_KEY_NO_STOP_TONE = "[NO_STOP_TONE]";

	public static final String VOICE_REPEAT_ACTION = "Repeat";

	// For voice
	public static final String VOICE_MESSAGE_KEY_NOT_VALID = "NotValidResponse";

	public static final String VOICE_MESSAGE_PROCESSED = "YourResponseHasBeenProcessed";

	public static final String VOICE_MESSAGE_REMOVED = "MessageRemoved";

	public static final String VOICE_MESSAGE_NO_DEVICE_CONTENT = "Unable to play alert. No device content was created for alert";

	public static final String VOICE_MESSAGE_NODTMF = "NoDTMF";

	public static final String VOICE_MESSAGE_NOT_ASSOCIATED = "YourParticipationIsNoLongerRequired";

	public static final String VOICE_ERROR_TIME_OUT = "USER_RESPONSE_TIMEOUT";

	// Recordings for prompts and choices
	public static final String[] VOICE_MESSAGE_PRESS_TO_DELETE = { "ToRemove", "Press1" };

	public static final String[] VOICE_MESSAGE_PRESS_TO_REPEAT = { "ToRepeat", "Press9" };

	public static final String RESPONSE_MAPPING_AUDIT_MESSAGE = "Response [%s] has been mapped to [%s] with action [%s]";

	public static final String RESPONSE_MAPPING_AUDIT_DATA_PREFIX = "RESPONSE_MAPPING_AUDIT_DATA:";

	public static final String RESPONSE_MAPPING_AUDIT_DATA_DELIMITER = "<,,>";

	/**
	 * Expands to the prefix, the first value, the delimiter and the second value; for example,
	 * arguments "a" and "b" give "RESPONSE_MAPPING_AUDIT_DATA:a<,,>b".
	 */
	public static final String RESPONSE_MAPPING_AUDIT_DATA = "RESPONSE_MAPPING_AUDIT_DATA:%s<,,>%s";

	public static final String RESPONSE_MAPPING_AUDIT_DATA2 = "RESPONSE_MAPPING_AUDIT_DATA:%s<,,>%s<,,>%s";

	public static final String MOBILE_MESSAGE_NO_DEVICE_CONTENT = "You have a new notification.";

	/**
	 * Chunk length used by splitInChunks.
	 */
	private static final int MAX_FIELD_VALUE_SIZE = 2000;

	/**
	 * Matches "${name}" and captures name as group 1; the match is non-greedy, so "${a}${b}"
	 * yields two tokens, "a" and "b", not one.
	 */
	public static final String PROPERTY_TOKEN_PATTERN = "\\$\\{(.+?)\\}";

	/**
	 * Captures everything between "<" and ">" after an optional "/", so "<p>" and "</p>" both
	 * capture "p", while "<p class='x'>" captures "p class='x'".
	 */
	private static final String HTML_TAG_TOKEN_PATTERN = "\\</?(.+?)\\>";

	private static final String ALL_HTML_TAG_PATTERN = "\\<[^>]*>";

	private static final String ENGLISH = "en";

	private static final Logger logger = Logger.getLogger(ApplicationMessageUtil.class);

	/**
	 * Each entry is {prompt phrases, {DTMF key}, {next action}}, the layout that
	 * addResponseVoiceXML unpacks as s[0], s[1][0] and s[2][0].
	 */
	private static final List<String[][]> DEFAULT_VOICE_RESPONSE = new ArrayList<String[][]>();

	/**
	 * Same layout as DEFAULT_VOICE_RESPONSE; these entries are appended to every menu, whether or
	 * not response choices were offered.
	 */
	private static final List<String[][]> SHARED_VOICE_RESPONSE = new ArrayList<String[][]>();

	/**
	 * Keyed by lowercase tag name; the value is the text that replaces the tag when HTML is
	 * converted to plain text, a newline for block elements and a space for inline ones.
	 */
	private static final Map<String, String> HTML_TAG_REPLACEMENTS = new HashMap<String, String>();

	static {
		DEFAULT_VOICE_RESPONSE.add(new String[][] { VOICE_MESSAGE_PRESS_TO_DELETE, { VOICE_KEY_TO_DELETE }, { MESSAGE_DELETE_ACTION } });
		SHARED_VOICE_RESPONSE.add(new String[][] { VOICE_MESSAGE_PRESS_TO_REPEAT, { VOICE_KEY_TO_REPEAT }, { VOICE_REPEAT_ACTION } });
		// Only tags whose captured text equals a key exactly are replaced here; a tag with
		// attributes or a self-closing form such as "br/" has no key and is simply stripped later.
		HTML_TAG_REPLACEMENTS.put("br", "\n");
		HTML_TAG_REPLACEMENTS.put("col", " ");
		HTML_TAG_REPLACEMENTS.put("colgroup", " ");
		HTML_TAG_REPLACEMENTS.put("div", "\n");
		HTML_TAG_REPLACEMENTS.put("form", "\n");
		HTML_TAG_REPLACEMENTS.put("frame", "\n");
		HTML_TAG_REPLACEMENTS.put("frameset", "\n");
		HTML_TAG_REPLACEMENTS.put("head", "\n");
		HTML_TAG_REPLACEMENTS.put("hr", "\n");
		HTML_TAG_REPLACEMENTS.put("iframe", "\n");
		HTML_TAG_REPLACEMENTS.put("img", " ");
		HTML_TAG_REPLACEMENTS.put("input", " ");
		HTML_TAG_REPLACEMENTS.put("li", "\n");
		HTML_TAG_REPLACEMENTS.put("ol", "\n");
		HTML_TAG_REPLACEMENTS.put("optgroup", "\n");
		HTML_TAG_REPLACEMENTS.put("option", "\n");
		HTML_TAG_REPLACEMENTS.put("p", "\n");
		HTML_TAG_REPLACEMENTS.put("select", "\n");
		HTML_TAG_REPLACEMENTS.put("span", " ");
		HTML_TAG_REPLACEMENTS.put("table", "\n");
		HTML_TAG_REPLACEMENTS.put("tbody", "\n");
		HTML_TAG_REPLACEMENTS.put("td", " ");
		HTML_TAG_REPLACEMENTS.put("textarea", "\n");
		HTML_TAG_REPLACEMENTS.put("tfoot", "\n");
		HTML_TAG_REPLACEMENTS.put("th", " ");
		HTML_TAG_REPLACEMENTS.put("thead", " ");
		HTML_TAG_REPLACEMENTS.put("tr", "\n");
		HTML_TAG_REPLACEMENTS.put("title", "\n");
		HTML_TAG_REPLACEMENTS.put("ul", "\n");
	}

	private ApplicationMessageUtil() {
		// Not instantiable.
	}

	/**
	 * Builds one form whose single prompt holds one SayAs phrase per step, in step order; a null
	 * or empty step list returns an empty VoiceXML. Property lookups use the lowercased property
	 * name, the key form that getNonConferencePropertyMap writes.
	 */
	public static VoiceXML convertToVoiceXMLObject(List<VoiceScriptStep> voiceStepList, Map<String, String> propertyValueMap) {

		VoiceXML voiceXML = new VoiceXML();

		if (voiceStepList == null || voiceStepList.isEmpty() == true) {
			return voiceXML;
		}

		VoicePrompt prompt = new VoicePrompt();

		for (VoiceScriptStep voiceStep : voiceStepList) {

			// Stays null, meaning no explicit language, for every step except text properties.
			String lang = null;
			String playType = voiceStep.getPlayType().name();
			String message;
			switch (voiceStep.getVoiceScriptStepType()) {
				case PLAY_PROPERTY:
					// Without a property map every property step is spoken as an empty phrase
					// rather than failing.
					if ((propertyValueMap == null) || propertyValueMap.isEmpty()) {
						message = "";
					} else {
						PlayPropertyStep propertyStep = (PlayPropertyStep) voiceStep;
						String key = propertyStep.getProperty().getName().toLowerCase();
						message = propertyValueMap.get(key);

						if (propertyStep.getProperty() instanceof TextProperty) {
							boolean isPhraseFound = false;
							if (PlayType.PHRASE.equals(propertyStep.getPlayType())) {
								// When a recording phrase was selected for this property, its text
								// and its language replace the plain value; that language is
								// stored as a voice language name, so it is used as is.
								String attachedPhrase = propertyValueMap.get("xAppPropPhrase_".toLowerCase() + key);
								if (StringUtility.isEmptyString(attachedPhrase) == false) {
									lang = propertyValueMap.get("lang_" + "xAppPropPhrase_".toLowerCase()
											+ key);
									message = attachedPhrase;
									isPhraseFound = true;
								}
							}
							// Otherwise the language stored under "lang_"+key is a language code
							// and is converted to a voice language name, with English as the
							// default when it maps to nothing.
							if (isPhraseFound == false) {
								String languageCode = propertyValueMap.get("lang_" + key);
								lang = VoiceLanguages.getVoiceLanguageFromCode(languageCode);
								if (StringUtility.isEmptyString(lang)) {
									lang = "English";
								}
							}
						}

						if (PropertyBaseType.HIERARCHY == propertyStep.getProperty().getBaseType() && message != null) {
							// Hierarchy values are spoken with the level separator replaced, for
							// example "Region -> City" becomes "Region. . City".
							message = message.replaceAll(" -> ", ". . ");
						}
					}
					break;

				case PLAY_PERSON_PROPERTY:
					if ((propertyValueMap == null) || propertyValueMap.isEmpty()) {
						message = "";
					} else {
						PlayPersonPropertyStep propertyStep = (PlayPersonPropertyStep) voiceStep;
						String key = propertyStep.getPropertyName().toLowerCase();
						message = propertyValueMap.get(key);
					}
					break;

				case PLAY_PHRASE:
					PlayPhraseStep phraseStep = (PlayPhraseStep) voiceStep;
					message = phraseStep.getPhrase();
					break;

				default:
					// Any new step type must get its own case here, or building the script fails
					// for the whole list.
					throw new IllegalArgumentException("Encountered unknown VoiceScriptStepType: " + voiceStep.getVoiceScriptStepType());
			}

			// The map lookups above can return null, so the message is passed through
			// NullUtil.nullCleanString before it becomes a phrase.
			SayAs say = new SayAs(playType, NullUtil.nullCleanString(message), lang);
			prompt.addPhrase(say);
		}

		VoiceForm voiceForm = new VoiceForm();
		FormBlock formBlock = new FormBlock();
		formBlock.addVoicePrompt(prompt);
		voiceForm.addFormBlock(formBlock);
		voiceXML.addVoiceForm(voiceForm);
		return voiceXML;
	}

	/**
	 * With no recipient or choices this always yields the default menu: remove on key 1 and repeat
	 * on key 9, both spoken in English.
	 */
	public static VoiceXML addResponseVoiceXML(VoiceXML voiceXML, boolean isResponseRequired) {

		return addResponseVoiceXML(null, voiceXML, null, isResponseRequired, null);
	}

	/**
	 * Appends one menu to voiceXML and returns the same object; a null voiceXML is returned
	 * unchanged. All menu phrases go into one shared prompt, so the options are read out in the
	 * order they are added below.
	 */
	public static VoiceXML addResponseVoiceXML(Recipient recipient, VoiceXML voiceXML, List<ResponseChoice> responseChoices, boolean isResponseRequired, ResourceService resourceService) {
		if (voiceXML != null) {
			Person person = getPersonFromRecipient(recipient);
			String recipientVoiceLanguage = getRecipientVoiceLanguageWithFallback(person);

			VoiceMenu menu = new VoiceMenu();
			VoicePrompt prompt = new VoicePrompt();
			menu.setPrompt(prompt);

			// Each choice is announced as "ToRespondWith", then its own prompt, then
			// "Press<digit>"; pressing that digit leads to the choice's text response as the next
			// action. Choices with no text in any language are skipped.
			if (isResponseRequired && responseChoices != null && responseChoices.isEmpty() == false) {
				for (ResponseChoice rc : responseChoices) {
					Map<ResponseChoice.Field, Choice> choices = getResponseChoiceWithFallback(recipient, rc);
					if (choices != null && choices.size() > 0) {
						String[] recordingToUse = getResponseChoiceRecordingWithFallback(person, rc, resourceService);
						String selectedVoicePrompt = recordingToUse[0];
						String selectedVoiceLanguage = recordingToUse[1];
						// The recording helper returns {prompt, voice language, play type name},
						// so the choice's own prompt may be a recorded phrase or TTS text while
						// the surrounding phrases stay in the recipient's language.
						PlayType selectedVoicePromptPlayType = PlayType.valueOf(recordingToUse[2]);
						String textResponse = choices.get(ResponseChoice.Field.TEXT_RESPONSE).getValue();
						String[] voiceResponse = new String[] { "ToRespondWith", selectedVoicePrompt, "Press" + rc.getDigit() };
						PlayType[] playTypeArr = { PlayType.PHRASE, selectedVoicePromptPlayType, PlayType.PHRASE };
						String[] languageArr = { recipientVoiceLanguage, selectedVoiceLanguage, recipientVoiceLanguage};
						menu = populateVoiceMenuChoice(menu, voiceResponse, String.valueOf(rc.getDigit()), textResponse, languageArr, playTypeArr);
					}
				}
			} else {
				// Used when no response is needed or no choices exist: "ToRemove", "Press1" maps
				// key 1 to the remove action.
				for (String[][] s : DEFAULT_VOICE_RESPONSE) {
					menu = populateVoiceMenuChoice(menu, s[0], s[1][0], s[2][0], recipientVoiceLanguage);
				}
			}

			// The repeat option on key 9 is added last in every case, after the response or remove
			// options.
			for (String[][] s : SHARED_VOICE_RESPONSE) {
				menu = populateVoiceMenuChoice(menu, s[0], s[1][0], s[2][0], recipientVoiceLanguage);
			}
			voiceXML.addVoiceMenu(menu);
		}
		return voiceXML;
	}

	/**
	 * This method will replace all ${property_token} in the source.
	 * 
	 * @param source
	 *            : the source string for which the replacement will be performed.
	 * @param replacements
	 *            : the map which holds pairs of property_name-[property_value].
	 * 
	 * @return : the source string of which the token has been replaced.
	 */
	public static String propertyTokenReplacement(String source, Map<String, String> replacements) {
		return propertyTokenReplacement(source, replacements, false);
	}

	/**
	 * This method will replace all ${property_token} in the source.
	 * 
	 * @param source
	 *            : the source string for which the replacement will be performed.
	 * @param replacements
	 *            : the map which holds pairs of property_name-[property_value].
	 * @param escapeHtml
	 *            : whether the replacement values are HTML-escaped first
	 * @return : the source string of which the token has been replaced.
	 */
	public static String propertyTokenReplacement(String source, Map<String, String> replacements, boolean escapeHtml) {
		// Values are escaped into a new map, so the caller's map is left untouched; keys are not
		// escaped.
		if (escapeHtml) {
			replacements = escapeHtml(replacements);
		}

		String str = tokenReplacement(source, replacements, PROPERTY_TOKEN_PATTERN);
		// Any token still present after substitution, including one with no map entry or one that
		// came in through a substituted value, is removed; for example, "Hi ${name}${x}" with only
		// name=Al gives "Hi Al".
		return str.replaceAll(PROPERTY_TOKEN_PATTERN, "");
	}

	/**
	 * Prepare a plain text message by taking in an html message
	 */
	public static String preparePlainTextMessage(String htmlMessage) {
		// Tag names are lowercased before lookup, so "<BR>" and "</Br>" both become a newline.
		String plainText = tokenReplacement(htmlMessage, HTML_TAG_REPLACEMENTS, HTML_TAG_TOKEN_PATTERN);
		// Removes every tag left over, those with no replacement entry and those with attributes.
		plainText = plainText.replaceAll(ALL_HTML_TAG_PATTERN, "");
		// Entities are decoded only after all tags are stripped, so text such as "&lt;b&gt;" comes
		// out as a literal "<b>" and is not removed as a tag.
		plainText = StringEscapeUtils.unescapeHtml(plainText);
		// An empty result, which includes a null input, becomes a single space, so callers never
		// get an empty plain-text body.
		if (plainText.length() == 0) {
			plainText = " ";
		}
		return plainText;
	}

	public static String tokenReplacement(String source, Map<String, String> replacements, String patternStr) {
		return tokenReplacement(source, replacements, patternStr, false);
	}

	/**
	 * Copies the source, substituting each match of patternStr by the value for its group 1. The
	 * pattern must define a capturing group 1. Without case sensitivity the key is lowercased
	 * before lookup, so map keys must be lowercase. A null argument gives "".
	 */
	public static String tokenReplacement(String source, Map<String, String> replacements, String patternStr,
			boolean isCaseSensitive) {
		StringBuilder result = new StringBuilder();

		if (source == null || replacements == null || patternStr == null) {
			return result.toString();
		}

		Pattern pattern = Pattern.compile(patternStr);
		Matcher matcher = pattern.matcher(source);
		String replacement;
		String tokenToReplace;
		String tokenKey;

		int matchIndex = 0;
		while (matcher.find()) {
			tokenToReplace = matcher.group(0);

			tokenKey = matcher.group(1);
			replacement = replacements.get(isCaseSensitive ? tokenKey : tokenKey.toLowerCase());

			// Text between the previous match end and this match start is copied unchanged; a
			// token with no map entry is kept as it was written.
			result.append(source.substring(matchIndex, matcher.start()));
			result.append(replacement == null ? tokenToReplace : replacement);

			matchIndex = matcher.end();
		}

		// Appends the tail after the last match, or the whole source when nothing matched.
		result.append(source.substring(matchIndex, source.length()));
		return result.toString();
	}

	public static boolean isTokenExist(String token, List<String> templates) {
		// A null token or an empty template list gives false; otherwise this is a plain substring
		// search in each template, returning at the first hit.
		if (token == null || templates.isEmpty()) {
			return false;
		}

		for (String template : templates) {
			if (template.contains(token)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns one HTML list item whose link target is aliasStr and whose title and text are
	 * textResponse; for example, "Yes", "", "a1" gives "<li><a href='a1'
	 * title='Yes'>Yes</a></li>". A non-empty description is appended after " - ".
	 */
	public static String constructResponses(String textResponse, String description, String aliasStr) {

		StringBuffer responseChoicesHTMLContent = new StringBuffer();

		String escapedText = escapeHtmlText(textResponse);

		responseChoicesHTMLContent.append("<li><a href='").append(escapeHtmlText(aliasStr)).append("' title='");
		responseChoicesHTMLContent.append(escapedText).append("'>").append(escapedText).append("</a>");

		if (StringUtility.isEmptyString(description) == false) {
			responseChoicesHTMLContent.append(" - ").append(escapeHtmlText(description));
		}

		responseChoicesHTMLContent.append("</li>");

		return responseChoicesHTMLContent.toString();
	}

	/**
	 * Trims the input and cuts it into MAX_FIELD_VALUE_SIZE pieces. For example, 4500 characters
	 * give chunks of 2000, 2000 and 500. Because the loop is do-while, an empty or all-blank
	 * string still yields one empty chunk. joinChunks restores the trimmed string.
	 */
	public static List<String> splitInChunks(String strToSplitRaw) {
		NullUtil.assertNotNull(strToSplitRaw, "strToSplitRaw");

		String strToSplit = strToSplitRaw.trim();
		List<String> chunkList = new ArrayList<String>();

		int endIdx;
		int startIdx = 0;
		int strToSplitLength = strToSplit.length();

		do {
			endIdx = Math.min(startIdx + MAX_FIELD_VALUE_SIZE, strToSplitLength);

			String chunk = strToSplit.substring(startIdx, endIdx);
			chunkList.add(chunk);

			startIdx += MAX_FIELD_VALUE_SIZE;
		} while (startIdx < strToSplitLength);

		return chunkList;
	}

	public static String joinChunks(List<String> strListToJoin) {
		NullUtil.assertNotNull(strListToJoin, "strListToJoin");

		StringBuilder sb = new StringBuilder();

		for (String s : strListToJoin) {
			sb.append(s);
		}

		return sb.toString();
	}

	/**
	 * sanLocation and each path are concatenated with no separator added, so one of them must
	 * supply it. Failures are logged and the loop moves on to the next path, so nothing is thrown
	 * to the caller.
	 */
	public static void deleteDirectories(String sanLocation, List<String> directories) {
		for (String filepath : directories) {
			// Empty paths are skipped with a warning and no deletion is attempted.
			if (StringUtility.isEmptyString(filepath) == false) {
				File dir = new File(sanLocation + filepath);
				try {
					if (FileUtilities.delete(dir) == true) {
						logger.info("Successful deleting RE attachment directory: " + filepath);
					} else {
						logger.warn("Unable to delete RE attachment directory. It may not exist: " + filepath);
					}
				} catch (IOException e) {
					logger.error("Error in deleting RE attachment directory: " + filepath, e);
				} catch (SecurityException e) {
					logger.error("Error in deleting Re attachment directory: " + filepath, e);
				}
			} else {
				logger.warn("Unable to delete RE attachment directory because file storage location is not configured: " + filepath);
			}
		}
	}

	/**
	 * A null recipient gives an empty map, which callers treat as "no choice". A recipient that
	 * resolves to no person falls back to English for both language levels.
	 */
	public static Map<ResponseChoice.Field, Choice> getResponseChoiceWithFallback(Recipient recipient, ResponseChoice responseChoice) {
		if (recipient != null) {
			Person person = getPersonFromRecipient(recipient);
			if (person != null) {
				return getResponseChoiceWithFallback(person.getPreferredLanguageCode(), person.getSiteLanguageCode(), responseChoice);
			}

			return getResponseChoiceWithFallback(null, null, responseChoice);
		}
		return new HashMap<>();
	}

	public static Map<ResponseChoice.Field, Choice> getResponseChoiceWithFallback(String languageCode, String siteLanguageCode, ResponseChoice responseChoice) {
		Map<ResponseChoice.Field, Choice> choices = new HashMap<>();
		if (responseChoice != null) {
			// Blank codes become "en", so the choice lookup always gets two real codes to fall
			// back through.
			languageCode = StringUtils.isBlank(languageCode) ? ENGLISH : languageCode;
			siteLanguageCode = StringUtils.isBlank(siteLanguageCode) ? ENGLISH : siteLanguageCode;
			choices = responseChoice.getPreferedChoicesWithFallback(languageCode, siteLanguageCode);
		}
		return choices;
	}

	/**
	 * A person is returned as is and a device yields its owner; any other recipient, or null,
	 * gives null.
	 */
	public static Person getPersonFromRecipient(Recipient recipient) {
		Person person = null;
		if (recipient != null) {
			if (recipient.isPerson()) {
				person = (Person) recipient;
			} else if (recipient.isDevice()) {
				person = ((Device) recipient).getOwner();
			}
		}
		return person;
	}

	private static String escapeHtmlText(String value) {
		if (value == null) {
			return null;
		}
		// Quotes are also encoded as "&#39;" because constructResponses places values inside
		// single-quoted attributes.
		return StringEscapeUtils.escapeHtml(value).replace("'", "&#39;");
	}

	/**
	 * Returns a new map with each value escaped by StringEscapeUtils.escapeHtml; keys are copied
	 * unchanged.
	 */
	private static Map<String, String> escapeHtml(Map<String, String> replacements) {
		Map<String, String> escapedReplacements = new HashMap<>();
		for (String key : replacements.keySet()) {
			escapedReplacements.put(key, StringEscapeUtils.escapeHtml(replacements.get(key)));
		}
		return escapedReplacements;
	}

	/**
	 * Convenience form in which every phrase of the prompt is a recorded PHRASE in the same
	 * language.
	 */
	private static VoiceMenu populateVoiceMenuChoice(VoiceMenu voiceMenu, String[] prompt, String dtmf, String nextAction, String language) {

		PlayType[] promptPlayTypes = new PlayType[prompt.length];
		for (int i = 0; i < promptPlayTypes.length; i++) {
			promptPlayTypes[i] = PlayType.PHRASE;
		}
		String[] languages = new String[prompt.length];
		for (int i = 0; i < languages.length; i++) {
			languages[i] = language;
		}
		return populateVoiceMenuChoice(voiceMenu, prompt, dtmf, nextAction, languages, promptPlayTypes);
	}

	/**
	 * languages and promptPlayTypes are indexed in step with prompt, so both must be at least as
	 * long as it. Phrases are added to the menu's existing prompt and one MenuChoice links dtmf to
	 * nextAction; the same menu instance is returned.
	 */
	private static VoiceMenu populateVoiceMenuChoice(VoiceMenu voiceMenu, String[] prompt, String dtmf, String nextAction, String[] languages, PlayType[] promptPlayTypes) {

		for (int i = 0; i < prompt.length; i++) {
			String p = prompt[i];
			PlayType playType = promptPlayTypes[i];
			SayAs say = new SayAs(playType.name(), p, languages[i]);
			voiceMenu.getPrompt().addPhrase(say);
		}

		MenuChoice choice = new MenuChoice();
		choice.setDtmf(dtmf);
		choice.setNextAction(nextAction);
		voiceMenu.addMenuChoice(choice);

		return voiceMenu;
	}

	/**
	 * Converts the translation map's keys from language codes to voice language names, dropping
	 * empty texts and codes that map to no voice language, then applies the shared recording
	 * fallback. A null map counts as having no translations.
	 */
	public static String[] getTextPropertyRecordingWithFallback(Person person, String recordingPhrase,
			Map<String, String> textPropertyTranslationMap, ResourceService resourceService) {
		Map<String, String> filteredTranslationMap = new HashMap<>();
		if (textPropertyTranslationMap != null) {
			Set<String> languages = textPropertyTranslationMap.keySet();
			for (String language : languages) {
				String textLanguage = VoiceLanguages.getVoiceLanguageFromCode(language);
				String textTranslation = textPropertyTranslationMap.get(language);
				if (StringUtility.isEmptyString(textTranslation) == false && StringUtility.isEmptyString(textLanguage) == false) {
					filteredTranslationMap.put(textLanguage, textTranslation);
				}
			}
		}

		return getRecordingWithFallback(person, recordingPhrase, filteredTranslationMap, resourceService);
	}

	/**
	 * Falls back to the choice's own voice prompt as TTS when the shared lookup finds nothing. Its
	 * language comes from the choice's voice prompt language code, or English when that code maps
	 * to nothing.
	 */
	private static String[] getResponseChoiceRecordingWithFallback(Person person, ResponseChoice rc, ResourceService resourceService) {

		Map<String, String> voicePromptTranslationMap = new HashMap<>();
		// Keys of this map are voice language names, the same form the recording languages and
		// person languages take in getRecordingWithFallback.
		for (InternationalizedResponseChoice translation : rc.getInternationalizedChoices()) {
			String voicePromptTranslation = translation.getVoicePrompt();
			String voicePromptLanguage = VoiceLanguages.getVoiceLanguageFromCode(translation.getLanguageCode());
			if (StringUtility.isEmptyString(voicePromptTranslation) == false && StringUtility.isEmptyString(voicePromptLanguage) == false) {
				voicePromptTranslationMap.put(voicePromptLanguage, voicePromptTranslation);
			}
		}

		String[] result = getRecordingWithFallback(person, rc.getRecordingPhrase(), voicePromptTranslationMap, resourceService);
		String selectedVoicePrompt = result[0];
		if (selectedVoicePrompt == null) {
			selectedVoicePrompt = rc.getVoicePrompt();
			String selectedVoiceLanguage = VoiceLanguages.getVoiceLanguageFromCode(rc.getVoicePromptLanguageCode());
			selectedVoiceLanguage = selectedVoiceLanguage != null ? selectedVoiceLanguage : "English";
			result[0] = selectedVoicePrompt;
			result[1] = selectedVoiceLanguage;
			result[2] = PlayType.TTS.name();
		}

		return result;
	}

	/**
	 * Returns {prompt, voice language, play type name}. When person or resourceService is null all
	 * three entries stay null. For each language level a recording in that language wins over a
	 * TTS translation. For example, with recordings only in English and a French translation, a
	 * French-speaking recipient gets the French text as TTS.
	 */
	private static String[] getRecordingWithFallback(Person person, String recordingPhrase, Map<String, String> textTranslationMap, ResourceService resourceService) {
		String[] recordingToUse = new String[3];
		String selectedVoicePrompt = null;
		String selectedVoiceLanguage = null;
		PlayType playType = PlayType.TTS;
		if (person != null && resourceService != null) {
			String recipientVoiceLanguage = VoiceLanguages.getVoiceLanguageFromCode(person.getPreferredLanguageCode());
			String siteVoiceLanguage = VoiceLanguages.getVoiceLanguageFromCode(person.getSiteLanguageCode());
			String defaultVoiceLanguage = "English";

			long orgId = person.getOrganization().getId();
			Set<String> voicePromptLanguageSet = textTranslationMap.keySet();
			Set<String> recordingLanguageSet = new HashSet<>();
			if (StringUtility.isEmptyString(recordingPhrase) == false) {
				// A phrase is counted as recorded in a language only if some item for it is not
				// deleted, has a value and belongs to a resource set type that names a voice
				// language.
				List<ResourceItemDetail> resourceDetails = resourceService.getResourceDetailsWithFallback(orgId, "applications",
						recordingPhrase);
				for (ResourceItemDetail detail : resourceDetails) {
					Set<ResourceItem> items = detail.getItems();
					for (ResourceItem item : items) {
						if (item.getVersion() > ResourceItem.VERSION_ITEM_DELETED && item.getValue().getValue() != null) {
							ResourceSetType type = ResourceSetType.valueOf(item.getResourceSet().getType());
							if (type.getVoiceLanguage() != null) {
								recordingLanguageSet.add(type.getVoiceLanguage());
							}
						}
					}
				}
			}

			// First level: the recipient's preferred language.
			if (StringUtility.isEmptyString(recipientVoiceLanguage) == false) {
				if (recordingLanguageSet.contains(recipientVoiceLanguage)) {
					selectedVoicePrompt = recordingPhrase;
					selectedVoiceLanguage = recipientVoiceLanguage;
					playType = PlayType.PHRASE;

				} else if (voicePromptLanguageSet.contains(recipientVoiceLanguage)) {
					selectedVoicePrompt = textTranslationMap.get(recipientVoiceLanguage);
					selectedVoiceLanguage = recipientVoiceLanguage;
					playType = PlayType.TTS;
				}
			}

			// Second level, reached only when the first found nothing: the language of the
			// person's site.
			if (selectedVoicePrompt == null && StringUtility.isEmptyString(siteVoiceLanguage) == false) {
				if (recordingLanguageSet.contains(siteVoiceLanguage)) {
					selectedVoicePrompt = recordingPhrase;
					selectedVoiceLanguage = siteVoiceLanguage;
					playType = PlayType.PHRASE;

				} else if (voicePromptLanguageSet.contains(siteVoiceLanguage)) {
					selectedVoicePrompt = textTranslationMap.get(siteVoiceLanguage);
					selectedVoiceLanguage = siteVoiceLanguage;
					playType = PlayType.TTS;
				}
			}

			// Third level: English.
			if (selectedVoicePrompt == null) {
				if (recordingLanguageSet.contains(defaultVoiceLanguage)) {
					selectedVoicePrompt = recordingPhrase;
					selectedVoiceLanguage = defaultVoiceLanguage;
					playType = PlayType.PHRASE;

				} else if (voicePromptLanguageSet.contains(defaultVoiceLanguage)) {
					selectedVoicePrompt = textTranslationMap.get(defaultVoiceLanguage);
					selectedVoiceLanguage = defaultVoiceLanguage;
					playType = PlayType.TTS;
				}
			}

			// Last resort: any recorded language, else any translation. Both sets are hash-based,
			// so which language is picked among several is unspecified.
			if (selectedVoicePrompt == null) {
				if (recordingLanguageSet.isEmpty() == false) {
					selectedVoicePrompt = recordingPhrase;
					selectedVoiceLanguage = recordingLanguageSet.iterator().next();
					playType = PlayType.PHRASE;

				} else if (voicePromptLanguageSet.isEmpty() == false) {
					selectedVoiceLanguage = voicePromptLanguageSet.iterator().next();
					selectedVoicePrompt = textTranslationMap.get(selectedVoiceLanguage);
					playType = PlayType.TTS;
				}
			}

			recordingToUse[0] = selectedVoicePrompt;
			recordingToUse[1] = selectedVoiceLanguage;
			recordingToUse[2] = playType.name();
		}
		return recordingToUse;
	}

	// look for voice language, if exists, return (recipient.getLanguage, otherwise, site.getLanguage)
	private static String getRecipientVoiceLanguageWithFallback(Person person) {
		// English is also the result when person is null or neither code maps to a voice language.
		String result = "English";
		if (person != null) {
			String recipientVoiceLanguage = VoiceLanguages.getVoiceLanguageFromCode(person.getPreferredLanguageCode());
			String siteVoiceLanguage = VoiceLanguages.getVoiceLanguageFromCode(person.getSiteLanguageCode());
			if (recipientVoiceLanguage != null) {
				result = recipientVoiceLanguage;
			} else if (siteVoiceLanguage != null) {
				result = siteVoiceLanguage;
			}
		}
		return result;
	}

	/**
	 * Returns a map whose keys are lowercase. It holds the person's first and last names,
	 * "xAppProp_" values under the name after the prefix, the text in the recipient's language for
	 * each translated property, and "lang_" entries giving the language of each chosen text.
	 */
	public static Map<String, String> getNonConferencePropertyMap(Event event, Recipient recipient, ResourceService resourceService) {
		Map<String, String> propsMap = new HashMap<>();

		Person person = getPersonFromRecipient(recipient);
		if (person != null) {
			propsMap.put("person.firstName".toLowerCase(), person.getFirstName());
			propsMap.put("person.lastName".toLowerCase(), person.getLastName());
		}
		Iterator<CommodityField> fieldsItr = event.getVariables();
		LinkedHashMap<String, Map<String, String>> textPropertyTranslations = new LinkedHashMap<>();
		LinkedHashMap<String, String> textPropertyRecordingPhraseMap = new LinkedHashMap<>();
		String fieldName;
		String propertyName;
		String recordingPhrase;

		while (fieldsItr != null && fieldsItr.hasNext()) {
			CommodityField field = fieldsItr.next();
			// Fields without a name or values are ignored; for every other field only the first
			// value is used.
			if (field.getName() == null || field.getValues() == null) {
				continue;
			}
			fieldName = field.getName().toLowerCase();
			// Names look like "xAppProp_Lang_<property>#<language>"; they are grouped per property
			// in encounter order.
			if (fieldName.startsWith("xAppProp_Lang_".toLowerCase())) {
				collectLanguageTokens(textPropertyTranslations, fieldName.substring("xAppProp_Lang_".length()), ListUtil.getStringValueInList(field.getValues(), 0));
			}

			if (fieldName.startsWith("xAppPropPhrase_".toLowerCase())) {
				propertyName = fieldName.substring("xAppPropPhrase_".length());
				recordingPhrase = ListUtil.getStringValueInList(field.getValues(), 0);
				textPropertyRecordingPhraseMap.put(propertyName, recordingPhrase);
			} else if (fieldName.startsWith("xAppProp_".toLowerCase())) {
				propsMap.put(fieldName.substring("xAppProp_".length()), ListUtil.getStringValueInList(field.getValues(), 0));
			}
		}

		for (Entry<String, Map<String, String>> translation : textPropertyTranslations.entrySet()) {
			// The chosen text replaces any plain value stored above for the same property, and its
			// language code goes under "lang_"+property.
			String[] textResults = getValueInRecipientLanguage(translation.getValue(), person);
			String propertyValue = textResults[0];
			String languageCode = textResults[1];
			propertyName = translation.getKey();
			propsMap.put(propertyName, propertyValue);
			propsMap.put("lang_" + propertyName, languageCode);
		}

		String recordingPropertyName;
		Set<Entry<String, String>> propertyRecordingEntrySet = textPropertyRecordingPhraseMap.entrySet();
		for (Entry<String, String> propertyRecording : propertyRecordingEntrySet) {
			recordingPropertyName = propertyRecording.getKey();
			recordingPhrase = propertyRecording.getValue();
			// May be null when a property has a recording phrase but no translations, which the
			// recording helper treats as an empty map.
			Map<String, String> textTranslations = textPropertyTranslations.get(recordingPropertyName);
			String[] voiceResults = getTextPropertyRecordingWithFallback(person, recordingPhrase, textTranslations, resourceService);
			if (voiceResults != null && voiceResults.length > 0) {
				String selectedText = voiceResults[0];
				String selectedLanguage = voiceResults[1];
				fieldName = ("xAppPropPhrase_" + recordingPropertyName).toLowerCase();
				// Stores the selected recording phrase or text with its voice language;
				// convertToVoiceXMLObject reads these two keys for PHRASE steps.
				propsMap.put(fieldName, selectedText);
				propsMap.put("lang_" + fieldName, selectedLanguage);
			}
		}
		return propsMap;
	}

	/**
	 * Splits at the last "#", so "title#fr" gives property "title" and language "fr". A key with
	 * no "#", or one that begins with it, is filed under an empty property name and an empty
	 * language.
	 */
	private static void collectLanguageTokens(LinkedHashMap<String, Map<String, String>> propertyTranslations, String tokenKey, String translation) {
		String propertyName = "";
		String language = "";

		int idx = tokenKey.lastIndexOf("#");

		if (idx > 0) {
			propertyName = tokenKey.substring(0, idx);
			language = tokenKey.substring(idx + 1);
		}

		Map<String, String> translations = propertyTranslations.get(propertyName);
		if (translations == null) {
			translations = new HashMap<>();
			propertyTranslations.put(propertyName, translations);
		}

		translations.put(language, translation);
	}

	/**
	 * Returns {text, language code}. The codes tried in order are the person's preferred language,
	 * the current site's language, "en", then the first non-empty entry in the map's iteration
	 * order. With no match the text is "" and the code is "en".
	 */
	private static String[] getValueInRecipientLanguage(Map<String, String> translations, Person person) {
		String translation = null;
		String languageCode = null;

		if (person != null) {
			// Map keys come from lowercased field names, so the person's codes are lowercased too
			// in order to match.
			languageCode = person.getPreferredLanguage().getCode().toLowerCase();
			translation = translations.get(languageCode);

			if (translation == null || translation.isEmpty()) {
				languageCode = person.getCurrentSite().getLanguage().getCode().toLowerCase();
				translation = translations.get(languageCode);
			}
		}

		if (translation == null || translation.isEmpty()) {
			languageCode = ENGLISH;
			translation = translations.get(languageCode);
		}

		if (translation == null || translation.isEmpty()) {
			for (Entry<String, String> entry : translations.entrySet()) {
				String value = entry.getValue();
				if (value != null && value.isEmpty() == false) {
					languageCode = entry.getKey();
					translation = value;
					break;
				}
			}
		}

		String[] result = new String[] { translation != null ? translation : "", languageCode };

		return result;
	}

	/**
	 * When presentation is null or the map is empty, the same map instance is returned, not a
	 * copy. Otherwise a new map holds each value under its property's UUID, and names with no UUID
	 * keep their own key.
	 */
	public static Map<String, String> convertPropertyMapToUuid(Event event, Map<String, String> propsMap, PresentationService presentationService, Presentation presentation) {
		Map<String, String> propsMapWithUUIDs = propsMap;

		if (presentation != null && propsMap.isEmpty() == false) {
			propsMapWithUUIDs = new HashMap<String, String>();

			// put fields whose name can be mapped to UUIDs
			Map<String, String> uuidNameMap = presentationService.getPropertySectionItemUUIDsFromPropertyNames(presentation.getId(), propsMap.keySet());
			for (Entry<String, String> entry : uuidNameMap.entrySet()) {
				// The service's map goes from UUID to property name, so the value is looked up by
				// the entry's value, the name.
				propsMapWithUUIDs.put(entry.getKey(), propsMap.get(entry.getValue()));
			}

			// put fields whose name cannot be mapped to UUIDs
			for (Entry<String, String> entry : propsMap.entrySet()) {
				if (uuidNameMap.containsValue(entry.getKey()) == false) {
					propsMapWithUUIDs.put(entry.getKey(), entry.getValue());
				}
			}
		}
		return propsMapWithUUIDs;
	}
}
