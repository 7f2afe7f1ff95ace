package com.mitebex.apex.model;

import com.mitebex.apex.access.AdministrativeGroup;

import java.util.Set;

/**
 * Web service user entity.
 */
public interface WebServiceUser extends Recipient
{

    /**
     * Set the password for a user without encrypting it.
     * @param password the password
     */
    public void setPassword(String password);

    /**
     * Set the password, using an encryption scheme if requested. 
	 * Generally this method should not be directly called except in migrating the schema, use setPassword
     * @param password the unencrypted pwd
     * @param encrypt boolean whether to encrypt the password
     */
    public void setPassword(String password, boolean encrypt);


    /**
     * Get the user's stored password.
     * @return String the user's password.
     */
    public String getPassword();

    /**
     * Sets the encoded password salt.
     * @param passwordSalt the salt
     */
    public void setPasswordSalt(String passwordSalt);

    /**
     * Gets the encoded password salt.
     * @return String the salt
     */
	public String getPasswordSalt();

    /**
     * Encodes the byte array and sets the password salt.
     */
    public void setSaltBytes(byte[] bytes);


    /**
     * Gets the password salt and decodes the byte array.
     */
    public byte[] getSaltBytes();

    /**
     * Sets the user's description.
     * @param description
     */
    public void setDescription(String description);

    /**
     * Gets the user's description.
     * @return String the user's description.
     */
    public String getDescription();

    /**
     * Names of the web services this user may not call. isWebserviceDenied checks a name against
     * this set.
     */
    public Set<String> getDeniedWebServices();

    /**
     * Replaces the whole denied set instead of merging with it.
     */
    public void setDeniedWebServices(Set<String> deniedWebServices);

    /**
     * Replaces the administrative groups associated with this user.
     */
    public void setAdministrativeGroups(Set<AdministrativeGroup> adminGroups);

    /**
     * Implementations may hand out a fresh empty set when none is stored.
     */
    public Set<AdministrativeGroup> getAdministrativeGroups();

    /**
     * Determines whether the given web service is denied for this user.
     * @param webserviceDeniedName name of the web service to check.
     * @return true if the denied name is one of this user's denied webservices
     */

    public boolean isWebserviceDenied(String webserviceDeniedName);


}
