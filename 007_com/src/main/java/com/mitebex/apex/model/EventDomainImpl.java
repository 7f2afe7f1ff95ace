/*
 * Holds an event domain's settings: a name and description checked when set, a script package
 * whose production version is looked up on demand, and ranked predicates kept by the superclass.
 * It also holds lazily created sets of subscription domains, message domains, messaging panels and
 * response configurations. Soft deletion is recorded in deletedId, where -1 means live, and
 * marking a domain deleted clears its subscription domains, script package and predicates.
 * Incoming response text is turned into a contribution by matching it against the response
 * configurations. Predicate moves swap the ranking numbers of neighbours in the ranking-ordered
 * list and fetch that list again after each swap.
 */
package com.mitebex.apex.model;

import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.messaging.CustomMessagingPanel;
import com.mitebex.apex.model.messaging.MessageDomain;
import com.mitebex.apex.model.scripts.ScriptPackage;
import com.mitebex.apex.model.scripts.ScriptPackageVersion;
import com.mitebex.apex.model.scripts.ScriptPackageVersionStatus;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class EventDomainImpl extends PredicateContainerImpl implements EventDomain, SynchronizableModelObject {

    private long id;

    private String name;

    private String description;
    // Version of the integration the domain was imported from (integration export/import).
    private String integrationVersion;

    /**
     * Both flags start false, and the copy constructor carries them over from the source domain.
     */
    private boolean defaultDomain = false;
    private boolean standardDomain = false;
    private Collection<SubscriptionDomain> subscriptionDomains;
    private Collection<MessageDomain> messageDomains;
    private Collection<CustomMessagingPanel> customMessagingPanels;

    private ScriptPackage scriptPackage;

    private Organization organization;
    /**
     * -1 marks a live domain: getIsDeleted compares against it, and setIsDeleted(true) replaces it
     * with the domain's own id.
     */
    private Long deletedId = -1L;

    private String externalKey;

    private boolean externallyOwned;
    private Timestamp lastSyncDate;

    private Set<ResponseConfiguration> responseConfigurations;

    /**
     * Filled once by the static block below. STRINGS[1] and STRINGS[0] are the first argument of
     * the length checks on name and description, and STRINGS[2] is the third argument of the
     * name's regex check.
     */
    private static final String[] STRINGS = new String[3];

    static {
        STRINGS[0] = unmask("");
        STRINGS[1] = unmask("");
        STRINGS[2] = unmask("");
    }

    /**
     * Restores a masked string constant by xor-ing each character with a repeating five-value key.
     */
    private static String unmask(String masked) {
        // The key follows index % 5, so characters 0 and 5 share a key; xor-ing twice with the
        // same key gives back the input.
        char[] chars = masked.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 73;
                    break;
                case 1:
                    key = 54;
                    break;
                case 2:
                    key = 86;
                    break;
                case 3:
                    key = 56;
                    break;
                default:
                    key = 37;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // The result is interned, so equal results share one instance.
        return new String(chars).intern();
    }

    public EventDomainImpl() {
    }

    /**
     * Copies the name, description, both flags and script package from the other domain, but not
     * its id, deletedId, integration version, sync fields or subscription and message collections,
     * so the copy starts with id 0 and isNew() true. Each predicate is copied through
     * PredicateImpl's copy constructor, while the response configurations are the same objects,
     * added to this domain's own set.
     */
    public EventDomainImpl(final Organization org, final EventDomain otherEventDomain) {
        super();
        setOrganization(org);
        // setName and setDescription run their checks here too, so a copy goes through the same
        // validation as a direct set.
        setName(otherEventDomain.getName());
        setDescription(otherEventDomain.getDescription());
        setDefaultDomain(otherEventDomain.isDefaultDomain());
        setStandardDomain(otherEventDomain.isStandardDomain());
        setScriptPackage(otherEventDomain.getScriptPackage());
        for (Predicate predicate : otherEventDomain.getPredicates()) {
            getPredicates().add(new PredicateImpl(predicate));
        }
        for (ResponseConfiguration responseConfiguration : otherEventDomain.getResponseConfigurations()) {
            getResponseConfigurations().add(responseConfiguration);
        }
    }

    /**
     * {@inheritDoc}
     */
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isNew() {
        // Id 0 is the field's default until setId assigns one, so a domain counts as new only
        // while its id is still 0.
        return getId() == 0 ? true : false;
    }

    /**
     * {@inheritDoc}
     */
    public void setName(String name) {
        // The name's length limit is 100, with null as the third argument, and checkRegex then
        // applies STRINGS[2] to the same value before it is stored.
        checkLength(STRINGS[1], name, null, 100);
        checkRegex(STRINGS[1], name, STRINGS[2]);
        this.name = name;
    }

    /**
     * {@inheritDoc}
     */
    public String getName() {
        return name;
    }

    /**
     * {@inheritDoc}
     */
    public String getDescription() {
        return description;
    }

    /**
     * {@inheritDoc}
     */
    public void setDescription(String description) {
        // The description gets only a length check, with a limit of 200, and no pattern check.
        checkLength(STRINGS[0], description, null, 200);
        this.description = description;
    }

    public String getIntegrationVersion() {
        return integrationVersion;
    }

    public void setIntegrationVersion(String integrationVersion) {
        this.integrationVersion = integrationVersion;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isDefaultDomain() {
        return defaultDomain;
    }

    /**
     * {@inheritDoc}
     */
    public void setDefaultDomain(boolean defaultDomain) {
        this.defaultDomain = defaultDomain;
    }

    /**
     * {@inheritDoc}
     */
    public ScriptPackage getScriptPackage() {
        return scriptPackage;
    }

    /**
     * {@inheritDoc}
     */
    public ScriptPackageVersion getProductionScriptPackageVersion() {
        if (getScriptPackage() == null) {
            return null;
        }
        // Returns the first version, in the package's iteration order, whose status is PRODUCTION,
        // and null when no version has that status.
        for (ScriptPackageVersion scriptPackageVersion : getScriptPackage().getVersions()) {
            if (scriptPackageVersion.getStatus().equals(ScriptPackageVersionStatus.PRODUCTION)) {
                return scriptPackageVersion;
            }
        }
        return null;
    }


    /**
     * {@inheritDoc}
     */
    public long getProductionScriptPackageVersionRevision() {
        ScriptPackageVersion productionScriptPackageVersion = getProductionScriptPackageVersion();
        if (productionScriptPackageVersion == null) {
            // 0 stands for no production version, whether the package is missing or none of its
            // versions is in PRODUCTION.
            return 0;
        } else {
            return productionScriptPackageVersion.getRevision();
        }
    }

    /**
     * {@inheritDoc}
     */
    public String getScriptPackageName() {
        if (getScriptPackage() == null) {
            // An empty string, not null, is returned when no package is set.
            return "";
        } else {
            return getScriptPackage().getName();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setScriptPackage(ScriptPackage scriptPackage) {
        this.scriptPackage = scriptPackage;
    }

    /**
     * {@inheritDoc}
     */
    public Organization getOrganization() {
        return organization;
    }

    /**
     * {@inheritDoc}
     */
    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    /**
     * {@inheritDoc}
     */
    public SubscriptionDomain getSubscriptionDomain(String subscriptionDomainId) {
        // Long.parseLong runs on every pass, so a non-numeric id throws NumberFormatException once
        // any domain is present. An empty set returns null without parsing.
        for (SubscriptionDomain subscriptionDomain : getSubscriptionDomains()) {
            if (subscriptionDomain.getId() == Long.parseLong(subscriptionDomainId)) {
                return subscriptionDomain;
            }
        }
        return null;
    }

    /**
     * Creates a HashSet on first use, so the getter never returns null, even after
     * setSubscriptionDomains(null). It returns the live set, so changes made through it change
     * this domain.
     */
    public Collection<SubscriptionDomain> getSubscriptionDomains() {
        if (subscriptionDomains == null) {
            subscriptionDomains = new HashSet<SubscriptionDomain>();
        }
        return subscriptionDomains;
    }

    /**
     * {@inheritDoc}
     */
    public void setSubscriptionDomains(Collection<SubscriptionDomain> subscriptionDomains) {
        // Replaces the set reference outright; a null here becomes a fresh empty set on the next
        // get.
        this.subscriptionDomains = subscriptionDomains;
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasSubscriptionDomains() {
        return !getSubscriptionDomains().isEmpty() ? true : false;
    }

    /**
     * {@inheritDoc}
     */
    public Collection<SubscriptionDomain> addSubscriptionDomain(SubscriptionDomain subscriptionDomain) {
        // Returns the live collection after the add, not a copy.
        getSubscriptionDomains().add(subscriptionDomain);
        return getSubscriptionDomains();
    }

    /**
     * {@inheritDoc}
     */
    public Collection<SubscriptionDomain> removeSubscriptionDomain(SubscriptionDomain subscriptionDomain) {
        getSubscriptionDomains().remove(subscriptionDomain);
        return getSubscriptionDomains();
    }

    /**
     * {@inheritDoc}
     */
    public boolean removeSubscriptionDomains(Collection<SubscriptionDomain> subscriptionDomains) {
        // True only if at least one element was removed, as Collection.removeAll defines.
        return getSubscriptionDomains().removeAll(subscriptionDomains);
    }

    /**
     * {@inheritDoc}
     */
    public Collection<Subscription> getRelatedSubscriptions(Event subscriptionEvent) {
        // Builds the union of the related subscriptions of every subscription domain, and the
        // HashSet drops a subscription returned by more than one domain.
        Set<Subscription> relatedSubscriptions = new HashSet<Subscription>();
        for (SubscriptionDomain subscriptionDomain : getSubscriptionDomains()) {
            relatedSubscriptions.addAll(subscriptionDomain.getRelatedSubscriptions(subscriptionEvent));
        }
        return relatedSubscriptions;
    }

    /**
     * {@inheritDoc}
     */
    public int compareTo(final EventDomain o) {
        // Orders by name without regard to case, so "Alpha" and "alpha" compare as 0.
        return this.getName().compareToIgnoreCase(o.getName());
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings( { "unchecked" })
    public List<Object> registerMyEquates() {
        // The name and organization go to the superclass helper, and registerRequired does the
        // same with the name and the default flag.
        return createEquatesList(getName(), getOrganization());
    }

    /**
     * {@inheritDoc}
     */
    public List<Object> registerRequired() {
        return createRequiredList(getName(), isDefaultDomain());
    }

    /**
     * {@inheritDoc}
     */
    public boolean isStandardDomain() {
        return standardDomain;
    }

    /**
     * {@inheritDoc}
     */
    public void setStandardDomain(boolean standardDomain) {
        this.standardDomain = standardDomain;
    }

    public boolean getIsDeleted() {
        // Any deletedId other than -1 counts as deleted.
        return (getDeletedId() != -1) ? true : false;
    }

    /**
     * {@inheritDoc}
     */
    public void setIsDeleted(boolean deleted) {
        // Deleting records this domain's own id as deletedId and drops its subscription domains,
        // script package and predicates. Undeleting only resets deletedId to -1 and does not
        // restore what was cleared. Message domains, messaging panels and response configurations
        // are left as they are.
        if (deleted) {
            setDeletedId(this.id);
            getSubscriptionDomains().clear();
            setScriptPackage(null);
            getPredicates().clear();
        } else {
            setDeletedId(-1L);
        }
    }

    /**
     * {@inheritDoc}
     */
    public Long getDeletedId() {
        return deletedId;
    }

    /**
     * {@inheritDoc}
     */
    public void setDeletedId(Long deletedId) {
        this.deletedId = deletedId;
    }

    /**
     * {@inheritDoc}
     */
    public String getExternalKey() {
        return externalKey;
    }

    /**
     * {@inheritDoc}
     */
    public void setExternalKey(String externalKey) {
        this.externalKey = externalKey;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isExternallyOwned() {
        return externallyOwned;
    }

    /**
     * {@inheritDoc}
     */
    public void setExternallyOwned(boolean isExternallyOwned) {
        this.externallyOwned = isExternallyOwned;
    }

    /**
     * {@inheritDoc}
     */
    public Timestamp getLastSyncDate() {
        return lastSyncDate;
    }

    /**
     * {@inheritDoc}
     */
    public void setLastSyncDate(Timestamp lastSyncDate) {
        this.lastSyncDate = lastSyncDate;
    }

    /**
     * {@inheritDoc}
     */
    public Collection<MessageDomain> getMessageDomains() {
        // Created on first use like the subscription domains, and customMessagingPanels and
        // responseConfigurations follow the same pattern.
        if (messageDomains == null) {
            messageDomains = new HashSet<MessageDomain>();
        }
        return messageDomains;
    }

    /**
     * {@inheritDoc}
     */
    public void setMessageDomains(final Collection<MessageDomain> messageDomains) {
        this.messageDomains = messageDomains;
    }

    /**
     * {@inheritDoc}
     */
    public Collection<CustomMessagingPanel> getCustomMessagingPanels() {
        if (customMessagingPanels == null) {
            customMessagingPanels = new HashSet<CustomMessagingPanel>();
        }
        return customMessagingPanels;
    }

    /**
     * {@inheritDoc}
     */
    public void setCustomMessagingPanels(final Collection<CustomMessagingPanel> customMessagingPanels) {
        this.customMessagingPanels = customMessagingPanels;
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasMessageDomains() {
        return !getMessageDomains().isEmpty() ? true : false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasCustomMessagingPanels() {
        return !getCustomMessagingPanels().isEmpty() ? true : false;
    }

    /**
     * {@inheritDoc}
     */
    public Collection<MessageDomain> removeMessageDomain(MessageDomain messageDomain) {
        // Returns the live set whether or not the element was present.
        getMessageDomains().remove(messageDomain);
        return getMessageDomains();
    }


    /**
     * {@inheritDoc}
     */
    public Collection<CustomMessagingPanel> removeCustomMessagingPanel(CustomMessagingPanel customMessagingPanel) {
        getCustomMessagingPanels().remove(customMessagingPanel);
        return getCustomMessagingPanels();
    }


    /**
     * This method swaps predicate at rankingNumber with predicate at rankingNumber - 1 (moves up 1 position).
     *
     * @param rankingNumber rankingNumber for predicate to be moved up
     */
    public void movePredicateUp(int rankingNumber) {
        // Ranking numbers start at 1, and the method assumes the predicate ranked n sits at index
        // n-1 of the ordered list. For rankingNumber 3, index 2 becomes rank 2 and index 1 becomes
        // rank 3. rankingNumber 1 gives index 0, and nothing changes.
        List<Predicate> predicates = getPredicatesOrderedByRanking();
        int predicateToChangePosition = rankingNumber - 1;
        if (predicateToChangePosition > 0) {
            predicates.get(predicateToChangePosition).setRankingNumber(rankingNumber - 1);
            predicates.get(predicateToChangePosition - 1).setRankingNumber(rankingNumber);
        }
    }

    /**
     * This method swaps predicate at rankingNumber with predicate at rankingNumber + 1 (moves down 1 position).
     *
     * @param rankingNumber rankingNumber for predicate to be moved down
     */
    public void movePredicateDown(int rankingNumber) {
        List<Predicate> predicates = getPredicatesOrderedByRanking();
        int predicateToChangePosition = rankingNumber - 1;
        // The last position cannot move down: with 4 predicates, rankingNumber 4 gives index 3,
        // which fails 3 < 3. rankingNumber 0 gives index -1, and the get throws
        // IndexOutOfBoundsException.
        if (predicateToChangePosition < predicates.size() - 1) {
            predicates.get(predicateToChangePosition).setRankingNumber(rankingNumber + 1);
            predicates.get(predicateToChangePosition + 1).setRankingNumber(rankingNumber);
        }
    }

    /**
     * This method moves a predicate to rankingNumber = 1. It executes a loop, moving predicate from
     * rankingNumber to 1. Number of loop iterations is rankingNumber - 1.
     *
     * @param rankingNumber rankingNumber for predicate to be moved up
     */
    public void movePredicateFirst(int rankingNumber) {
        List<Predicate> predicates = getPredicatesOrderedByRanking();
        int predicateToChangePosition = rankingNumber - 1;

        // For rankingNumber 3 the loop runs two swaps: 3 with 2, then 2 with 1.
        while (predicateToChangePosition > 0) {
            predicates.get(predicateToChangePosition).setRankingNumber(rankingNumber - 1);
            predicates.get(predicateToChangePosition - 1).setRankingNumber(rankingNumber);
            // The list is fetched again because the new ranking numbers change its order; the old
            // list would still hold the moved predicate at its previous index.
            predicates = getPredicatesOrderedByRanking();
            rankingNumber--;
            predicateToChangePosition--;
        }
    }

    /**
     * This method moves a predicate to rankingNumber = getPredicates().size(). It executes
     * a loop, moving predicate from rankingNumber to getPredicates().size(). Number of loop iterations equals
     * getPredicates().size() - rankingNumber.
     *
     * @param rankingNumber rankingNumber for predicate to be moved down
     */
    public void movePredicateLast(int rankingNumber) {
        List<Predicate> predicates = getPredicatesOrderedByRanking();
        int predicateToChangePosition = rankingNumber - 1;

        // size() is read from the list fetched on each pass. With 4 predicates and rankingNumber
        // 2, the loop swaps 2 with 3, then 3 with 4, and stops at index 3.
        while (predicateToChangePosition < predicates.size()-1) {
            predicates.get(predicateToChangePosition).setRankingNumber(rankingNumber + 1);
            predicates.get(predicateToChangePosition + 1).setRankingNumber(rankingNumber);
            predicates = getPredicatesOrderedByRanking();
            rankingNumber++;
            predicateToChangePosition++;
        }
    }

   /**
     * {@inheritDoc}
     */
    public boolean isContainPositiveResponse() {  
          // True as soon as one configuration's contribution is POSITIVE, and false for an empty
          // set.
          for (ResponseConfiguration responseConfiguration : getResponseConfigurations()) {
              if (responseConfiguration.getContribution() == Contribution.POSITIVE) {
                  return true;
              }
          }
          return false;
    }

    /**
     * {@inheritDoc}
     */
    public Contribution getContributionForResponse(String responseText) {
        // Null text returns null, the same result as no match.
        if (responseText == null) {
            return null;
        }

        // The set is a HashSet by default, so when several configurations match the same text,
        // which one wins depends on iteration order. Each full text must be non-null because it is
        // compared first, while the short text and digit are optional.
        for (ResponseConfiguration responseConfiguration : getResponseConfigurations()) {
            String fullText = responseConfiguration.getFullText();
            String shortText = responseConfiguration.getShortText();
            Integer digit = responseConfiguration.getDigit();

            // check for a match on full text, short text, or a digit
            if (fullText.equalsIgnoreCase(responseText)
                    || (shortText != null && shortText.equalsIgnoreCase(responseText))
                    || (digit != null && digit.toString().equalsIgnoreCase(responseText))) {
                // A digit of 2 matches the text "2"; ignoring case matters only for the two text
                // fields.
                return responseConfiguration.getContribution();
            }
        }

        return null;
    }

    public Set<ResponseConfiguration> getResponseConfigurations() {
        if (responseConfigurations == null) {
            responseConfigurations = new HashSet<ResponseConfiguration>();
        }
        return responseConfigurations;
    }

    public void setResponseConfigurations(Set<ResponseConfiguration> responseConfigurations) {
        this.responseConfigurations = responseConfigurations;
    }
}
