package com.mitebex.apex.model.datalock;

import com.mitebex.apex.model.TelviRoAuditableModelObject;
import com.mitebex.apex.model.location.Organization;

import java.util.List;

/**
 * Implementation of the external data lock interface
 *
 */
public class ExternalDataLockImpl 
	extends TelviRoAuditableModelObject
	implements ExternalDataLock {

	private static final long serialVersionUID = -556533055858342325L;

	private Organization organization;
	private String name;
	private String limitation;
	private long overridePermission;
	
	/** XOR key for the encoded text; must be initialized before JOINER. */
	private static final int[] STRING_KEY = {17, 124, 34, 98, 67};
	
	/** Encoded text placed between organization and name, decoded when the class loads. */
	private static final String JOINER = decode("", STRING_KEY);
	
	private static String decode(String text, int[] key) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ key[i % key.length]);
		}
		return new String(chars).intern();
	}

	/**
	 * Public default constructor
	 */
	public ExternalDataLockImpl() {
		/* NO-OP */
	}
	
	/**
	 * Constructor
	 *
	 * @param organization
	 * @param name
	 * @param limitation
	 * @param overridePermission
	 */
	public ExternalDataLockImpl(
			Organization organization, 
			String name, 
			String limitation,
			long overridePermission) {
		this.organization = organization;
		this.name = name;
		this.limitation = limitation;
		this.overridePermission = overridePermission;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("(");
		sb.append(organization.getName());
		sb.append(JOINER);
		sb.append(this.getName());
		sb.append("-");
		sb.append(getLimitation());
		sb.append("-");
		sb.append(getOverridePermission());
		return sb.toString();
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.datalock.ExternalDataLock#getOrganization()
	 */
	public Organization getOrganization() {
		return this.organization;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.datalock.ExternalDataLock#getName()
	 */
	public String getName() {
		return this.name;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.datalock.ExternalDataLock#getLimitation()
	 */
	public String getLimitation() {
		return this.limitation;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.datalock.ExternalDataLock#getOverridePermission()
	 */
	public long getOverridePermission() {
		return this.overridePermission;
	}
	
	/**
	 * Equates are the name and the organization.
	 */
	public List<Object> registerMyEquates() {
		return super.createEquatesList(
				getName(),
				getOrganization());
	}
}
