/*
 * Builds the request text for WCTP single-recipient, multi-recipient (MCR) and query messages. The
 * text inputs are XML-escaped first through encodeXml. When no reply date is given, the library's
 * WctpClientOperations usually builds the whole message, and if replies are not allowed
 * addNotAllowResponseHeader splices one extra element in after the client control header. In the
 * other cases the message is built locally from createHeader, a body part (createPayLoad or
 * createMCR) and createEnd, using fragments from the static strings table. WctpDeviceEngine.mode
 * is a shared static that changes which path is taken and which header fragments are used.
 */
package com.mitebex.apex.component.device.engine.wctp;

import com.arch.wctp.WctpClientOperations;
import com.mitebex.apex.TelviRoObject;
import com.mitebex.foundation.utility.StringUtility;

/**
 * This is the class that uses WctpClientOperations class 
 * to encapsulate the WCTP messages into a package.
 */
final class WctpClientMessenger extends TelviRoObject {
	/**
	 * One operations object per messenger serves both message generation and character escaping.
	 */
	private final WctpClientOperations operation = new WctpClientOperations();
	
	/**
	 * The trackingId is not escaped, unlike the other four text arguments, but createHeader trims
	 * it, so on the local path trackingId, sender and receiver must be non-null.
	 */
	String createMessage(String trackingId, String receiver, String messageBody, String sender, String replyDate, boolean replyAllow) {
		// Escaping runs before the empty check below, and encodeXml returns values it finds empty
		// unchanged, so an empty replyDate stays empty.
		receiver = encodeXml(receiver);
		messageBody = encodeXml(messageBody);
		sender = encodeXml(sender);
		replyDate = encodeXml(replyDate);
		
		// Example: if replyDate is empty and replyAllow is true, the library's submitMessage text
		// is returned as is; if replyAllow is false and mode is 0, the same text is returned with
		// the extra element from addNotAllowResponseHeader.
		if (StringUtility.isEmptyString(replyDate)) {
			final String message = getOperation().submitMessage(trackingId, receiver, messageBody, sender, replyAllow);
			if (replyAllow) {
				return message;
			}
			final String response = addNotAllowResponseHeader(message);
			// a nonzero mode falls through and builds the message below
			if (WctpDeviceEngine.mode == 0) {
				return response;
			}
		}
		
		// Reached when replyDate is non-empty, or when mode is nonzero and replyAllow is false;
		// the header, payload and end are joined in that order.
		return new StringBuilder()
			.append(this.createHeader(receiver, trackingId, sender, replyDate, replyAllow))
			.append(this.createPayLoad(messageBody))
			.append(this.createEnd()).toString();
	}
	
	/**
	 * Follows the same flow as createMessage but also carries alternate receivers, which go to
	 * submitMCRMessage or to createMCR.
	 */
	String createMCRMessage(final String trackingId, String receiver, String messageBody, String sender, String replyDate, 
			String[] alternativeReceivers, boolean replyAllow) {
		receiver = encodeXml(receiver);
		messageBody = encodeXml(messageBody);
		sender = encodeXml(sender);
		replyDate = encodeXml(replyDate);
		
		// The array is escaped in place, so after this call the caller's elements hold the escaped
		// values.
		if (alternativeReceivers != null) {
			for (int i = 0; i < alternativeReceivers.length; i++) {
				alternativeReceivers[i] = encodeXml(alternativeReceivers[i]);
			}
		}
		
		if (StringUtility.isEmptyString(replyDate)) {
			final String message = getOperation().submitMCRMessage(trackingId, receiver, messageBody, sender, alternativeReceivers, replyAllow);
			if (replyAllow) {
				return message;
			}
			final String response = addNotAllowResponseHeader(message);
			// a nonzero mode falls through and builds the message below
			if (WctpDeviceEngine.mode == 0) {
				return response;
			}
		}
		
		// createMCR loops over alternativeReceivers without a null check, so this path needs a
		// non-null array.
		return new StringBuilder()
			.append(this.createHeader(receiver, trackingId, sender, replyDate, replyAllow))
			.append(this.createMCR(messageBody, alternativeReceivers))
			.append(this.createEnd()).toString();
	}
	
	/**
	 * The parameters arrive as sender, receiver but are passed on to clientQuery as receiver, then
	 * sender.
	 */
	String createQueryMessage(String token, String sender, String receiver) {
		return getOperation().clientQuery(token, receiver, sender);
	}
	
