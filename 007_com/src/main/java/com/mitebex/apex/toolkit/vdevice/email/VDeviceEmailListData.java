/*
 * Supplies the raw rows of the email table, loading every email from a VDeviceEmailDocument into
 * the parent VDeviceTableRawData and setting its column names from a fixed header table. No cell
 * is editable.
 */
package com.mitebex.apex.toolkit.vdevice.email;

/**
 * Title: VDeviceEmailListData
 *
 */
public class VDeviceEmailListData extends VDeviceTableRawData {

	private static final long serialVersionUID = 1967433296564768304L;
	
	/**
	 * These are raw-data column indexes picked out by VDeviceEmailListMap's mask, and index 0 is
	 * left to the message object.
	 */
	final static int TIME = 1;
	final static int FROM = 2;
	final static int TO = 3;
	final static int SUBJECT = 4;
	
	private VDeviceEmailDocument document;
	
	// obfuscated column headers, decoded when the class is loaded
	private static final String[] headers = { decode(""), decode(""), decode(""), decode("") };
	
	public VDeviceEmailListData(VDeviceEmailDocument doc) {
		columnNames = headers;
		setDocument(doc);
	}
	
	public boolean getData() {
		// Rows are appended rather than replaced, so a second call on the same object would add
		// the emails again.
		super.addRows(getDocument().getAllEmails());
		return !isEmpty();
	}
	
	public boolean isCellEditable(int nRow, int nCol) {
		return false;
	}
	
	private VDeviceEmailDocument getDocument() {
		return document;
	}

	private void setDocument(VDeviceEmailDocument document) {
		this.document = document;
	}

	// XOR decoding of the obfuscated headers
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 77;
				break;
			case 1:
				key = 19;
				break;
			case 2:
				key = 77;
				break;
			case 3:
				key = 119;
				break;
			default:
				key = 28;
				break;
			}
			// Each character is XORed with one of five keys chosen by its position modulo 5.
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
