/*
 * Splits an address at its last '@' once, at construction, and rebuilds it on demand. Equality and
 * hashing ignore case over the whole rebuilt text.
 */
package com.mitebex.apex.model.devices;

/**
 * An e-mail address, e.g. "name@example.com", split into the local part and the domain.
 */
public class EmailAddress {

    private final String localPart;
    private final String domain;

    /**
     * @param address the whole address; text without '@' is taken as the local part only
     */
    public EmailAddress(String address) {
        int at = address == null ? -1 : address.lastIndexOf('@');
        if (at < 0) {
            this.localPart = address;
            this.domain = null;
        } else {
            this.localPart = address.substring(0, at);
            this.domain = address.substring(at + 1);
        }
    }

    public String getLocalPart() {
        return localPart;
    }

    public String getDomain() {
        return domain;
    }

    public String getAddressAsString() {
        if (domain == null) {
            return localPart;
        }
        return localPart + "@" + domain;
    }

    @Override
    public String toString() {
        return getAddressAsString();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof EmailAddress)) {
            return false;
        }
        String mine = getAddressAsString();
        String other = ((EmailAddress) obj).getAddressAsString();
        // A null address equals only another null address.
        return mine == null ? other == null : mine.equalsIgnoreCase(other);
    }

    @Override
    public int hashCode() {
        String address = getAddressAsString();
        // Lowercases before hashing, so addresses that are equal ignoring case, such as A@X and
        // a@x, hash alike.
        return address == null ? 0 : address.toLowerCase().hashCode();
    }
}
