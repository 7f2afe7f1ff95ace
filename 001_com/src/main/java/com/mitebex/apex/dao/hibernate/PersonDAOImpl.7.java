/*
 * Hibernate data access for person records: case-insensitive name lookups within an organization,
 * sudo login resolution, per-site person listings and counts, a multi-step purge of long-deleted
 * persons, per-person place settings, and membership checks that expand teams through the database
 * functions retrieve_members and retrieve_dynamic_team. Every method takes its session from the
 * inherited getSession, so all work joins whatever transaction that session holds, and nothing
 * here commits. The name lookups turn on the ExcludeDeletedRecipients filter only around their own
 * query. Reading place settings can also write: invalid rows are deleted and trimmed rows are
 * saved again while the map is built.
 */
package com.mitebex.apex.dao.hibernate;
import com.mitebex.apex.dao.PersonDAO;
import com.mitebex.apex.dao.hibernate.util.HibernateQueryUtil;
import com.mitebex.apex.database.HibernateCastUtil;
import com.mitebex.apex.exceptions.TelviRoDatabaseException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.exceptions.TelviRoUnsupportedDatabaseException;
import com.mitebex.apex.model.Authentication;
import com.mitebex.apex.model.AuthenticationImpl;
import com.mitebex.apex.model.AuthenticationResultType;
import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.PersonPlaceSettings;
import com.mitebex.apex.model.PlaceSettingsUtil;
import com.mitebex.apex.model.location.SiteStatus;
import com.mitebex.apex.model.time.DateUtil;
import com.quabelor.reb.client.validation.ValidationHelper;
import com.quabelor.reb.services.panel.MessagePanelRecipientDAO;
import com.quabelor.reb.services.scenario.RebScenarioDAO;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;

/**
 * Extends RecipientSearchDAOImpl for session access and helpers such as findFirstBy and
 * getPersons. The two DAO fields below are set and read only through their setters and getters.
 */
public class PersonDAOImpl extends RecipientSearchDAOImpl implements PersonDAO {
    private MessagePanelRecipientDAO messagePanelRecipientDAO;
    private RebScenarioDAO rebScenarioDAO;

    @Override
    public Person getPersonByTargetNameInOrg(String targetName, long orgId) {
        Session s = getSession();
        //This is case insensitive search
        Query q = s.createQuery("from com.mitebex.apex.model.Person p "
                                + "where p.lowerTargetName = :lowerTargetName "
                                + "  and p.organization.id = :orgId ");
        // Hibernate applies session filters when the query runs, so enabling the filter after
        // createQuery still takes effect. The finally block turns it off again so later queries on
        // this session are not left filtered.
        s.enableFilter("ExcludeDeletedRecipients");
        // Lowercasing the input and matching it against the stored lowerTargetName makes the
        // lookup case insensitive, so "JSmith" and "jsmith" find the same person. A null
        // targetName throws NullPointerException here.
        q.setParameter("lowerTargetName", targetName.toLowerCase());
        q.setParameter("orgId", orgId);

        try {
            // If more than one person matches, uniqueResult throws a HibernateException, which is
            // rethrown here as TelviRoDatabaseException.
            return (Person)q.uniqueResult();
        } catch (HibernateException ex) {
            throw new TelviRoDatabaseException(ex);
        }
        finally {
            s.disableFilter("ExcludeDeletedRecipients");
        }
	}
	
    /**
     * Exact, case-sensitive match on targetName, handed to the inherited findFirstBy as name/value
     * parameter pairs. Unlike the case-insensitive lookup, no deleted-recipient filter is enabled
     * around it.
     */
    @Override
    public Person getPersonByTargetNameInOrgCS(String targetName, long orgId) {
        // case sensitive search
        return (Person) findFirstBy("from com.mitebex.apex.model.Person p where p.targetName = :name "
                + "  and p.organization.id = :orgId ", "name",
                targetName, "orgId", orgId);
    }
	
