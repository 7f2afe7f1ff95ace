/*
 * Stores and queries event templates through Spring's Hibernate template and sessions, and builds
 * result pages of the templates for one event. The query text and parameter names are static
 * constants that decode builds once, when the class initializes. Add, save and delete go through
 * saveOrUpdate or the template's delete, and the lookups run HQL. getPageOfScheduledMessages
 * builds a query with TelviRoQueryBuilder, filters it by owner for non-admins and by event id,
 * counts the matching rows and picks sort columns from the comparator. It then has
 * getScheduledMessagesPage fetch one page into the inner ScheduledMessagesPageImpl.
 * checkIfTemplateNameExists runs a count query to test whether a name is already taken.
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
import java.util.List;

import org.hibernate.Query;
import org.hibernate.classic.Session;

/**
 * Implementation of an EventTemplateDAO using Hibernate
 */
public class EventTemplateDAOImpl extends GenericDAOImpl<EventTemplate, Long> implements EventTemplateDAO
{
    /**
     * Each query is decoded once at class initialization. The owner query feeds
     * getEventTemplatesByOwner, and the name-exists count feeds checkIfTemplateNameExists.
     */
    private final static String QUERY_EVENT_TEMPLATES = decode("");
    private final static String COUNT_QUERY_EVENT_TEMPLATES = decode("");
    private final static String QUERY_EVENT_TEMPLATES_BY_OWNER = decode("");
    private final static String COUNT_QUERY_EVENT_TEMPLATES_NAME_EXISTS_BY_NAME_EVENTID_OWNERID = decode("");
    /**
     * There is one proxy per DAO instance, tagged with the runtime class, so a subclass logs under
     * its own name.
     */
    private LogProxy logProxy = new LogProxy(this.getClass());
    /**
     * These are the entity name, parameter names, sort columns and query fragments, selected by
     * position. The methods below read every index from 0 to 11, so reordering entries changes
     * what each call uses.
     */
    private final static String[] TEXT = {
        decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode("")
    };

    /**
     * Reverses the XOR encoding of the stored string literals.
     */
    private static String decode(String encoded) {
        // Each character is XORed with one of five keys picked by its position modulo 5. For
        // example, index 7 gives 7 % 5 = 2, which selects key 27. XOR is its own inverse, so the
        // same keys turn encoded text back into the plain text.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 93;
                    break;
                case 1:
                    key = 89;
                    break;
                case 2:
                    key = 27;
                    break;
                case 3:
                    key = 16;
                    break;
                default:
                    key = 29;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning returns the canonical instance, so equal decoded constants share one object.
        return new String(chars).intern();
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.dao.EventTemplateDAO#addEventTemplate (com.mitebex.apex.model.event.EventTemplate)
     */
    public void addEventTemplate(EventTemplate eventTemplate) {
        // Delegating to saveOrUpdate means a null template throws here too, instead of being
        // ignored.
        saveOrUpdate(eventTemplate);
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.dao.EventTemplateDAO#deleteEventTemplate (com.mitebex.apex.model.event.EventTemplate)
     */
    public void deleteEventTemplate(EventTemplate eventTemplate) {
        // Null is silently skipped here, unlike saveOrUpdate, which throws on null.
        if (eventTemplate != null) {
            getHibernateTemplate().delete(eventTemplate);
        }
    }

    public List<EventTemplate> getEventTemplates() {
        // Runs the HQL in TEXT[11] with no parameters and returns every match without paging.
        return (List<EventTemplate>) getHibernateTemplate().find(TEXT[11]);
    }

    public EventTemplate getEventTemplateById(long eventTemplateId) {
        // Hibernate's get returns null when no row has this id, instead of throwing, and it looks
        // the id up in the EventTemplateImpl mapping.
        return (EventTemplate) getHibernateTemplate().get(EventTemplateImpl.class, eventTemplateId);
    }

    public List<EventTemplate> getEventTemplatesByOwner(Person owner) {
        // Uses the DAO's session directly rather than the template. TEXT[7] is the same owner
        // field name that the paging method uses for its ownership filter.
        Query query = getSession().createQuery(QUERY_EVENT_TEMPLATES_BY_OWNER);
        query.setParameter(TEXT[7], owner);
        return (List<EventTemplate>) query.list();
    }

    /**
     * @see com.mitebex.apex.dao.EventTemplateDAO#saveOrUpdate(com.mitebex.apex.model.event.EventTemplate)
     */
    public void saveOrUpdate(EventTemplate eventTemplate) {
        if (eventTemplate == null) {
            // The message is logged and the exception thrown before anything is written.
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_PERM_PERSIST));
        } else {
            // Hibernate inserts a transient template and updates a detached one.
            getHibernateTemplate().saveOrUpdate(eventTemplate);
        }
    }

