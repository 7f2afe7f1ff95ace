package com.mitebex.apex.web.soap;

/**
 * Carries field criteria, attribute criteria and a matches string, all stored as given. The field
 * named field holds the criteria.
 */
public class SoapDynamicTeamCriteriaList {
    private String matches;

    private SoapDynamicTeamCriteria[] field;
    private SoapDynamicTeamAttribute[] attribute;

    public SoapDynamicTeamCriteriaList(){
        
    }
    
    /**
     * @param criteria
     * @param attribute
     * @param matches
     */
    public SoapDynamicTeamCriteriaList(SoapDynamicTeamCriteria[] criteria, SoapDynamicTeamAttribute[] attribute, String matches) {
        // Arrays are kept by reference and may be null.
        this.field = criteria;
        this.attribute = attribute;
        this.matches = matches;
    }

    /**
     * @return the criteria
     */
    public SoapDynamicTeamCriteria[] getField() {
        return field;
    }

    /**
     * @param criteria
     *            the criteria to set
     */
    public void setField(SoapDynamicTeamCriteria[] criteria) {
        this.field = criteria;
    }

    /**
     * @return the attribute
     */
    public SoapDynamicTeamAttribute[] getAttribute() {
        return attribute;
    }

    /**
     * @param attribute
     *            the attribute to set
     */
    public void setAttribute(SoapDynamicTeamAttribute[] attribute) {
        this.attribute = attribute;
    }

    /**
     * @return the matches
     */
    public String getMatches() {
        return matches;
    }


    /**
     * @param matches the matches to set
     */
    public void setMatches(String matches) {
        this.matches = matches;
    }

    
}
