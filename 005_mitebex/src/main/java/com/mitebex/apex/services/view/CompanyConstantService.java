package com.mitebex.apex.services.view;

import com.mitebex.apex.model.CompanyConstant;
import com.mitebex.apex.model.CompanyConstantImpl;
import com.mitebex.apex.model.location.Organization;

import java.util.List;

/** This interface describes all functions offered by the Company Constants feature.
 *
 */
public interface CompanyConstantService {

    /** Instantiates a new empty CompanyConstant object.
     * @return A new CompanyConstant object.
     */
    public CompanyConstantImpl createCompanyConstant();

    /** Returns a list of all CompanyConstants available within the user's current security context.
     * @return A list of CompanyConstant objects.
     */
    public List<CompanyConstant> getCompanyConstants();

    /** Finds a specific CompanyConstant using its ID.
     * @param companyConstantId The unique ID of the Company Constant to retrieve.
     * @return The requested CompanyConstant object or null if not found.
     */
    public CompanyConstant getCompanyConstantById(long companyConstantId);

    /** Finds a specific CompanyConstant using its name.
     * @param companyConstantName The plain-text name of the requested CompanyConstant.
     * @return The requested CompanyConstant object or null if not found.
     */
    public CompanyConstant getCompanyConstantByName(String companyConstantName);

    /** Finds all CompanyConstants for a specific organization.
     * @param organization The organization whose CompanyConstants should be retrieved.
     * @return A list of CompanyConstants available to the given organization.
     */
    public List<CompanyConstant> getCompanyConstantsByOrg(Organization organization);

    /** Searches for an individual CompanyConstant from a given Organization using its name.
     * @param organization The Organization to which the CompanyConstant should belong.
     * @param companyConstantName The name of the requested CompanyConstant.
     * @return The given CompanyConstant, if found in the given Organization, otherwise null.
     */
    public CompanyConstant getCompanyConstant(String companyConstantName, Organization organization);
    
    /** Searches for a matching CompanyConstant using its name, excluding one Constant ID from being returned.
     * This method is used to determine if a CompanyConstant has a unique name when validating on the Save method.
     * @param organization The Organization to search for the CompanyConstant within.
     * @param companyConstantName The name of the desired CompanyConstant.
     * @param excludeCCID An ID to exclude from the result, to avoid incorrectly marking a Constant as a duplicate of itself.
     * @return A matching CompanyConstant that does not have the given ID, or null if none is found.
     */
    public CompanyConstant getCompanyConstant(String companyConstantName, long excludeCCID, Organization organization);

    /** Saves a new or existing CompanyConstant in the database.
     * @param companyConstant The CompanyConstant to be saved.
     * @return The saved CompanyConstant.
     */
    public CompanyConstant saveOrUpdateCompanyConstant(CompanyConstant companyConstant);

    /** Removes an existing CompanyConstant from the database.
     * @param companyConstant The CompanyConstant to be deleted.
     */
    public void removeCompanyConstant(CompanyConstant companyConstant);

    /** Removes a list of CompanyConstants from the database.
     * @param companyConstants A collection of CompanyConstants to be deleted.
     */
    public void removeCompanyConstants(List<CompanyConstant> companyConstants);

    /** Searches for a matching CompanyConstant and performs a simple check to ensure that its name is available for use.
     * @param companyConstantName The plain-text name of a CompanyConstant to search for
     * @param organization The Organization within which to search for the CompanyConstant
     * @return True if a matching CompanyConstant was identified, otherwise false.
     */
    public boolean checkIfConstantExist(String companyConstantName, Organization organization);
    
    /** Searches for a matching CompanyConstant whose name is the same but whose ID is not the provided value, and checks
     * the name validity.
     * @param companyConstantName The plain-text name of the CompanyConstant to search for.
     * @param excludeCCID Any CompanyConstant with this ID will be excluded from consideration in the validation.
     * @param organization The Organization within which to search for the CompanyConstant.
     * @return True if a matching CompanyConstant was identified, otherwise false.
     */
    public boolean checkIfConstantExist(String companyConstantName, long excludeCCID, Organization organization);

    /**
     * @return the value of the company constant of the organization with the given name, else the
     *         value of the global constant with that name, else null
     */
    public String getConstantValue(Organization organization, String constantName);

    /**
     * @return the value of the constant, looked up as {@link #getConstantValue(Organization, String)}
     */
    public String getConstantValue(Organization organization, ConstantKey key);

    /**
     * @return the value of the constant for the organization with the given id, looked up as
     *         {@link #getConstantValue(Organization, String)}
     */
    public String getConstantValue(long orgId, ConstantKey key);

    /** The company constant of the organization with the given id and name, or null. */
    public CompanyConstant getCompanyConstant(String constantName, long orgId);

    /** The constant as a Boolean: "true" in any case gives true, any other value false, no value false. */
    public Boolean getConstantBooleanValue(Organization organization, ConstantKey key);

    /** As {@link #getConstantBooleanValue(Organization, ConstantKey)}, with defaultValue when the constant has no value. */
    public Boolean getConstantBooleanValue(Organization organization, ConstantKey key, Boolean defaultValue);

    public Boolean getConstantBooleanValue(long orgId, ConstantKey key);

    public Boolean getConstantBooleanValue(long orgId, ConstantKey key, Boolean defaultValue);

    /** The constant as an int; defaultValue when it is missing, empty or no integer. */
    public int getIntegerValue(long orgId, ConstantKey key, int defaultValue);

    /** The constant as an Integer; null when it is missing, empty or no integer. */
    public Integer getIntegerValue(Organization company, ConstantKey key);

    /** Stores the value as the organization's company constant of that name, creating it if needed. */
    public void setConstantValue(Organization org, String key, String value);
}
