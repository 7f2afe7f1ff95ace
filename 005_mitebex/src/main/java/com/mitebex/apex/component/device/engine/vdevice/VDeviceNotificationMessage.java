/*
 * Holds one notification for a virtual device: a subject, a body, a list of reply choices and a
 * response key. Each new instance takes the next id from a counter shared by the whole class.
 * clone copies the fields into a fresh instance and then puts the source id back. toPrintString
 * builds a single text record in a fixed order from stored fragments, the current time, the device
 * kind, recipient, id, subject, choices and a shortened body.
 */
package com.mitebex.apex.component.device.engine.vdevice;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class VDeviceNotificationMessage extends VDeviceMessage implements Cloneable {

    /**
     * One counter for every instance; addAndGet(1) makes the first id 1, and concurrent
     * constructors never receive the same value.
     */
    private static final AtomicInteger UNIQUE_ID = new AtomicInteger();
    // Encoded fragments of the print string, decoded at class load.
    private static final String[] TEXTS = {
        decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode("")
    };
	/**
	 * Starts as an empty list, but setChoices can replace it with null; addChoice, clone and
	 * toPrintString need it non-null.
	 */
	private List<String> choices;
	private String responseKey;
	
	public VDeviceNotificationMessage() {
		super();
		choices = new ArrayList<String>();
		// Every construction uses up an id, including the instance made inside clone.
		setId(UNIQUE_ID.addAndGet(1));		
	}
	
    public List<String> getChoices() {
        return choices;
    }

	/**
	 * Keeps the caller's list itself, so a later addChoice also writes into that list.
	 */
	public void setChoices(List<String> choices) {
		this.choices = choices;
	}
	
	public void addChoice(String choice) {
	    getChoices().add(choice);
	}
	
	/**
	 * Returns false for both a null list and an empty list.
	 */
	public boolean hasChoices() {
	    if (getChoices() == null || getChoices().size() <= 0) {
	        return false;
	    }
	    return true;
	}
    
    /**
     * Returns null when the list is null; an empty list gives a zero-length array.
     */
    public String[] getChoicesArray() {
        String[] choices = null;
        if (getChoices() != null) {
            choices = new String[getChoices().size()];
            getChoices().toArray(choices);
        }
        return choices;
    }
	
    @Override
    public VDeviceNotificationMessage clone() {
        // The constructor draws a fresh id here, which setId below overwrites with this message's
        // id. Choices go into the clone's own list one at a time. The response key is not copied,
        // so the clone's is null.
        VDeviceNotificationMessage clone = new VDeviceNotificationMessage();        
        clone.setSenderIpAddress(getSenderIpAddress());
        clone.setSenderPort(getSenderPort());
        clone.setSender(getSender());
        clone.setSubject(getSubject());
        clone.setMessage(getMessage());
        for (String c : getChoices()) {
            clone.addChoice(c);
        }
        clone.setDeviceType(getDeviceType());
        clone.setId(getId());
        clone.setRecipient(getRecipient());
        return clone;                
    }
    
	/**
	 * Recipient falls back to TEXTS[0] when null. The device kind is the first match among email,
	 * GSM, pager and phone, and no label is added if none match. The message must be non-null.
	 */
	public String toPrintString() {
	    StringBuffer buffer = new StringBuffer();
	    
	    buffer.append(TEXTS[9]);

		Date date = new Date();
		String dateStr = date.toString().trim();
		buffer.append(dateStr);
		buffer.append("");

		buffer.append(TEXTS[4]);
		if (isEmailMessage()) {
			buffer.append(TEXTS[11]);
		} else if (isGsmMessage()) {
			buffer.append(TEXTS[7]);
		} else if (isPagerMessage()) {
			buffer.append(TEXTS[1]);
		} else if (isPhoneMessage()) {
			buffer.append(TEXTS[12]);
		}
		buffer.append("");
		
	    buffer.append(TEXTS[15]);
	    String recipient = getRecipient() == null ? TEXTS[0] : getRecipient().trim();
		buffer.append(recipient);
	    buffer.append("");
	    
	    buffer.append(TEXTS[13]);
		buffer.append(getId());
	    buffer.append("");
		
		buffer.append(TEXTS[2]);
		String subject = getSubject();
		buffer.append(subject);
		buffer.append("");

		buffer.append(TEXTS[5]);
		int cntr = 0;
		// The separator goes only between choices: for three choices, cntr reaches 1 and 2 before
		// the size test fails, giving a, sep, b, sep, c.
		for (String str : getChoices()) {
			String choice = str.trim();
			buffer.append(choice);
			cntr++;
			if (cntr < getChoices().size()) {
				buffer.append(TEXTS[14]);
			}
		}
    	buffer.append("");

		buffer.append(TEXTS[8]);

		String message = getMessage();
		// A 2500-character body keeps characters 0 to 1999 before the line breaks are replaced.
		if (message.length() > 2000) {
			message = message.substring(0, 2000);
		}
		message = message.replace("", TEXTS[10]);
		// Each of \n and \r has its own replacement, so a CRLF pair becomes two fragments.
		message = message.replace("\n", TEXTS[3]);
		message = message.replace("\r", TEXTS[6]);
		buffer.append(message);
		buffer.append("");

		return buffer.toString();
	}
	
    public String getResponseKey() {
        return responseKey;
    }
    
    public void setResponseKey(String responseKey) {
        this.responseKey = responseKey;
    }

    // XOR-decodes an encoded literal with a five-value rolling key.
    private static String decode(String encoded) {
        // The key depends on the position modulo 5, so index 6 uses the same key as index 1.
        // Because XOR undoes itself, applying it twice returns the input.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 58;
                    break;
                case 1:
                    key = 81;
                    break;
                case 2:
                    key = 81;
                    break;
                case 3:
                    key = 40;
                    break;
                default:
                    key = 22;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
