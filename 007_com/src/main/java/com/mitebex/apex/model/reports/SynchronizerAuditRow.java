/*
 * Carries one audit row for a synchronizer run: its name, final status, start and end times and
 * the file it worked on. It also sorts arrays of such rows. The five-argument constructor routes
 * every value through the setters, so the file path string is turned into a java.io.File there.
 * The static sort defaults to SynchronizerName and Ascending, then sorts the caller's array in
 * place with SortComparator and returns it.
 */
package com.mitebex.apex.model.reports;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.audit.TelviRoSyncStatusType;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

public class SynchronizerAuditRow extends TelviRoObject {
	
	public static enum SortType {
		SynchronizerName,
		FinalStatus,
		StartTime,
		EndTime,
		File
	}
	
	public static enum SortOrder {
		Ascending,
		Descending
	}
	
	static class SortComparator implements Comparator<SynchronizerAuditRow> {

		private SortType sortType = SortType.SynchronizerName;
		private SortOrder sortOrder = SortOrder.Ascending;
		
		public SortComparator(SortType sortType, SortOrder sortOrder) {
			this.sortType = sortType;
			this.sortOrder = sortOrder;
		}
		
		@Override
		public int compare(SynchronizerAuditRow o1, SynchronizerAuditRow o2) {

			int result = 0;
			
			// Descending order comes from flipping the sign of each ascending comparison. Every
			// branch reads its field without a null check, so the chosen field must be set on
			// every row or a NullPointerException is thrown.
			int multiplier = (sortOrder == SortOrder.Ascending ? 1 : -1);

			if (sortType == SortType.SynchronizerName) {
				result = o1.getSynchronizerName().compareToIgnoreCase(o2.getSynchronizerName()) * multiplier;
			}
			else if (sortType == SortType.FinalStatus) {
				// Statuses are ordered by the text of toString, ignoring case, not by enum
				// position.
				result = o1.getFinalStatus().toString().compareToIgnoreCase(o2.getFinalStatus().toString()) * multiplier;
			}
			else if (sortType == SortType.StartTime) {
				// Date.compareTo orders by instant, so ascending puts the earliest start first;
				// end times below work the same way.
				result = o1.getStartTime().compareTo(o2.getStartTime()) * multiplier;
			}
			else if (sortType == SortType.EndTime) {
				result = o1.getEndTime().compareTo(o2.getEndTime()) * multiplier;
			}
			else if (sortType == SortType.File) {
				// Files are ordered by their path string, ignoring case.
				result = o1.getFile().getPath().compareToIgnoreCase(o2.getFile().getPath()) * multiplier;
			}
			
			return result;
		}

	}
	
	public SynchronizerAuditRow() {
		super();
	}
	
	public SynchronizerAuditRow(String synchronizerName, TelviRoSyncStatusType finalStatus, Date startTime, Date endTime, String file) {
		this();
		this.setSynchronizerName(synchronizerName);
		this.setFinalStatus(finalStatus);
		this.setStartTime(startTime);
		this.setEndTime(endTime);
		this.setFile(file);
	}

	private String synchronizerName;
	private TelviRoSyncStatusType finalStatus;
	private java.util.Date startTime;
	private java.util.Date endTime;
	private java.io.File file;

	/**
	 * EndTime
	 * 
	 * @return
	 */
	public java.util.Date getEndTime() {
		return endTime;
	}

	/**
	 * EndTime
	 * 
	 * @param EndTime
	 */
	public void setEndTime(java.util.Date EndTime) {
		this.endTime = EndTime;
	}

	/**
	 * File
	 * 
	 * @return
	 */
	public java.io.File getFile() {
		return file;
	}

	/**
	 * File
	 * 
	 * @param File
	 */
	public void setFile(java.lang.String File) {
		// A null path makes the File constructor throw NullPointerException, so the five-argument
		// constructor needs a non-null file string. getFile returns the File, not the string
		// passed in.
		this.file = new java.io.File(File);
	}

	/**
	 * FinalStatus
	 * 
	 * @return
	 */
	public TelviRoSyncStatusType getFinalStatus() {
		return finalStatus;
	}

	/**
	 * FinalStatus
	 * 
	 * @param FinalStatus
	 */
	public void setFinalStatus(TelviRoSyncStatusType FinalStatus) {
		this.finalStatus = FinalStatus;
	}

	/**
	 * StartTime
	 * 
	 * @return
	 */
	public java.util.Date getStartTime() {
		return startTime;
	}

	/**
	 * StartTime
	 * 
	 * @param StartTime
	 */
	public void setStartTime(java.util.Date StartTime) {
		this.startTime = StartTime;
	}

	/**
	 * Synchronizer Name
	 * 
	 * @return
	 */
	public String getSynchronizerName() {
		return synchronizerName;
	}

	/**
	 * Synchronizer Name
	 * 
	 * @param SynchronizerName
	 */
	public void setSynchronizerName(String SynchronizerName) {
		this.synchronizerName = SynchronizerName;
	}

	/**
	 * Sorts a list of SynchronizerAuditRows
	 * 
	 * @param input
	 * @param sortType
	 * @param sortOrder
	 * @return
	 */
	public static SynchronizerAuditRow[] sort(SynchronizerAuditRow[] input, SortType sortType, SortOrder sortOrder) {
		if (input == null) {
			return null;
		}

		// Default to Name and Ascending
		if (sortType == null) {
			sortType = SortType.SynchronizerName;
		}
		if (sortOrder == null) {
			sortOrder = SortOrder.Ascending;
		}

		// Because the array itself is sorted, the returned reference is the input. Rows that
		// compare equal keep their order, since Arrays.sort on objects is stable.
		Arrays.sort(input, new SortComparator(sortType, sortOrder));

		return input;

	}
			
}
