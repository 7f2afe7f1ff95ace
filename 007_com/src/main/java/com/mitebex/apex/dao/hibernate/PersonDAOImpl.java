/*
 * Provides Hibernate-backed storage and lookup of persons: fetching by id, name, external key,
 * role, site, permission, admin group and custom data; checking web, phone and SSO logins with
 * lockout counting; building permission-filtered, paged person searches; editing favourites and
 * custom attributes; and soft-deleting a person after clearing references held by other DAOs.
 * Queries run either through the inherited Hibernate template or through the inherited session, so
 * every call shares the caller's session and transaction. Query text comes from static constants,
 * most built once at class load by passing a literal through prepare and then unmask. The injected
 * DAOs and the messaging service must be set through their setters before methods that use them
 * are called.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.access.DefaultAdministrativeGroupImpl;
import com.mitebex.apex.access.OrgRole;
import com.mitebex.apex.attributes.Attribute;
import com.mitebex.apex.attributes.AttributeImpl;
import com.mitebex.apex.dao.CustomDAO;
import com.mitebex.apex.dao.GroupDAO;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.PersonDAO;
import com.mitebex.apex.dao.PersonsPage;
import com.mitebex.apex.dao.ScenarioDAO;
import com.mitebex.apex.dao.SubscriptionDAO;
import com.mitebex.apex.dao.TeamDAO;
import com.mitebex.apex.dao.TeamTemplateDAO;
import com.mitebex.apex.dao.hibernate.util.HibernateQueryUtil;
import com.mitebex.apex.exceptions.TelviRoBadCredentialsException;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.exceptions.TelviRoDatabaseException;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.exceptions.TelviRoNetworkException;
import com.mitebex.apex.exceptions.TelviRoUserDoesNotExistException;
import com.mitebex.apex.model.Authentication;
import com.mitebex.apex.model.AuthenticationImpl;
import com.mitebex.apex.model.AuthenticationResultType;
import com.mitebex.apex.model.CustomField;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.DynamicTeam;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.PersonFieldType;
import com.mitebex.apex.model.PersonImpl;
import com.mitebex.apex.model.PhoneCredential;
import com.mitebex.apex.model.PredicateOperatorType;
import com.mitebex.apex.model.Status;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.WebCredential;
import com.mitebex.apex.model.location.OrgPasswordPolicy;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.Site;
import com.mitebex.apex.model.search.CustomFieldSearchCriterionImpl;
import com.mitebex.apex.model.search.PaginationSettings;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.search.SearchCriteriaLogic;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.vacationReplacements.GlobalVacationReplacement;
import com.mitebex.apex.services.scheduling.ScheduledMessagingService;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.dao.DataAccessException;

/**
 * Relies on inherited helpers (getSession, getCurrentSession, getHibernateTemplate,
 * getHibernateUtil, getCustomFieldCriteriaClause, getLongIds) for sessions and search-query
 * building, and adds the person-specific queries on top of them.
 */
public class PersonDAOImpl extends RecipientSearchDAOImpl implements PersonDAO {
	/**
	 * Builds the messages for the exceptions thrown below through logString; it is keyed to the
	 * runtime class, so a subclass logs under its own name.
	 */
	private LogProxy logProxy = new LogProxy(this.getClass());
	
	/**
	 * Used only as an initial capacity for buffers and hash sets; these still grow past it when
	 * more entries arrive.
	 */
	private static final int BUFFER_SIZE = 128;

	// Encoded string table, decoded when the class is loaded
	private static final String[] STRINGS = {
			unmask(prepare("")), unmask(prepare("")), unmask(prepare("")), unmask(prepare("")), unmask(prepare("")), unmask(prepare("")),
			unmask(prepare("")), unmask(prepare("")), unmask(prepare("")), unmask(prepare("")), unmask(prepare("")), unmask(prepare("")),
			unmask(prepare("")), unmask(prepare("")), unmask(prepare("")), unmask(prepare("")), unmask(prepare("")), unmask(prepare("")),
			unmask(prepare("")), unmask(prepare("")), unmask(prepare("")), unmask(prepare("")), unmask(prepare("")), unmask(prepare("")),
			unmask(prepare("")), unmask(prepare("")), unmask(prepare("")), unmask(prepare("")), unmask(prepare("")), unmask(prepare("")),
			unmask(prepare("")), unmask(prepare("")), unmask(prepare("")), unmask(prepare("")), unmask(prepare("")), unmask(prepare("")),
			unmask(prepare("")), unmask(prepare("")), unmask(prepare("")), unmask(prepare("")), unmask(prepare("")), unmask(prepare("")),
			unmask(prepare("")), unmask(prepare("")), unmask(prepare("")), unmask(prepare("")), unmask(prepare("")), unmask(prepare("")),
			unmask(prepare("")), unmask(prepare("")), unmask(prepare("")), unmask(prepare("")), unmask(prepare("")), unmask(prepare(""))
	};
	
	/**
	 * Each query constant is built once, when the class loads, by prepare followed by unmask.
	 * Callers bind positional or named parameters that must match the placeholders in the matching
	 * text, so the binding order in a method must not change without changing its query.
	 */
	private static final String QUERY_FIND_PERONS = unmask(prepare(""));

	private static final String QUERY_FIND_BY_ROLE = unmask(prepare(""));

	private static final String QUERY_COUNT_SINGLE_ROLE_PERSON_BY_ROLE = unmask(prepare(""));

	private static final String QUERY_COUNT_MERGED_ACCOUNT_PERSON = unmask(prepare(""));

	private static final String QUERY_FIND_BY_TARGET_NAME = unmask(prepare(""));
	
	private static final String QUERY_FIND_BY_TARGET_NAME_IN_ORG = unmask(prepare(""));
	
	private static final String QUERY_FIND_BY_TARGET_NAME_WITH_ORG = unmask(prepare(""));
	
	private static final String QUERY_FIND_BY_EXTERNAL_KEY = unmask(prepare(""));

	private static final String QUERY_AUTHENTICATE_WEB_CREDENTIALS_WITH_ORG = unmask(prepare(""));

	private static final String QUERY_AUTHENTICATE_PHONE_CREDENTIALS_WITH_ORG = unmask(prepare(""));
	
	/**
	 * An instance field that reuses slot 30 of the table; only resetUserLockOut runs it, binding
	 * the names held in slots 49, 34 and 48.
	 */
	private final String PERSON_LOCKOUT_QUERY = STRINGS[30];

	private static final String QUERY_COUNT_ACTIVE_SYSTEM_PERSONS = unmask(prepare(""));

	private static final String QUERY_FIND_BY_ADMIN_GROUPS = unmask(prepare(""));

	private static final String QUERY_ALL_GROUPS_BY_PERSON = unmask(prepare(""));

	private static final String QUERY_ALL_GROUPS_BY_DEVICE = unmask(prepare(""));

	private static final String QUERY_PERSONS_BY_SITE = unmask(prepare(""));

	private static final String QUERY_PERSONS_BY_PERMISSION = unmask(prepare(""));

	private static final String QUERY_PERSON_HAS_PERMISSION = unmask(prepare(""));

	private static final String QUERY_CHECK_IF_PHONE_LOGIN_EXISTS = unmask(prepare(""));

	private static final String QUERY_CHECK_IF_WEB_LOGIN_EXISTS = unmask(prepare(""));

	private static final String QUERY_CHECK_IF_TARGET_NAME_EXISTS = unmask(prepare(""));
	
	private static final String QUERY_PERSON_CUSTOM_VALUE = unmask(prepare(""));

	private static final String QUERY_PERSON_BY_CUSTOM_VALUE = unmask(prepare(""));
	
	private static final String QUERY_PERSON_BY_ORG = unmask(prepare(""));
	
	private static final String QUERY_COUNT_ACTIVE_ADMIN = unmask(prepare(""));
	
	private static final String QUERY_COUNT_MOBILE_GATEWAY_USER = unmask(prepare(""));
	
	private static final String QUERY_COUNT_MOBILE_GATEWAY_USER_BY_ORG = unmask(prepare(""));

    private static final String QUERY_COUNT_MOBILE_GATEWAY_USER_EXCLUSE_USER = unmask(prepare(""));
    
    private static final String QUERY_COUNT_MOBILE_GATEWAY_USER_EXCLUSE_USER_BY_ORG = unmask(prepare(""));
    
    private static final String QUERY_COUNT_ACTIVE_PERSON_BY_ORG = unmask(prepare(""));
    
    /**
     * These fragments are appended by findPersonWithMatchingField to QUERY_PERSON_BY_ORG, always
     * followed by LIKE_OPERATOR_CRITERIA, to pick the person field being compared.
     */
    private static final String FIRST_NAME_CRITERIA = unmask(prepare(""));
    
    private static final String LAST_NAME_CRITERIA = unmask(prepare(""));
    
    private static final String USER_ID_CRITERIA = unmask(prepare(""));
    
    private static final String LANGUAGE_CRITERIA = unmask(prepare(""));
    
    private static final String SITE_CRITERIA = unmask(prepare(""));
    
    private static final String TIMEZONE_CRITERIA = unmask(prepare(""));
                    
    private static final String LIKE_OPERATOR_CRITERIA = unmask(prepare(""));

	/**
	 * Collaborators injected through setters; they stay null until set. deletePerson needs the
	 * subscription, team template, scenario and scheduled-messaging collaborators, while the
	 * custom DAO serves attribute and field lookups.
	 */
	private GroupDAO groupDao;

	private TeamDAO teamDao;

	private CustomDAO customDao;
	
	private SubscriptionDAO subscriptionDAO;
	
	private TeamTemplateDAO teamTemplateDAO;
	
	private ScenarioDAO scenarioDAO;
	
	private ScheduledMessagingService scheduledMessagingService;
	
	/**
	 * HibernateTemplate.get returns null for an unknown id, and that case is turned into
	 * TelviRoUserDoesNotExistException, so callers never receive null from this method.
	 */
	@Override
	public Person getPerson(long id) {
		Person person = (Person) getHibernateTemplate().get(PersonImpl.class, Long.valueOf(id));
		if (person == null) {
			throw new TelviRoUserDoesNotExistException(getLogProxy().logString(LogMessages.INVALID_PERS));
		}

		return person;
	}
	
