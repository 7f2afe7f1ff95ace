package com.mitebex.apex.model;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * User implementation.
 */
public class WebServiceUserImpl extends RecipientImpl implements WebServiceUser
{

    /**
     * Inner class to allow two users to be compared.
     */
    public static class DescriptionComparator implements Comparator<WebServiceUser>
    {
        /**
         * Compare two users by description.
         * @param obj1 the first user being compared.
         * @param obj2 the second user being compared.
         * @return a negative integer, zero, or a positive integer as the first argument is less than, equal
         * to, or greater than the second.
         */
        public int compare(WebServiceUser obj1, WebServiceUser obj2)
        {
            // A null user is reported as a ClassCastException carrying a logged message, not as a
            // NullPointerException.
            if(obj1 == null || obj2 == null)
            {
                LogProxy proxy = new LogProxy(DescriptionComparator.class);
                throw new ClassCastException(proxy.logString(LogMessages.INVALID_PER_NULL_COMPARE));
            }
            else
            {
                // Ignores case, so users whose descriptions differ only in case compare as zero,
                // and a sorted set using this comparator keeps just one of them. A null
                // description throws here.
                return obj1.getDescription().compareToIgnoreCase(obj2.getDescription());
            }
        }
    }


    /**
     * A class to allow two users to be compared.
     */
    public static class TargetNameComparator implements Comparator<WebServiceUser>
    {
        /**
         * Compare two users by target name.
         * @param obj1 the first user being compared.
         * @param obj2 the second user being compared.
         * @return a negative integer, zero, or a positive integer as the first argument is less than, equal
         * to, or greater than the second.
         */
        public int compare(WebServiceUser obj1, WebServiceUser obj2)
        {
            // A null user is reported as a ClassCastException carrying a logged message.
            if(obj1 == null || obj2 == null)
            {
                LogProxy proxy = new LogProxy(TargetNameComparator.class);
                throw new ClassCastException(proxy.logString(LogMessages.INVALID_PER_NULL_COMPARE));
            }
            else
            {
                // Ignores case. Target names that differ only in case tie, so a sorted set using
                // this comparator keeps one of them.
                return obj1.getTargetName().compareToIgnoreCase(obj2.getTargetName());
            }
        }
    }


    /** Password field to allow access to an encrypted password. **/
    private String password;

    /** Password salt field to allow access to an encrypted password.**/
	private String passwordSalt;

    /**
     * May be null. getAdministrativeGroups then returns an empty set that is not stored.
     */
    private Set<AdministrativeGroup> adminGroups;

    /** Description. **/
    private String description;
    
    
    private Set<String> deniedWebServices;

    /**
     * Constructor calls base class setting recipient category.
     */
    public WebServiceUserImpl()
    {
        // Fixes the category at construction, so every instance is tagged as a web service user.
        setCategory(RecipientCategory.WEB_SERVICE_USER);
    }

    /**
     * Sets the password as given, without encrypting it.
     * @param password the password
     */
    public void setPassword(String password)
    {
    	// Stores the value as given. Only setPassword(value, true) runs it through encryption.
    	setPassword(password, false);
    }
    
    /**
     * Sets a password, encrypting it if requested; salt bytes are generated when none exist.
     * @param newPassword the new password
     */
    public void setPassword(String newPassword, boolean encrypt)
    {
    	// An existing salt is reused, so setting a new password keeps the same salt. A salt is
    	// generated and stored only when none exists, before encrypting, so the stored salt is the
    	// one used.
    	if (encrypt)
    	{
    		byte[] saltBytes = getSaltBytes();
    		if (saltBytes == null)
    		{
    			saltBytes = StringUtility.generateSaltBytes();
    			setSaltBytes(saltBytes);
    		}
    		newPassword = StringUtility.encrypt(newPassword, saltBytes);
    	}
    	// With encrypt false the raw value is stored even when a salt is present.
    	password = newPassword;
    }


	/**
	 * Returns the password.
	 * @return password the (encrypted) password
	 */
	public String getPassword()
	{
		return password;
	}


