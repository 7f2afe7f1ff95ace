/*
 * Carries a person's identity, names, site, time zone and language between layers. The display
 * name is the first and last name joined by a space, and both sorting and recipient labels are
 * built from it. convertToRecipientDescription turns a list of persons into recipient entries.
 * deletable starts true until setDeletable changes it.
 */
package com.quabelor.reb.client.user;

import com.mitebex.apex.model.view.RecipientDescription;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PersonDTO implements Serializable, Comparable<PersonDTO> {

    private static final long serialVersionUID = -4551146176575570473L;

    private Long id;
    private String userId;
    private String firstName;
    private String lastName;
    private String site;
    private String timeZoneName;
    private String languageName;
    private String encryptedUserUrl;
    /**
     * True by default, so every new instance is deletable unless a caller clears it.
     */
    private boolean deletable = true;

    public PersonDTO() {
    }
    
    /**
     * Sets only the names; id, userId and the rest stay null.
     */
    public PersonDTO(String firstName, String lastName) {
        this.firstName = firstName;
        this.lastName = lastName;
    }
    
    public PersonDTO(Long id, String userId, String firstName, String lastName, String site, String timeZoneName, String languageName) {
        this.id = id;
        this.userId = userId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.site = site;
        this.timeZoneName = timeZoneName;
        this.languageName = languageName;
    }

    /**
     * Builds one entry per person in input order. For first name "Ana", last name "Lee" and userId
     * "alee", the label is "Ana Lee (alee)" and the searchable name is "Ana Lee alee". An empty
     * list gives an empty result; persons must not be null.
     */
    public static List<RecipientDescription> convertToRecipientDescription(List<PersonDTO> persons) {

        List<RecipientDescription> descriptions = new ArrayList<RecipientDescription>();

        for (PersonDTO dto : persons) {
            String fullName = dto.getFirstName() + " " + dto.getLastName();
            RecipientDescription rc = new RecipientDescription(dto.getId(),
                    dto.getUserId(),
                    fullName + " (" + dto.getUserId() + ")");
            rc.setSearchableName(fullName + " " + dto.getUserId());
            descriptions.add(rc);
        }

        return descriptions;
    }

    public Long getId() {

        return id;
    }

    public String getUserId() {

        return userId;
    }

    public String getFirstName() {

        return firstName;
    }

    public String getLastName() {

        return lastName;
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
     * String concatenation never yields null here. A missing part shows as the text "null", for
     * example "Ana null".
     */
    public String getDisplayName() {

       return getFirstName() + " " + getLastName();
    }

    public String getEncryptedUserUrl() {
        return encryptedUserUrl;
    }

    public void setEncryptedUserUrl(String encryptedUserUrl) {
        this.encryptedUserUrl = encryptedUserUrl;
    }

    public boolean isDeletable() {
        return deletable;
    }

    public void setDeletable(boolean deletable) {
        this.deletable = deletable;
    }
    
    @Override
    public String toString() {

        // Starts with a newline so the dump begins on its own line; deletable is not included.
        StringBuilder result = new StringBuilder("\nPersonDTO: \n");
        result.append("id: ").append(id).append("\n");
        result.append("encryptedUserUrl: ").append(encryptedUserUrl).append("\n");
        result.append("firstName: ").append(firstName).append("\n");
        result.append("lastName: ").append(lastName).append("\n");
        result.append("fullName: ").append(getDisplayName()).append("\n");
        result.append("userId: ").append(userId).append("\n");
        result.append("siteName: ").append(site).append("\n");
        result.append("timeZone: ").append(timeZoneName).append("\n");
        result.append("language: ").append(languageName).append("\n");

        return result.toString();
    }

    /**
     * Orders by display name ignoring case, so "ana lee" sorts before "Bob Ray" and "Ana Lee"
     * compares equal to "ANA LEE".
     */
    @Override
    public int compareTo(PersonDTO other) {

        int result;

        if (this.getDisplayName() == null && other.getDisplayName() == null) {
            result = 0;
        } else if (this.getDisplayName() == null) {
            result = 1;
        } else {
            result = this.getDisplayName().compareToIgnoreCase(other.getDisplayName());
        }

        return result;
    }
}