	/**
	 * Looks up sudoUsername in orgId and targetUsername in targetOrgId, both case-insensitively.
	 * If either is missing, the result is UNKNOW_USER with the same message, so the caller cannot
	 * tell which name failed. Only when both names resolve is the result SUCCESSFUL, carrying the
	 * target person and its id. Lookup errors come out as TelviRoDatabaseException.
	 */
	@Override
	public Authentication authenticateSudoLogin(String sudoUsername, String targetUsername, long orgId,
            long targetOrgId) {

        // Both attempted names are recorded before any lookup, so failure results still report
        // them.
        Authentication auth = new AuthenticationImpl();
        auth.setAttemptedUsername(targetUsername);
        auth.setSudoUsername(sudoUsername);

        Person sudoUser = getPersonByTargetNameInOrg(sudoUsername, orgId);
        if (sudoUser == null) {
            auth.setAuthenticationMessage("Username not present in the system.");
            auth.setAuthenticationResult(AuthenticationResultType.UNKNOW_USER);
            return auth;
        }

        Person targetUser = getPersonByTargetNameInOrg(targetUsername, targetOrgId);
        if (targetUser == null) {
            auth.setAuthenticationMessage("Username not present in the system.");
            auth.setAuthenticationResult(AuthenticationResultType.UNKNOW_USER);
            return auth;
        }

        auth.setAuthenticationResult(AuthenticationResultType.SUCCESSFUL);
        auth.setAuthenticatedPersonId(targetUser.getId());
        auth.setAuthenticatedPerson(targetUser);
        return auth;
    }

	/**
	 * Lists every Person entity. No session filter is enabled here, so whether deleted persons
	 * appear depends on filters the caller already has active.
	 */
	@Override
	public List<Person> getAllPersons() {
        Query query = getSession().createQuery("from com.mitebex.apex.model.Person p ");
        return HibernateCastUtil.list(query);
    }

