package com.mitebex.apex.component.hub;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.communication.messages.APXMLEventMessageType;
import com.mitebex.apex.component.hub.ape2.foundation.APMessage;
import com.mitebex.apex.component.hub.ape2.foundation.APXMLConstantsInterface;
import com.mitebex.apex.component.hub.ape2.foundation.APXMLException;
import com.mitebex.apex.services.apia.ServiceUtil;
import com.mitebex.foundation.component.variables.ListVariable;
import com.mitebex.foundation.component.variables.StringVariable;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * MessageTransformer transforms from APMessage to APXMLData and later back to
 * APMessage if necessary.
 */
public class MessageTransformer extends TelviRoObject implements APXMLConstantsInterface {
    /**
     * Element name for recipients.
     */
    private static final String ELEMENT_NAME_RECIPIENTS = "recipients";

    /**
     * Transform an APMessage (APE2 message) to an APXMLData (APX message)
     * object to be used to communicate to TelviRo Core.
     * 
     * @param legacy
     *            Legacy APMessage
     * @return APXMLData object for APXML transaction contents
     * @throws APXMLException
     */
    public APXMLData transform(APMessage legacy) throws APXMLException {
        // establish the XML transaction contents
        APXMLData result = new APXMLData();

        // The incident and method are set first, so an unsupported method fails before any event
        // ID is generated.
        transformIncident(legacy, result);
        transformMethod(legacy, result);

        // The event ID returned here keys every later variable, so the event must be added before
        // its data and recipients. This step throws when agent_client_id is absent or yields no
        // domain.
        String eventId = transformEvent(legacy, result);
        transformEventData(eventId, legacy, result);
        transformEventRecipients(eventId, legacy, result);

        return result;
    }

    /**
     * Transform APEAgent method and submethod to APMessageType enum.
     * 
     * @param legacy
     *            APMessage to be transformed
     * @param message
     *            APXMLData to be transformed into
     * @see com.mitebex.apex.component.communication.messages.APXMLEventMessageType
     * @throws APXMLException
     *             on transformation error
     */
    private void transformMethod(APMessage legacy, APXMLData message) throws APXMLException {
        // Add with submethod Action, Event, Record or empty maps to ADD. Deletes accept Del with
        // Action or empty, but Delete only with Record.
        if (legacy.isMessage("Add", "Action") || legacy.isMessage("Add", "Event")
            || legacy.isMessage("Add", "")
            || legacy.isMessage("Add", "Record")) {
            message.addMethod(APXMLEventMessageType.ADD);
        } else if (legacy.isMessage("Del", "Action") 
                || legacy.isMessage("Del", "")
                || legacy.isMessage("Delete", "Record")) {
            // an event ID selects an event delete, otherwise an incident ID is required
            if (legacy.hasDataTag("event_id")) { 
                message.addMethod(APXMLEventMessageType.DELETE_EVENT);
            } else if (legacy.hasDataTag("incident_id")) {
                message.addMethod(APXMLEventMessageType.DELETE_INCIDENT);
            } else {
                throw new APXMLException(logString(LogMessages.LEGACY_TRANSFORM_ERROR, new Object[] {"method"} ));
            }
        } else { // unable to locate a match for incoming method and subMethod
            // Any other method and submethod pair aborts the whole transform, and the partly
            // filled result is dropped with the exception.
            throw new APXMLException(logString(LogMessages.LEGACY_TRANSFORM_ERROR, new Object[] {"method"} ));
        }
    }

    /**
     * Transform APIAgent incident ID to APXMLData.
     * 
     * @param legacy
     *            APMessage to be transformed
     * @param message
     *            APXMLData to be transformed into
     */
    private void transformIncident(APMessage legacy, APXMLData message) {
        message.addIncident(legacy.getIncidentId());
    }

    /**
     * Transform APIAgent event ID to APXMLData and return a consistent ID for continued use by caller.
     * 
     * Checks if message is an APIA compliant one via the isAPIAMessage(APMessage) method and generates an Event ID
     * that matches the standard APIA format to be able to differentiate it from APMessage transformations in Core.
     * 
     * @param legacy
     *            APMessage to be transformed
     * @param message
     *            APXMLData to be transformed into
     */
    private String transformEvent(APMessage legacy, APXMLData message) throws APXMLException {
        // Starts empty, so an absent event_id, or one that is only whitespace once trimmed, falls
        // through to a generated ID.
        String result = "";
        if (legacy.hasDataTag("event_id")) {
            result = legacy.getDataTag("event_id").trim();
        }
        if (StringUtility.isEmptyString(result)) {
            if (isAPIAMessage(legacy)) {
                // A generated ID is the prefix plus the 36-character text of a random UUID. That
                // gives 9 + 36 = 45 characters here and 10 + 36 = 46 for the APHUB form.
                result = new StringBuilder("APIA-EID-").append(UUID.randomUUID().toString()).toString();
            } else {
                result = new StringBuilder("APHUB-EID-").append(UUID.randomUUID().toString()).toString();
            }
        }

        // This check runs after the ID is chosen, so a missing or domainless agent_client_id
        // throws even when event_id was supplied.
        if (legacy.hasDataTag("agent_client_id")) {
            String eventDomain = ServiceUtil.getDomainFromClientID(legacy.getDataTag("agent_client_id"));
            if (eventDomain.length() > 0) {
                message.addEvent(result, eventDomain);
            } else {
                // we always require an agent ID
                throw new APXMLException(logString(LogMessages.LEGACY_TRANSFORM_ERROR, new Object[] {"agent_client_id"}));
            }
        } else {
            // we always require an agent ID
            throw new APXMLException(logString(LogMessages.LEGACY_TRANSFORM_ERROR, new Object[] {"agent_client_id"}));
        }
        return result;
    }

