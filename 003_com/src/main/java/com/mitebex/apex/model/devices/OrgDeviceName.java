/*
 * Holds a device name scoped to one organization, optionally tied to a standard device name whose
 * type it falls back to. The setters for name and description check length and pattern through
 * inherited checks before storing, and setName also refreshes the lowercase copy. Domains live in
 * an insertion-ordered set that is read and written as joined strings, with setFormattedDomains
 * sorting what it parses. compareTo orders by organization, then by name ignoring case, and
 * registerMyEquates builds its key from name, organization and resolved type.
 */
package com.mitebex.apex.model.devices;

import com.mitebex.apex.exceptions.TelviRoIncompleteInitializationException;
import com.mitebex.apex.model.TelviRoAuditableModelObject;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.foundation.type.DSCacheProxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Represents organization-specific device names. The constructor taking a StandardDeviceName
 * copies its name, description and type into the new OrgDeviceName.
 */
public class OrgDeviceName extends TelviRoAuditableModelObject implements Comparable, DeviceName {

    private static final long serialVersionUID = 8826516262930256962L;

    private Organization organization;

    private StandardDeviceName standardDeviceName;

    protected String description;

    protected String name;

    protected String lowerName;

    /**
     * Stays null until setDomains, setFormattedDomains or addToDomainsList runs; formatDomainsList
     * treats null as an empty list.
     */
    private Set<String> domainsList;

    protected DeviceType type;

    /**
     * Decoded once at class load. Index 3 and index 0 are passed first to the checks for name and
     * description, index 2 is the pattern given to checkRegex for the name, index 1 is appended
     * after domain truncation and index 4 replaces newlines in setFormattedDomains.
     */
    private static final String[] STRINGS = {
        decode(""), decode(""), decode(""), decode(""), decode("")
    };

    public OrgDeviceName() {
    }

    /**
     * Constructor.
     * 
     * @param organization - Organization the new OrgDeviceName belongs to
     */
    public OrgDeviceName( Organization organization ) {
        setOrganization( organization );
    }

    /**
     * Constructor.
     * 
     * @param organization - Organization the new OrgDeviceName belongs to
     * @param typeName - name of the device type
     */
    public OrgDeviceName( Organization organization, String typeName ) {
        setOrganization( organization );
        setType(DeviceType.convertToDeviceType(typeName));
    }

    /**
     * Copies go through the validating setters, so a standard name that fails the length or
     * pattern checks throws here, and a null standardDeviceName throws NullPointerException.
     */
    public OrgDeviceName( StandardDeviceName standardDeviceName, Organization organization) {
        setOrganization(organization);
        setStandardDeviceName(standardDeviceName);
        setName(standardDeviceName.getName());
        setDescription(standardDeviceName.getDescription());
        setType(standardDeviceName.getType());
    }

    /**
     * @param standardDeviceName the standardDeviceName to set
     */
    public void setStandardDeviceName(StandardDeviceName standardDeviceName) {
        this.standardDeviceName = standardDeviceName;
    }

    public Organization getOrganization() {
        return organization;
    }

    public void setOrganization( Organization organization ) {
        this.organization = organization;
    }

    /**
     * A null argument throws ClassCastException, as does any argument that is not an
     * OrgDeviceName. If either organization is a DSCacheProxy, ids are subtracted and cast to int,
     * so ids 7 and 3 give 4. If either organization is null, that step is skipped and only the
     * names decide.
     */
    public int compareTo(Object obj) {
        int result = 0;
        if (obj == null)
            throw new java.lang.ClassCastException(logString(LogMessages.INVALID_COMPARE));

        if (getOrganization() instanceof DSCacheProxy || ((OrgDeviceName)obj).getOrganization() instanceof DSCacheProxy) {
            result = (int) (getOrganization().getId() - ((OrgDeviceName)obj).getOrganization().getId());
        } else if ((getOrganization() != null) && (((OrgDeviceName)obj).getOrganization() != null)) {
            result = this.getOrganization().compareTo(((OrgDeviceName)obj).getOrganization());
        }
        if (result == 0) {
            // Ties fall to the names ignoring case, so "Pager" and "pager" compare as 0.
            result = this.getName().compareToIgnoreCase(((OrgDeviceName)obj).getName());
        }
        return result;
    }

    public StandardDeviceName getStandardDeviceName() {
        return standardDeviceName;
    }

    public String getName() {
        return name;
    }

