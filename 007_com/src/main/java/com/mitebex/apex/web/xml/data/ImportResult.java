package com.mitebex.apex.web.xml.data;

/**
 * Stores the results of a XML Import Data call.
 */
public class ImportResult {
	// resulting XML spreadsheet
	private byte[] results;
	// ResultCounts for persons being added
	private ResultCount personAddResults;
	// ResultCounts for persons being removed
	private ResultCount personRemoveResults;
	// ResultCounts for groups being added
	private ResultCount groupAddResults;
	// ResultCounts for groups being removed
	private ResultCount groupRemoveResults;
	// ResultCounts for group members being added
	private ResultCount memberAddResults;
	
	// general fail message regarding the entire process
	private String failMessage;
	
	/**
	 * Any count may be null; hasAnyFailures then reports a failure.
	 */
	public ImportResult(byte[] results, ResultCount personAddResults, ResultCount personRemoveResults,
			ResultCount groupAddResults, ResultCount groupRemoveResults, ResultCount memberAddResults,
			String failMessage) {
		this.results = results;
		this.personAddResults = personAddResults;
		this.personRemoveResults = personRemoveResults;
		this.groupAddResults = groupAddResults;
		this.groupRemoveResults = groupRemoveResults;
		this.memberAddResults = memberAddResults;
		this.failMessage = failMessage;
	}
	
	public byte[] getResults()
	{
		return this.results;
	}
	
	// get person ResultCounts
	public ResultCount getPersonAddResults()
	{
		return this.personAddResults;
	}
	
	// get person removal ResultCounts
	public ResultCount getPersonRemoveResults()
	{
		return this.personRemoveResults;
	}
	
	// get group ResultCounts
	public ResultCount getGroupAddResults()
	{
		return this.groupAddResults;
	}
	
	// get group removal ResultCounts
	public ResultCount getGroupRemoveResults()
	{
		return this.groupRemoveResults;
	}
	
	// get group member ResultCounts
	public ResultCount getMemberAddResults()
	{
		return this.memberAddResults;
	}
	
	// has any of the ResultCounts failed
	public boolean hasAnyFailures()
	{
		// False only when all five counts are present and none has failures. For example, every
		// failure count at 0 but memberAddResults null still returns true.
		if (!((this.getPersonAddResults() != null && this.getPersonAddResults().getFailures() <= 0) && 
				(this.getPersonRemoveResults() != null && this.getPersonRemoveResults().getFailures() <= 0) && 
				(this.getGroupAddResults() != null && this.getGroupAddResults().getFailures() <= 0) && 
				(this.getGroupRemoveResults() != null && this.getGroupRemoveResults().getFailures() <= 0) && 
				(this.getMemberAddResults() != null && this.getMemberAddResults().getFailures() <= 0))) {
			return true;
		}
		return false;
	}
	
	// get any error messages associated with the process
	public String getFailMessage()
	{
		return failMessage;
	}
	
	// set the fail message
	public void setFailMessage(String failMessage)
	{
		this.failMessage = failMessage;
	}
	
	// check if the object has an error message
	public boolean hasFailMessage()
	{
		// Any non-null message counts, even an empty one.
		if(failMessage!=null)
			return true;
		else
			return false;
	}
	
}