    /**
     * Check to see if the client is APIA based or not and return a boolean stating true if APIA. This will be used to generate the
     * correct event ID.
     * 
     * @param legacy
     *            APMessage to be checked
     */
    private boolean isAPIAMessage(APMessage legacy) {
        return ServiceUtil.isServiceID(legacy.getDataTag("agent_client_id"));
    }

    /**
     * Transform APIAgent event data tags to APXMLData.
     * 
     * @param eventId
     *            ID of containing event
     * @param legacy
     *            APMessage to be transformed
     * @param message
     *            APXMLData to be transformed into
     */
    private void transformEventData(String eventId, APMessage legacy, APXMLData message) {
        // extract the tag <-> value pairs from the input request
        Hashtable<String, List<String>> data = legacy.getDataTags();
        // ID and addressing keys are dropped so they are not also sent as plain event variables.
        removeSpecialDataKeys(data);

        // iterate over the remaining key set
        for (String key : data.keySet()) {
            List<String> theVal = data.get(key);
            // A null or empty value list adds nothing. One value becomes a StringVariable, and
            // more become a ListVariable of element entries in list order.
            if (theVal != null && theVal.size() == 1) {
                message.addEventVariable(eventId, new StringVariable(key, theVal.get(0)));
            } else if (theVal != null && theVal.size() > 1) {
            	// multiple values become a list variable
            	ListVariable theListVals = new ListVariable(key);
            	for (String val : theVal){
            		theListVals.add("element", val);
            	}
                message.addEventVariable(eventId, theListVals);
            }
        }
    }
    
    /**
     * Transform data from the APIAgent input request
     * @param data - the tag <-> value pairs from the input request from APIAgent
     */
    public Hashtable<String, List<String>> transformEventDataList (Hashtable<String, String> data )
    {
    	// default delimiter for person_id, person_or_group_id, group_id, recipients 
    	String delimiter = ",";
    	// Two passes are needed because Hashtable iteration order is unspecified, so every
    	// delimiter must be collected before any value is split.
    	RegexEscapeUtil escapeUtil = new RegexEscapeUtil ();
    	
    	//will hold final result of transformation in format: tag <-> list<values>
    	Hashtable<String,List<String>> dataList = new Hashtable <String, List<String>>();
    	List <String> contentList = null;

    	//check input for delimiters
		Hashtable <String, String> delimiterTable = new Hashtable<String, String>();
		
    	// A key such as "severity-list-item-delimiter" with value ";" sets the delimiter for key
    	// "severity". The delimiter entries are not removed and pass through the second loop as
    	// ordinary keys.
    	for (String key : data.keySet()){
        	if ( key.endsWith("-list-item-delimiter"))
        	{
        		String theDelimiter = data.get(key);
        		
        		// always use the delimiter they provide
        		String[] toks = key.split("-list-item-delimiter");
				delimiterTable.put (toks[0], theDelimiter);
        	}
        }
    	
    	for (String key : data.keySet()){
    		// A fresh list is made for each key, so no two keys share one list.
    		contentList = new ArrayList <String> ();
    		String value=data.get(key);
    		
    		//try to find a delimiter, if defined. Otherwise it is null.
    		delimiter = delimiterTable.get(key);
    		
    		//if they haven't put in a delimiter and this is one of the person_id, person_or_group_id, group_id, recipients
    		//then force delimiter to comma
    		if ( (key.equalsIgnoreCase("person_id")
				||key.equalsIgnoreCase("person_or_group_id")
				||key.equalsIgnoreCase("group_id")
				||key.equalsIgnoreCase("recipients") )
				&&( delimiter==null)){
    			// The names above match in any case, e.g. PERSON_ID, whereas the delimiter table
    			// lookup matches the key exactly.
    			delimiter = ","; 
    		}
                    	    		
        	// Hashtable holds no null values, so value is non-null. Split pieces are trimmed, but
        	// an unsplit value is kept as is. E.g. "a, b,c" gives [a, b, c], "a,b," gives [a, b]
        	// because trailing empty pieces are dropped, and " a" stays " a".
        	if (delimiter!=null && value.contains(delimiter)){//String list
    		    // Escaping keeps a delimiter such as "|" or "." literal instead of acting as a
    		    // regex operator.
    		    Pattern delimiterPattern = escapeUtil.escapeDelimiter(delimiter);
        		String[] eles = delimiterPattern.split(value);
        		for (String e : eles){
        			contentList.add(e.trim());
        		}			
        	}
        	else {
        		contentList.add(value);//single or empty value
        	}
        	dataList.put(key, contentList);
        }
    	return dataList;
    }
    


