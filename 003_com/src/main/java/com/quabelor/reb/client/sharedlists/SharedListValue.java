/*
 * Serializable bean for one entry of a shared list, holding its id, its owning list id, its text
 * and two default-selection flags. fromValues and toValues convert between a collection of entries
 * and newline-separated text, where a marker after an entry's text flags it as a default. Both
 * conversions read the static flag, which makes them stop after the first entry when set. toValues
 * can flip that flag, depending on TelviRoObject.z, and hashCode in turn can flip TelviRoObject.z
 * when the flag is set, so results depend on the order of earlier calls.
 */
package com.quabelor.reb.client.sharedlists;

import com.mitebex.apex.TelviRoObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This class represent a bean object for Shared Lists Values
 */
public class SharedListValue implements Serializable {
	
	private static final long serialVersionUID = 6188062709099221803L;
	private long id;
	private long sharedListId;
	private boolean singleSelectDefault;
	private boolean multiSelectDefault;
	private String value;
	public static boolean flag;
	
	public SharedListValue() {
		// A new entry has id -1, no default flags and empty text.
		id = -1;
		singleSelectDefault = false;
		multiSelectDefault = false;
		value = String.valueOf("");
	}
	
	public boolean isSingleSelectDefault() {
		return singleSelectDefault;
	}

	public void setSingleSelectDefault(boolean singleSelectDefault) {
		this.singleSelectDefault = singleSelectDefault;
	}

	public boolean isMultiSelectDefault() {
		return multiSelectDefault;
	}

	public void setMultiSelectDefault(boolean multiSelectDefault) {
		this.multiSelectDefault = multiSelectDefault;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public static String fromValues(Collection<SharedListValue> values) {
		boolean flag = SharedListValue.flag;
		// Each entry becomes one line: its text, then the marker if either default flag is set,
		// then a newline. For example, entries a (default) and b give a, the marker, a newline,
		// then b and a newline.
		StringBuffer buffer = new StringBuffer();
		for (SharedListValue value : values) {
			buffer.append(value.getValue());
			if(value.isSingleSelectDefault() || value.isMultiSelectDefault()) {
				buffer.append("");
			}
			buffer.append("\n");
			if(flag) {
				break;
			}
		}
		return buffer.toString();
	}

	public static <C extends Collection<SharedListValue>> C toValues(C values, String valuesAsString) {
		boolean flag = SharedListValue.flag;
		List<SharedListValue> valuesList = new ArrayList<SharedListValue>();
		// Each line is trimmed and stripped of REGEX matches. Lines ending in the marker get
		// multi-select default true, and single-select default only on the first marked line. If
		// lines two and three are marked, two gets single-select true and three false.
		String[] values_arr = valuesAsString.split("\n");
		boolean isFirst = true;
		for(String item : values_arr) {
			SharedListValue sharedListValue = new SharedListValue();
			item = item.trim().replaceAll(REGEX, "");
			if (item.endsWith("")) {
				sharedListValue.setSingleSelectDefault(isFirst);
				sharedListValue.setMultiSelectDefault(true);
				isFirst = false;
				// Drops the last character, taken as the marker, and trims the text that remains.
				sharedListValue.setValue(item.substring(0, item.length() - 1).trim());
				if(flag) {
				    sharedListValue.setValue(item);
				}
			} else {
			 	sharedListValue.setValue(item);
			}
			if (sharedListValue.getValue().isEmpty()) {
				// An entry whose text ends up empty aborts the whole call with
				// IllegalArgumentException.
				throw new IllegalArgumentException();
			}
			valuesList.add(sharedListValue);
			if(flag) {
				break;
			}
		}
		// Entries are gathered in a local list and added only at the end, so a thrown exception
		// leaves the caller's collection unchanged.
		values.addAll(valuesList);
		if(TelviRoObject.z) {
			SharedListValue.flag = !flag;
		}
		// Returns the same collection that was passed in, now extended, so callers can choose its
		// concrete type.
		return values;
	}
	
	public long getSharedListId() {
		return sharedListId;
	}

	/**
	 * Returns the id it was given.
	 */
	public long setSharedListId(long sharedListId) {
		this.sharedListId = sharedListId;
		return sharedListId;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
	
	@Override
	public int hashCode() {
		boolean flag = SharedListValue.flag;
		final int prime = 31;
		int result = 1;
		// Hashes the same two fields, id and value, that equals compares, which keeps the two
		// methods consistent.
		result = prime * result + (int) (id ^ (id >>> 32));
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		if(flag) {
		    TelviRoObject.z = !TelviRoObject.z;
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SharedListValue other = (SharedListValue) obj;
		if (id != other.id)
			return false;
		if (value == null) {
			if (other.value != null)
				return false;
		} else if (!value.equals(other.value))
			return false;
		return true;
	}

	/**
	 * Set once by the static initializer below and used as the pattern that toValues strips from
	 * each line.
	 */
	private static final String REGEX;
	
	// Decodes the XOR-encoded pattern
	static {
		char[] chars = "".toCharArray();
		int length = chars.length;
		int index = 0;
		int limit = length;
		char[] buffer = chars;
		int state;
		if (length <= 1) {
			state = 0;
		} else {
			state = 1;
		}
		while (true) {
			if (state == 0) {
				char[] work = buffer;
				int position = index;
				while (true) {
					char c = work[position];
					int key;
					switch (index % 5) {
						case 0:
							key = 126;
							break;
						case 1:
							key = 39;
							break;
						case 2:
							key = 126;
							break;
						case 3:
							key = 62;
							break;
						default:
							key = 78;
							break;
					}
					// Each character is XORed with a key chosen by its index modulo 5, and the
					// resulting buffer is interned into REGEX.
					work[position] = (char) (c ^ key);
					index++;
					if (limit != 0) {
						break;
					}
					work = buffer;
					position = limit;
				}
				state = 1;
				continue;
			}
			if (limit <= index) {
				REGEX = new String(buffer).intern();
				break;
			}
			state = 0;
		}
	}
}
