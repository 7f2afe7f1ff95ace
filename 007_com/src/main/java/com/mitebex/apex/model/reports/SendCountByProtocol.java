/*
 * Holds one send count for a protocol and device pair and sorts arrays of them by protocol, device
 * or count in either direction. The constructor fills a missing device type with the protocol name
 * and a missing count with zero, and the static sort hands defaults to a comparator.
 */
package com.mitebex.apex.model.reports;

import com.mitebex.apex.model.devices.DeviceType;

import java.util.Arrays;
import java.util.Comparator;

public class SendCountByProtocol {

	// Encoded string table; each entry is decoded by XOR with a repeating five-value key
	private static final String[] STRINGS = decodeStrings( new String[] { "", "", "" } );

	private String protocol;
	private String device;
	private int count;
	
	private static String[] decodeStrings( String[] encoded ) {
		int[] key = { 27, 15, 43, 20, 39 };
		String[] decoded = new String[encoded.length];
		for( int i = 0; i < encoded.length; i++ ) {
			char[] chars = encoded[i].toCharArray();
			for( int j = 0; j < chars.length; j++ ) {
				chars[j] = (char) ( chars[j] ^ key[j % key.length] );
			}
			decoded[i] = new String( chars ).intern();
		}
		return decoded;
	}
	
	/**
	 * With no device type the device label repeats the protocol, so sorting by device still has a
	 * value. A null count becomes 0, and intValue keeps only the low 32 bits of larger values.
	 */
	public SendCountByProtocol( String protocol, DeviceType DeviceType, Long count ) {
		
		this.protocol = protocol;
		
		if( DeviceType == null ) {
			this.device = protocol;
		}
		else {
			this.device = DeviceType.getName();
		}
		
		this.count = count != null ? count.intValue() : 0;
	}
	
	public String getProtocol() {
		return this.protocol;
	}
	
	public String getDevice() {
		return this.device;
	}
	
	public int getCount() {
		return this.count;
	}
	
	/**
	 * The third table entry goes between protocol and device, and the second goes before the
	 * count.
	 */
	public String toString() {
		StringBuilder builder = new StringBuilder( STRINGS[0] );
		builder.append( this.protocol ).append( STRINGS[2] );
		builder.append( this.device ).append( STRINGS[1] );
		builder.append( this.count );
		return builder.toString();
	}
	
	public static enum SortType {
		Protocol,
		Device,
		Counter
	}
	
	public static enum SortOrder {
		Ascending,
		Descending
	}
	
	/**
	 * Sorts the given array in place and returns that same array. A null array returns null, a
	 * null sort type falls back to Protocol, and a null order falls back to Ascending.
	 */
	public static SendCountByProtocol[] sort( SendCountByProtocol[] sendCounts, SortType sortType, SortOrder sortOrder ) {
		
		if( sendCounts == null ) {
			return null;
		}
		
		Arrays.sort( sendCounts, new SortComparator(
				sortType == null ? SortType.Protocol : sortType, sortOrder == null ? SortOrder.Ascending : sortOrder ) ); 
		
		return sendCounts;
	}
	
	static class SortComparator implements Comparator<SendCountByProtocol> {

		/**
		 * These defaults are replaced by the constructor's arguments, even null ones.
		 */
		private SendCountByProtocol.SortType sortType = SendCountByProtocol.SortType.Protocol;
		private SendCountByProtocol.SortOrder sortOrder = SendCountByProtocol.SortOrder.Ascending;
		
		public SortComparator(SendCountByProtocol.SortType sortType, SendCountByProtocol.SortOrder sortOrder) {
			this.sortType = sortType;
			this.sortOrder = sortOrder;
		}
		
		/**
		 * Descending multiplies the ascending result by -1. Names compare ignoring case, so "ABC"
		 * and "abc" tie, and Integer.compare avoids subtraction overflow for counts.
		 */
		public int compare( SendCountByProtocol sc1, SendCountByProtocol sc2 ) {
			int result = 0;
			
			if( sortType == SendCountByProtocol.SortType.Protocol ) {
				result = sc1.getProtocol().compareToIgnoreCase( sc2.getProtocol() ) *
						( sortOrder == SendCountByProtocol.SortOrder.Ascending ? 1 : -1 );
			}
			else if( sortType == SendCountByProtocol.SortType.Device ) {
				result = sc1.getDevice().compareToIgnoreCase( sc2.getDevice() ) *
						( sortOrder == SendCountByProtocol.SortOrder.Ascending ? 1 : -1 );
			}
			else if( sortType == SendCountByProtocol.SortType.Counter ) {
				result = Integer.compare( sc1.getCount(), sc2.getCount() ) *
						( sortOrder == SendCountByProtocol.SortOrder.Ascending ? 1 : -1 );
			}
			
			return result;
		}
	}
}
