package com.mitebex.apex.model;

import com.mitebex.apex.model.location.Organization;
import com.mitebex.foundation.log.LogProxy;

import java.util.Comparator;
import com.mitebex.apex.model.time.GroupImpl;
import com.mitebex.apex.model.time.LogMessages;

/**
 * A named constant of an organization, with a value and a description.
 * 
 */
public class CompanyConstantImpl extends com.mitebex.apex.model.TelviRoAuditableModelObject implements CompanyConstant {
	private long id;
	private String name;
	private String value;
	private String description;
	private Organization organization;
	/**
    	 * Default Constructor.<br>
    	 * 
    	 */
	public CompanyConstantImpl() {
	}

	/**
    	 * Get the ID of this constant.
    	 * 
    	 */
	@Override
	public long getId() {
		return id;
	}

	/**
    	 * Set the ID of this constant.
    	 * 
    	 * @param id Specify the id of this constant.
    	 * 
    	 */
	@Override
	public void setId(long id) {
		this.id = id;
	}

	/**
    	 * Get the name of this constant.<br>
    	 * 
    	 */
	@Override
	public String getName() {
		return name;
	}

	/**
     * Set the name of this constant; it is stored in upper case.<br>
     * 
     * @param name the name of the constant.<br>
     * 
     */
	@Override
	public void setName(String name) {
		checkLength(strings[0], name, null, 100);
		this.name = name.toUpperCase();
	}

	/**
     * Get the value of this constant.<br>
     * 
     */
	@Override
	public String getValue() {
		return value;
	}

	/**
     * Set the value of this constant.<br>
     * 
     * @param value the value for this constant.<br>
     */
	@Override
	public void setValue(String value) {
		checkLength(strings[2], value, null, 1000);
		this.value = value;
	}

	/**
    	 * Get the description of this constant.<br>
    	 * 
    	 */
	@Override
	public String getDescription() {
		return description;
	}

	/**
     * Set the description of this constant.<br>
     * 
     * @param description the description of the constant which indicates the specific use of this constant.
     * 
     */
	@Override
	public void setDescription(String description) {
		checkLength(strings[1], description, null, 4000);
		this.description = description;
	}

	/**
    	 * Get the organization this CC belongs to.<br>
    	 * 
    	 */
	@Override
	public Organization getOrganization() {
		return organization;
	}

	/**
    	 * Set the organization this CC belongs to.<br>
    	 * 
    	 */
	@Override
	public void setOrganization(Organization organization) {
		this.organization = organization;
	}

	/**
	 * Get the default comparator.<br>
	 * 
	 */
	public static Comparator<CompanyConstant> getDefaultComparator() {
		return new DefaultComparator();
	}

	/**
	 * Get the valueComparator with value.<br>
	 * 
	 */
	public static Comparator<CompanyConstant> getValueComparator() {
		return new ValueComparator();
	}

	/**
	 * 
	 * This class compare the objects according to their values.<br>
	 * 
	 */
	public static class ValueComparator implements Comparator<CompanyConstant> {

		/**
		 * 
		 * Compare two Objects with each other by Value, ignoring case
		 * 
		 * @param c1 the first object
		 * @param c2 the second object
		 *         <br>
		 */
		@Override
		public int compare(CompanyConstant c1, CompanyConstant c2) {
			if (c1 != null && c2 != null) {
				if (c1.getValue() == null || c2.getValue() == null) {
					return c1.getValue() == null ? (c2.getValue() == null ? 0 : -1) : 1;
				}
				return c1.getValue().compareToIgnoreCase(c2.getValue());
			}
			throw new ClassCastException(proxy.logString(com.mitebex.apex.model.time.LogMessages.INVALID_COMP_GRP,
					new Object[0]));
		}

		/** The log proxy */
		static LogProxy proxy = new LogProxy(ValueComparator.class);
	}

	/** Field labels for the validation messages, stored XOR-masked. */
	private static final String strings[];

	static {
		strings = new String[] { decode(""), decode(""), decode("") };
	}

	/** Reverses the XOR masking of an encoded literal. */
	private static String decode(String encoded) {
		char[] charArray = encoded.toCharArray();
		for (int i = 0; i < charArray.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 38;
				break;
			case 1:
				key = 102;
				break;
			case 2:
				key = 56;
				break;
			case 3:
				key = 122;
				break;
			default:
				key = 96;
				break;
			}
			charArray[i] = (char) (charArray[i] ^ key);
		}
		return new String(charArray).intern();
	}


	/**
	 * Orders company constants by name, ignoring case
	 */
	public static class DefaultComparator implements Comparator<CompanyConstant> {
		static LogProxy proxy = new LogProxy(GroupImpl.DefaultCoverageComparator.class);

		public int compare(CompanyConstant c1, CompanyConstant c2) {
			if(c1 != null && c2 != null) {
				return c1.getName().compareToIgnoreCase(c2.getName());
			} else {
				throw new ClassCastException(proxy.logString(LogMessages.INVALID_COMP_GRP, new Object[0]));
			}
		}
	}
}
