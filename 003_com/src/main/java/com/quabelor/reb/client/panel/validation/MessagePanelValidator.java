/*
 * Validates a message panel: its name and description lengths, and rules that link settings inside
 * the HANDLING_OPTIONS section. The cross-setting rules first find that section with
 * getHandlingSection, then fetch items by property-name prefix with getItemByName, then ask
 * isOptionVisible which voicemail options are shown. If there is no handling section, each of
 * these rules returns an empty result. Every cross-setting error is reported under the
 * "panelDescriptionId" context.
 */
package com.quabelor.reb.client.panel.validation;

import com.mitebex.apex.services.node.VoiceMailOptions;
import com.quabelor.reb.client.deploy.DeviceFilter;
import com.quabelor.reb.client.panel.MessagePanel;
import com.quabelor.reb.client.panel.PanelSection;
import com.quabelor.reb.client.panel.PanelSectionItem;
import com.quabelor.reb.client.panel.PanelSectionType;
import com.quabelor.reb.client.properties.ListPossibleValue;
import com.quabelor.reb.client.properties.ListTextProperty;
import com.quabelor.reb.client.properties.PropertyBaseType;
import com.quabelor.reb.client.validation.ValidationHelper;
import com.quabelor.reb.client.validation.ValidationResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MessagePanelValidator implements Serializable {
	
	/**
	 * Matches a whole string of one or more ASCII digits, so "-5" and "1.5" fail.
	 */
	private static String DIGITS_EXP = "[0-9]+";
	
	/**
	 * The name is required and capped at 100 characters; the two errors are exclusive, so an empty
	 * name never also reports length.
	 */
	public ValidationResult validateName(MessagePanel application){
		String name = application.getName();
		
		ValidationResult result = new ValidationResult("panelNameId");
		if(ValidationHelper.isEmpty(name)){
			result.addErrorMessage("isRequiredField");
		}else if(ValidationHelper.isExceedMaxChars(name, 100)){
			List<String> args = new ArrayList<String>();
			args.add(String.valueOf(100));
			result.addErrorMessage("exceededMaxCharsLength", args);
		}
		
		return  result;
	}
	
	/**
	 * Only length is checked, so an empty description passes.
	 */
	public ValidationResult validateDescription(MessagePanel application){
		String description = application.getDescription();
		ValidationResult result = new ValidationResult("panelDescriptionId");
		if(ValidationHelper.isExceedMaxChars(description, 2000)){
			List<String> args = new ArrayList<String>();
			args.add(String.valueOf(2000));
			result.addErrorMessage("exceededMaxCharsLength", args);
		}
		
		return  result;
	}
	
	
	/**
	 * When any section is a conference bridge, the voicemail options may show only hang-up: an
	 * error is raised if callback, content or content-and-callback is visible, or if hang-up is
	 * hidden. Without a conference section the result stays empty.
	 */
	public ValidationResult validateHasConference(List<PanelSection> panelSections){
		ValidationResult result = new ValidationResult("panelDescriptionId");
		
		boolean hasConference = validateHasType(panelSections, PanelSectionType.CONFERENCE_BRIDGE);
		if(hasConference) {
			
			PanelSection handlingSection = getHandlingSection(panelSections);
			if(handlingSection== null) {
				return result;
			}
			
			//get panel section setting
			PanelSectionItem voiceMailOptionsItem = getItemByName(handlingSection, ":system:handling:voiceMailOptions");
			
			// Requires the handling section to hold a voiceMailOptions item whose property is a
			// ListTextProperty; getItemByName returns null when no item matches.
			ListTextProperty vmOptionsList = (ListTextProperty)voiceMailOptionsItem.getProperty();
			
			
			boolean callbackVisible = isOptionVisible(vmOptionsList, VoiceMailOptions.getEventValue(VoiceMailOptions.CALLBACK));
			boolean hangupVisible = isOptionVisible(vmOptionsList, VoiceMailOptions.getEventValue(VoiceMailOptions.HANG_UP));
			boolean contentAndCallbackVisible = isOptionVisible(vmOptionsList, VoiceMailOptions.getEventValue(VoiceMailOptions.CONTENT_AND_CALLBACK));
			boolean contentVisible = isOptionVisible(vmOptionsList, VoiceMailOptions.getEventValue(VoiceMailOptions.CONTENT));
			
			if(callbackVisible || 
					contentVisible ||
					contentAndCallbackVisible || 
					!hangupVisible){
				result.addErrorMessage("conferenceMustHaveDoNotLeaveMessageOption");
			}
		}
		
		
		return  result;
	}
	
	/**
	 * Stops at the first section whose type is the same enum constant; an empty list yields false.
	 */
	public boolean validateHasType(List<PanelSection> panelSections, PanelSectionType panelSectionType){
		
		//search for a match
		boolean hasType = false;
		for(PanelSection section : panelSections){
			if(section.getSectionType() == panelSectionType) {
				hasType = true;
				break;
			}	
		}
		
		return hasType;
	}
	
	/**
	 * When the require-password toggle is visible, at least one of callback or hang-up must be
	 * offered. For example, if both are hidden, the error is added.
	 */
	public ValidationResult validateRequirePasswordPossiblyOn(List<PanelSection> panelSections){
		ValidationResult result = new ValidationResult("panelDescriptionId");
		
		PanelSection handlingSection = getHandlingSection(panelSections);
		if(handlingSection== null) {
			return result;
		}
		//get panel section setting
		PanelSectionItem requirePasswordItem = getItemByName(handlingSection, ":system:handling:requireAuthentication");
		PanelSectionItem voiceMailOptionsItem = getItemByName(handlingSection, ":system:handling:voiceMailOptions");
		ListTextProperty vmOptionsList = (ListTextProperty)voiceMailOptionsItem.getProperty();
		
		boolean callbackVisible = isOptionVisible(vmOptionsList, VoiceMailOptions.getEventValue(VoiceMailOptions.CALLBACK));
		boolean hangupVisible = isOptionVisible(vmOptionsList, VoiceMailOptions.getEventValue(VoiceMailOptions.HANG_UP));
		// Requires a requireAuthentication item in the handling section, since its visibility is
		// read directly.
		if(requirePasswordItem.isVisible()) {
			
			if(!callbackVisible && !hangupVisible){
				result.addErrorMessage("passwordRequiredPossibilityRequiresUsageOfThisField");
			}
		}

		return  result;
	}
	
	/**
	 * Covers the case where password entry is forced on and hidden: then neither content option
	 * may be offered. The default value must be a non-null Boolean for the cast and unboxing.
	 */
	public ValidationResult validateRequirePasswordDefaultOn(List<PanelSection> panelSections){
		ValidationResult result = new ValidationResult("panelDescriptionId");
		
		PanelSection handlingSection = getHandlingSection(panelSections);
		if(handlingSection== null) {
			return result;
		}
		PanelSectionItem requirePasswordItem = getItemByName(handlingSection, ":system:handling:requireAuthentication");
		PanelSectionItem voiceMailOptionsItem = getItemByName(handlingSection, ":system:handling:voiceMailOptions");
		ListTextProperty vmOptionsList = (ListTextProperty)voiceMailOptionsItem.getProperty();
		
		boolean contentAndCallbackVisible = isOptionVisible(vmOptionsList, VoiceMailOptions.getEventValue(VoiceMailOptions.CONTENT_AND_CALLBACK));
		boolean contentVisible = isOptionVisible(vmOptionsList, VoiceMailOptions.getEventValue(VoiceMailOptions.CONTENT));
		
		//if the Require Password toggle setting is not visible BUT the default value is true
		//This evaluates if the toggle setting is hidden AND on
		if(!requirePasswordItem.isVisible() && (Boolean)requirePasswordItem.getProperty().getDefaultValue()){
			//if Content and Callback voicemail option visible

			if(contentAndCallbackVisible) {
				result.addErrorMessage("passwordRequiredPreventsUsageOfThisField");
			}	
			
			// The isError guard adds the message only once when both content options are visible.
			if(!result.isError() && 
					contentVisible) {
				result.addErrorMessage("passwordRequiredPreventsUsageOfThisField");
			}

		}

		return  result;
	}
	
	/**
	 * Matches by prefix, not equality, so a property named ":system:handling:voiceMailOptionsX"
	 * would also match. The first such item in list order wins, and null is returned when none
	 * match.
	 */
	private PanelSectionItem getItemByName(PanelSection section, String name){
		PanelSectionItem sectionItem = null;
		List<PanelSectionItem> items = section.getItems();
        for(PanelSectionItem item : items) {
        	
        	if(item.getProperty().getName().startsWith(name)){
        		sectionItem = item;
        		break;
        	}
        
        }
		
		return sectionItem;
	}
	
	
	/**
	 * Scans every possible value without stopping early, so if a value appears more than once, any
	 * visible copy makes the result true.
	 */
	private boolean isOptionVisible(ListTextProperty list, String optionValue) {
		boolean visible = false;
		List<ListPossibleValue> possibleValues = list.getPossibleValues();
		for(ListPossibleValue possibleValue : possibleValues) {
			String value = possibleValue.getValue();
			if (value.equals(optionValue) && possibleValue.isVisible()) {
				visible = true;
			}
		}
		return visible;
	}
	
	/**
	 * Returns the first HANDLING_OPTIONS section in list order, or null.
	 */
	private PanelSection getHandlingSection(List<PanelSection> panelSections) {
		 for (PanelSection section : panelSections) {
	        	
	        	if(section.getSectionType() == PanelSectionType.HANDLING_OPTIONS) {
	        		return section;
	        	}
		 }
	        
	        return null;
	}
	
	
	
	/**
	 * Every DURATION item with a default value must have an amount made of digits. For example,
	 * "30|x" gives "30" and passes, while "abc|x" fails. One error is added per failing item, so
	 * the same key can repeat.
	 */
	public ValidationResult validateHandlingSection(List<PanelSection> panelSections){
		
		ValidationResult result = new ValidationResult("panelDescriptionId");
		
		PanelSection handlingSection = getHandlingSection(panelSections);
		if(handlingSection== null) {
			return result;
		}
		
		List<PanelSectionItem> items = handlingSection.getItems();
        for(PanelSectionItem panelSectionItem : items) {
        	if(panelSectionItem.getProperty().getBaseType() == PropertyBaseType.DURATION) {
        		
        		String value = panelSectionItem.getProperty().getDefaultValueAsString();
        		if(value==null){
        			continue;
        		}
        		
        		// the amount is the part before the '|' separator
        		if(!isDigits(value.substring(0, value.indexOf("|")))) {
            		result.addErrorMessage("expirationMustBePositiveInteger");
        		}	
        	}
        	
        }

		return  result;
	}
	
    /**
     * Trims before matching, so " 12 " passes, while null or blank input returns false.
     */
    public static boolean isDigits(String str) {
		if(!isEmptyString(str)) {
			return str.trim().matches(DIGITS_EXP);
		}
        return false;
    }
    
    /**
     * True for null, "" and whitespace-only strings such as "  ".
     */
    public static boolean isEmptyString(String string) {
	    return string == null
	        || string.length() == 0
	        || string.trim().length() == 0;
    }
	
	/**
	 * Passes if any device is selected; otherwise at least one device must be visible.
	 */
	public ValidationResult validateDeviceFilter(DeviceFilter deviceFilter){
		ValidationResult result = new ValidationResult("panelDescriptionId");
		
		if(!deviceFilter.hasSelectedDevices()){
			
			if(!deviceFilter.hasVisibleDevices()){
				result.addErrorMessage("One Device Must be checked");
			}
		}
		
		return  result;
	}
}