    /**
     * Removes telephony special keys from event data.
     * @param data
     *            data filed with keys and values
     */
    public void removeSpecialDataKeys(Hashtable<String, List<String>> data) {
        // Removal is in place on the caller's table, and absent keys are ignored.
        data.remove("incident_id");
        data.remove("event_id");
       
        //known and defined APIA token:
        data.remove("person_id");
        data.remove("group_id");
        data.remove("person_or_group_id");

        data.remove("company_name"); 
        
        data.remove("apia_source");
        data.remove("apia_priority");
        data.remove("apia_process_group");
    }
    
    /**
     * Transform the APIAgent recipient list to APXMLData.
     * 
     * @param eventId
     *            ID of event to apply to
     * @param legacy
     *            APMessage from APIAgent
     * @param message
     *            APXMLData to write recipients to
     */
    private void transformEventRecipients(String eventId, APMessage legacy, APXMLData message) {
        // Keys are copied under lower case so tags like Person_ID are found. If two keys differ
        // only in case, whichever the enumeration yields last wins, and that order is unspecified.
        Hashtable<String, List<String>> legacyData = legacy.getDataTags();
        Hashtable<String, List<String>> data = new Hashtable<String, List<String>>();
        String key;
        List<String> value;

        // entry names are stored in lower case
        for (Enumeration<String> e = legacyData.keys(); e.hasMoreElements();) {
            key = e.nextElement();
            
            value = legacyData.get( key );
            
            // put the entry mapping into the working table            
            data.put(key.toLowerCase(), value);
        } // end for

        // get recipients
        List<String> recipients = new LinkedList<String>();
        
        // Values are appended in the order recipients, person_id, group_id, person_or_group_id,
        // with duplicates kept.
        extractRecipientList (data, recipients);

        // No recipients variable is added when nothing was found.
        if (!recipients.isEmpty()) {
            ListVariable recipientVariable = new ListVariable(ELEMENT_NAME_RECIPIENTS);

            for (Iterator<String> i = recipients.iterator(); i.hasNext();) {
                recipientVariable.add("element", i.next());
            } // end for

            message.addEventVariable(eventId, recipientVariable);
        } // end if
    }

    /**
     * Each key read here must map to a non-empty list, and only its first value is used.
     * agent_client_id fills the domain token only when no domain key exists, and the domain key's
     * own value is not copied.
     */
    public Hashtable<String, String> extractSpecialData(Hashtable<String, List<String>> data) {
        Hashtable<String, String> tokens = new Hashtable<String, String>();

        // find the event ID if one was specified
        if (data.containsKey("event_id".toString())) {
            tokens.put("eventId", data.get("event_id").get(0));
        }

        // find the domain if one was specified
        if (!data.containsKey("domain") && data.containsKey("agent_client_id".toString())) {
            tokens.put("domain", data.get("agent_client_id").get(0));
        }
        return tokens;
    }

    /**
     * This appends to the caller's list rather than replacing it. Lookups are exact, so keys must
     * already be lower case, as transformEventRecipients ensures.
     */
    public void extractRecipientList(Hashtable<String, List<String>> data, List<String> recipients) {
        List<String> tmp;
        
        // check for a list of recipients
        if (data.containsKey("recipients")) {
            tmp = data.get("recipients");
            extractRecipients(tmp, recipients);
        }
        
        // check for a list of people by IDs
        if (data.containsKey("person_id")) {
            tmp = data.get("person_id");
            extractRecipients(tmp, recipients);
        }
        
        // check for a list of groups by IDs
        if (data.containsKey("group_id")) {
            tmp = data.get("group_id");
            extractRecipients(tmp, recipients);
        }
        
        // check for a list of people and groups by IDs
        if (data.containsKey("person_or_group_id")) {
            tmp = data.get("person_or_group_id");
            extractRecipients(tmp, recipients);
        }


    }

    private void extractRecipients(List<String> tmp, List<String> recipients) {
        
        recipients.addAll(tmp);
        
    }


    /**
     * Transform an APXMLData object to an APMessage object to be used by the
     * APEAgent. Currently returns an empty APMessage.
     * 
     * @param message
     *            Legacy APXMLData to be transformed
     * @return APMessage object for APEAgent communication
     */
    public APMessage transform(APXMLData message) {
        APMessage result = new APMessage();
        return result;
    }
}
