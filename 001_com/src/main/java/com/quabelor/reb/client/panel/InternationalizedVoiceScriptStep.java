/*
 * Groups the voice script steps for one org language and presentation, bound to XML by field.
 */
package com.quabelor.reb.client.panel;

import com.quabelor.reb.helper.AbstractModelWithUuid;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public class InternationalizedVoiceScriptStep extends AbstractModelWithUuid {
	
	private static final long serialVersionUID = 2355088446701528830L;

	private long orgLanguageId;
	private String languageCode;
	private List<VoiceScriptStep> voiceScriptSteps = new ArrayList<VoiceScriptStep>();

	private Long presentationId;
	
	/**
	 * JAXB needs a no-argument constructor to create instances when unmarshalling.
	 */
	public InternationalizedVoiceScriptStep(){

	}

	public Long getPresentationId() {
		return presentationId;
	}

	public void setPresentationId(Long presentationId) {
		this.presentationId = presentationId;
	}

	public long getOrgLanguageId() {
		return orgLanguageId;
	}

	public void setOrgLanguageId(long orgLanguageId) {
		this.orgLanguageId = orgLanguageId;
	}


	public String getLanguageCode() {
		return languageCode;
	}


	public void setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
	}


	/**
	 * Returns the live list, and the setter stores the caller's list as is, so changes made on
	 * either side show here.
	 */
	public List<VoiceScriptStep> getVoiceScriptSteps() {
		return voiceScriptSteps;
	}

	public void setVoiceScriptSteps(List<VoiceScriptStep> voiceScriptSteps) {
		this.voiceScriptSteps = voiceScriptSteps;
	}

	
	/**
	 * Swaps in a new ArrayList holding the same step objects, detaching this instance from
	 * whatever list was stored before; a null list makes the ArrayList constructor throw.
	 */
	public void cleanCollection(){
		this.voiceScriptSteps = new ArrayList<VoiceScriptStep>(voiceScriptSteps);
	}

}