	/**
	 * Binds the external key first and the person id second, by position; when several rows match,
	 * the first one is returned, and an empty result gives null.
	 */
	@Override
	public Person getPersonByExternalKey(long personId, String externalKey) {
		List results = getHibernateTemplate().find(QUERY_FIND_BY_EXTERNAL_KEY, new Object[] { externalKey, personId });

		if (results.isEmpty()) {
			return null;
		} else {
			return (Person) results.get(0);
		}
	}

	/**
	 * Merge copies the state onto the session's managed instance and returns that instance; the
	 * argument itself stays detached, so callers must use the return value.
	 */
	@Override
	public Person mergePerson(Person person) {
		return getHibernateTemplate().merge(person);
	}
	
	@Override
	public WebCredential mergeWebCredential(WebCredential webCredential) {
		return getHibernateTemplate().merge(webCredential);
	}
	
	/**
	 * Loads a managed copy by id so that the change applies to the session's instance, not to the
	 * caller's possibly detached object; an unknown id throws from getPerson.
	 */
	@Override
	public void deleteWebCredentialFromPerson(Person person) {
		Person personOnHibernate = getPerson(person.getId());
		WebCredential webCredential = personOnHibernate.getWebCredential();
		// The link is cleared and saved before the credential is deleted, so the person no longer
		// points at the credential when its row goes away.
		personOnHibernate.setWebCredential(null);
		
		getHibernateTemplate().save(personOnHibernate);
		getHibernateTemplate().delete(webCredential);
		// Flushing sends the update and the delete to the database now instead of at transaction
		// end.
		getHibernateTemplate().flush();
	}

    /**
     * A null attribute gives an empty set without running a query. The query is two table
     * fragments with one positional parameter, and the TreeSet sorts by the persons' natural order
     * and drops any that compare equal.
     */
    @Override
    public Collection<Person> findPersonWithCustomAttribute(Attribute customAttribute) {
        Collection<Person> persons = new TreeSet<Person>();
        if (customAttribute != null) {
            StringBuffer query = new StringBuffer(BUFFER_SIZE);
            query.append(STRINGS[17]);
            query.append(STRINGS[18]);
            List results = getHibernateTemplate().find(query.toString(), customAttribute);

            if(results != null)
            	persons.addAll(results);
        }

        return persons;
    }

	/**
	 * Binds the id to the name in slot 51; uniqueResult gives null when nothing matches and makes
	 * Hibernate throw when more than one row matches.
	 */
	@Override
	public Person findPersonWithCustomValueId(long id) {
		Session session = getSession();
		Query query = session.createQuery(QUERY_PERSON_CUSTOM_VALUE);
		query.setParameter(STRINGS[51], id);
		return (Person) query.uniqueResult();
	}

	/**
	 * Runs the parameterless query from slot 4 and filters in memory, keeping only persons whose
	 * containsCustomFieldValue is true for the field's id. A null field gives an empty set with no
	 * query.
	 */
	@Override
	public Collection<Person> findPersonWithCustomField(CustomField customField) {
		Collection<Person> persons = new TreeSet<Person>();

		if (customField != null) {
			StringBuffer query = new StringBuffer();
			query.append(STRINGS[4]);
			
			List results = getHibernateTemplate().find(query.toString());
			for(Iterator i = results.iterator(); i.hasNext();){
				Person person = (Person)i.next();
				if(person.containsCustomFieldValue(customField.getId())){
					persons.add(person);
				}
			}
		}

		return persons;
	}	
	
	/**
	 * Starts from every person in the organization, removes in place those that have no value
	 * object for the field, and copies the rest into a TreeSet so the result is sorted.
	 */
	@Override
	public Collection<Person> findPersonWithCustomField(CustomField customField, Organization organization){
		Collection<Person> persons = findPersonsInOrg(organization);
		
		for(Iterator i = persons.iterator(); i.hasNext();){
			Person person = (Person)i.next();
			if(person.getCustomValueObjectForFieldId(customField.getId()) == null){
				i.remove();
			}
		}
		
		return new TreeSet<Person>(persons);
	}
	