    /**
     * @return Returns the logProxy.
     */
    private LogProxy getLogProxy() {
        return logProxy;
    }

    /**
     * Retrieves a page of EventTemplate objects
     * @param actingPerson               The person whose ownership of Scheduled Messages determines which subset of
     *                                   the entire collection of Scheduled Messages they might see.
     * @param paginationSettings         Settings describing how the page should be displayed.
     * @return A page of Scheduled Messages
     */
    public ScheduledMessagesPage getPageOfScheduledMessages(Person actingPerson,
                                                            PaginationSettings paginationSettings,
                                                            long eventId) {
        int currentPage = paginationSettings.getCurrentPageNumber();
        int numberToDisplay = paginationSettings.getDisplayListSize();
        // Page numbers start at 1, so page 3 at 20 per page starts at index 40. Page 0 gives -20,
        // which the offset guard further down simply skips.
        int startAtThisIndex = (currentPage - 1) * numberToDisplay;
        Comparator<?> comparator = paginationSettings.getComparator();
        String sortDirection = paginationSettings.getSortDirectionLabel();
        ScheduledMessagesPage page;

        // Takes the session bound to the current context, so the caller must already have one
        // open.
        Session session = this.getHibernateTemplate().getSessionFactory().getCurrentSession();

        TelviRoQueryBuilder query = new TelviRoQueryBuilder();
        query.setEntityName(TEXT[0]);
        query.setUseAlias(false);
        query.setEntityClass(EventTemplateImpl.class);
        query.setHibernateSession(session);

        // Either admin flag on its own lifts the owner restriction.
        if (!actingPerson.isCompanyAdmin() && !actingPerson.isSuperAdmin()) {
            // non-admins only see the templates they own
            SearchCriterion securityWhere = new BasicSearchCriterionImpl();
            securityWhere.setSearchFieldName(TEXT[7]);
            securityWhere.setOperator(SearchType.EQUALS);
            securityWhere.setValue(actingPerson);
            query.and(securityWhere);
        }
        // Every caller gets the event filter. It is built by appending the id as text to the
        // TEXT[3] fragment, and because eventId is a long, only digits and a sign go into the
        // query.
        query.and(TEXT[3] + eventId);
        // This stays zero throughout. It serves as the list index of the count row and as the
        // lower bound in both paging guards.
        int numberOfAlarmPoints = 0;

        int numberOfRecords = 0;
        // The count runs with both filters applied, so the totals and page counts cover only rows
        // this person may see.
        Query countQuery = query.getCountQuery();

        // With one return type, the count comes straight from uniqueResult. Otherwise the first
        // element of the result list is taken as the count.
        if (countQuery.getReturnTypes().length == 1) {
            numberOfRecords = ((Long) countQuery.uniqueResult()).intValue();

            if (DBMetaDataDAOImpl.z != 0) {
                numberOfRecords = ((Long) countQuery.list().get(numberOfAlarmPoints)).intValue();
            }
        } else {
            numberOfRecords = ((Long) countQuery.list().get(numberOfAlarmPoints)).intValue();
        }

        // Clamps the start. Page 10 at 20 per page over 50 records starts at 180, which is cut to
        // 50, so the call returns an empty page instead of an error.
        if (startAtThisIndex > numberOfRecords) {
            startAtThisIndex = numberOfRecords;
        }

        List<String> orderByColumnsList = new ArrayList<String>();

        // With no comparator, all four columns sort the results. A name comparator sorts by
        // TEXT[6] only, and an owner comparator by TEXT[1], TEXT[2] and TEXT[4]. Matching is by
        // exact class, so any other comparator, including a subclass of these two, adds no
        // columns.
        if (comparator == null) {
            orderByColumnsList.add(TEXT[1]);
            orderByColumnsList.add(TEXT[2]);
            orderByColumnsList.add(TEXT[4]);
            orderByColumnsList.add(TEXT[6]);
        } else if (comparator.getClass().equals(ScheduledMessageImpl.getScheduledMessageNameComparator().getClass())) {
            orderByColumnsList.add(TEXT[6]);
        } else if (comparator.getClass().equals(ScheduledMessageImpl.getScheduledMessageOwnerComparator().getClass())) {
            orderByColumnsList.add(TEXT[1]);
            orderByColumnsList.add(TEXT[2]);
            orderByColumnsList.add(TEXT[4]);
        }

        // The second argument is true unless the direction label equals TEXT[5]. A null label
        // counts as not equal.
        query.orderBy(orderByColumnsList, !TEXT[5].equals(sortDirection), true);

        Query query2 = query.getQuery();
        // Limits are set only when positive. A display size of zero leaves the fetch unbounded,
        // and a start of zero needs no offset.
        if (numberToDisplay > numberOfAlarmPoints) {
            query2.setMaxResults(numberToDisplay);
        }
        if (startAtThisIndex > numberOfAlarmPoints) {
            query2.setFirstResult(startAtThisIndex);
        }

        page = this.getScheduledMessagesPage(query2, numberToDisplay);
        // Rounds up, so 45 records at 20 per page gives 2 full pages and a remainder of 5, making
        // 3. A display size of zero makes this division throw ArithmeticException.
        int numberOfPages = numberOfRecords / numberToDisplay;
        if (numberOfRecords % numberToDisplay > 0) {
            numberOfPages++;
        }
        page.setNumberOfPages(numberOfPages);
        page.setNumberOfScheduledMessages(numberOfRecords);

        return page;
    }