	/**
	 * Hard-deletes persons soft-deleted before a cutoff of now minus retentionPeriod milliseconds,
	 * removing dependent rows first. It returns only the number of PERSONS rows removed by the
	 * fourth statement.
	 */
	@Override
	public long purgeDeletedPersons(long retentionPeriod) {
        // Cutoff example: with a GMT now of 1,000,000,000 ms and a retentionPeriod of 86,400,000
        // (one day), date is 913,600,000 ms. Only recipients last updated at or before that
        // instant qualify.
        Date date = new Date(DateUtil.getInstance().getGMTDate().getTime() - retentionPeriod);
		
		// Clears favorites that point at deleted PERSON recipients (DELETED_ID other than -1)
		// which have no active PERSONS row and were updated by the cutoff. The same selection is
		// reused for PERSON_SUPS and TMP_RPMT, and all three child deletes run before PERSONS
		// itself is touched.
		NativeQuery query = getSession().createNativeQuery("DELETE FROM PERSON_FAVORITES WHERE PERSON_ID IN (" +
		                "SELECT R.RECIPIENT_ID " +
		                "FROM RECIPIENTS R " +
		                "    LEFT JOIN PERSONS ON (R.RECIPIENT_ID = PERSONS.PERSON_ID AND PERSONS.deleted_id = -1) " +
		                "    WHERE r.DELETED_ID != -1 AND RECIPIENT_CAT = 'PERSON' AND PERSONS.PERSON_ID IS NULL AND " +
		                "r.WHEN_UPDATED <= :date )");
		query.setParameter("date", date);
		query.executeUpdate();
		
		query = getSession().createNativeQuery("DELETE FROM PERSON_SUPS WHERE SUP_ID IN (" +
                "SELECT R.RECIPIENT_ID " +
                "FROM RECIPIENTS R " +
                "    LEFT JOIN PERSONS ON (R.RECIPIENT_ID = PERSONS.PERSON_ID AND PERSONS.deleted_id = -1) " +
                "    WHERE r.DELETED_ID != -1 AND RECIPIENT_CAT = 'PERSON' AND PERSONS.PERSON_ID IS NULL AND " +
                "r.WHEN_UPDATED <= :date )");
		query.setParameter("date", date);
		query.executeUpdate();
		
		query = getSession().createNativeQuery("DELETE FROM TMP_RPMT WHERE TMPER_ID IN (" +
                "SELECT R.RECIPIENT_ID " +
                "FROM RECIPIENTS R " +
                "    LEFT JOIN PERSONS ON (R.RECIPIENT_ID = PERSONS.PERSON_ID AND PERSONS.deleted_id = -1) " +
                "    WHERE r.DELETED_ID != -1 AND RECIPIENT_CAT = 'PERSON' AND PERSONS.PERSON_ID IS NULL AND " +
                "r.WHEN_UPDATED <= :date )");
        query.setParameter("date", date);
		query.executeUpdate();
		
		// A PERSONS row is deleted only when its recipient is deleted, has category PERSON, was
		// updated by the cutoff, and is absent from every joined table tested with IS NULL below.
		// A single reference, for example in ENH_MSG_RECIPIENTS, keeps the person.
		query = getSession().createNativeQuery("DELETE FROM PERSONS WHERE PERSON_ID IN (" +
                "SELECT r.RECIPIENT_ID " +
                "FROM RECIPIENTS r " +
                " LEFT JOIN CONTACT_SESSIONS ON (r.recipient_id = CONTACT_SESSIONS.PERSON_ID) " +
                " LEFT JOIN DVC ON (r.recipient_id = DVC.PERSON_ID) " +
                " LEFT JOIN ENH_MSG_MONITORS ON (r.recipient_id = ENH_MSG_MONITORS.PERSON_ID) " +
                " LEFT JOIN ENH_MSG_RECIPIENTS ON (r.recipient_id = ENH_MSG_RECIPIENTS.RECIPIENT_ID) " +
                " LEFT JOIN ENH_MSGS EM1 ON (r.recipient_id = EM1.HALTER_ID) " +
                " LEFT JOIN ENH_MSGS EM2 ON (r.recipient_id = EM2.LAUNCHER_ID) " +
                " LEFT JOIN EV_RECIPIENT_SO ON (r.recipient_id = EV_RECIPIENT_SO.RECIPIENT_ID) " +
                " LEFT JOIN EVS_TML ON (r.recipient_id = EVS_TML.OWNER) " +
                " LEFT JOIN FAST_ACCESS_SCENS ON (r.recipient_id = FAST_ACCESS_SCENS.PERSON_ID) " +
                " LEFT JOIN FORM_PERMS ON (r.recipient_id = FORM_PERMS.PERSON_ID) " +
                " LEFT JOIN RECIP_RESP_STATS ON (r.recipient_id = RECIP_RESP_STATS.RECIP_ID) " +
                " LEFT JOIN RECIPIENT_NTFN ON (r.recipient_id = RECIPIENT_NTFN.RECIPIENT_ID) " +
                " LEFT JOIN SNS ON (r.recipient_id = SNS.LAST_UPDATE_RECIPIENT_ID) " +
                " LEFT JOIN SNS_RECIPIENTS ON (r.recipient_id = SNS_RECIPIENTS.RECIPIENT_ID)" +
                " WHERE r.DELETED_ID != -1 AND r.RECIPIENT_CAT = 'PERSON' AND r.WHEN_UPDATED <= :date " +
                "    AND ENH_MSG_MONITORS.PERSON_ID IS NULL " +
                "    AND ENH_MSG_RECIPIENTS.RECIPIENT_ID IS NULL " +
                "    AND EM1.HALTER_ID IS NULL AND EM2.LAUNCHER_ID IS NULL " +
                "    AND EV_RECIPIENT_SO.RECIPIENT_ID IS NULL AND EVS_TML.OWNER IS NULL " +
                "    AND FAST_ACCESS_SCENS.PERSON_ID IS NULL AND FORM_PERMS.PERSON_ID IS NULL " +
                "    AND RECIP_RESP_STATS.RECIP_ID IS NULL " +
                "    AND RECIPIENT_NTFN.RECIPIENT_ID is null " +
                "    AND SNS.LAST_UPDATE_RECIPIENT_ID IS NULL " +
                "    AND SNS_RECIPIENTS.RECIPIENT_ID IS NULL)");
        query.setParameter("date", date);
		// This count becomes the method's return value; the child-table deletes are not included
		// in it.
		int updateResult = query.executeUpdate();
		
		// Removes PERSON recipients that no longer have any PERSONS row. It has no date or deleted
		// test, so it must run after the PERSONS delete to catch the rows just removed, and it
		// also removes any older orphans.
		query = getSession().createNativeQuery("DELETE FROM RECIPIENTS WHERE recipient_id IN (" +
                "SELECT R.RECIPIENT_ID " +
                "FROM RECIPIENTS R " +
                "    LEFT JOIN PERSONS ON (R.RECIPIENT_ID = PERSONS.PERSON_ID) " +
                " WHERE RECIPIENT_CAT = 'PERSON' AND PERSONS.PERSON_ID IS NULL)");
		query.executeUpdate();
		
		return updateResult;
    }
	
