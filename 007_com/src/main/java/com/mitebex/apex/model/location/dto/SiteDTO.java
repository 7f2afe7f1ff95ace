/*
 * Carries the site form between the web interface and the code that reads it, as plain properties
 * with no checks. The address fields arrive as separate strings. The country, cluster, language
 * and time zone arrive as ids picked from lists. Latitude and longitude come as text, so the code
 * that reads this object does any parsing.
 */
package com.mitebex.apex.model.location.dto;

import com.mitebex.apex.model.Status;

/**
 * The site form as sent by the web interface: the site fields, the ids chosen in its lists, and
 * the site of the user who sends it. A new site has the id -1.
 */
public class SiteDTO {

    /**
     * Starts at -1, the marker for a new site, so a form that never sets an id stands for a new
     * site; the other long ids start at 0.
     */
    private long id = -1;
    private long orgId;
    /**
     * The site of the user who sends the form, which is not necessarily the site being edited.
     */
    private long currentUserSiteId;
    private String name;
    private Status status;
    private String addressLine1;
    private String addressLine2;
    private String city;
    /**
     * A free-text region name, not an id, unlike the selected country.
     */
    private String region;
    private String mailCode;
    /**
     * The selected ids are primitives, so an unset choice reads as 0, never as null.
     */
    private long selectedCountryId;
    private long selectedOrgClusterId;
    private long selectedOrgLanguageId;
    private long selectedOrgTimeZoneId;
    /**
     * Kept as strings just as they were entered; no range or number format is checked here.
     */
    private String latitude;
    private String longitude;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getCurrentUserSiteId() {
        return currentUserSiteId;
    }

    public void setCurrentUserSiteId(long currentUserSiteId) {
        this.currentUserSiteId = currentUserSiteId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getMailCode() {
        return mailCode;
    }

    public void setMailCode(String mailCode) {
        this.mailCode = mailCode;
    }

    public long getSelectedCountryId() {
        return selectedCountryId;
    }

    public void setSelectedCountryId(long selectedCountryId) {
        this.selectedCountryId = selectedCountryId;
    }

    public long getSelectedOrgClusterId() {
        return selectedOrgClusterId;
    }

    public void setSelectedOrgClusterId(long selectedOrgClusterId) {
        this.selectedOrgClusterId = selectedOrgClusterId;
    }

    public long getSelectedOrgLanguageId() {
        return selectedOrgLanguageId;
    }

    public void setSelectedOrgLanguageId(long selectedOrgLanguageId) {
        this.selectedOrgLanguageId = selectedOrgLanguageId;
    }

    public long getSelectedOrgTimeZoneId() {
        return selectedOrgTimeZoneId;
    }

    public void setSelectedOrgTimeZoneId(long selectedOrgTimeZoneId) {
        this.selectedOrgTimeZoneId = selectedOrgTimeZoneId;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }
}
