/*
 * Holds a person's identity, login, site, locale and status data for transfer, and converts lists
 * of persons into recipient descriptions. Instances are created only through the nested Builder,
 * because the constructor is private. The builder fills fields directly, and a handful of setters
 * remain for fields that are adjusted after building. Equality, hashing and ordering all depend on
 * the first and last name rather than on the id, so persons sharing a name collapse to one entry
 * in hash sets and sort together.
 */
package com.quabelor.reb.client.user;

import com.mitebex.apex.model.Status;
import com.mitebex.apex.model.view.RecipientDescription;
import com.quabelor.reb.client.common.Id;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class PersonDTO implements Serializable, Comparable<PersonDTO> {
    private static final long serialVersionUID = -4551146176575570473L;

    private String userId;
    private String webLogin;
    private String samlNameIdentifier;
    private String uuid;
    private String firstName;
    private String lastName;
    private Long id;//can be null when no id specified
    private Id encryptedId;
    private String status;
    private String site;
    private Long siteId;
    private String lastLogin;
    private String timeZoneName;
    private Map<Long, String> matchingPropertyValues;
    private String languageName;
    /**
     * Defaults to true, so a person built without calling Builder.isDeletable is deletable; the
     * other two flags default to false.
     */
    private boolean deletable = true;
    private boolean externallyOwned;
    private boolean allowViewDetails;


    /**
     * The map is created here so that the getter and the builder never see a null map on a fresh
     * instance.
     */
    private PersonDTO() {
        this.matchingPropertyValues = new HashMap<>();
    }

    /**
     * Builds the label as "first last (userId)" and the searchable name as "first last userId".
     * For Ann Lee with user id alee, that gives "Ann Lee (alee)" and "Ann Lee alee". A null list,
     * or a person whose status is null, throws NullPointerException. A person counts as active
     * only when the status string exactly equals the name of Status.ACTIVE.
     */
    public static List<RecipientDescription> convertToRecipientDescription(List<PersonDTO> persons) {
        List<RecipientDescription> descriptions = new ArrayList<>();

        for (PersonDTO dto : persons) {
            String fullName = dto.firstName + " " + dto.lastName;
            RecipientDescription rc = new RecipientDescription(dto.getId(), dto.userId, fullName + " (" + dto.userId + ")");
            rc.setSearchableName(fullName + " " + dto.userId);
            rc.setPersonActive(dto.getStatus().equals(Status.ACTIVE.getName()));
            descriptions.add(rc);
        }

        return descriptions;
    }

    public String getLastName() {
        return lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getUserId() {
        return userId;
    }

    public String getWebLogin() {
        return webLogin;
    }

    public String getSamlNameIdentifier() {
        return samlNameIdentifier;
    }

    public Long getId() {
        return id;
    }

    public Id getEncryptedId() {
        return encryptedId;
    }

    public void setEncryptedId(Id encryptedId) {
        this.encryptedId = encryptedId;
    }

    public String getStatus() {
        return status;
    }

    public String getSite() {
        return site;
    }

    public String getTimeZoneName() {
        return timeZoneName;
    }

    public String getLanguageName() {
        return languageName;
    }

    /**
     * Returns the internal map itself, so changes made through it show up in this object.
     */
    public Map<Long, String> getMatchingPropertyValues() {
        return matchingPropertyValues;
    }

    public boolean isDeletable() {
        return deletable;
    }

    public void setDeletable(boolean deletable) {
        this.deletable = deletable;
    }

    public boolean isExternallyOwned() {
        return externallyOwned;
    }

    public void setExternallyOwned(boolean externallyOwned) {
        this.externallyOwned = externallyOwned;
    }

    public boolean isAllowViewDetails() {
        return allowViewDetails;
    }

    public void setAllowViewDetails(boolean allowViewDetails) {
        this.allowViewDetails = allowViewDetails;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public Long getSiteId() {
        return siteId;
    }

    public void setSiteId(Long siteId) {
        this.siteId = siteId;
    }

    /**
     * Uses plain concatenation, so a missing name shows as the text null, for example "Ann null"
     * when lastName is null.
     */
    public String getDisplayName() {
        return firstName + " " + lastName;
    }

    public String getLastLogin() {
        return lastLogin;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public String toString() {
        // Status, siteId, lastLogin, the three flags and the matching property values are left out
        // of this text.
        StringBuilder result = new StringBuilder("\nPersonDTO: \n");

        result.append("id: ").append(this.id).append("\n");
        result.append("encryptedId: ").append(this.encryptedId).append("\n");
        result.append("firstName: ").append(this.firstName).append("\n");
        result.append("lastName: ").append(this.lastName).append("\n");
        result.append("fullName: ").append(getDisplayName()).append("\n");
        result.append("userId: ").append(this.userId).append("\n");
        result.append("webLogin: ").append(this.webLogin).append("\n");
        result.append("samlNameIdentifier: ").append(this.samlNameIdentifier).append("\n");
        result.append("siteName: ").append(this.site).append("\n");
        result.append("timeZone: ").append(this.timeZoneName).append("\n");
        result.append("language: ").append(this.languageName).append("\n");
        return result.toString();
    }

    @Override
    public int compareTo(PersonDTO other) {
        // Case is ignored, so "ann lee" and "Ann Lee" order as equal. A null first or last name
        // still yields a comparable string through getDisplayName, but a null other throws.
        return getDisplayName().compareToIgnoreCase(other.getDisplayName());
    }

    @Override
    public boolean equals(Object obj) {
        // Objects.equals lets a null name match a null name; id, userId and all other fields play
        // no part.
        if (obj instanceof PersonDTO) {
            PersonDTO that = (PersonDTO) obj;
            return Objects.equals(this.firstName, that.firstName) &&
                    Objects.equals(this.lastName, that.lastName);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, which keeps equal persons in the same
        // hash bucket.
        return Objects.hash(firstName, lastName);
    }


    /**
     * Wraps a single instance, so build returns that same object every time, and any with-call
     * made after build changes the object already handed out.
     */
    public static class Builder {
        private final PersonDTO personDTO = new PersonDTO();

        public Builder withUserId(String userId) {
            personDTO.userId = userId;
            return this;
        }

        public Builder withWebLogin(String webLogin) {
            personDTO.webLogin = webLogin;
            return this;
        }

        public Builder withSamlNameIdentifier(String samlNameIdentifier) {
            personDTO.samlNameIdentifier = samlNameIdentifier;
            return this;
        }

        public Builder withFirstName(String firstName) {
            personDTO.firstName = firstName;
            return this;
        }

        public Builder withLastName(String lastName) {
            personDTO.lastName = lastName;
            return this;
        }

        public Builder withId(Long id) {
            personDTO.id = id;
            return this;
        }

        public Builder withEncrypedId(Id encrypedId) {
            personDTO.encryptedId = encrypedId;
            return this;
        }

        public Builder withStatus(String status) {
            personDTO.status = status;
            return this;
        }

        public Builder withSite(String site) {
            personDTO.site = site;
            return this;
        }

        public Builder withSiteId(Long siteId) {
            personDTO.siteId = siteId;
            return this;
        }

        public Builder withLastLogin(String lastLogin) {
            personDTO.lastLogin = lastLogin;
            return this;
        }

        public Builder withTimeZoneName(String timeZoneName) {
            personDTO.timeZoneName = timeZoneName;
            return this;
        }

        public Builder addMatchingPropertyValue(Long key, String value) {

            if (personDTO.matchingPropertyValues == null) {
                personDTO.matchingPropertyValues = new HashMap<>();
            }

            // put replaces the value of a key that is already present.
            personDTO.matchingPropertyValues.put(key, value);

            return this;

        }

        public Builder withLanguageName(String languageName) {
            personDTO.languageName = languageName;
            return this;
        }

        /**
         * Named like a getter, but it sets the flag and returns the builder for chaining, as do
         * isExternallyOwned and isAllowViewDetails.
         */
        public Builder isDeletable(boolean deletable) {
            personDTO.deletable = deletable;
            return this;
        }

        public Builder isExternallyOwned(boolean externallyOwned) {
            personDTO.externallyOwned = externallyOwned;
            return this;
        }

        public Builder isAllowViewDetails(boolean canViewDetails) {
            personDTO.allowViewDetails = canViewDetails;
            return this;
        }

        public Builder withUuid(String uuid) {
            // Goes through the DTO's public setter, unlike the other builder methods, which write
            // the fields directly.
            personDTO.setUuid(uuid);
            return this;
        }

        public PersonDTO build() {
            return personDTO;
        }
    }
}
