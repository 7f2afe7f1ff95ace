package com.mitebex.apex.model.config;

import java.io.Serializable;
import java.util.List;

/**
 * Configuration for one phone line. The empty constructor sets working defaults. The XML
 * constructor leaves every field to the XML content.
 */
public class PhoneLine extends XStreamable implements Serializable {

    private static final long serialVersionUID = 8636605214973421896L;

    // TODO should this be a constant defined elsewhere?
    final String DEFAULT_CALLIN_SCRIPT_ORG = "Default Company";

    private boolean calloutLine;
    private int lineNumber;
    private int answerOnRing;
    private String callinContactScript;
    private String callinContactScriptOrg;
    private String callinScriptPackage;
    private String initialCountry;
    private String initialLanguage;
    private String phoneLineClass;

    /**
     * Empty constructor.
     */
    public PhoneLine() {
        // These defaults apply only to objects made with this constructor. Any field not set here
        // starts as 0, false or null; for example, lineNumber starts at 0.
        super();
        this.calloutLine = true;
        this.answerOnRing = 1;
        this.callinScriptPackage = "callin";
        this.callinContactScript = "callin";
        this.callinContactScriptOrg = DEFAULT_CALLIN_SCRIPT_ORG;
        this.initialCountry = "United States";
        this.initialLanguage = "English";
        // Uses the string "none" rather than null as the default phoneLineClass.
        this.phoneLineClass = "none";
    }

    /**
     * Constructor to create a PhoneLine from an xml string for
     * XML serialization.
     */
    public PhoneLine(final String xml) {
        // Does not apply the defaults set by the empty constructor.
        super(xml);
    }

    /**
     * @return the answerOnRing
     */
    public int getAnswerOnRing() {
        return answerOnRing;
    }

    /**
     * @param answerOnRing the answerOnRing to set
     */
    public void setAnswerOnRing(final int answerOnRing) {
        this.answerOnRing = answerOnRing;
    }

    /**
     * @return the callinContactScript
     */
    public String getCallinContactScript() {
        return callinContactScript;
    }

    /**
     * @param callinContactScript the callinContactScript to set
     */
    public void setCallinContactScript(final String callinContactScript) {
        this.callinContactScript = callinContactScript;
    }

    /**
     * @return the callinContactScriptOrg
     */
    public String getCallinContactScriptOrg() {
        return callinContactScriptOrg;
    }

    /**
     * @param callinContactScriptOrg the callinContactScriptOrg to set
     */
    public void setCallinContactScriptOrg(final String callinContactScriptOrg) {
        this.callinContactScriptOrg = callinContactScriptOrg;
    }

    /**
     * @return the callinScriptPackage
     */
    public String getCallinScriptPackage() {
        return callinScriptPackage;
    }

    /**
     * @param callinScriptPackage the callinScriptPackage to set
     */
    public void setCallinScriptPackage(final String callinScriptPackage) {
        this.callinScriptPackage = callinScriptPackage;
    }

    /**
     * @return the calloutLine
     */
    public boolean getCalloutLine() {
        return calloutLine;
    }

    /**
     * @param calloutLine the calloutLine to set
     */
    public void setCalloutLine(final boolean calloutLine) {
        this.calloutLine = calloutLine;
    }

    /**
     * @return the initialCountry
     */
    public String getInitialCountry() {
        return initialCountry;
    }

    /**
     * @param initialCountry the initialCountry to set
     */
    public void setInitialCountry(final String initialCountry) {
        this.initialCountry = initialCountry;
    }

    /**
     * @return the initialLanguage
     */
    public String getInitialLanguage() {
        return initialLanguage;
    }

    /**
     * @param initialLanguage the initialLanguage to set
     */
    public void setInitialLanguage(final String initialLanguage) {
        this.initialLanguage = initialLanguage;
    }

    /**
     * @return the lineNumber
     */
    public int getLineNumber() {
        return lineNumber;
    }

    /**
     * @param lineNumber the lineNumber to set
     */
    public void setLineNumber(final int lineNumber) {
        this.lineNumber = lineNumber;
    }

    /**
     * @return the phoneLineClass
     */
    public String getPhoneLineClass() {
        return phoneLineClass;
    }

    /**
     * @param phoneLineClass the phoneLineClass to set
     */
    public void setPhoneLineClass(final String phoneLineClass) {
        this.phoneLineClass = phoneLineClass;
    }

    @Override
    public List<Object> registerMyEquates() {
        // callinContactScriptOrg is not among these values. Two lines that differ only in that
        // field produce equal lists.
        return createEquatesList(
                getAnswerOnRing(),
                getCallinScriptPackage(),
                getCallinContactScript(),
                getCalloutLine(),
                getInitialCountry(),
                getInitialLanguage(),
                getLineNumber(),
                getPhoneLineClass());
    }

}
