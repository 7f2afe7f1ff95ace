/*
 * Pairs a user message key with the exception behind it and builds two texts from them. The
 * technical message is the exception text followed by the key. The localized message is a text set
 * later or, until then, the key followed by the exception text.
 */
package com.mitebex.apex.services.properties.client;

import java.io.Serializable;

public class InternationalizedMessage implements InternationalizedException,Serializable
{		private static final long serialVersionUID = 1586675812122194569L;

    private InternationalizedMessage()
    {
    }
    
    /**
     *             Public constructor with parameters
     * 
     * @param userMessageKey
     * @param holdingException
     */
    public InternationalizedMessage(String userMessageKey, Exception holdingException)
    {
        this.userMessageKey = userMessageKey;
        this.holdingException = holdingException;
    }

    /**
     * @return java.lang.String
     */
    public String getTechinicalMessage()
    {
        // Exception text comes before the key here, the reverse of the order used in
        // getLocalizedMessage. Both getters need a non-null holdingException, or they throw
        // NullPointerException.
        String message = holdingException.getMessage() + "" + userMessageKey + "";
        return message;
    }

    /**
     * @return java.lang.String
     */
    public String getUserMessageKey()
    {
        return userMessageKey;
    }

    /**
     * @return java.lang.String
     */
    public String getLocalizedMessage()
    {
	    // A text stored through setLocalizedMessage takes over. Storing null brings back the
	    // key-plus-exception fallback.
	    if (localizedUserMessage != null) return localizedUserMessage;
	    else return "" + userMessageKey + "" + holdingException.getMessage();
    }

    
    public void setLocalizedMessage(String userMessage)
    {
    	localizedUserMessage = userMessage;
    }
    
    private String userMessageKey = null;

    private Exception holdingException = null;

    private String localizedUserMessage = null;
}