	/**
	 * A null organization is rejected before querying. The result is the raw query list, in
	 * whatever order the query returns it.
	 */
	@Override
	public Collection<Person> findPersonsInOrg(Organization organization){
		if(organization == null){
			throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_ORG));
		}
		StringBuilder query = new StringBuilder(BUFFER_SIZE);
		query.append(STRINGS[11]);

		query.append(STRINGS[12]);
		List results = getHibernateTemplate().find(query.toString(), organization);
		return results;		
	}

	/**
	 * Resolves the id through the custom DAO and delegates. A null id gives an empty set, and a
	 * null attribute from the DAO also ends as an empty set through the delegate's null check.
	 */
	@Override
	public Collection<Person> findPersonWithCustomAttributeId(String customAttributeId) {
		Collection<Person> persons = new TreeSet<Person>();

		if (customAttributeId != null) {
			Attribute customAttribute = getCustomDao().getCustomAttribute(customAttributeId);
			persons = findPersonWithCustomAttribute(customAttribute);
		}

		return persons;
	}

	/**
	 * Same pattern as the attribute variant: look the field up by id, then filter by it, with a
	 * null id or a null field giving an empty set.
	 */
	@Override
	public Collection<Person> findPersonWithCustomFieldId(String customFieldId) {
		Collection<Person> persons = new TreeSet<Person>();

		if (customFieldId != null) {
			CustomField customField = getCustomDao().getCustomField(customFieldId);
			persons = findPersonWithCustomField(customField);
		}

		return persons;
	}

	/**
	 * Null is rejected with a save-or-update exception before Hibernate sees it.
	 */
	@Override
	public void saveOrUpdatePerson(Person person) {
		if (person == null) {
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_PERS_PERSIST));
		}

		getHibernateTemplate().saveOrUpdate(person);
	}
	
	/**
	 * Tries to attach the given object to the session. If saveOrUpdate raises a
	 * DataAccessException, merge is used instead and returns the session's own instance, which
	 * then differs from the argument, so callers must keep the returned object.
	 */
	@Override
	public Person attachPerson(Person person) {
		if (person == null) {
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_PERS_PERSIST));
		}

		try {
			getHibernateTemplate().saveOrUpdate(person);
			return person;
		}
		catch(DataAccessException dae) {
			return getHibernateTemplate().merge(person);
		}
	}
	
	/**
	 * Writes all pending changes and then clears the whole session, so every entity loaded earlier
	 * in this session, not just the given person, is detached afterwards.
	 */
	@Override
	public void persistPerson(Person person){
		getHibernateTemplate().flush();
		getHibernateTemplate().clear();
	}

	/**
	 * Null is rejected before the save; otherwise the replacement is inserted or updated depending
	 * on its identifier state.
	 */
	@Override
	public void saveOrUpdateGlobalVacationReplacement(GlobalVacationReplacement globalVacationReplacement) {
		if (globalVacationReplacement == null) {
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_VOCA_PERSIST));
		}
		
		getHibernateTemplate().saveOrUpdate(globalVacationReplacement);
	}

	/**
	 * Uses organization id 1 as the default organization.
	 */
	@Override
	public Person authenticatePhoneUser(String phoneLogin, String passcode) {
		return authenticatePhoneUser(phoneLogin, passcode, 1);
	}
	
	/**
	 * Returns the person only when the stored phone credential matches; an unknown login or a
	 * wrong passcode both give null, and a null or empty login or passcode throws from
	 * preFilterLogin first.
	 */
	@Override
	public Person authenticatePhoneUser(String phoneLogin, String passcode, long orgId) {
		preFilterLogin(phoneLogin, passcode);

		Session session = getSession();
		Query query = session.createQuery(QUERY_AUTHENTICATE_PHONE_CREDENTIALS_WITH_ORG);
		query.setString(0, phoneLogin);
		query.setLong(1, orgId);
		Person person = (Person) query.uniqueResult();

		if (person == null) {
			return null;
		}

		PhoneCredential credential = person.getPhoneCredential();
		// The passcode is run through StringUtility.encrypt with the credential's stored salt, and
		// the result must equal the stored credential string exactly.
		String decyptedCredential = StringUtility.encrypt(passcode, credential.getSaltBytes());
		if (credential.getCredential().equals(decyptedCredential)) {
			return person;
		} else {
			return null;
		}
	}
	
	/**
	 * Defaults the organization id to 1.
	 */
	@Override
	public Authentication authenticateWebUser(String webLogin, String passcode) {
		return authenticateWebUser(webLogin, passcode, 1);
	}
	
	/**
	 * A timeout of -1 means no query timeout, because only positive values are applied below.
	 */
	@Override
	public Authentication authenticateWebUser(String webLogin, String passcode, long orgId) {
		return authenticateWebUser(webLogin, passcode, orgId, -1);
	}

	/**
	 * Produces an Authentication whose result starts as SUCCESSFUL and is downgraded by the branch
	 * that applies: unknown user, LDAP check, SSO (which throws) or local password with lockout
	 * counting. Only a result that still reports success attaches the person and its id.
	 */
	@Override
	public Authentication authenticateWebUser(String webLogin, String passcode, long orgId, int timeout) {
		Authentication authentication = new AuthenticationImpl();
		authentication.setAttemptedUsername(webLogin);
		preFilterLogin(webLogin, passcode);
		
		Person person;
		WebCredential credential;
		
		try {
			Session session = getSession();
			Query query = session.createQuery(QUERY_AUTHENTICATE_WEB_CREDENTIALS_WITH_ORG);
			// The login is lower-cased before binding, so web logins are matched
			// case-insensitively; the organization id is the second positional parameter.
			query.setString(0, webLogin.toLowerCase());
			query.setLong(1, orgId);
			if (timeout > 0) {
				// Hibernate's query timeout is measured in seconds.
				query.setTimeout(timeout);
			}
			person = (Person) query.uniqueResult();
		} catch (HibernateException e) {
			throw new TelviRoDatabaseException(e);
		}

		authentication.setAuthenticationResult(AuthenticationResultType.SUCCESSFUL);
		credential = null;
		if (person != null) {
			credential = person.getWebCredential();
		}

		if (person == null) {
			authentication.setAuthenticationResult(AuthenticationResultType.UNKNOW_USER);
		} else if (credential.isLDAP()) {
			try {
				if (!person.validateLDAP(webLogin, passcode)) {
					authentication.setAuthenticationResult(AuthenticationResultType.UNSUCCESSFUL);
				}
			} catch (TelviRoNetworkException apne) {
				authentication.setAuthenticationResult(AuthenticationResultType.LDAP_CONNECTION_ERROR);
			}
		} else if (credential.isSSO()) {
			// SSO accounts cannot log in with a passcode here; authenticateSSOWebUser handles
			// them.
			throw new TelviRoBadCredentialsException(getLogProxy().logString(LogMessages.INVALID_SSO));
		} else {
			// The counter is read before resetUserLockOut runs so that a reset made by it can be
			// reported through setLockOutReset. Example: counter 2 before and 0 after sets the
			// flag.
			int oldLockOutCounter = person.getLockOutCounter();
			resetUserLockOut(authentication, person);
			if (person.getLockOutCounter() == 0 && oldLockOutCounter > 0){
				authentication.setLockOutReset(true);
			}
			// Wrong passcode: the attempt counts toward lockout. Example with threshold 3 and
			// counter 2 after the reset step: the counter becomes 3, the lockout time is updated,
			// and the result becomes USER_LOCKED_OUT if isLockedOut then reports true.
			String decyptedCredential = StringUtility.encrypt(passcode, credential.getSaltBytes());
			if (!credential.getCredential().equals(decyptedCredential)) {
				authentication.setAuthenticationResult(AuthenticationResultType.UNSUCCESSFUL);
				updateUserLockOut(authentication, person);
				if (isUserLockedOut(person)) {
					authentication.setAuthenticationResult(AuthenticationResultType.USER_LOCKED_OUT);
				}
			}
			else if (isUserLockedOut(person)) {
				// A correct passcode still fails while the person is locked out, and the counter
				// is left unchanged in this case.
				authentication.setAuthenticationResult(AuthenticationResultType.USER_LOCKED_OUT);
			}
		}

		// On success updateUserLockOut takes its success branch and calls resetLockedOut, so a
		// good login clears earlier failed attempts.
		if (authentication.getAuthenticationResult().isSuccessful()) {
		    updateUserLockOut(authentication, person);
		    person.setAuthenticated(true);  
		    authentication.setAuthenticatedPerson(person);
		    authentication.setAuthenticatedPersonId(person.getId());
        }		

		return authentication;
	}

	/*
	 * The user is locked if (1) person is not a super admin (2) the lock out
	 * threshold > 0 and (3) the person is marked as locked out
	 */
	public boolean isUserLockedOut(Person person) {
		// Super admins are never treated as locked out, and a threshold of 0 in the organization's
		// password policy turns lockout checking off; only then does the person's own flag decide.
		if (person != null && !person.isSuperAdmin()) {
			int iLockOutThreshold = person.getOrganization().getPasswordPolicy().getLockoutThreshold();

			if (iLockOutThreshold == 0) {
				return false; // do not check lock out
			}

			return person.isLockedOut();
		}
		return false;
	}

	/*
     * Reset locked out.
     * 
     * Resets the lockOutCounter when the lockout query finds no match
     * within the organization's lockout reset period.
     */
	public void resetUserLockOut(Authentication authentication, Person person) {
	    
	    // A null person, a counter already at zero, or a policy reset period of 0 all leave the
	    // counter as it is.
	    if (person == null) {
	        return;
	    }
	    
	    //No need to reset lockout counter if it is already zero
	    if (person.getLockOutCounter() <= 0) {
	        return;
	    }
	    
	    Organization org = person.getOrganization();
	    OrgPasswordPolicy passwordPolicy = org.getPasswordPolicy();

	    if (passwordPolicy.getLockoutReset() == 0) {
	        return;
	    }

	    //Check to see that if it has been more than the lockout period since 
	    //the last lockout.
	    Calendar lockOutStartTime = Calendar.getInstance(TimeZone.getTimeZone(STRINGS[47]));
	    lockOutStartTime.add(Calendar.MINUTE, -1*passwordPolicy.getLockoutReset());
	    
	    
	    // The query is bound to the attempted username, the organization and the cutoff; any row
	    // returned keeps the counter, and only an empty result sets it to 0 and saves the person.
	    Session session = getSession();
	    Query query = session.createQuery(PERSON_LOCKOUT_QUERY);
	    query.setParameter(STRINGS[49], authentication.getAttemptedUsername());
	    query.setParameter(STRINGS[34], org);
	    query.setCalendar(STRINGS[48], lockOutStartTime);
	    
	    List matches = query.list();
	    if (matches.size() == 0) {
	        person.setLockOutCounter(0);
	        saveOrUpdatePerson(person);
	    }
	}

	/**
	 * Reads the result already stored in the Authentication, so callers must set that result
	 * before calling. Super admins and a threshold of 0 are skipped. A failure adds one to the
	 * counter and saves, and a success resets the lockout and saves.
	 */
	public void updateUserLockOut(Authentication authentication, Person person){
		if (person != null && !person.isSuperAdmin()) {
			OrgPasswordPolicy passwordPolicy = person.getOrganization().getPasswordPolicy();

			if (passwordPolicy.getLockoutThreshold() == 0) {
				return;
			}
			
			if (!authentication.getAuthenticationResult().isSuccessful()) {
				// inc current lock counter
				int iLockOutCounter = person.getLockOutCounter();
				iLockOutCounter++;
				person.setLockOutCounter(iLockOutCounter);


				// The lockout threshold has been met. Update the time so we'll
				// know how long the user has been locked out.
				if (iLockOutCounter >= passwordPolicy.getLockoutThreshold()) {
					person.updateLockOutTime();
				}
				saveOrUpdatePerson(person);
			}
			else {
				// re-set lock out counter
				person.resetLockedOut();
				saveOrUpdatePerson(person);
			}
		}
	}

	/**
	 * No password is checked here and no lockout counters change. Success requires a person with
	 * the lower-cased login in the organization and both flag strings equal to slot 45, ignoring
	 * case; anything else is UNSUCCESSFUL.
	 */
	@Override
	public Authentication authenticateSSOWebUser(String webLogin, String isSSO, String authenticated, long orgId) {
		Authentication authentication = new AuthenticationImpl();
		authentication.setAttemptedUsername(webLogin);
		// pre-filter
		if (StringUtility.isEmptyString(webLogin) || StringUtility.isEmptyString(isSSO) || StringUtility.isEmptyString(authenticated)){
			// Empty or null input throws instead of returning an Authentication, unlike the
			// unknown-user case below.
			throw new TelviRoBadCredentialsException(getLogProxy().logString(LogMessages.INVALID_SSO_EMPTY));
		}

		Session session = getSession();
		Query query = session.createQuery(QUERY_AUTHENTICATE_WEB_CREDENTIALS_WITH_ORG);
		query.setString(0, webLogin.toLowerCase());
		query.setLong(1, orgId);

		Person person = (Person) query.uniqueResult();

		if (person == null) {
			authentication.setAuthenticationResult(AuthenticationResultType.UNKNOW_USER);
			return authentication;
		}

		if (STRINGS[45].equalsIgnoreCase(isSSO) && STRINGS[45].equalsIgnoreCase(authenticated)) {
			person.setAuthenticated(true);
			authentication.setAuthenticationResult(AuthenticationResultType.SUCCESSFUL);
			authentication.setAuthenticatedPerson(person);
			authentication.setAuthenticatedPersonId(person.getId());
			return authentication;
		}

		authentication.setAuthenticationResult(AuthenticationResultType.UNSUCCESSFUL);
		return authentication;
	}

	/**
	 * Shared input check for the passcode logins: null input and empty input throw different
	 * credential exceptions, and nothing is queried for either.
	 */
	private void preFilterLogin(String login, String password) {
		if (login == null || password == null) {
			throw new TelviRoBadCredentialsException(getLogProxy().logString(LogMessages.NULL_CRED));
		}
		if (login.length() < 1 || password.length() < 1) {
			throw new TelviRoBadCredentialsException(getLogProxy().logString(LogMessages.EMPTY_CRED));
		}
	}

	/**
	 * Returns the teams that hold the person directly as a member, through one positional
	 * parameter; the raw list is cast to Team without checks.
	 */
	@Override
	public List<Team> getMemberGroups(Person person) {
		return (List) getHibernateTemplate().find(QUERY_ALL_GROUPS_BY_PERSON, person);
	}
	
	/**
	 * Native SQL. The inner select collects the group ids of non-deleted teams (deleted_id = -1)
	 * that have the user as a member; the outer select returns the distinct group ids of teams
	 * whose memberships include one of those group ids as a recipient.
	 */
	private static final String QUERY_NESTED_MEMBER_GROUP_IDS = "select distinct(tm.grp_id) as group_id from tm "
			+ "left join tm_mbrships tm_mem on tm_mem.tm_id=tm.tm_id "
			+ "where tm_mem.recipient_id in ("
			+ "    select tm.grp_id"
			+ "    from tm"
			+ "    inner join recipients r on tm.tm_id=r.recipient_id"
			+ "    where r.deleted_id = -1"
			+ "    and exists (select 1 from tm_mbrships m where tm.tm_id=m.tm_id and m.recipient_id = :userId) "
			+ ")";

	/**
	 * The ids of the groups whose teams hold, as a member, a group with a team the person is a
	 * member of.
	 */
	@SuppressWarnings("unchecked")
	private List<Long> getNestedMemberGroupIds(final Person p) {
		// Declaring the scalar as LONG makes the rows come back as Long whatever numeric type the
		// database driver returns, which the List<Long> result depends on.
		return getSession().createSQLQuery(QUERY_NESTED_MEMBER_GROUP_IDS)
				.addScalar("group_id", StandardBasicTypes.LONG)
				.setParameter("userId", Long.valueOf(p.getId()), StandardBasicTypes.LONG)
				.list();
	}

	/**
	 * Merges three sources: owners of teams the person belongs to directly, owners of teams
	 * reached through the person's devices, and the nested group ids. The HashSet removes
	 * duplicates, so the order of the returned list is not defined.
	 */
	@Override
	public List<Long> getDirectAndNestedMemberGroupIds(final Person p) {
		final Set<Long> groupIds = new HashSet<Long>();
		for (Team team : getMemberGroups(p)) {
			groupIds.add(team.getOwner().getId());
		}
		for (Team team : getMemberGroupsByDevice(p)) {
			groupIds.add(team.getOwner().getId());
		}
		groupIds.addAll(getNestedMemberGroupIds(p));
		return new ArrayList<Long>(groupIds);
	}

	@Override
	public List<Team> getMemberGroupsByDevice(Person person) {
	    // When the person owns no devices, no query is run and an empty list is returned.
	    List<Long> deviceOwnerIds = person.getOwnedDeviceIds();
		List<Team> deviceOwnerTeams = new ArrayList<Team>();

        if (!deviceOwnerIds.isEmpty()) {
            List<Team> memberGroupsByDevice = getCurrentSession().createQuery(QUERY_ALL_GROUPS_BY_DEVICE)
                                                                 .setParameterList(STRINGS[3], deviceOwnerIds).list();
    
            if(memberGroupsByDevice != null) {
                deviceOwnerTeams.addAll(memberGroupsByDevice);
            }
        }
		
		return deviceOwnerTeams; 
	}

	/**
	 * Each supervised-item query is two fragments from the table joined together with the person
	 * bound as the single positional parameter.
	 */
	@Override
	public List<Group> getSupervisedCoverages(Person person) {
		StringBuffer query = new StringBuffer();
		query.append(STRINGS[19]);
		query.append(STRINGS[20]);
		return (List) getHibernateTemplate().find(query.toString(), person);
	}

	@Override
	public List<DynamicTeam> getSupervisedDynamicTeams(Person person) {
		StringBuffer query = new StringBuffer();
		query.append(STRINGS[9]);
		query.append(STRINGS[10]);
		return (List) getHibernateTemplate().find(query.toString(), person);
	}
	
	@Override
	public List<Person> getSupervisedPersons(Person person) {
		StringBuffer query = new StringBuffer();
		query.append(STRINGS[6]);
		query.append(STRINGS[5]);
		return (List) getHibernateTemplate().find(query.toString(), person);
	}
	
	@Override
	public List<Device> getOwnedDevices(Person person) {
		StringBuffer query = new StringBuffer();
		query.append(STRINGS[7]);
		query.append(STRINGS[8]);
		return (List) getHibernateTemplate().find(query.toString(), person.getId());
	}
	
	/**
	 * Cleans up references held elsewhere, deletes both credentials and marks the person deleted;
	 * the person row itself is not removed here. Null is rejected before any change.
	 */
	@Override
	public void deletePerson(Person person) {
		if (person == null) {
			throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_PERS_REMOVE));
		}

		// Saving first associates the person with the current session before the other DAOs and
		// the credential deletes work against it.
		getHibernateTemplate().saveOrUpdate(person);
		
		//Remove all subscriptions for this recipient
		getSubscriptionDAO().removeSubscriptionsForRecipient(person);
		
		//Remove this Recipient for any subscriptions
		getSubscriptionDAO().removeRecipientFromSubscriptions(person);
		
		//Remove this manager from any subscription this person manages
		getSubscriptionDAO().removeManagerFromSubscriptions(person);
		
		//Remove this recipient from any team template
		getTeamTemplateDAO().removeRecipientFromTeamTemplates(person);
		
		//Remove this recipient from any scenario
		getScenarioDAO().removeRecipientFromScenario(person);
		
		// remove all scheduled messages to this person		
		getScheduledMessagingService().deleteScheduledMessage(person);
		
		if (person.getWebCredential() != null) {
			getHibernateTemplate().delete(person.getWebCredential());
		}

		if (person.getPhoneCredential() != null) {
			getHibernateTemplate().delete(person.getPhoneCredential());
		}	
		// Soft delete: only the flag changes on the person object.
		person.setIsDeleted(true);
	}

	/**
	 * Runs the base search built from the criteria without subscription criteria, removes
	 * duplicates through the HashSet, then narrows or widens the set by custom-field criteria in
	 * place. The result order is not defined.
	 */
	@Override
	public List<Person> filterPersonsInOrg(Organization organization, SearchCriteria criteria,
	                                Collection<SearchCriterion> customFieldCriteria) {
		HibernateQueryUtil hibernateQueryUtil = getHibernateUtil(organization, criteria, null);
		Set<Person> persons = new HashSet<Person>(hibernateQueryUtil.list());

        applyCustomFieldCriteria(persons, organization, criteria, customFieldCriteria);
		return new ArrayList<Person>(persons);
	}
	
	/**
	 * Every element of customFieldCriteria must be a CustomFieldSearchCriterionImpl, because each
	 * is cast to it. Null or empty criteria leave the set untouched. With ANY logic the candidates
	 * are all persons in the organization; otherwise they are a copy of the base results.
	 */
	private void applyCustomFieldCriteria(Set<Person> persons, Organization organization, SearchCriteria criteria,
	                                      Collection<SearchCriterion> customFieldCriteria) {
	    if ((customFieldCriteria != null) && !customFieldCriteria.isEmpty()) {
            Collection<Person> matchingCustomFieldPersons = new HashSet<Person>();

            Collection<Person> personsPassedTheCheck;
            if (criteria.getSearchCriteriaLogic().equals(SearchCriteriaLogic.ANY)) {
                personsPassedTheCheck = findPersonsInOrg(organization);
            } else {
                personsPassedTheCheck = new HashSet<Person>(persons);
            }

            // Per candidate, a person with ALL logic survives only if every criterion matches;
            // with ANY logic it survives if at least one matches. Example with two criteria under
            // ANY: no then yes keeps the person; yes then no removes it from the candidates but
            // keeps it in the matching set, which is added back below; no then no drops it.
            for (Iterator<Person> iterator = personsPassedTheCheck.iterator(); iterator.hasNext();) {
                Person person = iterator.next();
                // Starts at 1 and counts criteria already examined, so it equals the criteria
                // count exactly when the last criterion is being checked.
                int customFieldCriteriaPassed = 1;
                
                for (Iterator<SearchCriterion> customFieldCriterionIter = customFieldCriteria.iterator();
                    customFieldCriterionIter.hasNext();) {
                    CustomFieldSearchCriterionImpl customFieldSearchCriterion =
                        (CustomFieldSearchCriterionImpl) customFieldCriterionIter.next();

                    if (customFieldSearchCriterion.matchesValue(person
                        .getCustomValueObjectForFieldId(customFieldSearchCriterion.getCustomFieldId()))) {
                        matchingCustomFieldPersons.add(person);
                        customFieldCriteriaPassed++;
                        continue;
                    }

                    if (criteria.getSearchCriteriaLogic().equals(SearchCriteriaLogic.ALL)) {
                        matchingCustomFieldPersons.remove(person);
                        iterator.remove();
                        break;
                    }

                    if (customFieldCriteriaPassed == customFieldCriteria.size()) {
                        iterator.remove();
                        break;
                    }

                    customFieldCriteriaPassed++;
                }
            }

            // Matches are merged back first. With ANY logic and at least one ordinary criterion,
            // the base results are widened by the survivors (an OR); otherwise they are cut down
            // to the survivors (an AND).
            personsPassedTheCheck.addAll(matchingCustomFieldPersons);
            if (criteria.hasCriterion() && criteria.getSearchCriteriaLogic().equals(SearchCriteriaLogic.ANY)) {
                persons.addAll(personsPassedTheCheck);
            } else {
                persons.retainAll(personsPassedTheCheck);
            }
        }
	}

	/**
	 * A null role is rejected; otherwise every person the role query returns is handed back as a
	 * list.
	 */
	@Override
	public List<Person> findPersonsByRole(OrgRole orgRole) {

		if (orgRole == null) {
			throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_ROLE));
		}

		return (List<Person>) getHibernateTemplate().find(QUERY_FIND_BY_ROLE, orgRole);
	}
	
	/**
	 * Every id must parse as a long, or Long.parseLong throws NumberFormatException. Duplicate ids
	 * collapse in the TreeSet, an empty set skips the query, and ids with no matching person
	 * simply do not appear in the result.
	 */
	@Override
	public Collection<Person> getPersons(Collection<String> personIds) {
		Collection<Person> persons = new TreeSet<Person>();
		Collection<Long> longIds = new TreeSet<Long>();
		for (String id: personIds) {
			longIds.add(Long.parseLong(id));
		}
		
		if (longIds.size() > 0) {
			Criteria criteria = getCurrentSession().createCriteria(PersonImpl.class);
			criteria.add(Restrictions.in(STRINGS[50], longIds));
			List searchResults = criteria.list();
			persons.addAll(searchResults);
		}
		
		return persons;
	}

	/**
	 * A null site throws TelviRoInvalidDataException; otherwise one positional parameter is bound.
	 */
	@Override
	public Collection<Person> getPersonsInSite(Site site) {
		if (site == null) {
			throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_SITE));
		}
		
		return (Collection<Person>) getHibernateTemplate().find(QUERY_PERSONS_BY_SITE, site);
	}
	
	/**
	 * Thin delegates used by the favourite-coverage methods below.
	 */
	public Group getCoverage(long id) {
		return getGroupDao().getCoverage(id);
	}

	public Team getGroup(long id) {
		return getTeamDao().getTeam(id);
	}

	public GroupDAO getGroupDao() {
		return groupDao;
	}

	public void setGroupDao(GroupDAO groupDao) {
		this.groupDao = groupDao;
	}

	public TeamDAO getTeamDao() {
		return teamDao;
	}

	public void setTeamDao(TeamDAO teamDao) {
		this.teamDao = teamDao;
	}

	/**
	 * @param scheduledMessagingService
	 *            the scheduledMessagingService to set
	 */
	public void setScheduledMessagingService(ScheduledMessagingService scheduledMessagingService) {
		this.scheduledMessagingService = scheduledMessagingService;
	}

	/**
	 * @return the scheduledMessagingService
	 */
	public ScheduledMessagingService getScheduledMessagingService() {
		return scheduledMessagingService;
	}	
	
	/**
	 * getPerson throws for an unknown person id. Favourite ids go through getPersons, so unknown
	 * favourite ids are skipped silently and a non-numeric id throws.
	 */
	@Override
	public void addFavouritePersons(String personId, Collection<String> favouriteIds) {
		Person person = getPerson(Long.parseLong(personId));
		if (person != null) {
			Collection<Person> favourits = getPersons(favouriteIds);
			person.addFavouritePersons(favourits);
			saveOrUpdatePerson(person);
		}
	}
	
	@Override
	public void addFavouritePerson(String personId, String favouriteId) {
		// Unlike the bulk variant, an unknown favourite id throws here, because it is loaded
		// through getPerson.
		Person person = getPerson(Long.parseLong(personId));
		if (person != null) {
			person.addFavouritePerson(getPerson(Long.parseLong(favouriteId)));
			saveOrUpdatePerson(person);
		}
	}
	
	@Override
	public void addFavouriteCoverages(String personId, Collection<String> favouriteCoverageIds) {
		// Coverages are loaded before the person, so an unknown person id is only detected after
		// that lookup.
		Collection<Group> coverages = getGroupDao().getCoverages(favouriteCoverageIds);

		Person person = getPerson(Long.parseLong(personId));
		if (person != null) {
			person.addFavouriteCoverages(coverages);
			saveOrUpdatePerson(person);
		}
	}
	
	@Override
	public void addFavouriteCoverage(String personId, String favouriteCoverageId) {
		Person person = getPerson(Long.parseLong(personId));
		if (person != null) {
			person.addFavouriteCoverage(getCoverage(Long.parseLong(favouriteCoverageId)));
			saveOrUpdatePerson(person);
		}
	}
	
	/**
	 * Returns the person's list as provided, or a new empty list when the person has none, so
	 * callers never receive null.
	 */
	@Override
	public Collection<Group> getFavouriteCoverages(String personId) {
		List<Group> coverages = null;
		Person person = getPerson(Long.parseLong(personId));
		if (person != null) {
			coverages = person.getFavouriteCoverages();
		}
		if(coverages == null){
			coverages = new ArrayList<Group>();
		}
		return coverages;
	}
	
	@Override
	public Collection<Person> getFavouritePersons(String personId) {
		List<Person> persons = null;
		Person person = getPerson(Long.parseLong(personId));
		if (person != null) {
			persons = person.getFavouritePersons();
		}
		
		if(persons == null) {
			persons = new ArrayList<Person>();
		}
		
		return persons;
	}

	/**
	 * A null person id or a null name does nothing. The attribute is created fresh with only its
	 * name set and added to the person before saving.
	 */
	@Override
	public void addCustomAttribute(String personId, String customAttributeName) {
		if (personId != null) {
			Person person = getPerson(Long.parseLong(personId));
			if (customAttributeName != null) {
				Attribute customAttribute = new AttributeImpl();
				customAttribute.setName(customAttributeName);
				person.addCustomAttribute(customAttribute);
				saveOrUpdatePerson(person);
			}
		}
	}

	/**
	 * Each name becomes a new attribute; the TreeSet merges names that its ordering treats as
	 * equal before they are added to the person's collection.
	 */
	@Override
	public void addCustomAttributes(String personId, Collection<String> customAttributeNames) {
		if (personId != null) {
			Person person = getPerson(Long.parseLong(personId));
			Collection<Attribute> customAttributes = new TreeSet<Attribute>();
			for (String customAttributeName: customAttributeNames) {
				Attribute customAttribute = new AttributeImpl();
				customAttribute.setName(customAttributeName);
				customAttributes.add(customAttribute);
			}

			person.getCustomAttributes().addAll(customAttributes);
			saveOrUpdatePerson(person);
		}
	}

	/**
	 * The attribute is looked up by name through the custom DAO; removal happens only when the
	 * lookup finds one, and it relies on the collection's equality to match.
	 */
	@Override
	public void removeCustomAttribute(String personId, String customAttributeName) {
		if (personId != null) {
			Person person = getPerson(Long.parseLong(personId));
			if (customAttributeName != null) {
				Attribute customAttribute = getCustomDao().getCustomAttribute(customAttributeName);
				if (customAttribute != null) {
					person.getCustomAttributes().remove(customAttribute);
					saveOrUpdatePerson(person);
				}
			}
		}
	}

	/**
	 * Looks up all names in one DAO call and removes whatever it returns; the person is saved even
	 * if nothing was removed.
	 */
	@Override
	public void removeCustomAttributes(String personId, Collection<String> customAttributeNames) {
		if (personId != null) {
			Person person = getPerson(Long.parseLong(personId));
			Collection<Attribute> customAttributes = getCustomDao().getCustomAttributes(customAttributeNames);
			person.getCustomAttributes().removeAll(customAttributes);
			saveOrUpdatePerson(person);
		}
	}

	public CustomDAO getCustomDao() {
		return customDao;
	}

	public void setCustomDao(CustomDAO customDao) {
		this.customDao = customDao;
	}

	/**
	 * All three arguments are required. Returns true only when the count is exactly 1, so counts
	 * of 0, 2 or more give false.
	 */
	@Override
	public boolean checkIfPhoneLoginExistsForOrg(String webLogin, Organization org, Long personId) {

		if (StringUtility.isEmptyString(webLogin)) {
			throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_PHONE_LOGIN));
		}

		if (org == null) {
			throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_COMPANY));
		}

		if (personId == null) {
			throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_PERS_ID));
		}

		Session session = getSession();
		Query query = session.createQuery(QUERY_CHECK_IF_PHONE_LOGIN_EXISTS);
		query.setParameter(0, webLogin);
		query.setParameter(1, org);
		query.setParameter(2, personId);
		Long count = (Long) query.uniqueResult();
		if (count != null && count == 1) {
			return true;
		}
		return false;
	}
	
	/**
	 * The login is bound as given, without lower-casing. As with the phone check, only a count of
	 * exactly 1 returns true.
	 */
	@Override
	public boolean checkIfWebLoginExistsForOrg(String webLogin, Long orgId, Long personId) {

		if (StringUtility.isEmptyString(webLogin)) {
			throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_WEB_LOGIN));
		}

		if (orgId == null) {
			throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_COMPANY_ID));
		}

		if (personId == null) {
			throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_PERS_ID));
		}

		Session session = getSession();
		Query query = session.createQuery(QUERY_CHECK_IF_WEB_LOGIN_EXISTS);
		query.setParameter(0, webLogin);
		query.setParameter(1, orgId);
		query.setParameter(2, personId);
		Long count = (Long) query.uniqueResult();
		if (count != null && count == 1) {
			return true;
		}
		return false;
	}

	/**
	 * The Long count is narrowed to int with intValue.
	 */
	@Override
	public int getSystemActivePersonCount() {
		Session session = getSession();
		Query query = session.createQuery(QUERY_COUNT_ACTIVE_SYSTEM_PERSONS);
		Long count = (Long) query.uniqueResult();
		return count.intValue();
	}

	/**
	 * Returns the id as a decimal string, or null when no person has that target name in the
	 * organization.
	 */
	@Override
	public String getPersonIdByTargetName(Organization org, String targetName) {
		Person person = getPersonByTargetName(org, targetName);

		if (person != null) {
			return Long.toString(person.getId());
		}
		
		return null;
	}

	/**
	 * Null or empty groups return an empty set without querying. The list parameter is bound under
	 * the name in slot 14, and results are sorted and de-duplicated in a TreeSet.
	 */
	@Override
	public Collection<Person> findPersonsInAdminGroups(Collection<AdministrativeGroup> groups) {
		Collection<Person> persons = new TreeSet<Person>();
		if (groups == null || groups.isEmpty()) {
			return persons;
		}

		List<Person> results = (List<Person>) ((Session) getHibernateTemplate().getSessionFactory().getCurrentSession())
				.createQuery(QUERY_FIND_BY_ADMIN_GROUPS)
				.setParameterList(STRINGS[14], groups)
				.list();

		if (results != null) {
			persons.addAll(results);
		}

		return persons;
	}
	
	/**
	 * An empty or null permission name returns an empty set without querying; otherwise the
	 * organization and permission are bound by name.
	 */
	@Override
	public Collection<Person> findPersonsByPermission(Organization org, String permissionName) {
		Collection<Person> persons = new TreeSet<Person>();
		
		//no permission, return persons as none
		if (StringUtility.isEmptyString(permissionName)) {
			return persons;
		}
		
		List<Person> results = (List<Person>) ((Session) getHibernateTemplate().getSessionFactory().getCurrentSession())
				.createQuery(QUERY_PERSONS_BY_PERMISSION)
				.setParameter(STRINGS[34], org)
				.setString(STRINGS[16], permissionName)
				.list();

		if (results != null) {
			persons.addAll(results);
		}

		return persons;
	}
	
	@Override
	public boolean personHasPermission(String targetName, String permission) {
		Session session = getSession();
		Query query = session.createQuery(QUERY_PERSON_HAS_PERMISSION);
		query.setParameter(STRINGS[15], targetName);
		query.setParameter(STRINGS[16], permission);
		// Only existence matters, so at most one row is fetched.
		query.setMaxResults(1);
		
		List<Person> results = (List<Person>)query.list();
		if (results.size() > 0) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Delegates with no subscription criteria, no excluded ids, no coverage member id, no excluded
	 * admin group, and only active users included.
	 */
	@Override
	public PersonsPage getPageOfPersons(Person personToPerformAction, Organization organizaton, SearchCriteria criteria, 
	                                    SearchCriteria type, PaginationSettings settings) {
	    return getPageOfPersons(personToPerformAction, organizaton, criteria, type, null, null, null, true, null, settings);
	}
	
    
    // Calling this method with the personToPerformAction set to null results in this method not attempting to apply software permissions
	@Override
	public PersonsPage getPageOfPersons(Person personToPerformAction, Organization organization, SearchCriteria criteria,
	                              SearchCriteria customFieldCriteria, SearchCriteria subscriptionCriteria,
	                              Collection<String> excludedIds, String groupCoverageMemberId, boolean onlyActiveUsers,
	                              DefaultAdministrativeGroupImpl excludedDefaultAdminGroup, PaginationSettings settings) {
		int pageNumber            = settings.getCurrentPageNumber();
		int pageSize              = settings.getDisplayListSize();
		Comparator<Person> compar = (Comparator) settings.getComparator();
		String direction          = settings.getSortDirectionLabel();

		PersonsPageImpl page = new PersonsPageImpl();
		// Example: page 3 with 20 per page gives a starting index of 40.
		int startingIndex = (pageNumber - 1) * pageSize;

		HibernateQueryUtil hibernateQueryUtil = getHibernateUtil(organization, criteria, subscriptionCriteria);
		hibernateQueryUtil.setIncludeSelect(true);
		hibernateQueryUtil.setSelectDistinct(true);

        // Filled by applyTargetUserPermissions and later bound into both queries by
        // applyTargetUserPermissionsToQuery.
        Collection<AdministrativeGroup> adminsToExclude = new HashSet<AdministrativeGroup>(BUFFER_SIZE);
        Collection<AdministrativeGroup> adminsToInclude = new HashSet<AdministrativeGroup>(BUFFER_SIZE);

        if (excludedDefaultAdminGroup != null) {
            // Despite its parameter name, the supplied default admin group goes into the include
            // set.
            adminsToInclude.add(excludedDefaultAdminGroup);
        }

        // apply permissions if not being called implicitly and the user can be determined.
        if (personToPerformAction != null) {
            applyTargetUserPermissions(personToPerformAction, adminsToExclude, adminsToInclude, hibernateQueryUtil,
                                       excludedDefaultAdminGroup, groupCoverageMemberId);
        }

		if (onlyActiveUsers) {
			hibernateQueryUtil.and(STRINGS[27] + Status.ACTIVE + "");
		}

		if (customFieldCriteria != null) {
			// Custom-field conditions are ANDed when there are no ordinary criteria or the logic
			// is ALL, and ORed otherwise, which matches how applyCustomFieldCriteria combines its
			// sets.
			String customFieldQueryString = getCustomFieldCriteriaClause(customFieldCriteria);

			if (!StringUtility.isEmptyString(customFieldQueryString)) {
                if (!criteria.hasCriterion() || criteria.getSearchCriteriaLogic().equals(SearchCriteriaLogic.ALL)) {
                    hibernateQueryUtil.and(customFieldQueryString);
                } else {
                    hibernateQueryUtil.or(customFieldQueryString);
                }
            }
		}

		//Bypass the users that does not have the permissions to perform operations.
		if (personToPerformAction != null && !(personToPerformAction.isCompanyAdmin() || personToPerformAction.isSuperAdmin() ||
		        personToPerformAction.isSupportUser()) && (adminsToExclude.isEmpty() && personToPerformAction.getPersonsSupervised().isEmpty())) {
			// A caller who is not a company admin, super admin or support user, has no admin
			// groups found by the permission query and supervises no one gets an empty page with
			// null persons and zero totals, without any query being counted.
			return page;
		}

        // The count query is taken before ordering is added; its parameters are bound separately
        // from those of the page query.
        Query countQuery = hibernateQueryUtil.getCountQuery();
        if(personToPerformAction != null) {
            applyTargetUserPermissionsToQuery(countQuery, personToPerformAction, adminsToExclude, adminsToInclude);
        }

        // The session filter is enabled only around each execution and disabled right after, so
        // other queries in the same session do not see the exclusion.
        if (excludedIds != null && excludedIds.size() > 0) {
            getSession().enableFilter(STRINGS[23])
                .setParameterList(STRINGS[29], getLongIds(excludedIds));
        }

        Integer total = ((Long) countQuery.uniqueResult()).intValue();

        if (excludedIds != null && excludedIds.size() > 0) {
            getSession().disableFilter(STRINGS[23]);
        }

		// Example: page 5 with 20 per page gives 80, which is more than a total of 45, so it is
		// clamped to 45 and the page query returns no rows.
		if (startingIndex > total) {
			startingIndex = total;
		}

		// If the search is an ordered search, then the query needs to be tweaked
		List<String> orderByFields = new ArrayList<String>();
		if (compar != null) {
			// The comparator's class, not its identity, picks the sort fields; any unrecognised
			// comparator falls back to the two fields in slots 26 and 28.
			if (compar.getClass().equals(PersonImpl.getPersonTargetNameComparator().getClass())) {
				// this is order by targetName
				orderByFields.add(STRINGS[15]);
			} else if (compar.getClass().equals(PersonImpl.getPersonSiteComparator().getClass())) {
				// this is order by site
				orderByFields.add(STRINGS[25]);
			} else if (compar.getClass().equals(PersonImpl.getPersonPreferredTimezoneComparator().getClass())) {
				// this is order by preference timezone
				orderByFields.add(STRINGS[24]);
			} else {
				orderByFields.add(STRINGS[26]);
				orderByFields.add(STRINGS[28]);
			}
			// The sort is ascending unless the direction label equals slot 22.
			hibernateQueryUtil.orderBy(orderByFields, STRINGS[22].equals(direction) == false, true);
		}

		// Create a query on the person object
		Query query = hibernateQueryUtil.getQuery();
        if(personToPerformAction != null) {
            applyTargetUserPermissionsToQuery(query, personToPerformAction, adminsToExclude, adminsToInclude);
        }		

        // A page size of 0 or less means no row limit, and the page count is then reported as 1.
        if (pageSize > 0) {
            query.setMaxResults(pageSize);
		}

		if (startingIndex > 0) {
            query.setFirstResult(startingIndex);
		}
		
		if (excludedIds != null && excludedIds.size() > 0) {
			getSession().enableFilter(STRINGS[23])
				.setParameterList(STRINGS[29], getLongIds(excludedIds));
		}
		
		List<Person> pagedPersons = getPersons(query, pageSize);
		
		if (excludedIds != null && excludedIds.size() > 0) {
			getSession().disableFilter(STRINGS[23]);
		}		

		page.setPersons(pagedPersons);

		if(pageSize > 0) {
		    // Example: a total of 45 with 20 per page gives 45 / 20 = 2 plus 1 for the remainder
		    // of 5, so 3 pages.
		    int numberPages = total.intValue() / pageSize;

    		if (total.intValue() % pageSize > 0) {
    			numberPages++;
    		}
    
    		page.setNumberOfPages(numberPages);
		}
		else {
		    page.setNumberOfPages(1);
		}
		page.setTotal(total);

		// Set to the current page plus one even on the last page, so callers compare it against
		// the page count themselves.
		page.setNextPageNumber(pageNumber + 1);

		return page;
	}

	/**
	 * A query with one return type yields Person rows directly; a query with several columns per
	 * row takes the Person from the first column.
	 */
	private List<Person> getPersons(Query query, int pageSize) {
		List<Person> persons = new ArrayList<Person>(pageSize);

		if (query.getReturnTypes().length == 1) {
			persons.addAll(query.list());
		} else {
			List<Object[]> searchResults = query.list();
			for (Iterator iter = searchResults.iterator(); iter.hasNext();) {
				Object[] element = (Object[]) iter.next();
				Person person = (Person) element[0];
				persons.add(person);
			}
		}
		return persons;
	}

    /**
     * Adds permission clauses to the query builder and fills both admin sets. Callers without
     * company admin, super admin or support rights get clause 41 when they have admin groups and
     * supervise persons, 37 with groups only, and 36 with supervised persons only.
     */
    private void applyTargetUserPermissions(Person targetPerson, Collection<AdministrativeGroup> adminsToExclude,
						                    Collection<AdministrativeGroup> adminsToInclude, HibernateQueryUtil hibernateQueryUtil,
						                    DefaultAdministrativeGroupImpl excludedDefaultAdminGroup, String permission) {
        if (!(targetPerson.isCompanyAdmin() || targetPerson.isSuperAdmin() || targetPerson.isSupportUser())) {
        	List<AdministrativeGroup> groups = getCurrentSession()
                    									.createQuery(STRINGS[38])
	                    										 .setParameter(STRINGS[0], targetPerson)
	                    										 .list();
        	adminsToExclude.addAll(groups);
        	
        	if (!adminsToExclude.isEmpty()) {
        		if (!targetPerson.getPersonsSupervised().isEmpty()) {
        			hibernateQueryUtil.and(STRINGS[41]);
        		} else {
            		hibernateQueryUtil.and(STRINGS[37]);
        		}
        	} else if (!targetPerson.getPersonsSupervised().isEmpty()) {
            	hibernateQueryUtil.and(STRINGS[36]);
    		}
        } 

        // Clause 39 is added when no default admin group is given, or when that group's name
        // equals slot 42 and the caller is neither a super admin nor a support user.
        if (excludedDefaultAdminGroup == null || 
                (!targetPerson.isSuperAdmin() && STRINGS[42].equals(excludedDefaultAdminGroup
                .getName()) && !targetPerson.isSupportUser())) {
            hibernateQueryUtil.and(STRINGS[39]);
        }
        
        // The permission argument receives the coverage member id from getPageOfPersons; when it
        // is given, the admin groups for it join the include set and clause 40 is added.
        if (permission != null) {
        	List<AdministrativeGroup> allowedGroups = getCurrentSession()
            												.createQuery(STRINGS[43])
        											             		 .setParameter(STRINGS[16], permission)
        											             		 .list();
        	adminsToInclude.addAll(allowedGroups);
        }
        
        if (!adminsToInclude.isEmpty()) {
        	hibernateQueryUtil.and(STRINGS[40]);
        }
    }
    
    /**
     * Binds the values for the clauses added by applyTargetUserPermissions. The conditions here
     * must stay in step with the ones there, or a query ends up with a placeholder that has no
     * value or a value for a name it does not contain.
     */
    private void applyTargetUserPermissionsToQuery(Query query, Person targetPerson,
                                                   Collection<AdministrativeGroup> adminsToExclude,
                                                   Collection<AdministrativeGroup> adminsToInclude) {
        if (!(targetPerson.isCompanyAdmin() || targetPerson.isSuperAdmin() || targetPerson.isSupportUser())) {
            
        	if (!targetPerson.getPersonsSupervised().isEmpty()) {
        		query.setParameter(STRINGS[0], targetPerson);
        	}
        	
        	if (!adminsToExclude.isEmpty()) {
        		query.setParameterList(STRINGS[1], adminsToExclude);
        	}
        } 
        
        if (!adminsToInclude.isEmpty()) {
    		query.setParameterList(STRINGS[2], adminsToInclude);
    	}
    }

	/**
	 * The name is lower-cased before the lookup, and the first of several matches is returned.
	 */
	@Override
	public Person getPersonByTargetName(String targetName) {
		String lowerTargetName = targetName.toLowerCase();
		List results = getHibernateTemplate().find(QUERY_FIND_BY_TARGET_NAME, lowerTargetName);

		if (results.isEmpty()) {
			return null;
		} else {
			return (Person) results.get(0);
		}
	}

	/**
	 * Same lower-cased lookup, limited to the organization by a named parameter; a null or empty
	 * result list gives null.
	 */
	@Override
	public Person getPersonByTargetName(Organization org, String targetName) {
		String lowerTargetName = targetName.toLowerCase();

		Session session = getSession();
		Query query = session.createQuery(QUERY_FIND_BY_TARGET_NAME_IN_ORG);
		query.setParameter(STRINGS[15], lowerTargetName);
		query.setParameter(STRINGS[44], org);
		List results = query.list();
		if (results == null || results.isEmpty()) {
			return null;
		}

		return (Person) results.get(0);
	}	

	/**
	 * Any Group sharing the name counts as a clash. A Person clashes only when its id differs from
	 * personId, so a person being edited does not clash with its own name.
	 */
	@Override
	public boolean checkIfTargetNameExistsForOrg(String targetName, long orgId, long personId) {

		if (StringUtility.isEmptyString(targetName)) {
			throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_TARGET_NAME));
		}

		Session session = getSession();
		Query query = session.createQuery(QUERY_CHECK_IF_TARGET_NAME_EXISTS);
		query.setParameter(STRINGS[15], targetName);
		query.setParameter(STRINGS[21], orgId);
		Iterator it = query.list().iterator();
		while (it.hasNext()) {
			Object targetObject = it.next();

			if (targetObject instanceof Group) {
				return true;
			} else if (targetObject instanceof Person) {
				Person person = (Person) targetObject;
				if (person.getId() != personId) {
					return true;
				}
			}
		}

		return false;
	}

	public SubscriptionDAO getSubscriptionDAO() {
		return subscriptionDAO;
	}
	
	public void setSubscriptionDAO(SubscriptionDAO subscriptionDAO) {
		this.subscriptionDAO = subscriptionDAO;
	}
	
	public TeamTemplateDAO getTeamTemplateDAO() {
		return teamTemplateDAO;
	}
	
	public void setTeamTemplateDAO(TeamTemplateDAO teamTemplateDAO) {
		this.teamTemplateDAO = teamTemplateDAO;
	}	
	
	public ScenarioDAO getScenarioDAO() {
		return scenarioDAO;
	}

	public void setScenarioDAO(ScenarioDAO scenarioDAO) {
		this.scenarioDAO = scenarioDAO;
	}

	/**
	 * Binds the organization, field name, value and operator name by name; the comparison itself
	 * is done inside the query using the operator's name string.
	 */
	@Override
	public Collection<Person> findPersonWithMatchingCustomField(String customFieldName, Organization organization,
	                                                            String value, PredicateOperatorType operator) {
		Session session = getSession();
		Query query = session.createQuery(QUERY_PERSON_BY_CUSTOM_VALUE);
		query.setParameter(STRINGS[34], organization);
		query.setParameter(STRINGS[35], customFieldName);
        query.setParameter(STRINGS[33], value);
        query.setParameter(STRINGS[32], operator.getName());
		return query.list();
	}

	@Override
	public Collection<Person> findPersonWithMatchingField(PersonFieldType fieldType, Organization organization,
							   								   String fieldStringValue, PredicateOperatorType operator) {
		// Each supported field type appends its own criterion between the base query and the
		// operator fragment; any other type throws with the message in slot 31 followed by the
		// type name.
		String customFieldQueryString = "";
		
		if (fieldType == PersonFieldType.FIRSTNAME) {
		    customFieldQueryString = QUERY_PERSON_BY_ORG + FIRST_NAME_CRITERIA + LIKE_OPERATOR_CRITERIA;
        } else if (fieldType == PersonFieldType.LASTNAME) {
            customFieldQueryString = QUERY_PERSON_BY_ORG + LAST_NAME_CRITERIA + LIKE_OPERATOR_CRITERIA;
        } else if (fieldType == PersonFieldType.USERID) {
            customFieldQueryString = QUERY_PERSON_BY_ORG + USER_ID_CRITERIA + LIKE_OPERATOR_CRITERIA;
        } else if (fieldType == PersonFieldType.LANGUAGE) {
            customFieldQueryString = QUERY_PERSON_BY_ORG + LANGUAGE_CRITERIA + LIKE_OPERATOR_CRITERIA;
        } else if (fieldType == PersonFieldType.SITE) {
            customFieldQueryString = QUERY_PERSON_BY_ORG + SITE_CRITERIA + LIKE_OPERATOR_CRITERIA;
        } else if (fieldType == PersonFieldType.TIMEZONE) {
            customFieldQueryString = QUERY_PERSON_BY_ORG + TIMEZONE_CRITERIA + LIKE_OPERATOR_CRITERIA;
        } else{
            throw new TelviRoInvalidDataException(STRINGS[31] + fieldType.toString() );
        }
		
		Session session = getSession();
		Query query = session.createQuery(customFieldQueryString);
		query.setParameter(STRINGS[34], organization);
        query.setParameter(STRINGS[33], fieldStringValue);
        query.setParameter(STRINGS[32], operator.getName());
		return query.list();
	}

	private LogProxy getLogProxy() {
		return logProxy;
	}

	/**
	 * Positional order is role, organization id and then Status.ACTIVE.
	 */
	@Override
	public int getActiveAdminCount(OrgRole role, long orgId) {
		Session session = getSession();
		Query query = session.createQuery(QUERY_COUNT_ACTIVE_ADMIN);
		query.setParameter(0, role);
		query.setParameter(1, Long.valueOf(orgId));
		query.setParameter(2, Status.ACTIVE);
		Long count = (Long) query.uniqueResult();
		return count.intValue();
	}
	
	/**
	 * True when at least one person matches the role-count query.
	 */
	@Override
	public boolean usedBySingleRoleUser(long roleId) {
		Session session = getSession();
		Query query = session.createQuery(QUERY_COUNT_SINGLE_ROLE_PERSON_BY_ROLE);
		query.setParameter(0, roleId);
		
		Long roleCount = (Long) query.uniqueResult();
		if(roleCount != null && roleCount >= 1){
			return true;
		}
		return false;
	}
	
	/**
	 * Parameters are, in order, the flag value true and the organization.
	 */
	@Override
	public int getNumberOfMobileGatewayUsersByOrg(Organization organization) {
	    Session session = getSession();
        Query query = session.createQuery(QUERY_COUNT_MOBILE_GATEWAY_USER_BY_ORG);
        query.setParameter(0, Boolean.valueOf(true));
        query.setParameter(1, organization);
        Long count = (Long) query.uniqueResult();
        return count.intValue();
    }
	
	/**
	 * Parameters are, in order, the flag value true, the excluded user id and the organization.
	 */
	@Override
	public int getNumberOfMobileGatewayUsersExcludeUserByOrg(long excludeUserId, Organization organization) {
        Session session = getSession();
        Query query = session.createQuery(QUERY_COUNT_MOBILE_GATEWAY_USER_EXCLUSE_USER_BY_ORG);
        query.setParameter(0, Boolean.valueOf(true));
        query.setParameter(1, excludeUserId);
        query.setParameter(2, organization);
        Long count = (Long) query.uniqueResult();
        return count.intValue();
    }
	
	/**
	 * Restricts the search to active persons with this person's target name, then counts the
	 * matches; the result is true only for a count of exactly 1.
	 */
	@Override
	public boolean containsUserInSearch(Person person, Organization organization,
            SearchCriteria criteria, SearchCriteria customFieldCriteria) {
	    
	    HibernateQueryUtil hibernateQueryUtil = getHibernateUtil(organization, criteria, null);
        hibernateQueryUtil.setIncludeSelect(true);
        hibernateQueryUtil.setSelectDistinct(true);
        
        hibernateQueryUtil.and(STRINGS[27] + Status.ACTIVE + "");
        hibernateQueryUtil.and(STRINGS[46] + person.getTargetName() + "");
        
        if (customFieldCriteria != null) {
            String customFieldQueryString = getCustomFieldCriteriaClause(customFieldCriteria);

            if (!StringUtility.isEmptyString(customFieldQueryString)) {
                if (!criteria.hasCriterion() || criteria.getSearchCriteriaLogic().equals(SearchCriteriaLogic.ALL)) {
                    hibernateQueryUtil.and(customFieldQueryString);
                } else {
                    hibernateQueryUtil.or(customFieldQueryString);
                }
            }
        }
        Query countQuery = hibernateQueryUtil.getCountQuery();
        Integer total = ((Long) countQuery.uniqueResult()).intValue();
        
        if (total == 1) {
            //Only have a single look up should contain this user
           return true;           
        }
        return false;
	}
	
	/**
	 * Binds slots 53 and 52 as the two positional values and returns the count as int.
	 */
	@Override
	public int getNumberOfMergedAccountUsers() {
	    Session session = getSession();
        Query query = session.createQuery(QUERY_COUNT_MERGED_ACCOUNT_PERSON);
        query.setParameter(0, STRINGS[53]);
        query.setParameter(1, STRINGS[52]);
        Long count = (Long) query.uniqueResult();
        return count.intValue();
    }
	
	@Override
	public int getActivePersonCountByOrg(Organization org) {
	    Session session = getSession();
	    Query query = session.createQuery(QUERY_COUNT_ACTIVE_PERSON_BY_ORG);
	    query.setParameter(0, org);
	    Long count = (Long) query.uniqueResult();
	    return count.intValue();	                
	}
	
	/**
	 * The name is lower-cased, then the name and organization id are bound by position; the first
	 * match wins.
	 */
	@Override
	public Person getPersonByTargetNameInOrg(String targetName, long orgId) {
        String lowerTargetName = targetName.toLowerCase();
        List results = getHibernateTemplate().find(QUERY_FIND_BY_TARGET_NAME_WITH_ORG,
                new Object[] { lowerTargetName, orgId });

        if (results.isEmpty()) {
            return null;
        } else {
            return (Person) results.get(0);
        }
    }

    /**
     * Matches the target name exactly as given, so the result depends on letter case, unlike the
     * lower-cased lookups.
     */
    private static final String QUERY_FIND_BY_TARGET_NAME_IN_ORG_CASE_SENSITIVE = "from com.mitebex.apex.model.Person p where p.targetName = ?  and p.organization.id = ? ";

    /**
     * The name is not lower-cased, and the first match or null is returned.
     */
    public Person getPersonByTargetNameInOrgCS(String targetName, long orgId) {
        List results = getHibernateTemplate().find(QUERY_FIND_BY_TARGET_NAME_IN_ORG_CASE_SENSITIVE,
                new Object[] { targetName, orgId });

        // return the first person
        if (results.isEmpty()) {
            return null;
        } else {
            return (Person) results.get(0);
        }
    }
	
	/**
     * Authenticates a login made by one user on behalf of another user.
     * @param sudoUsername The target name of the user performing the login
     * @param username The target name of the user to log in as
     * @param orgId The organization id to which both users belong
     * @return The Authentication
     */
	@Override
	public Authentication authenticateSudoLogin(String sudoUsername, String username, long orgId) {
        Authentication authentication = new AuthenticationImpl();
        authentication.setAttemptedUsername(username);
        authentication.setSudoUsername(sudoUsername);

        // Both users are looked up by lower-cased name in the organization, the acting user first;
        // no credential is checked here. Either missing user gives UNKNOW_USER with the message in
        // slot 13.
        Person checkPerson = getPersonByTargetNameInOrg(sudoUsername, orgId);
        if (checkPerson == null) {
            authentication.setAuthenticationMessage(STRINGS[13]);
            authentication.setAuthenticationResult(AuthenticationResultType.UNKNOW_USER);
            return authentication;           
        }
       
        Person person = getPersonByTargetNameInOrg(username, orgId);       
        if (person == null) {
            authentication.setAuthenticationMessage(STRINGS[13]);
            authentication.setAuthenticationResult(AuthenticationResultType.UNKNOW_USER);
            return authentication;
        }
        
        authentication.setAuthenticationResult(AuthenticationResultType.SUCCESSFUL);
        authentication.setAuthenticatedPersonId(person.getId());
        authentication.setAuthenticatedPerson(person);
        return authentication;        
    }
	
	@Override
	public int getNumberOfMobileGatewayUsers() {
        Session session = getSession();
        Query query = session.createQuery(QUERY_COUNT_MOBILE_GATEWAY_USER);
        query.setParameter(0, Boolean.valueOf(true));
        Long count = (Long) query.uniqueResult();
        return count.intValue();
    }
	
	@Override
	public int getNumberOfMobileGatewayUsersExcludeUser(Long excludeUserId) {
        Session session = getSession();
        Query query = session.createQuery(QUERY_COUNT_MOBILE_GATEWAY_USER_EXCLUSE_USER);
        query.setParameter(0, Boolean.valueOf(true));
        query.setParameter(1, excludeUserId);
        Long count = (Long) query.uniqueResult();
        return count.intValue();
    }

	// First decoding step: a single-character string gets its character masked
	private static char[] prepare(String encoded) {
		char[] chars = encoded.toCharArray();
		// Only a string of exactly one character is changed here; strings of other lengths pass
		// through.
		if (chars.length == 1) {
			chars[0] ^= 0xe;
		}
		return chars;
	}

	// Second decoding step: each character is masked with a rotating key
	private static String unmask(char[] chars) {
		// Each character is XORed with a key chosen by its position modulo 5, so positions 0, 5
		// and 10 share a key; for example, index 7 uses the key for 7 % 5 = 2. Interning makes
		// equal results share one String instance.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 98;
				break;
			case 1:
				key = 46;
				break;
			case 2:
				key = 102;
				break;
			case 3:
				key = 119;
				break;
			default:
				key = 14;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Non-static inner holder returned by getPageOfPersons. Fields keep their defaults (null list,
	 * zero counts) until set, which is what the early empty-page return hands back.
	 */
	private class PersonsPageImpl implements PersonsPage {
		private List<Person> resultsList;
		private int nextPageNumber;
		private int totalNumberOfPages;
		private int totalNumberPersons;

		public int getNumberOfPages() {
			return totalNumberOfPages;
		}

		public int getNextPageNumber() {
			return nextPageNumber;
		}

		public int getTotal() {
			return totalNumberPersons;
		}

		public List<Person> getPersons() {
			return resultsList;
		}

		public void setPersons(List<Person> results) {
			resultsList = results;
		}

		public void setNumberOfPages(int number) {
			totalNumberOfPages = number;
		}

		private void setNextPageNumber(int number) {
			nextPageNumber = number;
		}

		public void setTotal(int number) {
			totalNumberPersons = number;
		}
	}

	/**
	 * Caps how many values go into one IN list; larger sets are split by queryInBatches.
	 */
	private static final int LIST_LIMIT = 1000;

	/**
	 * Matches against lowerTargetName, so callers must pass lower-case names; it returns the
	 * stored target names of persons in the organization.
	 */
	private static final String QUERY_PERSON_TARGET_NAME_IN_LIST =
		"select r.targetName from RecipientImpl r where " +
				"r.category='PERSON' and r.organization = :org and r.lowerTargetName in (:match)";
	private static final String QUERY_PERSON_IN_LIST =
		"from PersonImpl p where p.organization = :org and p.lowerTargetName in (:match)";
	/**
	 * Fetch joins load devices, device timeframes, admin groups and both credentials in the same
	 * query; distinct removes the repeated persons that the joined rows produce.
	 */
	private static final String QUERY_PERSON_WITH_ROLES_AND_DEVICES_IN_LIST =
			"select distinct p from PersonImpl p left join fetch p.ownedDevices d left join fetch d.deviceTimeframe left join fetch p.administrativeGroups " +
					"left join fetch p.phoneCredential left join fetch p.webCredential " +
					"where p.organization = :org and p.lowerTargetName in (:match)";
	/**
	 * Returns each person holding at least one administrative group whose id is in the list.
	 */
	private static final String QUERY_FIND_BY_ADMIN_GROUP_IDS =
		" select distinct p" +
		" from com.mitebex.apex.model.Person p ," +
		"   com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag" +
		" where ag in elements(p.administrativeGroups)" +
		"   and ag.id in (:adminGroupIds) ";
	/**
	 * Compares upper-cased stored names with the upper-cased input and returns the names
	 * lower-cased.
	 */
	private static final String QUERY_CHECK_IF_WEB_LOGINS_EXIST =
		" select lower(p.webCredential.name) from com.mitebex.apex.model.Person p "+
		" where upper(p.webCredential.name) IN (:match) "+
		" and p.organization.id = :orgId ";

	/**
	 * Binds the organization once; queryInBatches then rebinds only the name list for each chunk.
	 */
	@SuppressWarnings("unchecked")
	public Set<String> getPersonTargetNamesInList(Organization organization, Set<String> targetNames)
	{
		Set<String> results = new TreeSet<String>();
		Query q = getSession().createQuery(QUERY_PERSON_TARGET_NAME_IN_LIST);
		q.setParameter("org", organization);
		queryInBatches(q, results, targetNames);
		return results;
	}

	/**
	 * Same batching as the name variant, returning the Person entities sorted in a TreeSet.
	 */
	@SuppressWarnings("unchecked")
	public Set<Person> getPersonsInList(Organization organization, Set<String> targetNames)
	{
		Set<Person> results = new TreeSet<Person>();
		Query q = getSession().createQuery(QUERY_PERSON_IN_LIST);
		q.setParameter("org", organization);
		queryInBatches(q, results, targetNames);
		return results;
	}

	/**
	 * Same batching, with fetch joins so the related collections are loaded together with each
	 * person.
	 */
	@SuppressWarnings("unchecked")
	public Set<Person> getPersonsWithRolesAndDevicesInList(Organization organization, Set<String> targetNames)
	{
		Set<Person> results = new TreeSet<Person>();
		Query q = getSession().createQuery(QUERY_PERSON_WITH_ROLES_AND_DEVICES_IN_LIST);
		q.setParameter("org", organization);
		queryInBatches(q, results, targetNames);
		return results;
	}

	/**
	 * Reuses one query, rebinding "match" per chunk and adding each chunk's rows to the caller's
	 * collection. Example with 2500 names: chunks 0 to 1000, 1000 to 2000, and 2000 to 2500, the
	 * last end clamped to the size.
	 */
	private void queryInBatches(Query q, Collection results, Set<String> targetNames) {
		// Large name lists are queried in chunks of LIST_LIMIT entries
		int sizeOfParameter = targetNames.size();
		if(sizeOfParameter <= LIST_LIMIT) {
			q.setParameterList("match", targetNames);
			results.addAll(q.list());
			return;
		}

		List<String> parameterValues = new ArrayList<String>(targetNames);
		int start = 0;
		int end = LIST_LIMIT;
		while(start < sizeOfParameter){
			List<String> chunk = parameterValues.subList(start, end);
			q.setParameterList("match", chunk);
			results.addAll(q.list());
			start += LIST_LIMIT;
			end += LIST_LIMIT;
			if(end > sizeOfParameter) {
				end = sizeOfParameter;
			}
		}
	}

	/**
	 * The input is upper-cased to fit the query's upper() comparison, so the returned set holds
	 * lower-cased logins that already exist in the organization.
	 */
	public Set<String> checkIfWebLoginsExistForOrg(Set<String> webLogins, Long companyId)
	{
		// Normalize the casing of the incoming user names.
		Set<String> upperLogins = new HashSet<String>();
		for(String login: webLogins)
		{
			upperLogins.add(login.toUpperCase());
		}

		Query query = getSession().createQuery(QUERY_CHECK_IF_WEB_LOGINS_EXIST);
		query.setParameter("orgId", companyId);
		// Enable the filter that keeps deleted users out of the results.
		getSession().enableFilter("ExcludeDeletedRecipients");

		Set<String> matches = new HashSet<String>();
		queryInBatches(query, matches, upperLogins);

		return matches;
	}

	/**
	 * Null or empty ids return an empty list without querying; otherwise results are sorted and
	 * de-duplicated in a TreeSet before being copied into a list.
	 */
	@SuppressWarnings("unchecked")
	public List<Person> findPersonsInAdminGroupsByIds(Collection<Long> adminGroupIds) {
		Collection<Person> result = new TreeSet<Person>();
		if(adminGroupIds != null && !adminGroupIds.isEmpty()) {
			Collection<Person> persons = getSession().createQuery(
					QUERY_FIND_BY_ADMIN_GROUP_IDS).setParameterList("adminGroupIds",adminGroupIds).list();
			if(persons != null) {
				result.addAll(persons);
			}
		}

		return new ArrayList<Person>(result);
	}
}
