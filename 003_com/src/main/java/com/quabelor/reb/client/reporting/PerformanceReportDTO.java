/*
 * Holds one row of a performance report: counts of events, responses by kind and escalations, plus
 * response-time figures, for either a person or a group. Each full constructor copies the same ten
 * metrics and then builds one nested object, a PersonDTO or a GroupDTO. Which of the two is set
 * decides the recipient category, the display name and where the row sorts. The getters for the
 * nested objects return a new empty instance when the field is null, so compareTo and callers get
 * an object back.
 */
package com.quabelor.reb.client.reporting;

import com.mitebex.apex.model.RecipientCategory;
import com.quabelor.reb.client.common.Id;
import com.quabelor.reb.client.group.GroupDTO;
import com.quabelor.reb.client.user.PersonDTO;

import java.io.Serializable;

public class PerformanceReportDTO implements Serializable,
        Comparable<PerformanceReportDTO> {

    private static final long serialVersionUID = 7243082365855626198L;

    /**
     * Boxed types let any metric stay null when the caller supplies none; toString then prints it
     * as "null".
     */
    private Long eventCount;
    private Long responseCount;
    private Double percentageResponses;
    private Long positiveResponseCount;
    private Long negativeResponseCount;
    private Long neutralResponseCount;
    private Double averageTimeToRespondMinutes;
    private Double maxTimeToRespondMinutes;
    private Long peerEscalationCount;
    private Long managerEscalationCount;

    /**
     * No constructor fills this; it stays null until setEncryptedDetailsUrl is called.
     */
    private String encryptedDetailsUrl;

    /**
     * Each constructor fills only one of these two, and getRecipientCategory and getDisplayName
     * test them directly for null.
     */
    private PersonDTO personDTO;
    private GroupDTO groupDTO;

    /**
     * Leaves every field null, so such a row reports PERSON as its category and an empty display
     * name until setters fill it.
     */
    public PerformanceReportDTO() {
    }

    /**
     * Builds a person row with groupDTO left null; note that PersonDTO takes targetName before
     * firstName and lastName, which differs from the order of this constructor's own parameters.
     */
    public PerformanceReportDTO(Long personId, String firstName,
                                String lastName, String targetName, String site, Long eventCount,
                                Long responseCount, Double percentageResponses,
                                Long positiveResponseCount,
                                Long negativeResponseCount,
                                Long neutralResponseCount,
                                Double averageTimeToRespondMinutes,
                                Double maxTimeToRespondMinutes,
                                Long peerEscalationCount,
                                Long managerEscalationCount) {
        this.eventCount = eventCount;
        this.responseCount = responseCount;
        this.percentageResponses = percentageResponses;
        this.positiveResponseCount = positiveResponseCount;
        this.negativeResponseCount = negativeResponseCount;
        this.neutralResponseCount = neutralResponseCount;
        this.averageTimeToRespondMinutes = averageTimeToRespondMinutes;
        this.maxTimeToRespondMinutes = maxTimeToRespondMinutes;
        this.peerEscalationCount = peerEscalationCount;
        this.managerEscalationCount = managerEscalationCount;

        personDTO = new PersonDTO(personId, targetName, firstName, lastName, site,
                null, null);
    }

    /**
     * Builds a group row with personDTO left null, so getRecipientCategory returns GROUP and
     * getDisplayName returns the group name.
     */
    public PerformanceReportDTO(Id id, String groupName, String description, Long eventCount,
                                Long responseCount,
                                Double percentageResponses,
                                Long positiveResponseCount,
                                Long negativeResponseCount,
                                Long neutralResponseCount,
                                Double averageTimeToRespondMinutes,
                                Double maxTimeToRespondMinutes,
                                Long peerEscalationCount,
                                Long managerEscalationCount) {
        this.eventCount = eventCount;
        this.responseCount = responseCount;
        this.percentageResponses = percentageResponses;
        this.positiveResponseCount = positiveResponseCount;
        this.negativeResponseCount = negativeResponseCount;
        this.neutralResponseCount = neutralResponseCount;
        this.averageTimeToRespondMinutes = averageTimeToRespondMinutes;
        this.maxTimeToRespondMinutes = maxTimeToRespondMinutes;
        this.peerEscalationCount = peerEscalationCount;
        this.managerEscalationCount = managerEscalationCount;

        groupDTO = new GroupDTO(id, groupName, description, null, true, null,
                null, true);
    }

    /**
     * One id serves both cases: for a person row it becomes the person id through longValue,
     * otherwise it is the group id. No site is available here, so a person row gets a null site.
     * For example, firstName "Ann" yields a PersonDTO even if groupName is also given, while a
     * null firstName yields a GroupDTO and the name arguments are ignored.
     */
    public PerformanceReportDTO(Id id, String groupName, String description, String firstName,
                                String lastName, String lowerTargetName, Long eventCount,
                                Long responseCount,
                                Double percentageResponses,
                                Long positiveResponseCount,
                                Long negativeResponseCount,
                                Long neutralResponseCount,
                                Double averageTimeToRespondMinutes,
                                Double maxTimeToRespondMinutes,
                                Long peerEscalationCount,
                                Long managerEscalationCount) {
        this.eventCount = eventCount;
        this.responseCount = responseCount;
        this.percentageResponses = percentageResponses;
        this.positiveResponseCount = positiveResponseCount;
        this.negativeResponseCount = negativeResponseCount;
        this.neutralResponseCount = neutralResponseCount;
        this.averageTimeToRespondMinutes = averageTimeToRespondMinutes;
        this.maxTimeToRespondMinutes = maxTimeToRespondMinutes;
        this.peerEscalationCount = peerEscalationCount;
        this.managerEscalationCount = managerEscalationCount;

        // a row with a first name is a person row, otherwise it is a group row
        if (firstName != null) {
            personDTO = new PersonDTO(Long.valueOf(id.longValue()), lowerTargetName, firstName,
                    lastName, null, null, null);
        } else {
            groupDTO = new GroupDTO(id, groupName, description, null, true, null,
                    null, true);
        }
    }

    public Long getEventCount() {
        return eventCount;
    }

    public void setEventCount(Long eventCount) {
        this.eventCount = eventCount;
    }

    public Long getResponseCount() {
        return responseCount;
    }

    public void setResponseCount(Long responseCount) {
        this.responseCount = responseCount;
    }

    public Double getPercentageResponses() {
        return percentageResponses;
    }

    public void setPercentageResponses(Double percentageResponses) {
        this.percentageResponses = percentageResponses;
    }

    public Long getPositiveResponseCount() {
        return positiveResponseCount;
    }

    public void setPositiveResponseCount(Long positiveResponseCount) {
        this.positiveResponseCount = positiveResponseCount;
    }

    public Long getNegativeResponseCount() {
        return negativeResponseCount;
    }

    public void setNegativeResponseCount(Long negativeResponseCount) {
        this.negativeResponseCount = negativeResponseCount;
    }

    public Long getNeutralResponseCount() {
        return neutralResponseCount;
    }

    public void setNeutralResponseCount(Long neutralResponseCount) {
        this.neutralResponseCount = neutralResponseCount;
    }

    public Double getAverageTimeToRespondMinutes() {
        return averageTimeToRespondMinutes;
    }

    public void setAverageTimeToRespondMinutes(
            Double averageTimeToRespondMinutes) {
        this.averageTimeToRespondMinutes = averageTimeToRespondMinutes;
    }

    public Double getMaxTimeToRespondMinutes() {
        return maxTimeToRespondMinutes;
    }

    public void setMaxTimeToRespondMinutes(Double maxTimeToRespondMinutes) {
        this.maxTimeToRespondMinutes = maxTimeToRespondMinutes;
    }

    public Long getPeerEscalationCount() {
        return peerEscalationCount;
    }

    public void setPeerEscalationCount(Long peerEscalationCount) {
        this.peerEscalationCount = peerEscalationCount;
    }

    public Long getManagerEscalationCount() {
        return managerEscalationCount;
    }

    public void setManagerEscalationCount(Long managerEscalationCount) {
        this.managerEscalationCount = managerEscalationCount;
    }

    public String getEncryptedDetailsUrl() {
        return encryptedDetailsUrl;
    }

    public void setEncryptedDetailsUrl(String encryptedDetailsUrl) {
        this.encryptedDetailsUrl = encryptedDetailsUrl;
    }

    /**
     * Tests only groupDTO: a row with a group reports GROUP even if a person was also set through
     * setPersonDTO, and a row with neither reports PERSON.
     */
    public RecipientCategory getRecipientCategory() {
        return groupDTO != null ? RecipientCategory.GROUP
                : RecipientCategory.PERSON;
    }

    /**
     * The person wins when present. With last name "Smith", first name "Ann" and user id "asmith"
     * the result is "Smith, Ann (asmith)". A group row gives the group name, and a row with
     * neither gives "". Null name parts are concatenated as "null".
     */
    public String getDisplayName() {
        String displayName = "";
        if (personDTO != null) {
            displayName = personDTO.getLastName() + ", "
                    + personDTO.getFirstName() + " ("
                    + personDTO.getUserId() + ")";
        } else if (groupDTO != null) {
            displayName = groupDTO.getName();
        }
        return displayName;
    }

    /**
     * Each call on a row without a person returns a fresh PersonDTO that is not stored, so changes
     * made to it are lost.
     */
    public PersonDTO getPersonDTO() {
        return personDTO != null ? personDTO : new PersonDTO();
    }

    public void setPersonDTO(PersonDTO personDTO) {
        this.personDTO = personDTO;
    }

    /**
     * Same as getPersonDTO: a fresh, unstored GroupDTO is returned when the field is null.
     */
    public GroupDTO getGroupDTO() {
        return groupDTO != null ? groupDTO : new GroupDTO();
    }

    public void setGroupDTO(GroupDTO groupDTO) {
        this.groupDTO = groupDTO;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder("\nPerformanceReportDTO: \n");

        result.append("eventCount: ").append(eventCount).append("\n");
        result.append("responseCount: ").append(responseCount).append("\n");
        result.append("percentageResponses: ").append(percentageResponses).append("\n");
        result.append("positiveResponseCount: ").append(positiveResponseCount).append("\n");
        result.append("negativeResponseCount: ").append(negativeResponseCount).append("\n");
        result.append("neutralResponseCount: ").append(neutralResponseCount).append("\n");
        result.append("averageTimeToRespondMinutes: ").append(averageTimeToRespondMinutes).append("\n");
        result.append("averageTimeToRespondMinutes: ").append(getAverageTimeToRespondMinutes()).append("\n");
        result.append("maxTimeToRespondMinutes: ").append(maxTimeToRespondMinutes).append("\n");
        result.append("peerEscalationCount: ").append(peerEscalationCount).append("\n");
        result.append("managerEscalationCount: ").append(managerEscalationCount).append("\n");
        result.append("encryptedDetailsUrl: ").append(encryptedDetailsUrl).append("\n");

        if (personDTO != null) {
            result.append("personDto: ").append(getPersonDTO().toString()).append("\n");
        }

        if (groupDTO != null) {
            result.append("groupDto: ").append(getGroupDTO().toString()).append("\n");
        }

        return result.toString();
    }

    /**
     * The person is compared first and the group only breaks a tie. Because the getters substitute
     * empty objects, a group row takes part in the first step through an empty PersonDTO, and the
     * ordering of that step comes from PersonDTO's own compareTo.
     */
    @Override
    public int compareTo(PerformanceReportDTO other) {
        int result = nullSafeComparator(getPersonDTO(), other.getPersonDTO());

        if (result != 0) {
            return result;
        }
        result = nullSafeComparator(getGroupDTO(), other.getGroupDTO());

        return result;
    }

    // when exactly one value is null, the null value sorts first; two nulls are equal
    private int nullSafeComparator(Comparable one, Comparable two) {
        // XOR is true exactly when one of the two is null; that side sorts first.
        if ((one == null) ^ (two == null)) {
            return one == null ? -1 : 1;
        }else if((one == null) && (two == null)) {
            return 0;
        } else {
            // This is a raw Comparable call, so it relies on one's compareTo accepting an object
            // of two's runtime type.
            return one.compareTo(two);
        }
    } 
}
