/*
 * Holds a postal address as plain properties, with a database id and a reference to a Country.
 * registerMyEquates lists every address field and the country but not the id, so two stored
 * addresses with the same contents give equal equates. clone builds a new Address field by field
 * rather than calling Object.clone, so the copy has the default id of 0 and shares the same
 * Country object.
 */
package com.mitebex.apex.model.location;

import com.mitebex.apex.TelviRoObject;

import java.util.List;

/**
 * The postal address of a site.
 */
public class Address extends TelviRoObject implements Cloneable {

    private long id;
    private String lineOne;
    private String lineTwo;
    private String cityName;
    private String regionName;
    private String mailCode;
    private Country country;

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getLineOne() {
        return this.lineOne;
    }

    public void setLineOne(String lineOne) {
        this.lineOne = lineOne;
    }

    public String getLineTwo() {
        return this.lineTwo;
    }

    public void setLineTwo(String lineTwo) {
        this.lineTwo = lineTwo;
    }

    public String getCityName() {
        return this.cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getRegionName() {
        return this.regionName;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }

    public String getMailCode() {
        return this.mailCode;
    }

    public void setMailCode(String mailCode) {
        this.mailCode = mailCode;
    }

    public Country getCountry() {
        return this.country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    /**
     * @return the id of the country, or 0 if the address has no country
     */
    public long getCountryId() {
        // A missing country and a country stored with id 0 both give 0 here.
        return this.country == null ? 0 : this.country.getId();
    }

    @Override
    public List<Object> registerMyEquates() {
        return createEquatesList(new Object[]{getLineOne(), getLineTwo(), getCityName(), getRegionName(),
            getMailCode(), getCountry()});
    }

    /**
     * A copy of this address without its id.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone is never called, so the CloneNotSupportedException in the signature is
        // never thrown by this method.
        Address address = new Address();
        address.setLineOne(getLineOne());
        address.setLineTwo(getLineTwo());
        address.setCityName(getCityName());
        address.setRegionName(getRegionName());
        address.setMailCode(getMailCode());
        // The Country is shared, not copied, so both addresses point to one Country object.
        address.setCountry(getCountry());
        return address;
    }
}