	@Override
	public List<String> getPersonTargetNamesBySiteIds(List<Long> siteIds) {
        // Build query to get active person by site id list.
        HibernateQueryUtil queryUtil = new HibernateQueryUtil();
        queryUtil.setHibernateSession(getSession());
        // Returns the distinct target names of non-deleted persons (deletedId -1) whose current
        // site is ACTIVE. buildInClause appends the site-id restriction joined with "and", and
        // setInClauseParameters binds the ids under the same "ids" name.
        String queryStr = "select distinct p.targetName from com.mitebex.apex.model.Person p " + " where p.currentSite.status = :status and p.deletedId = -1 " +
            queryUtil.buildInClause("and", "p.currentSite.id", "ids", siteIds);
        queryUtil.setQueryString(queryStr);
        Query query = queryUtil.getQuery();
        query.setParameter("status", SiteStatus.ACTIVE);
        queryUtil.setInClauseParameters(query, "ids", siteIds);
        return HibernateCastUtil.list(query);
    }
	
	/**
	 * Counts non-deleted persons per active current site. A site with no such persons returns no
	 * row, so it is absent from the map rather than mapped to zero. For example, ids [5, 7] where
	 * only site 5 has three persons give {5=3}.
	 */
	@Override
	public Map<Long, Long> getPersonCountBySiteIds(List<Long> siteIds) {
        // Build query to get count of active person by site id list.
        HibernateQueryUtil queryUtil = new HibernateQueryUtil();
        queryUtil.setHibernateSession(getSession());
        String queryStr = "select p.currentSite.id, count(p) from com.mitebex.apex.model.Person p " +
            " where p.currentSite.status = :status and p.deletedId = -1 " +
            queryUtil.buildInClause("and", "p.currentSite.id", "ids", siteIds) 
            + " group by p.currentSite.id";
        queryUtil.setQueryString(queryStr);
        Query query = queryUtil.getQuery();
        query.setParameter("status", SiteStatus.ACTIVE);
        queryUtil.setInClauseParameters(query, "ids", siteIds);
        List<Object[]> results = HibernateCastUtil.list(query);
        
        Map<Long, Long> siteIdPersonCountMap = new HashMap<Long, Long>();
        if(results != null) {
            for(Object[] siteCountArr : results) {
                // Each row is [site id, count]. HQL count returns Long, which both casts rely on.
                Long siteId = (Long) siteCountArr[0];
                Long personCount = (Long) siteCountArr[1];
                siteIdPersonCountMap.put(siteId, personCount);
            }
        }
        return siteIdPersonCountMap;
    }

    /**
     * @return the messagePanelRecipientDAO
     */
    public MessagePanelRecipientDAO getMessagePanelRecipientDAO() {
        return messagePanelRecipientDAO;
    }

    /**
     * @param messagePanelRecipientDAO the messagePanelRecipientDAO to set
     */
    public void setMessagePanelRecipientDAO(MessagePanelRecipientDAO messagePanelRecipientDAO) {
        this.messagePanelRecipientDAO = messagePanelRecipientDAO;
    }

    /**
     * @return the rebScenarioDAO
     */
    public RebScenarioDAO getRebScenarioDAO() {
        return rebScenarioDAO;
    }