	/**
	 * Places the trimmed trackingId, sender, optional replyDate and receiver between fixed
	 * fragments; the replyDate fragment appears only when replyDate is non-empty.
	 */
	private String createHeader(String receiver, String trackingId, String sender, String replyDate, boolean replyAllow) {
		StringBuffer buff = new StringBuffer();
			buff.append(WctpClientMessenger.strings[16]);
			buff.append(WctpClientMessenger.strings[1]);
			buff.append(WctpClientMessenger.strings[17]);
				buff.append(WctpClientMessenger.strings[6]);
				buff.append(WctpClientMessenger.strings[4]);
					buff.append(trackingId.trim());
				buff.append(WctpClientMessenger.strings[9]);
				buff.append(WctpClientMessenger.strings[13]);
					buff.append(sender.trim());
				buff.append("");
				if (!StringUtility.isEmptyString(replyDate)) {
					buff.append(WctpClientMessenger.strings[12]);
						buff.append(replyDate.trim());
					buff.append("");	
				}
				buff.append(WctpClientMessenger.strings[2]);
				buff.append(WctpClientMessenger.strings[7]);
				// Example: replyAllow true with mode 0 appends only strings[10]; with a nonzero
				// mode it appends strings[10] and then strings[11]; replyAllow false always
				// appends only strings[11].
				if (replyAllow) {
					buff.append(WctpClientMessenger.strings[10]);					
						if (WctpDeviceEngine.mode != 0) {
							buff.append(WctpClientMessenger.strings[11]);
						}
				} else {
					buff.append(WctpClientMessenger.strings[11]);
				}
				buff.append(WctpClientMessenger.strings[15]);
				buff.append(WctpClientMessenger.strings[0]);
				buff.append(WctpClientMessenger.strings[5]);
				buff.append(WctpClientMessenger.strings[3]);
					buff.append(receiver.trim());
				buff.append(WctpClientMessenger.strings[14]);
			buff.append(WctpClientMessenger.strings[8]);
		return buff.toString();
	}
	
	/**
	 * The messageBody is inserted as given, since callers have already escaped it; it sits between
	 * strings[19], strings[29] and strings[30], strings[18].
	 */
	private String createPayLoad(String messageBody) {
		StringBuffer buff = new StringBuffer();
			buff.append(strings[19]);
				buff.append(strings[29]);
					buff.append(messageBody);
				buff.append(strings[30]);
				buff.append(strings[18]);
		return buff.toString();
	}
	
	/**
	 * Writes the body first, then one wrapped entry per alternate receiver in array order; an
	 * empty array gives no entries but keeps the surrounding fragments.
	 */
	private String createMCR(String messageBody, String[] alternativeReceivers) {
		StringBuffer buff = new StringBuffer();
		  	buff.append(WctpClientMessenger.strings[19]);
		    	buff.append(WctpClientMessenger.strings[23]);
	    		buff.append(WctpClientMessenger.strings[25]);
	    			buff.append(messageBody);
	    		buff.append(WctpClientMessenger.strings[20]);	    		
	    		for (int i = 0; i < alternativeReceivers.length; i++) {
	    			buff.append(WctpClientMessenger.strings[22]);
	    				buff.append(alternativeReceivers[i]);
	    			buff.append(WctpClientMessenger.strings[24]);
	    		}
	    		buff.append(WctpClientMessenger.strings[21]);  
	    		buff.append(WctpClientMessenger.strings[18]);
	    return buff.toString();
	}
	
	private String createEnd() {
		StringBuffer buff = new StringBuffer();
	    	buff.append(strings[27]);
	    	buff.append(strings[28]);
		return buff.toString();
	}
	
	private WctpClientOperations getOperation() {
		return this.operation;
	}
	
	/**
	 * Goes through all original data to convert the XML reserved characters into corresponding "entity"
	 * @param src -- original data
	 * @return converted data, or src if there is no need to convert
	 */
	private String encodeXml(String src) {
		// Values that StringUtility.isEmptyString treats as empty are returned unchanged and never
		// reach the library.
		if (StringUtility.isEmptyString(src)) {
			return src;
		} else {
			// Ampersands are converted first, and convertAll then handles the remaining reserved
			// characters.
			return getOperation().convertAll(getOperation().convertAmp(src));
		}
	}
	
