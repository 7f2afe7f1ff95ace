/*
 * Converts an APMessage into APXMLData by recording the incident id, a method chosen from the
 * message kind and data tags, an event id tied to a domain, the event's data variables and a
 * recipients list variable. transform(APMessage) runs these steps in a fixed order, and the event
 * id returned by transformEvent is the key the data and recipient steps attach their variables to,
 * so it must run first. Public helpers split delimited string values into lists, strip reserved
 * keys and gather recipient values from several keys. The constant strings live in a static table
 * built once when the class loads.
 */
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

public class MessageTransformer extends TelviRoObject implements
        APXMLConstantsInterface {

    private static final String ELEMENT_NAME_RECIPIENTS;
    /**
     * Shared by index across every method; each index must stay aligned with the same position in
     * the encoded array.
     */
    private static final String[] STRINGS;

    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", ""
        };
        ELEMENT_NAME_RECIPIENTS = decode("");
        String strings[] = new String[23];
        // Entries are decoded one by one in order, so STRINGS[i] always comes from encoded[i].
        for(int i = 0; i < strings.length; i++)
        {
            strings[i] = decode(encoded[i]);
        }
        STRINGS = strings;
    }

    // Reverses the XOR encoding of the string constants; at least one character is always processed.
    private static String decode(String encoded)
    {
        char chars[] = encoded.toCharArray();
        int index = 0;
        do
        {
            int key;
            // The key depends only on position and repeats every five characters; for example,
            // index 7 gives 7 % 5 = 2 and key 19, and XOR with the same key reverses itself.
            switch(index % 5)
            {
            case 0:
                key = 114;
                break;
            case 1:
                key = 77;
                break;
            case 2:
                key = 19;
                break;
            case 3:
                key = 112;
                break;
            default:
                key = 17;
                break;
            }
            chars[index] = (char)(chars[index] ^ key);
            index++;
        } while(index < chars.length);
        // Interning makes equal constants share one String instance.
        return new String(chars).intern();
    }

    public APXMLData transform(APMessage message)
            throws APXMLException {
        com.mitebex.apex.component.hub.APXMLData xmldata = new APXMLData();
        // The incident is recorded before transformMethod can throw; any exception discards the
        // partly built xmldata, because it is never returned.
        transformIncident(message, xmldata);
        transformMethod(message, xmldata);
        String eventId = transformEvent(message, xmldata);
        transformEventData(eventId, message, xmldata);
        transformEventRecipients(eventId, message, xmldata);
        return xmldata;
    }

    private void transformMethod(APMessage message, APXMLData xmldata)
            throws APXMLException {
        // Any of the four STRINGS[18] kinds means an add, with no data tags consulted.
        if(message.isMessage(STRINGS[18], STRINGS[16]) || message.isMessage(STRINGS[18], STRINGS[17]) || message.isMessage(STRINGS[18], "") || message.isMessage(STRINGS[18], STRINGS[15]))
        {
            xmldata.addMethod(APXMLEventMessageType.ADD);
            return;
        }
        // Only these three kinds may carry a delete; every other message kind is rejected.
        if(!message.isMessage(STRINGS[20], STRINGS[16]) && !message.isMessage(STRINGS[20], "") && !message.isMessage(STRINGS[21], STRINGS[15]))
        {
            throw new APXMLException(logString(LogMessages.LEGACY_TRANSFORM_ERROR, new Object[] {
                STRINGS[19]
            }));
        }
        // The event tag is tested first, so a message carrying both the STRINGS[3] and STRINGS[9]
        // tags becomes DELETE_EVENT.
        if(message.hasDataTag(STRINGS[3]))
        {
            xmldata.addMethod(APXMLEventMessageType.DELETE_EVENT);
            return;
        }
        if(message.hasDataTag(STRINGS[9]))
        {
            xmldata.addMethod(APXMLEventMessageType.DELETE_INCIDENT);
            return;
        } else
        {
            throw new APXMLException(logString(LogMessages.LEGACY_TRANSFORM_ERROR, new Object[] {
                STRINGS[19]
            }));
        }
    }

    private void transformIncident(APMessage message, APXMLData xmldata)
    {
        xmldata.addIncident(message.getIncidentId());
    }

    private String transformEvent(APMessage message, APXMLData xmldata)
            throws APXMLException
    {
        // The event id is the trimmed STRINGS[3] tag, or a prefix plus a random UUID when that tag
        // is missing or blank; the prefix depends on isAPIAMessage.
        String s = "";
        if(message.hasDataTag(STRINGS[3]))
            s = message.getDataTag(STRINGS[3]).trim();
        if(StringUtility.isEmptyString(s))
        {
            if(isAPIAMessage(message))
                s = (new StringBuilder(String.valueOf(STRINGS[2]))).append(UUID.randomUUID().toString()).toString();
            else
                s = (new StringBuilder(String.valueOf(STRINGS[1]))).append(UUID.randomUUID().toString()).toString();
        }
        // A generated id is still discarded by an exception if the STRINGS[0] tag is missing or
        // yields no domain.
        if(message.hasDataTag(STRINGS[0]))
        {
            String s2 = ServiceUtil.getDomainFromClientID(message.getDataTag(STRINGS[0]));
            // An empty domain string counts as a failure, just like a missing tag.
            if(s2.length() > 0)
            {
                xmldata.addEvent(s, s2);
                return s;
            }
            {
	            throw new APXMLException(logString(LogMessages.LEGACY_TRANSFORM_ERROR, new Object[] {
	                    STRINGS[0]
	            }));
            }
        } else
        {
            throw new APXMLException(logString(LogMessages.LEGACY_TRANSFORM_ERROR, new Object[] {
                STRINGS[0]
            }));
        }
    }

    private boolean isAPIAMessage(APMessage message)
    {
        return ServiceUtil.isServiceID(message.getDataTag(STRINGS[0]));
    }

    private void transformEventData(String eventId, APMessage message,
            APXMLData xmldata)
    {
        // Reserved keys are removed first so they never become event variables.
        Hashtable dataTags = message.getDataTags();
        removeSpecialDataKeys(dataTags);
        for(Iterator iterator = dataTags.keySet().iterator(); iterator.hasNext();)
        {
            String key = (String)iterator.next();
            List list = (List)dataTags.get(key);
            // A one-element list becomes a StringVariable, a longer list becomes a ListVariable
            // whose items all use the STRINGS[22] name, and null or empty lists add nothing.
            if(list != null && list.size() == 1)
            {
                StringVariable stringvariable = new StringVariable(key, (String)list.get(0));
                xmldata.addEventVariable(eventId, stringvariable);
                continue;
            }
            if(list != null && list.size() > 1)
            {
                ListVariable listvariable = new ListVariable(key);
                String s2;
                for(Iterator iterator1 = list.iterator(); iterator1.hasNext(); listvariable.add(STRINGS[22], s2))
                    s2 = (String)iterator1.next();

                xmldata.addEventVariable(eventId, listvariable);
                continue;
            }
        }

    }

    /**
     * Runs two passes over the same keys: the first collects per-key delimiters, the second splits
     * each value with its delimiter. For example, with delimiter ";" and value "a; b", the pattern
     * [;] gives "a" and " b", which are trimmed to ["a","b"].
     */
    public Hashtable<String, List<String>> transformEventDataList(Hashtable<String, String> eventData)
    {
       String testString = "";
       RegexEscapeUtil regexEspace = new RegexEscapeUtil();

       Hashtable<String, List<String>> datahash = new Hashtable();
       Hashtable<String, String> delimiters = new Hashtable<String,String> ();

       for(Iterator iterator = (Iterator)eventData.keySet().iterator(); iterator.hasNext();)
       {
            String key = (String)iterator.next();
            if(key.endsWith(STRINGS[14]))
            {
                String dataValue = eventData.get(key);
                // split treats STRINGS[14] as a regex, and the text before its first match becomes
                // the base key that the delimiter applies to.
                delimiters.put(key.split(STRINGS[14])[0], dataValue);
            }
        }

       for(Iterator iterator = (Iterator)eventData.keySet().iterator(); iterator.hasNext();)
       {
           List<String> datalist = new ArrayList<String>();
           String key = (String)iterator.next();
           String value = eventData.get(key);
           String delim = delimiters.get(key);
           // The four recipient keys, compared without regard to case, fall back to a built-in
           // delimiter only when none was configured for them.
           if(((key.equalsIgnoreCase(STRINGS[8]) || key.equalsIgnoreCase(STRINGS[7]) || key.equalsIgnoreCase(STRINGS[6])  || key.equalsIgnoreCase(ELEMENT_NAME_RECIPIENTS)) && delim == null)) {
        	   delim = "";
           } // end if
           // A value that does not contain its delimiter, or has none, is kept whole and untrimmed
           // as a single-element list.
           if(delim != null && value.contains(delim)) {
               Pattern divider = regexEspace.escapeDelimiter(delim);
               String[] divided = divider.split(value);
               for(String dataval : divided)
               {
                   datalist.add(dataval.trim());
               }

           } else
           {
               datalist.add(value);
           }

           // Every input key, delimiter keys included, appears in the result.
           datahash.put(key, datalist);
       }

       return datahash;
    }

    /**
     * Removes the nine reserved keys in place; keys that are absent are skipped, and matching is
     * case-sensitive.
     */
    public void removeSpecialDataKeys(Hashtable<String, List<String>> inhash)
    {
        inhash.remove(STRINGS[9]);
        inhash.remove(STRINGS[3]);
        inhash.remove(STRINGS[8]);
        inhash.remove(STRINGS[6]);
        inhash.remove(STRINGS[7]);
        inhash.remove(STRINGS[13]);
        inhash.remove(STRINGS[10]);
        inhash.remove(STRINGS[12]);
        inhash.remove(STRINGS[11]);
    }

    private void transformEventRecipients(String eventId, APMessage message,
            APXMLData xmldata)
    {
        List<String> list = new LinkedList<String>();
        Hashtable dataTags = message.getDataTags();
        // Lowercasing the keys makes the recipient lookups case-insensitive; if two keys differ
        // only in case, the one enumerated later overwrites the other.
        Hashtable<String, List<String>> lowerCaseDataTags = new Hashtable<String, List<String>>();
        String key;
        for(Enumeration enumeration = dataTags.keys(); enumeration.hasMoreElements(); lowerCaseDataTags.put(key.toLowerCase(), (List<String>)dataTags.get(key)))
        {
            key = (String)enumeration.nextElement();
        }

        extractRecipientList(lowerCaseDataTags, list);
        // No recipients variable is added when no recipient key held values.
        if(!list.isEmpty())
        {
            ListVariable listvariable = new ListVariable(ELEMENT_NAME_RECIPIENTS);
            String s2;
            for(Iterator iterator1 = list.iterator(); iterator1.hasNext(); listvariable.add(STRINGS[22], s2))
                s2 = (String)iterator1.next();

            xmldata.addEventVariable(eventId, listvariable);
            return;
        }
    }

    /**
     * Copies the first value of the STRINGS[3] and STRINGS[0] lists under new keys; a present key
     * whose list is empty makes get(0) throw.
     */
    public Hashtable<String, String> extractSpecialData(Hashtable<String, List<String>> hashtable)
    {
        Hashtable<String, String> hashtable1 = new Hashtable<String, String>();
        if(hashtable.containsKey(STRINGS[3].toString()))
            hashtable1.put(STRINGS[4], hashtable.get(STRINGS[3]).get(0));
        if(hashtable.containsKey(STRINGS[0].toString()))
            hashtable1.put(STRINGS[5], hashtable.get(STRINGS[0]).get(0));
        return hashtable1;
    }

    /**
     * Appends values in a fixed key order, ELEMENT_NAME_RECIPIENTS first, then STRINGS[8], [6] and
     * [7], without removing duplicates.
     */
    public void extractRecipientList(Hashtable<String, List<String>> datahash, List<String> list)
    {
        if(datahash.containsKey(ELEMENT_NAME_RECIPIENTS))
            extractRecipients(datahash.get(ELEMENT_NAME_RECIPIENTS), list);
        if(datahash.containsKey(STRINGS[8]))
            extractRecipients(datahash.get(STRINGS[8]), list);
        if(datahash.containsKey(STRINGS[6]))
            extractRecipients(datahash.get(STRINGS[6]), list);
        if(datahash.containsKey(STRINGS[7]))
            extractRecipients(datahash.get(STRINGS[7]), list);
    }

    private void extractRecipients(List<String> recipientList, List<String> listFromDataHash)
    {
        listFromDataHash.addAll(recipientList);
    }

    public APMessage transform(APXMLData xmldata)
    {
        return new APMessage();
    }

}