    /**
     * @param rebScenarioDAO the rebScenarioDAO to set
     */
    public void setRebScenarioDAO(RebScenarioDAO rebScenarioDAO) {
        this.rebScenarioDAO = rebScenarioDAO;
    }

	
	/**
	 * Case-insensitive lookup for web login that also fetch-joins proxyUsers and mappedUsers, so
	 * both collections load in the same query as the person. Deleted recipients are filtered out
	 * only while the query runs. A HibernateException, such as more than one match, is rethrown as
	 * TelviRoDatabaseException.
	 */
	@Override
	public Person getPersonByTargetNameInOrgForWebAuthentication(long orgId, String targetName) {
        Query q = getSession().createQuery("from com.mitebex.apex.model.Person p " +
                                           " left join fetch p.proxyUsers ppu " +
                                           " left join fetch p.mappedUsers pmu " +
                                           " where p.lowerTargetName = :lowerTargetName " +
                                           " and p.organization.id = :orgId");
        q.setParameter("orgId", orgId);
        q.setParameter("lowerTargetName", targetName.toLowerCase());
        getSession().enableFilter("ExcludeDeletedRecipients");
        try {
            return (Person) q.uniqueResult();
        } catch (HibernateException ex) {
            throw new TelviRoDatabaseException(ex);
        } finally {
            getSession().disableFilter("ExcludeDeletedRecipients");
        }
    }
	
	/**
	 * Sets or clears one setting of one place for a person. A non-positive id, or a place/setting
	 * pair unknown to PlaceSettingsUtil, returns without writing. Current settings come from
	 * getPlaceSettings, which may itself save or delete rows, and a missing place gets a new row
	 * for this person. A null or empty value removes the setting instead of storing it. The row is
	 * saved even when that leaves it with no settings.
	 */
	@Override
	public void savePlaceSetting(long personId, String place, String setting, String value) {
        if (personId <= 0) {
            return;
        }
        
        if (PlaceSettingsUtil.getPlaceSettingEnumConstant(place, setting) == null) {
            //Return w/o saving the setting because definition to the place and setting doesn't exist
            return;
        }

        Map<String, PersonPlaceSettings> personPlaceSettingMap = getPlaceSettings(personId);

        // Get existing person place setting
        PersonPlaceSettings personPlaceSettings = personPlaceSettingMap.get(place);
        if (personPlaceSettings == null) {
            personPlaceSettings = new PersonPlaceSettings();
            personPlaceSettings.setPersonId(personId);
            personPlaceSettings.setPlace(place);
        }
        if (value != null && !value.isEmpty()) {
            personPlaceSettings.addSetting(setting, value);
        } else {
            //Remove place setting
            personPlaceSettings.getSettings().remove(setting);
        }

        getSession().saveOrUpdate(personPlaceSettings);
    }

    /**
     * A null argument is ignored. Otherwise the object goes through sanitizePersonPlaceSetting,
     * and the returned object, not the argument, is saved.
     */
    @Override
    public void savePlaceSetting(PersonPlaceSettings personPlaceSettings) {
        if (personPlaceSettings == null) {
            return;
        }
        
        PersonPlaceSettings sanitizedPersonPlaceSettings = PlaceSettingsUtil.sanitizePersonPlaceSetting(personPlaceSettings);
        getSession().saveOrUpdate(sanitizedPersonPlaceSettings);
    }

    /**
     * getPlaceSettings uses this to drop rows that fail sanitizing.
     */
    @Override
    public void removePlaceSetting(PersonPlaceSettings personPlaceSettings) {
        getSession().delete(personPlaceSettings);
    }

    /**
     * Bulk HQL delete of all place rows for the person. It bypasses the session, so
     * PersonPlaceSettings instances already loaded in it are not updated.
     */
    @Override
    public void removePlaceSettingByPerson(long personId) {
        Query query = getSession().createQuery("delete from PersonPlaceSettings pps where pps.personId = :personId");
        query.setParameter("personId", personId);
        query.executeUpdate();
    }
	
