/*
 * Models a device name that belongs to one organization, either built empty or copied from a
 * StandardDeviceName (name, description and type). The name and description setters validate
 * through inherited checkLength/checkRegex helpers, and setName keeps a lowercase copy in step.
 * getType_2 uses this object's own type and falls back to the linked standard name's type. Sorting
 * is by organization, then by name ignoring case, and registerMyEquates reports name, organization
 * and effective type.
 */
package com.mitebex.apex.model.devices;

import com.mitebex.apex.exceptions.TelviRoIncompleteInitializationException;
import com.mitebex.apex.model.TelviRoAuditableModelObject;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.location.Organization;

import java.util.List;

/**
 * compareTo takes a raw Object and casts it to OrgDeviceName, so an argument of any other class
 * fails with ClassCastException at the cast.
 */
public class OrgDeviceName extends TelviRoAuditableModelObject implements Comparable,
		DeviceName {
	private long id;
	private Organization organization;
	protected String name;
	/**
	 * Written by setLowerName on every setName call, but getLowerName recomputes from name instead
	 * of reading this field.
	 */
	protected String lowerName;
	protected String description;
	protected DeviceType type;


	/**
	 * The standard name this one was copied from; getType_2 consults it only when type is null.
	 */
	private StandardDeviceName standardDeviceName;

	private static final int[] KEY = {14, 26, 38, 92, 29};
	/**
	 * Computed once at class load; setName passes index 1 as the first and index 2 as the third
	 * argument of the checks, setDescription uses index 0.
	 */
	private static final String[] looper = { unscramble(""), unscramble(""), unscramble("") };

	// Strings are stored XOR-scrambled with a repeating five-value key.
	private static String unscramble(String text) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ KEY[i % KEY.length]);
		}
		return new String(chars).intern();
	}

	public OrgDeviceName() {
		// Used for default construction
	}

	public OrgDeviceName(Organization org) {
		setOrganization(org);
	}

	/**
	 * The organization is set first, then the standard link, then the name goes through setName so
	 * it is validated like any other; a null standard name fails with NullPointerException at
	 * name.getName().
	 */
	public OrgDeviceName(StandardDeviceName name, Organization org) {
		this(org);
		setStandardDeviceName(name);
		setName(name.getName());
		setDescription(name.getDescription());
		setType(name.getType_2());
	}

	public void setStandardDeviceName(StandardDeviceName name) {
		this.standardDeviceName = name;
	}

	public Organization getOrganization() {
		return organization;
	}

	public void setOrganization(Organization organization) {
		this.organization = organization;
	}

	/**
	 * Orders by organization first, then by name ignoring case.
	 */
	public int compareTo(Object o) {
		// A null argument gets a ClassCastException, not a NullPointerException; a null
		// organization on either side throws NullPointerException from the organization
		// comparison.
		if (o == null)
			throw new ClassCastException(
					logString(LogMessages.INVALID_COMPARE));
		int orgComparison = (getOrganization().compareTo(
				((OrgDeviceName) o).getOrganization()));
		// Example: two names in the same organization, "Pager" and "pager", compare as 0 here.
		if (orgComparison == 0)
			orgComparison = getName().compareToIgnoreCase(
					((OrgDeviceName) o).getName());
		return orgComparison;
	}

	public StandardDeviceName getStandardDeviceName() {
		return standardDeviceName;
	}

	public String getName() {
		return this.name;
	}
	public void setName(String name) {
		// Length is capped at 100 and the pattern is checked before the field is assigned.
		checkLength(looper[1], name, null, 100);
		checkRegex(looper[1], name, looper[2]);
		if (name.indexOf("") != -1)
			throw new TelviRoIncompleteInitializationException(
					logString(LogMessages.DEVICE_INVALID_NAME));
		this.name = name;
		// Keeps lowerName matching the newly assigned name.
		setLowerName(name);
	}
	public String getLowerName() {
		// Lowercases name on each call, so a name that was never set throws NullPointerException.
		return getName().toLowerCase();
	}
	public void setLowerName(String name) {
		this.lowerName = name.toLowerCase();
	}// string for lowercase searching

	public String getDescription() {
		return this.description;
	}
	public void setDescription(String description) {
		// Only a length cap of 100; unlike the name, no pattern is checked.
		checkLength(looper[0], description, null, 100);
		this.description = description;
	}

	/**
	 * Returns this name's own type if set, otherwise the type of the
	 * associated standard device name, or null if there is none.
	 */
	public DeviceType getType_2() {

		// Example: own type null and a standard name whose type is set, so the standard name's
		// type is returned.
		DeviceType returnval = type;
		if (returnval == null && getStandardDeviceName() != null)
			returnval = getStandardDeviceName().getType_2();
		return returnval;
	}
	public void setType(DeviceType type) {
		this.type = type;
	}

	public String getTypeName() {
		// No null guard, so with neither an own type nor a standard name's type this throws
		// NullPointerException.
		return getType_2().toString();
	}
	public long getId() {
		return this.id;
	}
	public void setId(long id) {
		this.id = id;
	}

	public List<Object> registerMyEquates() {
		// Uses getType_2, so a type inherited from the standard name counts as well.
		return createEquatesList(getName(), getOrganization(), getType_2());
	}

}
