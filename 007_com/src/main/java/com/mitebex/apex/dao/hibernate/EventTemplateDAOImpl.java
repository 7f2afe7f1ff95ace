/*
 * Hibernate data access for event templates: it saves, deletes and loads them, lists them by
 * owner, checks for name clashes and builds paged, sorted listings for a person within a company.
 * The query strings and parameter names are static finals and entries of the S array, all set by
 * the static initializer at the end of the class before any method can run. The paging method runs
 * a count query and a select query from one query builder on the current session. It then hands
 * the select query to a private helper that wraps the rows in the inner ScheduledMessagesPageImpl,
 * and sets the page count and total on that page afterwards.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.ScheduledMessagesPage;
import com.mitebex.apex.dao.hibernate.util.TelviRoQueryBuilder;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.event.EventTemplate;
import com.mitebex.apex.model.event.EventTemplateImpl;
import com.mitebex.apex.model.scheduling.ScheduledMessage;
import com.mitebex.apex.model.scheduling.ScheduledMessageImpl;
import com.mitebex.apex.model.search.BasicSearchCriterionImpl;
import com.mitebex.apex.model.search.PaginationSettings;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.classic.Session;

public class EventTemplateDAOImpl extends GenericDAOImpl<EventTemplate, Long> implements EventTemplateDAO {

    /**
     * These four query strings have no initializer, so as static finals they must be, and are,
     * assigned exactly once in the static block at the bottom of the class.
     */
    private static final String QUERY_EVENT_TEMPLATES;

    private static final String COUNT_QUERY_EVENT_TEMPLATES;

    private static final String QUERY_EVENT_TEMPLATES_BY_OWNER;

    private static final String COUNT_QUERY_EVENT_TEMPLATES_NAME_EXISTS_BY_NAME_EVENTID_OWNERID;

    /**
     * Built from getClass(), the runtime class, so a subclass logs under its own class rather than
     * this one.
     */
    private LogProxy logProxy = new LogProxy(getClass());

	public EventTemplateDAOImpl() {
		super();
	}


	/**
	 * Saves the EventTemplate by completely replacing with the current object.
	 *
	 * @see EventTemplateDAO#addEventTemplate(com.mitebex.apex.model.event.EventTemplate)
	 */
	@Override
	public void addEventTemplate(EventTemplate eventTemplate) {
	    // Delegating means a null template gets the same logged
	    // TelviRoCouldNotSaveOrUpdateException as a direct saveOrUpdate call.
	    saveOrUpdate(eventTemplate);
	}


	/**
	 * Deletes the event template object from the database
	 *
	 * @see EventTemplateDAO#deleteEventTemplate(com.mitebex.apex.model.event.EventTemplate)
	 */
	@Override
	public void deleteEventTemplate(EventTemplate eventTemplate) {

	    // A null template is silently ignored here, unlike saveOrUpdate, which throws on null.
	    if (eventTemplate != null) {
	        this.getHibernateTemplate().delete(eventTemplate);
	    }
	}


	/**
	 * Returns all EventTemplates in database.
	 *
	 * @see EventTemplateDAO#getEventTemplates()
	 */
	@Override
	public List<EventTemplate> getEventTemplates() {
        // find returns an untyped list, so the raw List cast is unchecked and relies on the query
        // yielding only EventTemplate rows.
        return (List) this.getHibernateTemplate().find(S[0]);
    }


	/**
	 * Queries the database for the EventTemplate object with the equivalent id.
	 *
	 * @see EventTemplateDAO#getEventTemplateById(long)
	 */
	@Override
	public EventTemplate getEventTemplateById(long id) {

		// HibernateTemplate.get returns null rather than throwing when no row has this id, and the
		// id is boxed to Long to match the mapped key type.
		return (EventTemplate)this.getHibernateTemplate().get(EventTemplateImpl.class, new Long(id));
	}


    @Override
    public List<EventTemplate> getEventTemplatesByOwner(Person owner) {
        // The owner entity is bound under the name S[1], the same name the paging method uses as
        // the owner search field.
        Query query = getSession().createQuery(QUERY_EVENT_TEMPLATES_BY_OWNER);
        query.setParameter(S[1], owner);
        return query.list();
    }


    /**
     * Saves the EventTemplate by completely replacing with the current object.
     *
     * @see EventTemplateDAO#saveOrUpdate(com.mitebex.apex.model.event.EventTemplate)
     */
    @Override
    public void saveOrUpdate(EventTemplate eventTemplate) {
        // Null is rejected and logged before anything reaches Hibernate.
        if (eventTemplate == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(this.getLogProxy().logString(LogMessages.INVALID_PERM_PERSIST));
        }

        // Hibernate's saveOrUpdate inserts a transient template or updates a detached one, so this
        // one call serves both new and existing templates.
        this.getHibernateTemplate().saveOrUpdate(eventTemplate);
    }

    private LogProxy getLogProxy() {
        return logProxy;
    }


    /* (non-Javadoc)
     * @see EventTemplateDAO#getPageOfScheduledMessages(com.mitebex.apex.model.Person,com.mitebex.apex.model.search.PaginationSettings,long)
     */
    @Override
    public ScheduledMessagesPage getPageOfScheduledMessages(Person person,
            PaginationSettings searchSettings, long companyId) {

        // Pages are numbered from 1: page 3 with 10 per page gives startAt (3-1)*10 = 20, and page
        // 1 gives 0.
        int pageNum = searchSettings.getCurrentPageNumber();
        int listSize = searchSettings.getDisplayListSize();

        int startAt = ((pageNum - 1) * listSize);
        Comparator comparator = searchSettings.getComparator();
        String sortDirStr = searchSettings.getSortDirectionLabel();

        // The builder is given this session, so the count and select queries it produces below run
        // in the same session.
        Session session = this.getHibernateTemplate().getSessionFactory().getCurrentSession();
        TelviRoQueryBuilder builder = new TelviRoQueryBuilder();
        builder.setEntityName(S[6]);
        builder.setUseAlias(false);
        builder.setEntityClass(EventTemplateImpl.class);
        builder.setHibernateSession(session);

        // non-admin users should only see their own templates
        if (!person.isCompanyAdmin() && !person.isSuperAdmin()) {
            SearchCriterion ownedByPersonCriteria = new BasicSearchCriterionImpl();
            ownedByPersonCriteria.setSearchFieldName(S[1]);
            ownedByPersonCriteria.setOperator(SearchType.EQUALS);
            ownedByPersonCriteria.setValue(person);
            builder.and(ownedByPersonCriteria);
        }

        // Make sure that only templates that are associated with the current company are accessible
        builder.and(new StringBuilder(S[8]).append(companyId).toString());

        // count the number of entries
        Query query = builder.getCountQuery();
        Object obj;
        int totalRecords;
        // The count query may return a single value or rows of several values; in the second case
        // only the first element of the first row is used.
        if (query.getReturnTypes().length == 1) {
            obj = query.uniqueResult();
        } else {
            List idResults = query.list();
            obj = idResults.get(0);
        }
        // The count must come back as a Long, and intValue would wrap a count above
        // Integer.MAX_VALUE.
        totalRecords = ((Long)obj).intValue();

        // A page past the end is pulled back to the total: page 5 with 10 per page against 25
        // records gives startAt 40, clamped to 25, which yields an empty page.
        if (startAt > totalRecords) {
            startAt = totalRecords;
        }

        // sort the results
        List orderBy = new ArrayList();
        // Comparators are matched by class, not by instance; with no comparator, four columns are
        // used; the name comparator sorts by S[11] alone, the owner comparator by S[5], S[10],
        // S[9], and any other comparator leaves orderBy empty.
        if (comparator == null) {
            orderBy.add(S[5]);
            orderBy.add(S[10]);
            orderBy.add(S[9]);
            orderBy.add(S[11]);
        } else if (comparator.getClass().equals(ScheduledMessageImpl.getScheduledMessageNameComparator().getClass())) {
            orderBy.add(S[11]);
        } else if (comparator.getClass().equals(ScheduledMessageImpl.getScheduledMessageOwnerComparator().getClass())) {
            orderBy.add(S[5]);
            orderBy.add(S[10]);
            orderBy.add(S[9]);
        }

        // sort by the selected columns in the requested direction
        builder.orderBy(orderBy,
                !S[7].equals(sortDirStr),
                true);

        // Get the list based on the criteria and pagination settings
        Query searchQuery = builder.getQuery();
        // A page size of zero or less sets no row limit, so every matching row is returned.
        if (listSize > 0) {
            searchQuery.setMaxResults(listSize);
        }

        // A startAt of zero or below, for example from page number 0, leaves the query starting at
        // its first row.
        if (startAt > 0) {
            searchQuery.setFirstResult(startAt);
        }

        // The helper only fills in the templates; the page count and total are set on the returned
        // page below.
        ScheduledMessagesPage page = this.getScheduledMessagesPage(searchQuery, listSize);

        // without a page size all results fit on a single page
        int numPages = 1;
        // For 25 records at 10 per page: 25/10 = 2, and the remainder 5 adds a page, giving 3.
        if (listSize > 0) {
            numPages = totalRecords / listSize;
            if ((totalRecords % listSize) > 0) {
                // one extra page to hold overflow objects
                numPages++;
            }
        }

        page.setNumberOfPages(numPages);
        page.setNumberOfScheduledMessages(totalRecords);

        return page;
    }


    /**
     * Turns the select query's rows into a page object holding EventTemplate entries only, leaving
     * its counts for the caller to set.
     */
    private ScheduledMessagesPage getScheduledMessagesPage(Query selectQuery, int listSize) {

        // listSize serves only as the initial capacity; a negative value makes the ArrayList
        // constructor throw IllegalArgumentException.
        List pageResults = new ArrayList(listSize);

        if (selectQuery.getReturnTypes().length == 1) {
            pageResults.addAll(selectQuery.list());
        } else {
            // With several return types each row is an Object[], and the template is taken from
            // its first position.
            Iterator results = selectQuery.list().iterator();

            while (results.hasNext()) {
                Object[] nextResult = (Object[])results.next();
                EventTemplate eventTemplate = (EventTemplate)nextResult[0];
                pageResults.add(eventTemplate);
            }
        }

        // Load the list of EventTemplate objects up in our pagination searchable object
        ScheduledMessagesPage resultsPage = new ScheduledMessagesPageImpl();
        resultsPage.setEventTemplates(pageResults);
        return resultsPage;
    }


    @Override
    public boolean checkIfTemplateNameExists(String templateName, Long id, Long ownerId) {

        // A null or empty name is rejected with a logged TelviRoInvalidDataException before any
        // query is built.
        if (StringUtility.isEmptyString(templateName)) {
            throw new TelviRoInvalidDataException(getLogProxy().logString(
                    LogMessages.INVALID_ATTRIBUTE));
        }

        // A null id is replaced by 0 so the id parameter still gets a value; an ownerId is
        // required only when an id is given.
        if (id == null) {
            id = (long)0;
        } else if (ownerId == null) {
            throw new TelviRoInvalidDataException(getLogProxy().logString(
                    LogMessages.INVALID_ATTRIBUTE));
        }

        Query query = getSession().createQuery(COUNT_QUERY_EVENT_TEMPLATES_NAME_EXISTS_BY_NAME_EVENTID_OWNERID);
        query.setParameter(S[3], templateName);
        query.setParameter(S[2], id);
        query.setParameter(S[4], ownerId);
        // The count is cast to Long, and a null result counts as no match.
        Long count = (Long)query.uniqueResult();

        if (count != null && count > 0) {
            return true;
        }

        return false;
    }


    /**
     * Non-static inner class, so each instance is tied to a DAO instance; the paging code sets
     * only its templates, page count and total.
     */
    public class ScheduledMessagesPageImpl implements ScheduledMessagesPage {

        List<ScheduledMessage> scheduledMessages;
        List<EventTemplate> eventTemplates;

        int numberOfPages;

        int totalScheduledMessages;


        /* (non-Javadoc)
         * @see com.mitebex.apex.dao.ScheduledMessagesPage#getScheduledMessages()
         */
        @Override
        public List<ScheduledMessage> getScheduledMessages() {
            return scheduledMessages;
        }

        /* (non-Javadoc)
         * @see com.mitebex.apex.dao.ScheduledMessagesPage#setScheduledMessages(java.util.List)
         */
        @Override
        public void setScheduledMessages(List<ScheduledMessage> scheduledMessages) {
            this.scheduledMessages = scheduledMessages;
        }

        /* (non-Javadoc)
         * @see com.mitebex.apex.dao.ScheduledMessagesPage#getNumberOfPages()
         */
        @Override
        public int getNumberOfPages() {
            return numberOfPages;
        }

        /* (non-Javadoc)
         * @see com.mitebex.apex.dao.ScheduledMessagesPage#setNumberOfPages(int)
         */
        @Override
        public void setNumberOfPages(int numberOfPages) {
            this.numberOfPages = numberOfPages;
        }

        /* (non-Javadoc)
         * @see com.mitebex.apex.dao.ScheduledMessagesPage#getNumberOfScheduledMessages()
         */
        @Override
        public int getNumberOfScheduledMessages() {
            return totalScheduledMessages;
        }

        /* (non-Javadoc)
         * @see com.mitebex.apex.dao.ScheduledMessagesPage#setNumberOfScheduledMessages(int)
         */
        @Override
        public void setNumberOfScheduledMessages(int totalScheduledMessages) {
            this.totalScheduledMessages = totalScheduledMessages;
        }

        /* (non-Javadoc)
         * @see com.mitebex.apex.dao.ScheduledMessagesPage#getEventTemplates()
         */
        @Override
        public List<EventTemplate> getEventTemplates() {
            return this.eventTemplates;
        }

        /* (non-Javadoc)
         * @see com.mitebex.apex.dao.ScheduledMessagesPage#setEventTemplates(java.util.List)
         */
        @Override
        public void setEventTemplates(List<EventTemplate> eventTemplates) {
            this.eventTemplates = eventTemplates;
        }

    }


    /**
     * Indexed string table read throughout the class for parameter names, field names and sort
     * columns; filled in the static block below.
     */
    private static final String[] S = new String[12];

    // strings are stored masked with a repeating five-character XOR key
    private static String decode(String encoded) {
        // Each character is changed in place, so the output has the same length as the input, and
        // intern() returns the pooled instance of the result.
        char[] chars = encoded.toCharArray();
        for (int i = 0, len = chars.length; i < len; i++) chars[i] ^= (i % 5 == 0 ? 0x13 : (i % 5 == 1 ? 0x17 : (i % 5 == 2 ? 0x17 : (i % 5 == 3 ? 111 : 59))));
        return new String(chars).intern();
    }

    static {
        // Runs once at class initialization, so every final string and S slot is assigned before
        // any DAO method can use it.
        QUERY_EVENT_TEMPLATES_BY_OWNER = decode("");
        COUNT_QUERY_EVENT_TEMPLATES_NAME_EXISTS_BY_NAME_EVENTID_OWNERID = decode("");
        COUNT_QUERY_EVENT_TEMPLATES = decode("");
        QUERY_EVENT_TEMPLATES = decode("");
        S[0] = decode("");
        S[1] = decode("");
        S[2] = decode("");
        S[3] = decode("");
        S[4] = decode("");
        S[5] = decode("");
        S[6] = decode("");
        S[7] = decode("");
        S[8] = decode("");
        S[9] = decode("");
        S[10] = decode("");
        S[11] = decode("");
    }

}
