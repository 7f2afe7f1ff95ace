package com.mitebex.apex.model.location;

/**
 * Comparable is raw here, so implementers take Object in compareTo.
 */
public interface Region extends Comparable {

	// ID
	public long getId();

	public void setId(long id);

	// The name of the region
	public String getName();

	public void setName(String name);

	// The region abbreviation.
	public String getAbbreviatedName();

	public void setAbbreviatedName(String abbreviatedName);

	// The category to which this region belongs
	public RegionCategory getRegionCategory();

	public void setRegionCategory(RegionCategory region);

	public Country getCountry();

	public void setCountry(Country country);
}