    /**
     * maxSize is only an initial capacity and does not cap how many rows are added.
     */
    private ScheduledMessagesPage getScheduledMessagesPage(Query query, int maxSize) {
        List<EventTemplate> eventTemplates = new ArrayList<EventTemplate>(maxSize);

        // With one return type, each row is a template. With several, each row is an array whose
        // first element is taken as the template.
        if (query.getReturnTypes().length == 1) {
            eventTemplates.addAll(query.list());
        } else {
            for (Object aQueryResult[] : (List<Object[]>) query.list()) {
                EventTemplate eventTemplate = (EventTemplate) aQueryResult[0];
                eventTemplates.add(eventTemplate);
                if (DBMetaDataDAOImpl.z != 0)
                    break;
            }
        }

        // Only the template list is filled in here. The scheduled message list stays null, and the
        // caller sets both totals.
        ScheduledMessagesPage eventTemplatePage = new ScheduledMessagesPageImpl();
        eventTemplatePage.setEventTemplates(eventTemplates);
        return eventTemplatePage;
    }

    /**
     * Holds one page of results: a template list, a scheduled message list, the page count and the
     * overall row count. The setters keep references exactly as passed. As a non-static inner
     * class, each instance holds a reference to its enclosing DAO.
     */
    public class ScheduledMessagesPageImpl implements ScheduledMessagesPage
    {
        List<ScheduledMessage> scheduledMessages;
        List<EventTemplate> eventTemplates;
        int numberOfPages;
        /**
         * This is the total across all pages, read through getNumberOfScheduledMessages, not the
         * size of either list.
         */
        int totalScheduledMessages;
        
        public List<ScheduledMessage> getScheduledMessages() {
            return scheduledMessages;
        }

        public void setScheduledMessages(List<ScheduledMessage> scheduledMessages) {
            this.scheduledMessages = scheduledMessages;
        }

        public int getNumberOfPages() {
            return numberOfPages;
        }

        public void setNumberOfPages(int numberOfPages) {
            this.numberOfPages = numberOfPages;
        }

        public int getNumberOfScheduledMessages() {
            return totalScheduledMessages;
        }

        public void setNumberOfScheduledMessages(int numberOfMessages) {
            this.totalScheduledMessages = numberOfMessages;
        }

        public List<EventTemplate> getEventTemplates() {
            return eventTemplates;
        }

        public void setEventTemplates(List<EventTemplate> eventTemplates) {
            this.eventTemplates = eventTemplates;
        }
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.dao.EventTemplateDAO#checkIfTemplateNameExists(java.lang.String, java.lang.Long, java.lang.Long)
     */
    public boolean checkIfTemplateNameExists(String templateName, Long eventId, Long ownerId) {
        // Names that StringUtility treats as empty are rejected before any query runs.
        if(StringUtility.isEmptyString(templateName)) {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_ATTRIBUTE));
        }
        
        // A missing event id becomes 0, and in that case ownerId is not checked, so a null owner
        // can reach the query. When an event id is given, an owner id is required.
        if(eventId == null) {
            eventId = 0L;
        } else if (ownerId == null) {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_ATTRIBUTE));            
        }
        
        Query nameCheckQuery = this.getSession().createQuery(COUNT_QUERY_EVENT_TEMPLATES_NAME_EXISTS_BY_NAME_EVENTID_OWNERID);
        // The name, event id and owner id are bound to the parameters named by TEXT[8], TEXT[10]
        // and TEXT[9].
        nameCheckQuery.setParameter(TEXT[8], templateName);
        nameCheckQuery.setParameter(TEXT[10], eventId);
        nameCheckQuery.setParameter(TEXT[9], ownerId);
        
        Long queryResult =  (Long) nameCheckQuery.uniqueResult();
        
        // A null result counts as false, and any positive count as true.
        if (queryResult != null && queryResult > 0) {
           return true; 
        }
        return false;
    }

}
