package com.quabelor.reb.client.panel;

import com.quabelor.reb.helper.AbstractModelWithId;
import com.quabelor.reb.helper.NullUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Canonical internal presentation representation
 */
public class Presentation
	extends AbstractModelWithId {

	private static final long serialVersionUID = -2796940276226058949L;

	private String emailSubject;
	private String email;
	private String sms;
	private List<VoiceScriptStep> voiceScriptSteps;
	private List<ResponseChoice> responseChoices;

	public Presentation(){
		emailSubject = "";
		email = "";
		sms = "";
		voiceScriptSteps = new ArrayList<>();
		responseChoices = new ArrayList<>();
	}

	private static final int MAX_LENGTH_VARCHAR2 = 2000;

	/**
	 * The maximum string length for an email subject.
	 */
	private static final int MAX_LENGTH_EMAIL_SUBJECT = MAX_LENGTH_VARCHAR2;

	/**
	 * The maximum length of an SMS message.
	 */
	private static final int MAX_LENGTH_SMS = MAX_LENGTH_VARCHAR2;

	/**
	 * Return a new string based on the current string, but with a maximum length applied.
	 *
	 * @param message
	 *            the message for which a maximum length restriction is to be applied to.
	 * @param maxLength
	 *            the maximum length; a longer message is cut to its first maxLength - 1 characters.
	 * @return a string that has restricted length in comparison to the original.
	 */
	private static String enforceStringLength(String message, final int maxLength){
		// The message must already be non-null; both callers clean it first.
		if (message.length() > maxLength){
			// Keeps maxLength - 1 characters: with the 2000 limit, a 2001-character subject
			// becomes 1999 characters, while a 2000-character one is kept whole.
			message = message.substring(0, maxLength - 1);
		}
		return message;
	}

	public boolean hasEmailContent(){
		// Both subject and body must hold non-whitespace text; either one alone is not enough.
		return hasEmailSubject() && hasEmailMessage();
	}

	public boolean hasEmailSubject(){
		return !getEmailSubject().trim().isEmpty();
	}

	public boolean hasEmailMessage(){
		return !getEmail().trim().isEmpty();
	}

	public String getEmail(){
		return NullUtil.nullCleanString(email);
	}

	public void setEmail(final String email){
		this.email = NullUtil.nullCleanString(email);
	}

	public String getEmailSubject(){
		return NullUtil.nullCleanString(emailSubject);
	}

	public void setEmailSubject(final String emailSubject){
		final String notNullEmailSubject = NullUtil.nullCleanString(emailSubject);
		this.emailSubject = enforceStringLength(notNullEmailSubject, MAX_LENGTH_EMAIL_SUBJECT);
	}

	public boolean hasSmsContent(){
		return !getSms().trim().isEmpty();
	}

	public String getSms(){
		return NullUtil.nullCleanString(sms);
	}

	public void setSms(final String sms){
		final String notNullSms = NullUtil.nullCleanString(sms);
		this.sms = enforceStringLength(notNullSms, MAX_LENGTH_SMS);
	}

	public boolean hasVoiceScriptSteps(){
		return !getVoiceScriptSteps().isEmpty();
	}

	public List<VoiceScriptStep> getVoiceScriptSteps(){
		// This is a copy, so edits to it do not reach this presentation;
		// getVoiceScriptStepsForUpdate gives the live list.
		return new ArrayList<>(voiceScriptSteps);
	}

	public void setVoiceScriptSteps(final List<VoiceScriptStep> voiceScriptSteps){
		NullUtil.assertNotNull(voiceScriptSteps, "voiceScriptSteps");
		// Copied, so later changes to the caller's list do not show up here.
		this.voiceScriptSteps = new ArrayList<>(voiceScriptSteps);
	}

	public List<VoiceScriptStep> getVoiceScriptStepsForUpdate(){
		return voiceScriptSteps;
	}

	public List<ResponseChoice> getResponseChoices(){
		return new ArrayList<>(responseChoices);
	}

	public void setResponseChoices(final List<ResponseChoice> responseChoices){
		// Unlike the voice steps, the caller's list is kept itself, not copied or null-checked, so
		// later changes by the caller show up here.
		this.responseChoices = responseChoices;
	}

	public List<ResponseChoice> getResponseChoicesForUpdate(){
		return responseChoices;
	}

	/**
	 * Add a response choice to this presentation.
	 *
	 * @param position
	 *            the position for this response choice, note this must be greater than or equal to 0 and no more than the current number of responses. In the event of a position
	 *            that is outside of the range it will be added to the end of the list of response choices for this presentation.
	 * @param responseChoice
	 *            the response choice to be added to this presentation
	 */
	public void addResponseChoice(final int position, final ResponseChoice responseChoice){
		// Any position outside 0..size appends: with 3 choices, -1 or 5 both insert at index 3.
		final boolean positionIllegal = ((position < 0) || (position > responseChoices.size()));
		final int adjustedPostion = positionIllegal ? responseChoices.size() : position;
		// Links the choice back to this presentation as well as listing it.
		responseChoice.setPresentation(this);
		responseChoices.add(adjustedPostion, responseChoice);
	}

	/**
	 * Remove a response choice from this presentation.
	 *
	 * @param responseChoice
	 *            the response choice to be removed from this presentation.
	 */
	public void removeResponseChoice(final ResponseChoice responseChoice){
		responseChoice.setPresentation(null);
		// remove matches by equals and drops only the first match; the back-reference is cleared
		// even when the choice was not listed.
		responseChoices.remove(responseChoice);
	}

	/** Clean response choices and replace the internal lists with copies */
	public void cleanCollections(){
		if (responseChoices != null){
			// Each choice copies its own set before the list itself is replaced.
			for (ResponseChoice rc : responseChoices){
				rc.cleanCollections();

			}
			// Replace the list with a new copy
			responseChoices = new ArrayList<>(responseChoices);
		}
		if (voiceScriptSteps != null){
			// Replace the list with a new copy
			voiceScriptSteps = new ArrayList<>(voiceScriptSteps);
		}
	}
}
