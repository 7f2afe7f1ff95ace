/*
 * Holds one license's fields plus checks derived from them that the registry relies on. The value
 * doubles as a quantity where -1 means unlimited and 0 means disabled. getExpiry reads the stored
 * expiry as an absolute date, or, when its year is 2010 or earlier and an install date exists, as
 * a day count added to the install date; isExpired, isTemporary and isPermanent all go through it.
 * One static flag shared by all instances decides whether any license can be unexpired.
 */
package com.mitebex.apex.licensing;

import com.mitebex.apex.TelviRoObject;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class LicenseImpl extends TelviRoObject
	implements License {
	
	private static boolean licensingValid = false;

	private long id; 
	private LicensedComponent licensedComponent;
	private LicenseStatus status;
	private Integer value;
	private Date expiry;
	private Date installDate;
	
	private String encodedLicense;
	
	public LicenseImpl() {
	}

	/**
	 * Copies references, so both instances share the same Date objects for expiry and install
	 * date.
	 */
	public LicenseImpl(LicenseImpl license) {
		this.id = license.id;
		this.licensedComponent = license.licensedComponent;
		this.status = license.status;
		this.value = license.value;
		this.expiry = license.expiry;
		this.installDate = license.installDate;
		this.encodedLicense = license.encodedLicense;
	}

	/**
	 * @return Returns the id.
	 */
	@Override
	public long getId() {
		return id;
	}
	/**
	 * @param id The id to set.
	 */
	@Override
	public void setId(long id) {
		this.id = id;
	}
	/**
	 * @return Returns the licensedComponent.
	 */
	@Override
	public LicensedComponent getLicensedComponent() {
		return licensedComponent;
	}
	/**
	 * @param licensedComponent The licensedComponent to set.
	 */
	@Override
	public void setLicensedComponent(LicensedComponent licensedComponent) {
		this.licensedComponent = licensedComponent;
	}
	
	@Override
	public int getLicenseComponentId() {
		return getLicensedComponent().getId();
	}
	
	@Override
	public boolean isOfComponent(LicensedComponent licensedComponent) {
		return getLicensedComponent().equals(licensedComponent);
	}
	/**
	 * @return Returns the value.
	 */
	@Override
	public Integer getValue() {
		return value;
	}
	/**
	 * @param value The value to set.
	 */
	@Override
	public void setValue(Integer value) {
		this.value = value;
	}
	/**
	 * @param value
	 * @return true if this instance has no Value or its Value is less than
	 * or equal to the input Value
	 */
	@Override
	public boolean meetsOrExceedsValue(Integer value) {		
		// Example: stored 5 passes for 5 or 10 and fails for 4; a null argument with a non-null
		// stored value throws NullPointerException.
		return this.value == null || this.value.intValue() <= value.intValue();
	}
	
	/**
	 * Compares value against license value (for a specific component)
	 * @param value
	 * @return true if the license value is unlimited, or if the input Value
	 * is not -1 and is less than or equal to this instances Value
	 */
	@Override
	public boolean allowsValue(Integer value) {
		if (this.value == null)
			return false;
		
		// Example: stored 10 allows 3 and 10 but not 11 or -1; stored -1 allows any value.
		return isUnlimited() || ((value.intValue() != -1) && (value.intValue() <= this.value.intValue()));		
	}

	/**
	 * @return -- returns true if the year in expiry is 2010 or
	 * less AND the installDate has been previously set
	 */
	public boolean isExpiryRelative() {
		if (expiry == null || expiry.getTime() == 0L )
			return false;
		if (installDate == null)
			return false;
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(expiry);
		// The year comes from the default-zone calendar of the stored date, so a day count kept as
		// epoch milliseconds lands around 1970 and counts as relative; both null and zero expiry
		// count as no expiry.
		return calendar.get(Calendar.YEAR) <= 2010;
	}
	
	
	/**
	 * NOTE: This is not a plain getter for the expiry attribute - for a
	 * relative expiry it adds the stored duration to installDate to get the
	 * actual expiry date of the license.
	 */
	@Override
	public Date getExpiry() {
		// licenses with no expiration date do not have expiry dates
		if (expiry == null || expiry.getTime() == 0L )
			return expiry;

		// if the expiry date is NOT relative, then
		// we take the date as absolute and set it immediately
		// (no further date math necessary)
		if (!isExpiryRelative())
			return expiry;
		
		// Relative expiry: the stored value is a number of days added to installDate.
		Calendar calendar = Calendar.getInstance();
		// isExpiryRelative already required a non-null install date. The stored milliseconds are
		// used as days: a getTime() of 30 yields the install date plus 30 days.
		calendar.setTime(getInstallDate());
		calendar.add(Calendar.DAY_OF_YEAR, (int) expiry.getTime());
		return calendar.getTime();
	}

	/**
	 * @param expiry The expiration date.
	 */
	@Override
	public void setExpiry(Date expiry) {
		this.expiry = expiry;
	}
	/**
	 * @return Returns the installDate.
	 */
	@Override
	public Date getInstallDate() {
		return installDate;
	}
	/**
	 * @param installDate The installDate to set.
	 */
	@Override
	public void setInstallDate(Date installDate) {
		this.installDate = installDate;
	}
	
	@Override
	public boolean isTemporary() {
		// A negative expiry time makes both isTemporary and isPermanent false; otherwise they are
		// exact opposites.
		return getExpiry() != null && getExpiry().getTime() > 0L;
	}
	@Override
	public boolean isUnlimited() {
		return getValue() != null && getValue().intValue() == -1;
	}
	@Override
	public boolean isPermanent() {
		return getExpiry() == null || getExpiry().getTime() == 0L;
	}
	/**
	 * @return Returns the status.
	 */
	@Override
	public LicenseStatus getStatus() {
		return status;
	}
	/**
	 * @param status The status to set.
	 */
	@Override
	public void setStatus(LicenseStatus status) {
		this.status = status;
	}
	@Override
	public boolean isExpired() {
		// expired if licensing is invalid, the install date lies in the
		// future, or the expiry date has passed
		
		Date today = new Date();
		// The static flag starts false, so every license reports expired until
		// setLicensingValid(true) runs.
		boolean isInvalid
			= !isLicensingValid();
				
		// A null install date never counts as future-installed.
		boolean isInstalledInTheFuture
			= getInstallDate() != null
			  && getInstallDate().after(today);
		
		boolean hasExpiry
			= getExpiry() != null 
			  && getExpiry().getTime() != 0;
		
		// Uses the derived expiry from getExpiry, and an expiry equal to now is not yet expired.
		boolean isExpired
			= hasExpiry 
			  && getExpiry().before(today);

		return isInvalid 
			   || isExpired
			   || isInstalledInTheFuture;
	}
	@Override
	public boolean isActive() {
		// A null status throws NullPointerException.
		return getStatus().isActive();
	}
	@Override
	public boolean isDisabled() {
		// Value 0 means disabled; a null value throws NullPointerException.
		return getValue().intValue() == 0;
	}
	@Override
	public boolean isVersion() {
		return getLicensedComponent().isVersionComponent();
	}
	public boolean isValidator() {
		return getLicensedComponent().isVersionComponent();
	}

	//******************* Foundation methods *********************
	public List<Object> registerMyEquates() {
		// Lists component, status, value and the derived expiry; id, install date and the encoded
		// string are left out.
		return createEquatesList(new Object[] {
				getLicensedComponent(),
				getStatus(),
				getValue(),
				getExpiry()});

	}
	
	public List<Object> registerRequired() {
		return createRequiredList(new Object[] {
				getLicensedComponent(),
				getValue(),
				getStatus()});
	}

	public static void setLicensingValid(boolean valid) {
		licensingValid = valid;
	}
	public static boolean isLicensingValid() {
		return licensingValid;
	}

	/**
	 * @return the encoded license associated with this license.
	 */
	@Override
	public String getEncodedLicense() {
		return encodedLicense;
	}

	/**
	 * @param encodedLicense the encoded license associated with this license.
	 */
	@Override
	public void setEncodedLicense(String encodedLicense) {
		this.encodedLicense = encodedLicense;
	}

	/**
	 * Display the log-friendly version of the object
	 */
	@Override
	public String toString() {
		return "[" + "id=" + id + ","
		           +  "Component=" + licensedComponent + ","
                   +  "value=" + value + ","
                   +  "status=" + status + ","
                   +  "installDate=" + installDate + ","
                   +  "expiry=" + expiry + ","
                   +  "]";
	}
	
	/**
	 * Orders licenses by install date, later install dates first.
	 * A license without an install date sorts before the other.
	 */
	@Override
	public int compareTo(License compare)
	{
		if(getInstallDate() == null) {
			// Returns the int extremes instead of -1 or 1 when an install date is missing.
			return Integer.MIN_VALUE;
		} else if(compare.getInstallDate() == null) {
			return Integer.MAX_VALUE;
		}
		
		// Arguments are reversed so later installs sort first: this at time 100 and the other at
		// 200 gives a positive result, placing the other ahead.
		return Long.compare(compare.getInstallDate().getTime(), getInstallDate().getTime());
	}
	
}
