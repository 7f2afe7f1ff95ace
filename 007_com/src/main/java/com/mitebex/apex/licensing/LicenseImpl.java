/*
 * Bean implementation of License that holds a component, status, numeric value, expiry and install
 * date, with checks built on those fields. A value of -1 means unlimited. An expiry is either
 * absolute or relative to the install date, and every check on expiry goes through getExpiry, so
 * it sees the resolved date. A static switch shared by all instances makes every license count as
 * expired until setLicensingValid(true) is called.
 */
package com.mitebex.apex.licensing;

import com.mitebex.apex.TelviRoObject;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class LicenseImpl extends TelviRoObject implements License {
	private long id;
	private LicensedComponent licensedComponent;
	private LicenseStatus status;
	private Integer value;
	private Date expiry;
	private Date installDate;
	private static boolean licensingValid=false;
	
	public LicenseImpl() {
		super();
	}
	
	/**
	 * Copies each field reference, so the copy shares the same Date objects as the source.
	 */
	public LicenseImpl(LicenseImpl rhs) {
		super();
		id = rhs.id;
		licensedComponent = rhs.licensedComponent;
		status = rhs.status;
		value = rhs.value;
		expiry = rhs.expiry;
		installDate = rhs.installDate;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.licensing.License#getId()
	 */
	public long getId() {
		return id;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.licensing.License#setId(long)
	 */
	public void setId(long id) {
		this.id = id;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.licensing.License#getLicensedComponent()
	 */
	public LicensedComponent getLicensedComponent() {
		return licensedComponent;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.licensing.License#setLicensedComponent(com.mitebex.apex.licensing.LicensedComponent)
	 */
	public void setLicensedComponent(LicensedComponent licenseComponent) {
		this.licensedComponent = licenseComponent;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.licensing.License#getLicenseComponentId()
	 */
	public int getLicenseComponentId() {
		return getLicensedComponent().getId();
	}

	public boolean isOfComponent(LicensedComponent component){
		return getLicensedComponent().equals(component);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.licensing.License#getValue()
	 */
	public Integer getValue() {
		return value;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.licensing.License#setValue(java.lang.Integer)
	 */
	public void setValue(Integer value) {
		this.value = value;
	}

	/**
	 * False only when a value is set and exceeds targetValue; a null value passes. Example: value
	 * 5 with target 3 gives false, and with target 5 gives true.
	 */
	public boolean meetsOrExceedsValue(Integer targetValue) {
		if (value != null)
			if (value > targetValue)
				return false;

		return true;
	}

	/**
	 * A null value never allows; an unlimited license allows any target; otherwise a target of -1,
	 * or any target above the value, is refused. Example: value 10 allows 10 but not 11.
	 */
	public boolean allowsValue(Integer targetValue) {
		if (value == null)
			return false;
		
		if (!isUnlimited())
			if ((targetValue == -1) || (targetValue > value))
				return false;
		
		return true;
	}

	/**
	 * An expiry dated no later than 1975 holds a day count relative to the
	 * install date rather than an absolute date.
	 */
	public boolean isExpiryRelative() {
		// A null or epoch-zero expiry means there is no expiry, and without an install date there
		// is nothing for the expiry to be relative to.
		if ((expiry == null) || (expiry.getTime() == 0))
			return false;
		
		if (installDate == null)
			return false;
		
		Calendar c = Calendar.getInstance();
		c.setTime(expiry);
		return c.get(Calendar.YEAR) <= 1975;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.licensing.License#getExpiry()
	 */
	public Date getExpiry() {
		if ((expiry == null) || (expiry.getTime() == 0))
			return expiry;
		
		if (isExpiryRelative()) {
			Calendar c = Calendar.getInstance();
			c.setTime(getInstallDate());
			// The stored milliseconds are read as a day count: an expiry whose time is 30 resolves
			// to the install date plus 30 days.
			c.add(Calendar.DAY_OF_YEAR, (int) expiry.getTime());
			return c.getTime();
		} else {
			return expiry;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.licensing.License#setExpiry(java.util.Date)
	 */
	public void setExpiry(Date expiry) {
		this.expiry = expiry;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.licensing.License#getInstallDate()
	 */
	public Date getInstallDate() {
		return installDate;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.licensing.License#setInstallDate(java.util.Date)
	 */
	public void setInstallDate(Date installDate) {
		this.installDate = installDate;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.licensing.License#isTemporary()
	 */
	public boolean isTemporary() {
		// Uses the resolved expiry; a null or non-positive time means the license has no end date.
		if ((getExpiry() == null) || (getExpiry().getTime() <= 0))
			return false;
		else
			return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.licensing.License#isUnlimited()
	 */
	public boolean isUnlimited() {
		if ((getValue() == null) || (getValue() != -1))
			return false;
		else
			return true;
	}

	public boolean isPermanent() {
		if ((getExpiry() == null) || (getExpiry().getTime() == 0))
			return true;
		else
			return false;
	}

	public LicenseStatus getStatus() {
		return status;
	}

	public void setStatus(LicenseStatus status) {
		this.status = status;
	}
	
	public boolean isExpired() {
		Date today = new Date();
		// Expired when licensing is switched off globally, or when a non-zero expiry has passed,
		// or when the install date still lies ahead of now.
		if (!isLicensingValid () || ((getExpiry() != null) && (getExpiry().getTime() != 0) && (getExpiry().before(today) || getInstallDate().after(today))))
			return true;
		else
			return false;
	}

	public boolean isActive() {
		return getStatus().isActive();
	}
	
	public boolean isVersion() {
		return getLicensedComponent().isVersionComponent();
	}
	
	public boolean isValidator() {
		return getLicensedComponent().isVersionComponent();
	}

	/**
	 * The equates list names component, status, value and resolved expiry, and leaves out id and
	 * install date.
	 */
	@Override
	public List<Object> registerMyEquates() {
		return createEquatesList(new Object[] {
				getLicensedComponent(),
				getStatus(),
				getValue(),
				getExpiry()
		});
	}
	
	public List<Object> registerRequired() {
		return createRequiredList(new Object[] {
				getLicensedComponent(),
				getValue(),
				getStatus()
		});
	}
	public static void setLicensingValid(boolean valid)
	{
		licensingValid=valid;
	}
	public static boolean isLicensingValid()
	{
		return licensingValid;
	}
}