	/**
	 * Returns the person's place settings keyed by place name, cleaning them as it reads. If
	 * sanitizing drops settings, the cleaned copy is saved. If it throws
	 * TelviRoInvalidDataException, the row is deleted and left out of the map. If two rows share a
	 * place, the later one in the list replaces the earlier one.
	 */
	@Override
	public Map<String, PersonPlaceSettings> getPlaceSettings(long personId) {

        Query query = getSession().createQuery("select pps from com.mitebex.apex.model.PersonPlaceSettings pps where pps.personId = :personId");
        query.setParameter("personId", personId);
        List<PersonPlaceSettings> placeSettings;
        try {
            placeSettings = HibernateCastUtil.list(query);
        } catch (HibernateException ex) {
            throw new TelviRoDatabaseException(ex);
        }

        final Map<String, PersonPlaceSettings> personPlaceSettingsMap = new HashMap<String, PersonPlaceSettings>();

        for (PersonPlaceSettings place : placeSettings) {
            PersonPlaceSettings sanitizedPersonPlaceSettings;
            try {
                sanitizedPersonPlaceSettings = PlaceSettingsUtil.sanitizePersonPlaceSetting(place);
                // Only the number of settings is compared, so a sanitize that changes values
                // without changing the count is returned but not saved.
                if (place.getSettings().size() != sanitizedPersonPlaceSettings.getSettings().size()) {
                    savePlaceSetting(sanitizedPersonPlaceSettings);
                }
            }
            catch (TelviRoInvalidDataException e) {
                //Remove invalid place setting
                removePlaceSetting(place);
                continue;
            }
            personPlaceSettingsMap.put(place.getPlace(), sanitizedPersonPlaceSettings);
        }

        return personPlaceSettingsMap;
    }
	
	/**
	 * Counts the distinct, non-deleted PERSON rows that retrieve_members returns for this one
	 * recipient.
	 */
	@Override
	public Integer countNumberOfPersons(long recipientId) {

        // Using recipientId in Array[]. This API can accept a recipientId array as parameter
        // But here we don't want to show a list of members for each team. 
        // We only need to the overall number of members in each list team. 
        NativeQuery query = getSession().createNativeQuery("SELECT  COUNT(DISTINCT recipient_id) as total " + "FROM retrieve_members(:recipientId) " + "WHERE recipient_cat = 'PERSON' AND person_deleted IS NOT TRUE");

        // The function takes an id array, so the single id is wrapped in a one-element list.
        List<Long> ids = new ArrayList<Long>();
        ids.add(recipientId);

        query.setParameter("recipientId", ids);
        // COUNT comes back as a database-specific numeric type, so it is read through Number
        // instead of being cast to one class.
        return ((Number)query.uniqueResult()).intValue();
    }
	
	/**
	 * An id that is itself an active person comes back alone in a one-element list, with nothing
	 * expanded. Any other id, such as a team's, is expanded through retrieve_members to its
	 * distinct non-deleted person members, which may be none.
	 */
	@Override
	public List<Long> getPersonIdsForRecipient(long recipientId) {

        List<Long> personIdList = new ArrayList<Long>();

        // Checks whether the id itself is a live PERSON recipient (deleted_id -1).
        NativeQuery query = getSession().createNativeQuery("SELECT count(*) FROM recipients WHERE recipient_id=:recipientId AND recipient_cat='PERSON' AND deleted_id=-1");
        query.setParameter("recipientId", recipientId);
        int count = ((Number)query.uniqueResult()).intValue();

        if (count != 0) { // if it is a person, then just return that one person ID
            personIdList.add(recipientId);
            return personIdList;
        }

        query = getSession().createNativeQuery("SELECT  DISTINCT recipient_id " + "FROM retrieve_members(:recipientId) " + "WHERE recipient_cat = 'PERSON' AND person_deleted IS NOT TRUE");

        List<Long> ids = new ArrayList<Long>();
        ids.add(recipientId);

        query.setParameter("recipientId", ids);

        // read each id through Number, whatever its concrete numeric type
        List<?> result = query.list();
        for (Object obj : result) {
            Number numVal = (Number)obj;
            personIdList.add(numVal.longValue());
        }

        return personIdList;
    }
	