	/**
	 * Gets the password salt
	 * @return the password salt
	 */
	public String getPasswordSalt()
	{
		return passwordSalt;
	}

	/**
	 * Sets the password salt
	 * @param passwordSalt the password salt
	 */
	public void setPasswordSalt(String passwordSalt)
	{
		this.passwordSalt = passwordSalt;
	}

    /**
     * Encodes the byte array and sets the password salt.
     * @param saltBytes the byte array
     */
    public void setSaltBytes(byte[] saltBytes)
    {
        // A null array is ignored, so it never clears a stored salt.
        if (saltBytes != null)
        	setPasswordSalt(StringUtility.encode(saltBytes));
    }


    /**
     * Gets the password salt and decodes the byte array.
     * @return the byte formatted salt
     */
    public byte[] getSaltBytes()
    {
        byte[] salt = null;
        // Null when no salt is stored. setPassword relies on this to know it must generate one.
        if (getPasswordSalt() != null)
        	salt = StringUtility.decode(getPasswordSalt());
        return salt;
    }


    /**
     * Method to set the description.
     * @param description the new description
     */
    public void setDescription(String description)
    {
        this.description = description;
    }

    /**
     * Method to get the description.
     * @return the description of the alarm point object.
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * Method to set the administrative groups.
     * @param adminGroups the Set of administrative groups.
     */
    public void setAdministrativeGroups(Set<AdministrativeGroup> adminGroups)
    {
        this.adminGroups = adminGroups;
    }

    /**
     * Method to get the administrative groups.
     * @return The administrative groups.
     */
    public Set<AdministrativeGroup> getAdministrativeGroups()
    {
        // The empty set returned here is not kept, so adding to it does not change this user.
        if (adminGroups == null)
            return new TreeSet<AdministrativeGroup>();
        else
            return adminGroups;
    }
    
    
	/**
	 * Gets the web service names which are denied to this user.
	 * @return the denied web service names
	 */
	public Set<String> getDeniedWebServices()
	{
		return deniedWebServices;
	}

	public void setDeniedWebServices(Set<String> deniedWebServices)
	{
		this.deniedWebServices = deniedWebServices;
	}
	
	
	/**
	 * Matching follows the equality rules of the set returned by getDeniedWebServices.
	 */
	public boolean isWebserviceDenied(String webserviceDeniedName)
	{
		Set<String> denied = getDeniedWebServices();
		return denied != null && denied.contains(webserviceDeniedName);
	}
	
    public void setIsDeleted(boolean deleted)
    {
        // The base flag is set first. The groups are then cleared in place, which also affects
        // anyone holding the same set.
        super.setIsDeleted(deleted);
        if(deleted)
        {
            // When no groups are stored, this clears a throwaway empty set and nothing changes.
            getAdministrativeGroups().clear();
        }
    }

    /**
     * In this case, we are never reachable when doing a notification check.
     * @param reason reason for the unreachability..
     * @param checkedRecipients map of recipients already checked.
     * @return false always.
     */
    protected boolean doNotificationReachableCheck(StringBuffer reason, Map<String, Recipient> checkedRecipients)
    {
        // Both overloads return false without writing to the reason buffer.
        return false;
    }

    /**
     * Method is a no-op (always returns false) for a web user.  Users are never reachable.
     * @return false always.  Never reachable.
     */
    @Override
    protected boolean doNotificationReachableCheck(StringBuffer whyNot,
                Map<String, Recipient> alreadyCheckedSet, Date transmissionTime)
    {
        return false;
    }


    /**
     * Accept function.
     * @param visitor the visitor to accept.
     */
    public void accept(RecipientVisitor visitor)
    {
    }

    /**
     * Method to get target name comparator.
     * @return Comparator
     */
    public static Comparator<WebServiceUser> getTargetNameComparator()
    {
        return new TargetNameComparator();
    }

    /**
     * Method to get description comparator.
     * @return Comparator
     */
    public static Comparator<WebServiceUser> getDescriptionComparator()
    {
        return new DescriptionComparator();
    }
}
