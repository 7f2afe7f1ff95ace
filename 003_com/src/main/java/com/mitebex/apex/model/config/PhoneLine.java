package com.mitebex.apex.model.config;

import java.io.Serializable;
import java.util.List;

/**
 * 
 * Represents an TelviRo phone line
 */
public class PhoneLine extends XStreamable implements Serializable {

    private static final long serialVersionUID = 8636605214973421896L;

    private static final String[] STRINGS = {decode(""), decode(""), decode(""), decode(""), decode("")};

    final String DEFAULT_CALLIN_SCRIPT_ORG = STRINGS[0];

    private int answerOnRing;
    private String callinScriptPackage;
    private String callinContactScript;
    private String callinContactScriptOrg;
    private boolean calloutLine;
    private String initialCountry;
    private String initialLanguage;
    private int lineNumber;
    private String phoneLineClass;

    // Strings are stored XOR-encoded with a five-value repeating key.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 81;
                    break;
                case 1:
                    key = 10;
                    break;
                case 2:
                    key = 112;
                    break;
                case 3:
                    key = 87;
                    break;
                default:
                    key = 63;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * 
     * Constructs a PhoneLine by with defaults set
     */
    public PhoneLine() {
        // set defaults
        calloutLine = true;
        answerOnRing = 1;
        callinScriptPackage = STRINGS[4];
        callinContactScript = STRINGS[4];
        callinContactScriptOrg = STRINGS[0];
        initialCountry = STRINGS[3];
        initialLanguage = STRINGS[2];
        phoneLineClass = STRINGS[1];
    }

    /**
     * Constructs a {@link PhoneLine} with the specified tag name {@code s}.
     * 
     * @param s
     *            the tag name.
     */
    public PhoneLine(String s) {
        super(s);
    }

    /**
     * 
     * @return the number of rings before the modem answers
     */
    public int getAnswerOnRing() {
        return answerOnRing;
    }

    /**
     * Sets the number of rings before the modem answers
     * 
     * @param answerOnRing
     */
    public void setAnswerOnRing(int answerOnRing) {
        this.answerOnRing = answerOnRing;
    }

    /**
     * 
     * @return the callin contact script
     */
    public String getCallinContactScript() {
        return this.callinContactScript;
    }

    /**
     * Sets the callin contact script
     * 
     * @param s
     *            the name of the script
     */
    public void setCallinContactScript(String s) {
        this.callinContactScript = s;
    }

    /**
     * 
     * @return the callin contact script ORG
     */
    public String getCallinContactScriptOrg() {
        return this.callinContactScriptOrg;
    }

    /**
     * Sets the callin contact script's ORG
     * 
     * @param s
     *            the name of the ORG
     */
    public void setCallinContactScriptOrg(String s) {
        this.callinContactScriptOrg = s;
    }

    /**
     * 
     * @return the callin script package
     */
    public String getCallinScriptPackage() {
        return this.callinScriptPackage;
    }

    /**
     * Sets the callin script package
     * 
     * @param s
     */
    public void setCallinScriptPackage(String s) {
        this.callinScriptPackage = s;
    }

    /**
     * Returns whether this phone line is a callout line
     * 
     * @return true if this phone line is a callout line
     */
    public boolean getCalloutLine() {
        return calloutLine;
    }

    /**
     * Sets whether this phone line is a callout line
     * 
     * @param star
     *            true if this phone line is a callout line; false otherwise
     */
    public void setCalloutLine(boolean star) {
        this.calloutLine = star;
    }

    /**
     * 
     * @return the initial country
     */
    public String getInitialCountry() {
        return this.initialCountry;
    }

    /**
     * Sets the initial country
     * 
     * @param s
     *            the country
     */
    public void setInitialCountry(String s) {
        this.initialCountry = s;
    }

    /**
     * 
     * @return the initial language
     */
    public String getInitialLanguage() {
        return this.initialLanguage;
    }

    /**
     * Sets the initial language
     * 
     * @param s
     *            the language
     */
    public void setInitialLanguage(String s) {
        this.initialLanguage = s;
    }

    /**
     * 
     * @return the line number
     */
    public int getLineNumber() {
        return this.lineNumber;
    }

    /**
     * Sets the line number
     * 
     * @param lineNumber
     *            the line number
     */
    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    /**
     * 
     * @return the phone line class
     */
    public String getPhoneLineClass() {
        return this.phoneLineClass;
    }

    /**
     * Sets the phone line class
     * 
     * @param s
     *            the class name
     */
    public void setPhoneLineClass(String s) {
        this.phoneLineClass = s;
    }

    public List<Object> registerMyEquates() {
        return createEquatesList(getAnswerOnRing(), getCallinScriptPackage(),
                getCallinContactScript(), getCalloutLine(),
                getInitialCountry(), getInitialLanguage(), getLineNumber(),
                getPhoneLineClass());
    }
}
