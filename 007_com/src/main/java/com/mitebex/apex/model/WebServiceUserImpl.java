package com.mitebex.apex.model;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class WebServiceUserImpl extends RecipientImpl implements WebServiceUser
{

	public WebServiceUserImpl()
	{
		super();
		
		this.setCategory(RecipientCategory.WEB_SERVICE_USER);
	}

	private String password;

	@Override
	public void setPassword(String password)
	{
		setPassword(password, false);
	}
	
	@Override
	public void setPassword(String password, boolean runs)
	{
		if (runs)
		{
			byte[] bytes = getSaltBytes();
			if (bytes == null)
			{
				bytes = StringUtility.generateSaltBytes();
				setSaltBytes(bytes);
			}
			password = StringUtility.encrypt(password, bytes);
		}
		this.password = password;
	}

	@Override
	public String getPassword()
	{
		return this.password;
	}
	
	private String passwordSalt;
	
	@Override
	public String getPasswordSalt()
	{
		return this.passwordSalt;
	}
	
	@Override
	public void setPasswordSalt(String passwordSalt)
	{
		this.passwordSalt = passwordSalt;
	}
	
	@Override
	public void setSaltBytes(byte[] saltBytes)
	{
		if (saltBytes != null)
		{
			setPasswordSalt(StringUtility.encode(saltBytes));
		}
	}
	
	@Override
	public byte[] getSaltBytes()
	{
		if (getPasswordSalt() != null)
		{
			return StringUtility.decode(getPasswordSalt());
		}
		return null;
	}

	private String description;
	
	@Override
	public void setDescription(String description)
	{
		this.description = description;
	}

	@Override
	public String getDescription()
	{
		return this.description;
	}
	
	private Set<AdministrativeGroup> adminGroups;

	@Override
	public void setAdministrativeGroups(Set<AdministrativeGroup> administrativeGroup)
	{
		this.adminGroups = administrativeGroup;
	}

	@Override
	public Set<AdministrativeGroup> getAdministrativeGroups()
	{
		if(this.adminGroups == null)
		{
			return new TreeSet<AdministrativeGroup>();
			
		} else {
			
			return this.adminGroups;
		}
	}

	@Override
	protected boolean doNotificationReachableCheck(StringBuffer output, Map<String, Recipient> checkedRecipients)
	{
		return false;
	}

	@Override
	protected boolean doNotificationReachableCheck(StringBuffer output, Map<String, Recipient> checkedRecipients, Date checkTime)
	{
		return false;
	}

	@Override
	public void accept(RecipientVisitor visitor)
	{
	}
	
	private Set<String> deniedWebServices;

	@Override
	public Set<String> getDeniedWebServices()
	{
		return this.deniedWebServices;
	}

	@Override
	public void setDeniedWebServices(Set<String> deniedWebServices)
	{
		this.deniedWebServices = deniedWebServices;		
	}
	
	@Override
	public void setIsDeleted(boolean b)
	{
		super.setIsDeleted(b);

		if (b)
		{
			getAdministrativeGroups().clear();
		}
	}

	// Return target name comparator, this method relies on the static inner class
	// TargetNameComparator mentioned just below.
	public static Comparator<WebServiceUser> getTargetNameComparator()
	{
		return new TargetNameComparator();
	}
	
	
	
	/**
	 * A comparator that can be used in Collections.sort to provide
	 * ordering by TargetName for a Collection of WebServiceUsers.
	 */
	
	// Its a static inner class. Collection.sort method with second argument
	// as comparator uses this class to sort a collection on WebserviceUser
	// on basis of TargetName.
	public static class TargetNameComparator implements Comparator<WebServiceUser>
	{

		// The compare method, the arguments are two Webservice Users.
		public int compare(WebServiceUser wsU1, WebServiceUser wsU2)
		{
			if (wsU1 == null|| wsU2 == null) {
				throw new ClassCastException(
						new LogProxy(TargetNameComparator.class).
									logString(LogMessages.INVALID_PER_NULL_COMPARE));
			}
			
			// the string are compared on the basis of compareToIgnoreCase i.e.
			// string are compared lexicographically, ignoring the case of the objects.
			return wsU1.getTargetName().compareToIgnoreCase(wsU2.getTargetName());
		}
	}
	
	
	
	// Return Description comparator, this method relies on the static inner class 
	// DescriptionComparator mentioned just below.
	public static Comparator<WebServiceUser> getDescriptionComparator()
	{
		return new DescriptionComparator();
	}
	
	
	/**
	 * A comparator that can be used in Collections.sort to provide
	 * ordering by Description for a Collection of WebServiceUsers.
	 */
	
	// Its a static inner class. Collection.sort method with second argument
	// as comparator uses this class to sort a collection on WebserviceUser
	// on basis of Description.
	public static class DescriptionComparator implements Comparator<WebServiceUser>
	{

		// The compare method, the arguments are two Webservice Users.
		public int compare(WebServiceUser wsU1, WebServiceUser wsU2)
		{
			if (wsU1 == null|| wsU2 == null) {
				throw new ClassCastException(
						new LogProxy(DescriptionComparator.class).
									logString(LogMessages.INVALID_PER_NULL_COMPARE));
			}
			
			// The objects are compared on the basis of the contents of the 
			// description string in the WebServiceUser objects, the strings 
			// are compared case insensitively.
			return wsU1.getDescription().compareToIgnoreCase(wsU2.getDescription());
		}
	}
	
	public boolean isWebserviceDenied(String methodName)
	{
		return this.getDeniedWebServices() != null && this.getDeniedWebServices().contains(methodName);
	}	
}
