/*
 * Orders SendCountByProtocol rows by one key, either case-insensitive protocol or device text or
 * the numeric count, set at construction. Any order other than Ascending flips the result's sign.
 */
package com.mitebex.apex.model.reports;

import java.util.Comparator;

class SendCountByProtocol$SortComparator implements Comparator<SendCountByProtocol> {
	
	/**
	 * These defaults never survive, because the only constructor overwrites both fields, even with
	 * null.
	 */
	private SendCountByProtocol$SortType st = SendCountByProtocol$SortType.Protocol;
	private SendCountByProtocol$SortOrder so = SendCountByProtocol$SortOrder.Ascending;
	
	public SendCountByProtocol$SortComparator(SendCountByProtocol$SortType st, SendCountByProtocol$SortOrder so){
		
		this.st = st;
		this.so = so;
		
	}

	public int compare(SendCountByProtocol first, SendCountByProtocol second) {
		
		if(this.st == SendCountByProtocol$SortType.Protocol){
			
			return first.getProtocol().compareToIgnoreCase(second.getProtocol()) * (this.so==SendCountByProtocol$SortOrder.Ascending ? 1 : -1);
			
		}else if(this.st == SendCountByProtocol$SortType.Device){
			
			return first.getDevice().compareToIgnoreCase(second.getDevice()) * (this.so==SendCountByProtocol$SortOrder.Ascending ? 1 : -1);
			
		}else if(this.st == SendCountByProtocol$SortType.Counter){
			
			// Compares the counts as Integer values rather than by subtraction.
			return ((Integer)first.getCount()).compareTo(second.getCount()) * (this.so==SendCountByProtocol$SortOrder.Ascending ? 1 : -1);
			
		}else{
			
			// A null sort type makes every pair compare equal.
			return 0;
			
		}
	}
}
