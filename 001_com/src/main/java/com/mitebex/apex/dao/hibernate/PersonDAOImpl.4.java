/*
 * Stores, deletes and looks up people through the Hibernate session, and authenticates phone, web,
 * single sign-on and password-reset logins. Web login runs a fixed sequence: preFilterLogin, the
 * person lookup, resetUserLockOut, the password check, updateUserLockOut and isUserLockedOut.
 * These steps share the person's lockout counter and lockout time and the organization's password
 * policy. Every query runs on getSession(), so the persons it returns are managed, and lockout
 * changes reach the database through saveOrUpdatePerson. Group lookups merge direct, device-based
 * and nested memberships into one list of owner ids.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.access.OrgRole;
import com.mitebex.apex.dao.PersonDAO;
import com.mitebex.apex.dao.hibernate.util.HibernateQueryUtil;
import com.mitebex.apex.database.HibernateCastUtil;
import com.mitebex.apex.exceptions.TelviRoBadCredentialsException;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.exceptions.TelviRoDatabaseException;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.Authentication;
import com.mitebex.apex.model.AuthenticationImpl;
import com.mitebex.apex.model.AuthenticationResultType;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.DynamicTeam;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.PhoneCredential;
import com.mitebex.apex.model.SecurityAudit;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.WebCredential;
import com.mitebex.apex.model.location.OrgPasswordPolicy;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.SiteStatus;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.vacationReplacements.GlobalVacationReplacement;
import com.mitebex.apex.model.view.PersonView;
import com.mitebex.apex.model.view.RecipientDescription;
import com.mitebex.foundation.security.PasswordUtil;
import com.mitebex.foundation.utility.StringUtility;
import com.quabelor.reb.helper.NullUtil;
import com.quabelor.reb.services.scenario.RebScenarioDAO;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.hibernate.HibernateException;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;
import org.hibernate.type.StandardBasicTypes;

public class PersonDAOImpl extends RecipientSearchDAOImpl implements PersonDAO {

	/**
	 * Optional collaborator used only by deletePerson; when it is null, that recipient cleanup
	 * step is skipped.
	 */
	private RebScenarioDAO rebScenarioDAO;
	
	@Override
	public void saveOrUpdatePerson(Person entity) {
		if (entity == null) {
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().format(com.mitebex.apex.dao.LogMessages.INVALID_PERS_PERSIST));
		}

		saveOrUpdate(entity);
	}

	@Override
	public Person attachPerson(Person entity) {
	    if (entity == null) {
	        throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().format(com.mitebex.apex.dao.LogMessages.INVALID_PERS_PERSIST));
	    }
	    
	    saveOrUpdate(entity);
	    
	    return entity;
	}
	
	@Override
	public void persistPerson(Person entity) {

		flush();
		clear();
	}
	
	@Override
	public void saveOrUpdateGlobalVacationReplacement(GlobalVacationReplacement entity) {
		if (entity == null) {
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().format(com.mitebex.apex.dao.LogMessages.INVALID_VOCA_PERSIST));
		}

		saveOrUpdate(entity);
	}

	@Override
	public Person authenticatePhoneUser(String user, String password) {
		// Defaults to organization id 1.
		return authenticatePhoneUser(user, password, 1);
	}

	@Override
	public Person authenticatePhoneUser(String user, String password, long orgId) {
		// Null or empty credentials throw before any query runs.
		preFilterLogin(user, password);

		Query query = getSession().createQuery("from com.mitebex.apex.model.Person p " +
				" where p.phoneCredential.name = :user " + 
				" and p.organization.id = :orgId ");
		query.setParameter("user", user);
		query.setParameter("orgId", orgId);
		
		// uniqueResult gives null when no phone credential name matches in the organization, and
		// throws if more than one person matches.
		Person p = (Person) query.uniqueResult();
		
		if (p == null) {
			return null;
		}
		
		// accept either the bcrypt credential or the legacy encrypted one
		PhoneCredential credential = p.getPhoneCredential();
		// The legacy value is derived from the stored salt so it can be compared with the stored
		// credential. No lockout counter or lockout state is read or written on this path, and an
		// unknown name and a wrong password both yield null.
		String oldEncryptedPassword = StringUtility.encrypt(password, credential.getSaltBytes());
		if (PasswordUtil.checkBCryptPassword(password, credential.getBcryptCred()) || StringUtils.equals(oldEncryptedPassword, credential.getCredential())) {
			return p;
		} else {
			return null;
		}
	}

	@Override
	public Authentication authenticateWebUser(String user, String passwordUnencrypted) {
		// Defaults to organization id 1; the chained overload then passes timeout -1, which means
		// no query timeout.
		return authenticateWebUser(user, passwordUnencrypted, 1);
	}
	
	@Override
	public Authentication authenticatePasswordResetUser(String user, Long orgId) {

        Authentication auth = new AuthenticationImpl();
        auth.setAttemptedUsername(user);

        Person p;
        try {
            //select  based on name & org
            Query query = getSession().createQuery("from com.mitebex.apex.model.Person p " +
                    " where p.webCredential.nameLower = :name " +
                    " and p.organization.id = :orgId ");
            query.setParameter("name", user.toLowerCase());
            query.setParameter("orgId", orgId);

            p = (Person) query.uniqueResult();
        } catch (HibernateException he) {
            throw new TelviRoDatabaseException(he);
        }

        if (p == null) {
            auth.setAuthenticationResult(AuthenticationResultType.UNKNOW_USER);
            return auth;
        }

        auth.setAuthenticationResult(AuthenticationResultType.SUCCESSFUL);

        // Because the result is already SUCCESSFUL, this takes the reset branch of
        // updateUserLockOut (person.resetLockedOut plus a save), unless the user is a super admin
        // or the policy threshold is 0.
        updateUserLockOut(auth, p);

        p.setAuthenticated(true);

        auth.setAuthenticatedPerson(p);
        auth.setAuthenticatedPersonId(p.getId());

        return auth;
	}	
	
	@Override
	public Authentication authenticateWebUser(String user, String passwordUnencrypted, long orgId) {

		// Only positive timeouts are applied, so -1 leaves the query without a timeout.
		return authenticateWebUser(user, passwordUnencrypted, orgId, -1);
	}

	@Override
	public Authentication authenticateWebUser(String user, String passwordUnencrypted, long orgId, int timeout) {
		Authentication auth = new AuthenticationImpl();
		auth.setAttemptedUsername(user);

		preFilterLogin(user, passwordUnencrypted);

		Person p;
		try {
			//select  based on name & org
			Query query = getSession().createQuery("from com.mitebex.apex.model.Person p " +
					" where p.webCredential.nameLower = :name " + 
					" and p.organization.id = :orgId ");
			// Matching is case-insensitive because the lowercased input is compared with the
			// stored lowercase name; e.g. "JSmith" finds nameLower "jsmith".
			query.setParameter("name", user.toLowerCase());
			query.setParameter("orgId", orgId);
			if (timeout > 0){
				// Hibernate's query timeout is given in seconds.
				query.setTimeout(timeout);
			}
			p = (Person) query.uniqueResult();
		} catch (HibernateException he) {
			throw new TelviRoDatabaseException(he);
		}

		auth.setAuthenticationResult(AuthenticationResultType.SUCCESSFUL);

		WebCredential webCredential = null;

		if( p != null ) {
			webCredential = p.getWebCredential();
		}
		
		if (p == null) {
			auth.setAuthenticationResult(AuthenticationResultType.UNKNOW_USER);
		} else if (webCredential != null && webCredential.isSSO()) {
			// Accounts flagged for single sign-on may not log in with a password; this throws
			// instead of returning a result.
			throw new TelviRoBadCredentialsException(getLogProxy().format(com.mitebex.apex.dao.LogMessages.INVALID_SSO));
		} else {
		    
		    // we know that the user is real at this point, so reset their lockout time
		    // if the user has waited for their reset time to elapse
		    int prevCount = p.getLockOutCounter();
	        // prevCount is captured first so a reset can be detected. For example, a counter of 3
	        // with no recent failed audit drops to 0, and because prevCount was 3 the attempt is
	        // flagged as a lockout reset.
	        resetUserLockOut(auth, p);
	        if (p.getLockOutCounter() == 0 && prevCount > 0) {
	            // a reset did occur
	            auth.setLockOutReset(true);
	        }
			
			String oldEncryptedPassword = StringUtility.encrypt(passwordUnencrypted, webCredential.getSaltBytes());
			if (!PasswordUtil.checkBCryptPassword(passwordUnencrypted, webCredential.getBcryptCred())
					&& !StringUtils .equals(oldEncryptedPassword, webCredential.getCredential())) {
				auth.setAuthenticationResult(AuthenticationResultType.UNSUCCESSFUL);
				// A wrong password increments the counter and may stamp the lockout time. For
				// example, with threshold 3 and counter 2, this failure makes 3 >= 3, so
				// updateLockOutTime is called before isUserLockedOut is consulted.
				updateUserLockOut(auth, p);
				
				if (isUserLockedOut(p)) {
				    auth.setAuthenticationResult(AuthenticationResultType.USER_LOCKED_OUT);
				}				
			} else {
				// check to see if locked out here because it is a successful login attempt
				if (isUserLockedOut(p)) {
					auth.setAuthenticationResult(AuthenticationResultType.USER_LOCKED_OUT);
				}
			}
		}

		if (auth.getAuthenticationResult().isSuccessful()) {
			// With a still-successful result, updateUserLockOut takes its reset branch, so a
			// correct, unlocked login clears the failures counted so far.
			updateUserLockOut(auth, p);
			p.setAuthenticated(true);
			auth.setAuthenticatedPerson(p);
			auth.setAuthenticatedPersonId(p.getId());
		}

		return auth;
	}
	
	/**
     * Determines if the provided person is locked out.
     * 
     * @param person The user trying to log-in
     * @return true if the user is locked out (i.e. all following login attempts should fail) or false otherwise
     */
	public boolean isUserLockedOut(Person person) {
	    
	    if (person == null || person.isSuperAdmin()) {
	        // super admins can always log in
	        return false;
	    }
	    
	    // a lock-out time of zero marks a legacy lockout
	    if (person.getLockOutTime() != null && person.getLockOutTime().getTime() == 0) {
	        return true;
	    }
	    	    
	    // The zero-time marker is checked before the policy, so it locks the user out even when
	    // the organization's threshold is 0.
	    Organization org = person.getOrganization();
	    OrgPasswordPolicy policy = org.getPasswordPolicy();
	    
	    // lockouts only apply when the policy sets a threshold
	    if (policy.getLockoutThreshold() != 0 && person.isLockedOut()) {
	        return true;
	    }
	    
	    return false;
	}
	
	/**
	 * Resets the lock out counter for the user if the time of the last attempt 
	 * is greater than the reset time.  
	 * 
	 * @param auth The current authentication attempt
	 * @param person The user trying to log-in
	 */
	public void resetUserLockOut(Authentication auth, Person person) {

        // Nothing to reset when the person is null or the counter is already zero or below.
        if (person == null || person.getLockOutCounter() <= 0) {
            return;
        }

        Organization org = person.getOrganization();
        OrgPasswordPolicy policy = org.getPasswordPolicy();

        // A reset period of 0 means failures never expire with time, so the counter is left as it
        // is.
        if (policy.getLockoutReset() == 0) {
            return;
        }
        
        // find failed logins since the reset time and since the last successful login
        Calendar lockoutReset = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Window start is now minus the reset period; e.g. a reset of 30 minutes at 12:00 UTC
        // gives 11:30, and only failures after 11:30 keep the counter.
        lockoutReset.add(Calendar.MINUTE,(policy.getLockoutReset() * -1));
        
        // Failures must also be newer than the user's latest SUCCESSFUL audit. If no successful
        // audit exists, max() is null, no row can compare greater than it, and the list comes back
        // empty, so the counter is reset. Audits are matched by the attempted username and the
        // organization, not by person id.
        Query query = getSession().createQuery(
                "select distinct sa from com.mitebex.apex.model.SecurityAuditImpl sa " +
                "where sa.auditUsername = :userName " +
                "  and sa.org = :org " + 
                "  and (sa.auditResult = 'UNSUCCESSFUL' or sa.auditResult = 'USER_LOCKED_OUT')" + 
                "  and sa.auditTime > :resetTime " +
                "  and sa.auditTime > ( " + 
                "    select max(sa2.auditTime) " + 
                "      from com.mitebex.apex.model.SecurityAuditImpl sa2 " +
                "    where sa2.auditUsername = :userName " +
                "      and sa2.org = :org " +
                "      and sa2.auditResult = 'SUCCESSFUL') ");
        query.setParameter("userName", auth.getAttemptedUsername());
        query.setParameter("org", org);
        query.setParameter("resetTime", lockoutReset);

        List<SecurityAudit> failedLogins = HibernateCastUtil.list(query);
        
        //If there are no unsuccessful logins that are less then the reset
        //time then we can just reset the counter 
        if (failedLogins.size() == 0) {
            person.setLockOutCounter(0);
            saveOrUpdatePerson(person);
        }  

	}

	@Override
	public int deleteOauthTokens(long personId) {
        // Removes only refresh-token rows for this person whose client id equals the literal in
        // the statement, and returns the number of rows deleted, 0 when there were none.
        NativeQuery query = getSession().createNativeQuery("DELETE FROM oauth_refresh_tokens WHERE person_id = ? AND client_id = 'mobileapi'");
        query.setParameter(1, personId);
        return query.executeUpdate();
 	}
	
	/**
	 * Increments the counter for how many unsuccessful 
	 * attempts to logging-in have occurred for the specified user,
	 * or resets the lockout after a successful attempt. 
	 * 
	 * @param auth The current authentication attempt
	 * @param person The user trying to log-in
	 */
	public void updateUserLockOut(Authentication auth, Person person) {
	    
	    if (person == null || person.isSuperAdmin()) {
	        // super admins are never locked out
	        return;
	    }

	    Organization org = person.getOrganization();
	    OrgPasswordPolicy policy = org.getPasswordPolicy();
        
        // A threshold of 0 disables lockout, so the counter is neither incremented nor reset.
        if (policy.getLockoutThreshold() == 0) {
            return;
        }
	    
	    if (!auth.getAuthenticationResult().isSuccessful()) {
	        // Example: threshold 5 and counter 4 give 5, which reaches the threshold and stamps
	        // the lockout time. Every later failure also satisfies >= and stamps it again.
	        int lockoutCount = person.getLockOutCounter();
	        lockoutCount++;
	        person.setLockOutCounter(lockoutCount);
	        
	        if (lockoutCount >= policy.getLockoutThreshold()) {
	            person.updateLockOutTime();
	        }
	        saveOrUpdatePerson(person);
	    } else {
	        // After a success, resetLockedOut is applied and saved, so the counter restarts from
	        // zero on the next failure.
	        person.resetLockedOut();
	        saveOrUpdatePerson(person);
        }
	}
	
	@Override
	public Authentication authenticateSSOWebUser(String user, String authenticated, String authorized, long orgId) {
		Authentication auth = new AuthenticationImpl();
		auth.setAttemptedUsername(user);

		if (StringUtility.isEmptyString(user) || StringUtility.isEmptyString(authenticated) || StringUtility.isEmptyString(authorized)) {
			throw new TelviRoBadCredentialsException(getLogProxy().format(com.mitebex.apex.dao.LogMessages.INVALID_SSO_EMPTY));
		}
		else {
			//select  based on name & org
			Query query = getSession().createQuery("from com.mitebex.apex.model.Person p " + " where p.webCredential.nameLower = :name " + " and p.organization.id = :orgId ");
			query.setParameter("name", user.toLowerCase());
			query.setParameter("orgId", orgId);
	
			Person p = (Person) query.uniqueResult();
	
			if (p == null) {
				auth.setAuthenticationResult(AuthenticationResultType.UNKNOW_USER);
				return auth;
			} else if ("YES".equalsIgnoreCase(authenticated) && "YES".equalsIgnoreCase(authorized)) {
				p.setAuthenticated(true);
				auth.setAuthenticationResult(AuthenticationResultType.SUCCESSFUL);
				auth.setAuthenticatedPerson(p);
				auth.setAuthenticatedPersonId(p.getId());
				return auth;
			}
			auth.setAuthenticationResult(AuthenticationResultType.UNSUCCESSFUL);
			return auth;
		}
	}
	
	/**
	 * The null check has to precede the length check, because calling length() on null would throw
	 * a NullPointerException instead of the intended credential exception.
	 */
	private void preFilterLogin(String user, String password) {
		if (user == null || password == null) {
			throw new TelviRoBadCredentialsException(getLogProxy().format(com.mitebex.apex.dao.LogMessages.NULL_CRED));
		}
		if (user.length() < 1 || password.length() < 1) {
			throw new TelviRoBadCredentialsException(getLogProxy().format(com.mitebex.apex.dao.LogMessages.EMPTY_CRED));
		}
	}

	@Override
	public List<Team> getMemberGroups(Person p) {
		NullUtil.assertNotNull(p, "personToQuery");

		Query query = getSession()
				.createQuery("select distinct team from com.mitebex.apex.model.PersonImpl person join person.groupMemberships team where person.id = :userId and team.deletedId = -1")
				.setParameter("userId", Long.valueOf(p.getId()), StandardBasicTypes.LONG)
				;

		return HibernateCastUtil.list(query);
	}

	@Override
	public List<Long> getNestedMemberGroupIds(final Person p) {
		NullUtil.assertNotNull(p, "personToQuery");

		final Query query = getSession()
				.createNativeQuery("select distinct(tm.grp_id) as group_id from tm "
						+ "left join tm_mbrships tm_mem on tm_mem.tm_id=tm.tm_id "
						+ "where tm_mem.recipient_id in ("
						+ "    select tm.grp_id"
						+ "    from tm"
						+ "    inner join recipients r on tm.tm_id=r.recipient_id"
						+ "    where r.deleted_id = -1"
						+ "    and exists (select 1 from tm_mbrships m where tm.tm_id=m.tm_id and m.recipient_id = :userId) "
						+ ")")
				.addScalar("group_id", StandardBasicTypes.LONG)
				.setParameter("userId", Long.valueOf(p.getId()), StandardBasicTypes.LONG);

		return HibernateCastUtil.list(query);
	}
	
	@Override
	public List<Long> getDirectAndNestedMemberGroupIds(final Person p) {
		// Owner ids of directly joined teams and of device teams are merged with the nested ids in
		// a set, which drops duplicates. The order of the returned list is not defined.
		final Set<Long> groupIds = getMemberGroups(p).stream().map(t -> t.getOwner()).map(o -> o.getId()).collect(Collectors.toSet());
		groupIds.addAll(getMemberGroupsByDevice(p).stream().map(t -> t.getOwner()).map(o -> o.getId()).collect(Collectors.toSet()));
		groupIds.addAll(getNestedMemberGroupIds(p));
		return new ArrayList<>(groupIds);
	}
	
	@Override
	public List<Team> getMemberGroupsByDevice(Person p) {
		// Skips the query when the person owns no device, and returns an empty list in that case.
		final List<Long> deviceIds = p.getOwnedDeviceIds();
		final List<Team> groups = new ArrayList<>();
		if (!deviceIds.isEmpty()) {
			final Query query = getSession()
					.createQuery("select device.groupMemberships from com.mitebex.apex.model.Device as device where device.id in (:ids) ")
					.setParameterList("ids", deviceIds);
			final List<Team> queryResult = HibernateCastUtil.list(query);
			if (queryResult != null) {
				groups.addAll(queryResult);
			}
		}

		return groups;
	}

	@Override
	public List<Group> getSupervisedCoverages(Person p) {

		// Returns groups whose supervisors collection contains the given person.
		String hql = "from com.mitebex.apex.model.time.Group as cov where :person in elements(cov.supervisors)";
		return findByNamedParam(hql, "person", p);
	}
	
    @Override
    public List<DynamicTeam> getSupervisedDynamicTeams(Person p) {

        // support null argument
        if (p == null) {
            // A null person yields a fresh empty list instead of running a query with a null
            // parameter.
            return new LinkedList<>();
        }

        String hql = "from com.mitebex.apex.model.DynamicTeam as team where :person in elements(team.supervisors)";
        return findByNamedParam(hql, "person", p);
    }	

	@Override
    public List<PersonView> getSupervisedPersons(Person p) {

        // A constructor expression builds lightweight PersonView rows instead of full entities.
        // The implicit paths to currentSite and preferredTimezone join inner in HQL, so supervised
        // persons lacking either are left out.
        String sql = 
                "select new com.mitebex.apex.model.view.PersonView(" +
                "  p.id, p.targetName, p.firstName, p.lastName, p.currentSite.name, p.preferredTimezone.timeZone" + 
                " ) from com.mitebex.apex.model.PersonImpl as p where :person in elements(p.supervisors)";
        return findByNamedParam(sql, "person", p);
    }

	@Override
	public List<Device> getOwnedDevices(Person p) {
		// Filters on the person_id column with the id, so p must be non-null.
		String hql = "from com.mitebex.apex.model.Device where person_id = :person";  
		return findByNamedParam(hql, "person", p.getId());
	}

	@Override
	public void deletePerson(Person person) {

		if (person == null) {
			throw new TelviRoInvalidArgumentException(getLogProxy().format(com.mitebex.apex.dao.LogMessages.INVALID_PERS_REMOVE));
		}

		saveOrUpdate(person);

		getSubscriptionDAO().removeSubscriptionsForRecipient(person);
		getSubscriptionDAO().removeRecipientFromSubscriptions(person);
		getSubscriptionDAO().removeManagerFromSubscriptions(person);

		getScenarioDAO().removeRecipientFromScenario(person);
		getScenarioDAO().removePermissions(person);
		
		getScheduledMessagingService().deleteScheduledMessage(person);
		getMessagePanelRecipientDAO().deleteMessagePanelRecipient(person.getId());
		
		if (rebScenarioDAO != null) {
			rebScenarioDAO.deleteRecipient(person.getId());
		}
		
		if (person.getWebCredential() != null) {
			delete(person.getWebCredential());
		}

		if (person.getPhoneCredential() != null) {
			delete(person.getPhoneCredential());
		}
		
		person.setIsDeleted(true);
	}
	
	@Override
	public List<Person> filterPersonsByLastName(Organization org, String lastName) {

		// Case-insensitive prefix match on last name; e.g. "Mil" becomes "mil%" and matches
		// "Miller".
		String hql = "from PersonImpl where org = :org and lower(lastName) like :lastName";
		Query query = getSession().createQuery(hql).setParameter("org", org).setParameter("lastName", lastName.toLowerCase() + "%");
		return HibernateCastUtil.list(query);
	}

	@Override
	public List<RecipientDescription> filterPersonsAvailableForMapping(Person person, String term, int limit) {

		// Each space-separated part must match target name, first name or last name, and the parts
		// are ANDed. For example, "ann smi" produces parameters term0 and term1. Only persons
		// outside the caller's organization are searched.
		String[] termParts = term.split(" ");
		
		StringBuilder queryString = new StringBuilder(512);
		queryString.append("select p from com.mitebex.apex.model.Person p " + " where p.organization != :org ");
		for (int i = 0; i < termParts.length; i++) {
			queryString.append("and (p.lowerTargetName like lower(concat(concat('%', :term").append(i).append("), '%')) ");
			queryString.append("or upper(p.firstName) like upper(concat(concat('%', :term").append(i).append("), '%')) ");
			queryString.append("or upper(p.lastName) like upper(concat(concat('%', :term").append(i).append("), '%'))) ");
		}
		Query query = getSession().createQuery(queryString.toString());
		query.setParameter("org", person.getOrganization());
		// A limit of 0 or below returns all matches.
		if (limit > 0) {
			query.setMaxResults(limit);
		}
		for (int i = 0; i < termParts.length; i++) {
			query.setParameter("term" + i, termParts[i]);
		}
		
		List<RecipientDescription> persons = new ArrayList<>();
		List<Person> results = HibernateCastUtil.list(query);
		for (Person item : results) {
			// The label reads full name, target name in parentheses, then organization; e.g. "Ann
			// Smith (asmith) - Sales".
			persons.add(new RecipientDescription(item.getId(), item.getTargetName(), item.getFullName() + " (" + item.getTargetName() + ") - "+ item.getOrganization().getName()));
		}

		return persons;
	}

	@Override
	public List<Person> findPersonsByRole(OrgRole orgRole) {
		if (orgRole == null) {
			throw new TelviRoInvalidArgumentException(getLogProxy().format(com.mitebex.apex.dao.LogMessages.INVALID_ROLE));
		}

		// Matches persons holding any administrative group whose roles include the given role;
		// distinct removes repeats when several groups grant it.
		return findByNamedParam("select distinct p from com.mitebex.apex.model.Person p " + ", com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag " + "where ag in elements(p.administrativeGroups) and :role in elements(ag.roles) ", "role",
				orgRole);
	}
	
	@Override
	public Collection<Person> getPersons(final Collection<String> personIds) {
		
		// The TreeSet orders and de-duplicates persons by their natural ordering. A non-numeric id
		// string throws NumberFormatException during parsing.
		final Collection<Person> result = new TreeSet<>();
		final List<Long> ids = new ArrayList<>();
		
		for (final String idStr : personIds) {
			final long id = Long.parseLong(idStr);
			ids.add(Long.valueOf(id));
		}
		
		if (ids.size() > 0) {
			result.addAll(getPersonsByIds(ids));
		}
		
		return result;
	}
	
	@Override
	public List<Person> getPersonsByIds(final List<Long> personIds) {
		
		List<Person> persons = new ArrayList<>();
		// A null or empty id list returns an empty list without running a query.
		if (personIds != null && personIds.size() > 0) {
    		final Query q = this.getSession().createQuery("from PersonImpl where id in (:match)"); 
    		q.setParameterList("match", personIds);
    		persons = HibernateCastUtil.list(q);
		}
		return persons;
	}	
	
	@Override
	public List<Person> getPersonsBySiteIds(final List<Long> siteIds) {

		List<Person> persons = new ArrayList<>();
		if (siteIds != null && !siteIds.isEmpty()) {

			// The helper needs the session and the query string before getQuery, and its IN-clause
			// values can only be bound afterwards. The fetch joins load both credentials in the
			// same query, and distinct removes rows duplicated by those joins. Only non-deleted
			// persons at active sites are returned.
			HibernateQueryUtil util = new HibernateQueryUtil();
			util.setHibernateSession(this.getSession());
			
			String queryStr = "select distinct p " +
					"from com.mitebex.apex.model.Person p " +
					" left join fetch p.webCredential " +
					" left join fetch p.phoneCredential " +
					" where p.currentSite.status = :status " +
					" and p.deletedId = -1 " + 
					util.buildInClause("and", "p.currentSite.id", "ids", siteIds);
			
			util.setQueryString(queryStr);
			
			final Query q = util.getQuery();
			q.setParameter("status", SiteStatus.ACTIVE);
			util.setInClauseParameters(q, "ids", siteIds);

			persons = HibernateCastUtil.list(q);
		}
		
		return persons;		
	}

}
