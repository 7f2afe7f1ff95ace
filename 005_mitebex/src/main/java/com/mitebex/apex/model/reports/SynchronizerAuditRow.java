/*
 * Records one synchronizer run, with its name, final status, start and end times and file, and
 * sorts arrays of these rows by any of those five fields. The full constructor delegates to the
 * no-argument one before setting each field through its setter. Sorting works like the other
 * report rows: a private comparator picks one field, compares it, and flips the sign for
 * descending order.
 */
package com.mitebex.apex.model.reports;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.audit.TelviRoSyncStatusType;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

public class SynchronizerAuditRow extends TelviRoObject {

	public enum SortType {
		SynchronizerName, FinalStatus, StartTime, EndTime, File;
	}

	public enum SortOrder {
		Ascending, Descending;
	}

	private static class SortComparator implements Comparator<SynchronizerAuditRow> {

		private SortType sortType = SortType.SynchronizerName;
		private SortOrder sortOrder = SortOrder.Ascending;

		public SortComparator(SortType sortType, SortOrder sortOrder) {

			this.sortType = sortType;
			this.sortOrder = sortOrder;
		}

		/**
		 * The multiplier is computed once and applied to every branch. Dates compare
		 * chronologically, final statuses compare by their toString text ignoring case rather than
		 * by declaration order, and files compare by path text ignoring case.
		 */
		public int compare(SynchronizerAuditRow n1, SynchronizerAuditRow n2) {

			int orderMultiplier = this.sortOrder == SortOrder.Ascending ? 1 : -1;

			if (this.sortType == SortType.SynchronizerName) {
				return n1.getSynchronizerName().compareToIgnoreCase(n2.getSynchronizerName()) * orderMultiplier;
			} else if (this.sortType == SortType.FinalStatus) {
				return n1.getFinalStatus().toString().compareToIgnoreCase(n2.getFinalStatus().toString()) * orderMultiplier;
			} else if (this.sortType == SortType.StartTime) {
				return n1.getStartTime().compareTo(n2.getStartTime()) * orderMultiplier;
			} else if (this.sortType == SortType.EndTime) {
				return n1.getEndTime().compareTo(n2.getEndTime()) * orderMultiplier;
			} else if (this.sortType == SortType.File) {
				return n1.getFile().getPath().compareToIgnoreCase(n2.getFile().getPath()) * orderMultiplier;
			} else {

				return 0;
			}
		}
	}

	private String synchronizerName;
	private TelviRoSyncStatusType finalStatus;
	private Date startTime;
	private Date endTime;
	private File file;

	public SynchronizerAuditRow() {
		super();
	}

	public SynchronizerAuditRow(String synchronizerName, TelviRoSyncStatusType finalStatus, Date startTime, Date endTime, String file) {

		this();
		this.setSynchronizerName(synchronizerName);
		this.setFinalStatus(finalStatus);
		this.setStartTime(startTime);
		this.setEndTime(endTime);
		// The file arrives as a path string and setFile wraps it into a File.
		this.setFile(file);
	}

	public Date getEndTime() {
		return this.endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public File getFile() {
		return this.file;
	}

	/**
	 * Stores a File built from the path string; java.io.File throws NullPointerException when the
	 * path is null.
	 */
	public void setFile(String file) {
		this.file = new File(file);
	}

	public TelviRoSyncStatusType getFinalStatus() {
		return this.finalStatus;
	}

	public void setFinalStatus(TelviRoSyncStatusType finalStatus) {
		this.finalStatus = finalStatus;
	}

	public Date getStartTime() {
		return this.startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public String getSynchronizerName() {
		return this.synchronizerName;
	}

	public void setSynchronizerName(String synchronizerName) {
		this.synchronizerName = synchronizerName;
	}

	/**
	 * Sorts in place and returns the given array; a null type or order falls back to
	 * SynchronizerName and Ascending, and a null array returns null.
	 */
	public static SynchronizerAuditRow[] sort(SynchronizerAuditRow[] items, SortType sortType, SortOrder sortOrder) {

		if (items == null) {
			return null;
		}

		Arrays.sort(items, new SortComparator(sortType == null ? SortType.SynchronizerName : sortType, sortOrder == null ? SortOrder.Ascending : sortOrder));
		return items;
	}

}