	/**
	 * Reports whether any non-deleted member returned by retrieve_members for the parent has
	 * exactly this name. A parent id of zero or less, or a name that ValidationHelper.isEmpty
	 * rejects, returns false without running a query.
	 */
	@Override
	public boolean containsRecipientName(long parentRecipientId, String recipientName) {

        boolean contain = false;
        if (parentRecipientId > 0 && !ValidationHelper.isEmpty(recipientName)) {
            NativeQuery query = getSession().createNativeQuery("select count(distinct recipient_id) as total "
                    + "FROM retrieve_members(:parentRecipientId) " + "WHERE name = :recipientName AND person_deleted IS NOT TRUE");

            // retrieve_members takes an array of ids, so the single id is passed as a list
            List<Long> ids = new ArrayList<Long>();
            ids.add(parentRecipientId);

            query.setParameter("parentRecipientId", ids);
            query.setParameter("recipientName", recipientName);

            int result = ((Number)query.uniqueResult()).intValue();
            contain = result > 0? true : false;
        }

        return contain;
    }
	
	/**
	 * Same check by id across several parents at once. The whole list is bound as the function's
	 * array argument, so a match under any parent returns true. A null or empty list, or a null
	 * id, returns false without a query.
	 */
	@Override
	public boolean containsRecipientId(List<Long> parentRecipientIds, Long recipientId) {

        boolean contain = false;
        if (parentRecipientIds != null && !parentRecipientIds.isEmpty() && recipientId != null) {
            NativeQuery query = getSession().createNativeQuery("select count(distinct recipient_id) as total "
                    + "FROM retrieve_members(:parentRecipientIds) " + "WHERE recipient_id = :recipientId AND person_deleted IS NOT TRUE");

            query.setParameter("parentRecipientIds", parentRecipientIds);
            query.setParameter("recipientId", recipientId);

            int result = ((Number)query.uniqueResult()).intValue();
            contain = result > 0? true : false;
        }

        return contain;
    }
    
	/**
	 * Gets the current member ids of a dynamic team from retrieve_dynamic_team, then loads them as
	 * recipients through the inherited getPersons.
	 */
	@Override
	public Collection<GroupableRecipient> getActivePersonsInDynamicTeam(long dynamicTeamId)
			throws TelviRoUnsupportedDatabaseException {
		
        // The casts give every argument, including the two NULLs, a definite type, so the database
        // knows which function signature is being called.
        NativeQuery query = getSession().createNativeQuery("SELECT recipient_id FROM retrieve_dynamic_team(CAST(:id AS BIGINT), CAST(NULL AS BIGINT[]), CAST(NULL AS TEXT))");
        query.setParameter("id", dynamicTeamId);

        // The native query returns ids as BigInteger, and they are turned into decimal strings for
        // getPersons.
        List<BigInteger> ids = HibernateCastUtil.list(query);

        Collection<GroupableRecipient> persons = new java.util.ArrayList<GroupableRecipient>();
        List<String> buffer = new java.util.ArrayList<String>();

        // load the persons in batches of 1000 ids
        for (BigInteger id: ids) {
           buffer.add(Long.toString(id.longValue()));
           // Example: 2,500 ids give three getPersons calls, with 1,000, 1,000 and 500 ids. The
           // buffer is replaced with a new list, not cleared, after each full batch.
           if (buffer.size() >= 1000) {
               persons.addAll(getPersons(buffer));
               buffer = new java.util.ArrayList<String>();
           }
        }
        // Loads the last partial batch. It is skipped when the id count is an exact multiple of
        // 1000, including zero, so getPersons is never called with an empty list.
        if (buffer.size() > 0) {
            persons.addAll(getPersons(buffer));
        }

        return persons;
    }
	
	/**
	 * Returns the names of the owner's subscriptions whose deleted_id is -1, the value these
	 * queries treat as not deleted. The results are the raw name column values from the native
	 * query.
	 */
	@Override
	public List<String> getSubscriptionNamesByOwnerId(Long personId) {
        Query query = getSession().createNativeQuery("select sb.name from subs sb where sb.owner_id = :personId and sb.deleted_id = -1");
        query.setParameter("personId", personId); 

        return HibernateCastUtil.list(query);
    }
}
