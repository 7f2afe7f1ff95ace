/*
 * Links an organization to a device name, with an optional standard device name that supplies the
 * device type when none is set here. Setting the name validates it and keeps a lower-case copy in
 * step. Domains are kept as an ordered, duplicate-free set that can be read and written as
 * comma-separated text, as line-broken text (sorted on write) or directly. Instances sort by
 * organization and then by name, ignoring case.
 */
package com.mitebex.apex.model.devices;

import com.mitebex.apex.exceptions.TelviRoIncompleteInitializationException;
import com.mitebex.apex.model.TelviRoAuditableModelObject;
import com.mitebex.apex.model.TelviRoModelObject;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.foundation.type.DSCacheProxy;
import com.quabelor.revisions.AuditServiceRevisionableChangeCaptureObject;

import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

/**
 * OrgDeviceName provides a link between an Organization and a device name. It
 * can also be
 * linked to a StandardDeviceName.
 */
public class OrgDeviceName extends TelviRoAuditableModelObject implements
        Comparable<OrgDeviceName>, DeviceName,
        AuditServiceRevisionableChangeCaptureObject {

    private static final long serialVersionUID = 8826516262930256962L;

    private Organization organization;
    protected String description;
    protected String name;
    protected String lowerName;

    /**
     * Trimmed domain strings in insertion order; null until a domain setter runs, and a null set
     * renders as an empty string.
     */
    private Set<String> domainsList;

    protected DeviceType type;

    private StandardDeviceName standardDeviceName;

    private UUID organizationUuid;

    private UUID updatedByUuid;

    public OrgDeviceName() {
        super();
    }

    public OrgDeviceName(final Organization organization) {
        super();
        setOrganization(organization);
    }

    public OrgDeviceName(final Organization organization,
            final String deviceTypeName) {
        super();
        setOrganization(organization);
        setType(DeviceType.convertToDeviceType(deviceTypeName));
    }

    /**
     * Copies name, description and type from the standard name, so the name and description checks
     * apply to the copied values; a null standardDeviceName throws a NullPointerException.
     */
    public OrgDeviceName(final StandardDeviceName standardDeviceName, final Organization organization) {
        super();
        setOrganization(organization);
        setStandardDeviceName(standardDeviceName);
        setName(standardDeviceName.getName());
        setDescription(standardDeviceName.getDescription());
        setType(standardDeviceName.getType());
    }

    public void setStandardDeviceName(final StandardDeviceName standardDeviceName) {
        this.standardDeviceName = standardDeviceName;
    }

    public Organization getOrganization() {
        return organization;
    }

    public void setOrganization(final Organization organization) {
        this.organization = organization;
    }

    /**
     * Organizations decide first: if either side is a DSCacheProxy, the difference of the two ids,
     * cast to int, is used (ids 5 and 3 give 2, so this sorts after). Otherwise
     * Organization.compareTo runs only when both are non-null, and a null organization leaves the
     * result at 0. A tie falls to the names, so "Desk" and "desk" give 0; both names must then be
     * non-null.
     */
    @Override
    public int compareTo(@NotNull final OrgDeviceName o) {
        int retVal = 0;

        // Cache proxies are compared by organization id only
        if (getOrganization() instanceof DSCacheProxy
                || o.getOrganization() instanceof DSCacheProxy) {
            retVal = (int) (getOrganization().getId() - o.getOrganization()
                    .getId());
        } else if (getOrganization() != null && o.getOrganization() != null) {
            retVal = getOrganization().compareTo(o.getOrganization());
        }
        if (retVal == 0) {
            retVal = getName().compareToIgnoreCase(o.getName());
        }

        return retVal;
    }

    public StandardDeviceName getStandardDeviceName() {
        return standardDeviceName;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(final String name) {
        // The length check uses an upper bound of 100; the pattern [^|]+ describes one or more
        // characters with no pipe.
        checkLength("Name", name, null, 100);
        checkRegex("Name", name, "[^|]+");
        // Pipe characters are not allowed in names.
        if (name.contains("|")) {
            // Throwing here leaves both name and lowerName unchanged, because they are set only
            // after this check.
            throw new TelviRoIncompleteInitializationException(logString(LogMessages.DEVICE_INVALID_NAME));
        }
        this.name = name;
        setLowerName(name);
    }

    /**
     * @return Lower cased name of the device.
     */
    public String getLowerName() {
        // Computed from name at each call rather than read from the lowerName field, so it throws
        // a NullPointerException while no name is set.
        return getName().toLowerCase();
    }

    /**
     * Lower cased name of the device.
     *
     * @param lowerName Supplied name form is lower cased.
     */
    public void setLowerName(final String lowerName) {
        this.lowerName = lowerName.toLowerCase();
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(final String description) {
        checkLength("Description", description, null, 100);
        this.description = description;
    }

    @Override
    public DeviceType getType() {
        DeviceType result = type;
        // An explicitly set type wins; only when it is null does the linked standard device name
        // supply one, and the result stays null if neither exists.
        if (result == null && getStandardDeviceName() != null) {
            result = getStandardDeviceName().getType();
        }
        return result;
    }

    @Override
    public void setType(final DeviceType type) {
        this.type = type;
    }

    @Override
    public String getTypeName() {
        final DeviceType deviceType = getType();
        return deviceType != null ? deviceType.toString() : null;
    }

    private String formatDomainsList(final String delimiter) {
        return domainsList != null ? StringUtils.join(domainsList.toArray(), delimiter) : "";
    }

    public String getDomains() {
        return this.formatDomainsList(",");
    }

    /**
     * Shortens the comma-joined domains for display. Past 75 characters it keeps the first 75,
     * cuts back to the last comma in them so that no domain is split, then appends ",...". If
     * those 75 characters hold no comma, the partial domain is kept before ",...".
     */
    public String getLimitedDomains() {
        String temp = getDomains();
        if (temp.length() > 75) {
            temp = temp.substring(0, 75);
            if (temp.contains(",")) {
                temp = temp.substring(0, temp.lastIndexOf(","));
            }
            return temp + ",...";
        } else {
            return temp;
        }
    }

    public void setDomains(final String domains) {
        // Always replaces the set, so null or empty text leaves an empty set rather than null.
        // Each piece is trimmed and duplicates collapse; "a,,b" keeps an empty-string entry, while
        // trailing empty pieces are dropped by split.
        domainsList = new LinkedHashSet<>();
        if (domains != null && !domains.isEmpty()) {
            for (final String f : domains.split(",")) {
                domainsList.add(f.trim());
            }
        }
    }

    public String getFormattedDomains() {
        return this.formatDomainsList("\n");
    }

    /**
     * Same as setDomains, except the delimiter for the string is line break
     * instead of comma, and the resulting domains are sorted.
     *
     * @param formattedDomains Collection of domains that has been made legible with the inclusion of line breaks.
     */
    public void setFormattedDomains(final String formattedDomains) {
        if (formattedDomains != null) {
            // Each line break becomes ", " so that setDomains can split on commas; its trim
            // removes the added space.
            setDomains(formattedDomains.replaceAll("\n", ", "));

            final List<String> temp = new ArrayList<>(domainsList);
            // Sorts the parsed domains in natural String order and rebuilds the set so that
            // iteration follows that order.
            Collections.sort(temp);
            domainsList = new LinkedHashSet<>(temp);
        } else {
            setDomains(null);
        }
    }

    /**
     * @return Live set that can be modified.
     */
    public Set<String> getDomainsList() {
        return domainsList;
    }

    /**
     * @param domainsList A new list of domains to set for this org device name.
     */
    public void setDomainsList(final Set<String> domainsList) {
        this.domainsList = domainsList;
    }

    public void addToDomainsList(final String domain) {
        if (domainsList == null) {
            // With no set yet, setDomains builds one, so a comma-containing argument becomes
            // several entries here but a single entry in the else branch.
            setDomains(domain);
        } else {
            domainsList.add(domain.trim());
        }
    }

    public void removeFromDomainsList(final String domain) {
        if (domainsList != null) {
            // Trims before removing, matching how entries are stored; with no set this does
            // nothing.
            domainsList.remove(domain.trim());
        }
    }

    protected Class<? extends TelviRoModelObject> getModelClass() {
        return OrgDeviceName.class;
    }

    @Override
    public UUID getOrgUuid() {
        return organizationUuid;
    }

    @Override
    public void setOrgUuid(final UUID organizationUuid) {
        this.organizationUuid = organizationUuid;
    }

    @Override
    public UUID getUpdatedByUuid() {
        return updatedByUuid;
    }

    @Override
    public void setUpdatedByUuid(final UUID updatedByUuid) {
        this.updatedByUuid = updatedByUuid;
    }
}
