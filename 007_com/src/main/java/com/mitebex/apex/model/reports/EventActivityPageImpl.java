/*
 * Holds one page of activity report rows with a page count and recipient name, and caches whether
 * any row has non-empty text in each of its three detail columns. The flags are computed only
 * inside setActivityReportRows, so they stay false until rows are set that way.
 */
package com.mitebex.apex.model.reports;

import java.util.Iterator;
import java.util.List;

public class EventActivityPageImpl implements EventActivityPage {

	List<ActivityReportRow> rows;

	int numberOfPages  =  0;
	boolean hasDetail1 =  false;
	boolean hasDetail2 =  false;
	boolean hasDetail3 =  false;
	String recipientName;

	@Override
	public List<ActivityReportRow> getActivityReportRows() {
		return rows;
	}

	@Override
	public void setActivityReportRows(List<ActivityReportRow> rows) {
		this.rows = rows;
		setTheDetailFlags();  // pre-cache the values for hasDetail1,2, and 3.
	}

	/**
	 * Flags only ever turn true here, so rows set later without a column keep an earlier true; a
	 * null list leaves all flags unchanged.
	 */
	private void setTheDetailFlags(){
		if(rows==null) return;

		Iterator<ActivityReportRow> iter = rows.iterator();
		ActivityReportRow row;
		while(iter.hasNext()){
			row=iter.next();
			if(row.getDetail1()!=null && row.getDetail1().length()>0) hasDetail1=true;
			if(row.getDetail2()!=null && row.getDetail2().length()>0) hasDetail2=true;
			if(row.getDetail3()!=null && row.getDetail3().length()>0) hasDetail3=true;
		}
	}

	@Override
	public int getNumberOfPages() {
		return numberOfPages;
	}

	@Override
	public void setNumberOfPages(int numberOfPages) {
		this.numberOfPages = numberOfPages;
	}

	@Override
	public boolean hasDetail1() {
		return hasDetail1;
	}

	@Override
	public boolean hasDetail2() {
		return hasDetail2;
	}

	@Override
	public boolean hasDetail3() {
		return hasDetail3;
	}

	@Override
	public String getRecipientName() {
		return recipientName;
	}

	@Override
	public void setRecipientName(String recipientName) {
		this.recipientName = recipientName;
	}

}