	/**
	 * Handles Client_Control Message Header
	 * @param request -- WCTP message
	 * @return the WCTP message with an extra element inserted after the client control header
	 */
	private String addNotAllowResponseHeader(String request) {
		String response = request;
		if (response != null) {
			// The search uses a lowercased copy, so the header matches whatever its case in the
			// request; only a match after position 0 leads to an insertion, and otherwise the
			// request is returned unchanged.
			int i = response.toLowerCase().indexOf(CLIENT_CONTROL_HEADER);
			if (i > 0) {
				StringBuffer buf = new StringBuffer();
				// Example: if the header is found at index 10 and has length L, the text up to
				// 10+L is kept, strings[26] is inserted, and the rest of the request follows.
				buf.append(response.substring(0, i + CLIENT_CONTROL_HEADER.length()));
				buf.append(strings[26]);
				buf.append(response.substring(i + CLIENT_CONTROL_HEADER.length(), response.length()));
				response = buf.toString();
			}
		}
		return response;
	}
	
	
	//-------------------------------------------------
	// Internal
	//-------------------------------------------------
    static private char[] xorToChars(final String src) {
        // Inputs longer than one character pass through unchanged, so a one-character input is
        // xored twice once it also goes through xorToString.
        final char[] chars = src.toCharArray();
        // single characters get an extra xor
        if (chars.length == 1) {
            chars[0] ^= 0x1e;
        }
        return chars;
    }
    
    /**
     * Xors each character in place with one of five keys picked by index mod 5, so the keys repeat
     * every five characters; the array passed in is modified, and the resulting string is
     * interned.
     */
    static private String xorToString(final char[] source) {
    	int temp;
    	char[] array = source;
  
    	  for (int index = 0; index < array.length; index++) {
    		  temp = array[index];
    		  switch (index % 5) {
    		  case 0:
    			  temp ^= 15;//magic key
    			  break;
    		  case 1:
    			  temp ^= 83;//magic key
    			  break;
    		  case 2:
    			  temp ^= 8;//magic key
    			  break;
    		  case 3:
    			  temp ^= 79;//magic key
    			  break;
    		  default:
    			  temp ^= 30;//magic key
    			  break;
    		  }
    		  array[index] = (char)(temp);
		  }
    	  return new String(array).intern();
		}
    private static final String[] strings;
    /**
     * Matched against a lowercased copy of each request in addNotAllowResponseHeader.
     */
    private static String CLIENT_CONTROL_HEADER = xorToString(xorToChars(""));
    
    static {    
    // Holds 31 fragments, indexed by createHeader, createPayLoad, createMCR, createEnd and
    // addNotAllowResponseHeader; the table is filled once at class load, before any of these
    // methods can run.
    strings = new String[31];;
    strings[0] = xorToString(xorToChars(""));
    strings[1] = xorToString(xorToChars(""));
    strings[2] = xorToString(xorToChars(""));
    strings[3] = xorToString(xorToChars(""));
    strings[4] = xorToString(xorToChars(""));
    strings[5] = xorToString(xorToChars(""));
    strings[6] = xorToString(xorToChars(""));
    strings[7] = xorToString(xorToChars(""));
    strings[8] = xorToString(xorToChars(""));
    strings[9] = xorToString(xorToChars(""));
    strings[10] = xorToString(xorToChars(""));
    strings[11] = xorToString(xorToChars(""));
    strings[12] = xorToString(xorToChars(""));
    strings[13] = xorToString(xorToChars(""));
    strings[14] = xorToString(xorToChars(""));
    strings[15] = xorToString(xorToChars(""));
    strings[16] = xorToString(xorToChars(""));
    strings[17] = xorToString(xorToChars(""));
    strings[18] = xorToString(xorToChars(""));
    strings[19] = xorToString(xorToChars(""));
    strings[20] = xorToString(xorToChars(""));
    strings[21] = xorToString(xorToChars(""));
    strings[22] = xorToString(xorToChars(""));
    strings[23] = xorToString(xorToChars(""));
    strings[24] = xorToString(xorToChars(""));
    strings[25] = xorToString(xorToChars(""));
    strings[26] = xorToString(xorToChars(""));
    strings[27] = xorToString(xorToChars(""));
    strings[28] = xorToString(xorToChars(""));
    strings[29] = xorToString(xorToChars(""));
    strings[30] = xorToString(xorToChars(""));
    }
}
