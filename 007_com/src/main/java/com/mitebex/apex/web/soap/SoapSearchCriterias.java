/*
 * Holds an array of search criteria. It is null until set.
 */
package com.mitebex.apex.web.soap;

public class SoapSearchCriterias {

	private SoapSearchCriteria[] searchCriteria;

    public SoapSearchCriteria[] getSearchCriteria() {
    	return searchCriteria;
    }

    public void setSearchCriteria(SoapSearchCriteria[] searchCriteria) {
    	this.searchCriteria = searchCriteria;
    }
	
}