    /**
     * Every check runs before assignment, so a rejected name leaves the previous name and
     * lowerName unchanged.
     */
    public void setName(String name) {
        // Validate length and format before storing
        checkLength(STRINGS[3], name, null, 100);
        checkRegex(STRINGS[3], name, STRINGS[2]);
        if (name.indexOf("") != -1) {
            throw new TelviRoIncompleteInitializationException(logString(LogMessages.DEVICE_INVALID_NAME));
        }
        this.name = name;
        setLowerName(name);
    }

    /**
     * Derived from name on each call rather than read from the lowerName field, and throws
     * NullPointerException while name is unset.
     */
    public String getLowerName() {
        return getName().toLowerCase();
    }

    public void setLowerName(String lowerName) {
        this.lowerName = lowerName.toLowerCase();
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        checkLength(STRINGS[0], description, null, 100);
        this.description = description;
    }

    /**
     * An explicitly set type wins; otherwise the standard device name's type is used, and null is
     * returned when neither exists.
     */
    public DeviceType getType() {
        DeviceType type = this.type;
        if (type == null && getStandardDeviceName() != null) {
            type = getStandardDeviceName().getType();
        }
        return type;
    }

    public void setType(
	DeviceType type)
    {
        this.type = type;
    }

    public String getTypeName() {
        // Throws NullPointerException when getType resolves to null.
        return getType().toString();
    }

    /**
     * @return the domainsList
     */
    public Set<String> getDomainsList() {
        return domainsList;
    }

    /**
     * @param domainsList the domainsList to set
     */
    public void setDomainsList(Set<String> domainsList) {
        this.domainsList = domainsList;
    }

    private String formatDomainsList(String separator) {
        return (this.domainsList != null)
            ? StringUtils.join(this.domainsList.toArray(), separator)
            : "";
    }

    public String getDomains() {
        return formatDomainsList("");
    }
    
    public String getLimitedDomains() {
        // Shortens the domain list to at most 75 characters
        String domains = getDomains();
        // Strings of 75 characters or fewer come back unchanged; longer ones are cut to 75, may be
        // cut again at the lastIndexOf position, then get STRINGS[1] appended, so the result can
        // be longer than 75.
        if (domains.length() > 75) {
            domains = domains.substring(0, 75);
            if (domains.indexOf("") > 0) {
                domains = domains.substring(0, domains.lastIndexOf(""));
            }
            domains += STRINGS[1];
        }
        return domains;
    }

    public void setDomains(String domains) {
    	// Always replaces the set with a new one, so null or empty input leaves an empty set
    	// rather than null; each piece is trimmed, duplicates collapse and first-seen order is
    	// kept.
    	this.domainsList = new LinkedHashSet<String>();
    	if (domains != null && !domains.isEmpty()) {
    		for (String domain : domains.split("")) {
    			this.domainsList.add(domain.trim());
    		}
    	}
    }
    
    public String getFormattedDomains() {
        return formatDomainsList("\n");
    }

    /**
     * After parsing, the entries are sorted by String natural order (case-sensitive) and copied
     * into a new LinkedHashSet so iteration follows the sorted order; null input leaves an empty
     * set.
     */
    public void setFormattedDomains(String formattedDomains) {
    	if (formattedDomains != null) {
    		setDomains(formattedDomains.replaceAll("\n", STRINGS[4]));
    		
    		List<String> domainsStringList = new ArrayList<String>(domainsList);
    		Collections.sort(domainsStringList);
    		this.domainsList = new LinkedHashSet<String>(domainsStringList);
    	} else { 
    		setDomains(null);
    	}
    }

    public void addToDomainsList(String toAdd) {
    	// With no set yet, the argument is parsed as a whole domain string by setDomains;
    	// otherwise it is trimmed and added as one entry, and a null argument throws
    	// NullPointerException.
    	if (this.domainsList == null) {
    		setDomains(toAdd);
    	} else {
    		this.domainsList.add(toAdd.trim());
    	}
    }

    public void removeFromDomainsList(String toRemove) {
    	if (this.domainsList != null) {
    		// Trimming matches the trimmed form in which entries are stored; nothing happens when
    		// the set is null.
    		this.domainsList.remove(toRemove.trim());
    	}
    }

    public List<Object> registerMyEquates() {
        // Uses getType, so a type inherited from the standard device name takes part in the
        // equates.
        return createEquatesList(this.getName(), this.getOrganization(), this.getType());
    }

    // XOR-decodes a stored string with a rotating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 5;
                    break;
                case 1:
                    key = 94;
                    break;
                case 2:
                    key = 18;
                    break;
                case 3:
                    key = 3;
                    break;
                default:
                    key = 123;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning returns the pooled instance, so every use of an equal decoded value shares one
        // String.
        return new String(chars).intern();
    }

}
