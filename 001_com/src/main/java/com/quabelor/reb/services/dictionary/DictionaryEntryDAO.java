/*
 * Persists and queries dictionary entries through Hibernate. Each entry belongs to an org id and a
 * language code and has an integer order position within that pair. Language codes and words are
 * matched case-insensitively through lower() in the queries. Saving with a negative order appends
 * the entry after the current maximum. Deleting renumbers the survivors from zero, and moving
 * shifts the entries between the old and new positions, so order values stay consecutive. The
 * cached lookup shares a cache region, named after the entity class, with the eviction done on its
 * failure path.
 */
package com.quabelor.reb.services.dictionary;

import com.mitebex.apex.dao.hibernate.GenericDAOImpl;
import com.mitebex.apex.database.HibernateCastUtil;
import com.mitebex.foundation.log.FormattedLogging;
import com.mitebex.foundation.utility.StringUtility;
import com.quabelor.reb.client.common.DictionaryEntry;
import com.quabelor.reb.helper.GwtFriendlyUuid;
import com.quabelor.reb.helper.NullUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.ObjectNotFoundException;
import org.hibernate.Query;

public class DictionaryEntryDAO extends GenericDAOImpl {
    private static final FormattedLogging LOGGER = FormattedLogging.getLogger(DictionaryEntryDAO.class);

    // Queries
    private static final String HQL_GET_DICTIONARY_ENTRY_BY_ORG_ID_AND_LANGUAGE =
        "FROM DictionaryEntry de where de.orgId=:orgId and lower(de.languageCode) = lower(:lang)";
    /**
     * Read with uniqueResult, so at most one entry per org, language and word (ignoring case) may
     * exist; more than one makes Hibernate throw instead of returning.
     */
    private static final String HQL_GET_DICTIONARY_ENTRY_BY_WORD_IN_ORG =
        "FROM DictionaryEntry de where de.orgId=:orgId and lower(de.languageCode) = lower(:lang) and lower(de.word) = lower(:word)";
    /**
     * max() yields null when the org and language have no entries, which getNextEntryOrderNumber
     * turns into 0.
     */
    private static final String HQL_GET_NEXT_ORDER_NUM_BY_ORG_ID_AND_LANGUAGE =
        "select max(de.order) FROM DictionaryEntry de where de.orgId=:orgId and lower(de.languageCode) = lower(:lang)";
    private static final String ORDER_BY_ORDER_NUM = " order by de.order";
    /**
     * Both range bounds are inclusive and the result is sorted by order, which moveToNewPosition
     * depends on to include the moved entry itself.
     */
    private static final String HQL_GET_DICTIONARY_ENTRY_BY_ORG_LANGUAGE_AND_ORDER_RANGE =
        HQL_GET_DICTIONARY_ENTRY_BY_ORG_ID_AND_LANGUAGE + " and de.order >= :lower and de.order <= :upper" + ORDER_BY_ORDER_NUM;
    /**
     * Only the column is lowered here, so the codes bound to :languageCodes must already be lower
     * case; both callers of this query lowercase them first.
     */
    private static final String HQL_GET_DICTIONARY_ENTRY_BY_ORG_ID_AND_LANGUAGES =
        "FROM DictionaryEntry de where de.orgId=:orgId and lower(de.languageCode) in (:languageCodes) order by de.languageCode, de.order";
    private static final String HQL_GET_DICTIONARY_ENTRY_BY_ORG_ID =
        "FROM DictionaryEntry de where de.orgId=:orgId order by de.languageCode, de.order";
    /**
     * Matches on orgLanguageId alone, counting entries whose orgLanguageId is in the given set.
     */
    private static final String HQL_GET_DICTIONARY_COUNT_BY_ORG_ID_AND_LANGUAGE =
        "select count(de) FROM DictionaryEntry de where de.orgLanguageId in (:orgLanguageIds)";

    /**
     * Get boolean... is language used in dictionary or not
     *
     * @param orgLanguageIds May be null or empty
     * @return True if used or false otherwise
     */
    public boolean isLanguageUsedInDictionary(final Set<Long> orgLanguageIds) {
        boolean isUsed = false;
        // A null or empty set returns false without running a query.
        if (orgLanguageIds != null && !orgLanguageIds.isEmpty()) {
            Query query = getSession().createQuery(HQL_GET_DICTIONARY_COUNT_BY_ORG_ID_AND_LANGUAGE);
            query.setParameterList("orgLanguageIds", orgLanguageIds);

            Long result = (Long)query.uniqueResult();
            isUsed = result != null && result > 0;
        }

        return isUsed;
    }

    public List<DictionaryEntry> retrieveDictionaryEntriesByOrgIdAndLanguage(long orgId, String langCode) {
        // Sorted ascending by order; deleteDictionaryEntries renumbers entries in exactly this
        // sequence.
        Query query = getSession().createQuery(HQL_GET_DICTIONARY_ENTRY_BY_ORG_ID_AND_LANGUAGE + ORDER_BY_ORDER_NUM);
        query.setParameter("lang", langCode);
        query.setParameter("orgId", orgId);
        return HibernateCastUtil.list(query);
    }

    /**
     * check if the word within the dictionary entry with the same orgId and languageCode exists already
     *
     * @param dictionaryEntry {@link com.quabelor.reb.client.common.DictionaryEntry} Must not be null.
     * @return boolean If true, then the word is unique
     */
    public boolean isDictionaryEntryNameUnique(final DictionaryEntry dictionaryEntry) {
        NullUtil.assertNotNull(dictionaryEntry, "dictionaryEntry");
        boolean isUnique = true;

        DictionaryEntry dictionaryEntryRetrieved = retrieveDictionaryEntryByWordInOrg(dictionaryEntry.getOrgId(),
                dictionaryEntry.getLanguageCode(),
                dictionaryEntry.getWord());

        // A match counts as a clash only if it is not equal to the given entry, as decided by
        // DictionaryEntry.equals. Re-checking an entry against its own saved word therefore still
        // reports unique.
        if (dictionaryEntryRetrieved != null && !dictionaryEntryRetrieved.equals(dictionaryEntry)) {
            isUnique = false;
        }

        return isUnique;
    }

    /**
     * @param dictionaryEntry {@link com.quabelor.reb.client.common.DictionaryEntry} Must not be null.
     * @return DictionaryEntry Can not be null.
     */
    public DictionaryEntry save(final DictionaryEntry dictionaryEntry) {
        NullUtil.assertNotNull(dictionaryEntry, "dictionaryEntry");
        // A negative order means no position has been assigned, so the entry goes after the
        // current maximum: with a maximum of 4 it gets 5, and with no entries it gets 0.
        if (dictionaryEntry.getOrder() < 0) {
            dictionaryEntry.setOrder(getNextEntryOrderNumber(dictionaryEntry.getOrgId(), dictionaryEntry.getLanguageCode()));
        }

        // Whether an entry with the same uuid already exists picks create or update. The object
        // returned is always the caller's instance, not the copy that merge returns.
        DictionaryEntry existingProfile = getDictionaryEntryByUuid(dictionaryEntry.getUuid());

        if (existingProfile == null) {
            getSession().save(dictionaryEntry); // create
        } else {
            getSession().merge(dictionaryEntry); // update
        }
        return dictionaryEntry;
    }

    public DictionaryEntry getDictionaryEntryByUuid(final GwtFriendlyUuid dictionaryEntryUuid) {
        return (DictionaryEntry) getSession().get(DictionaryEntry.class, dictionaryEntryUuid);
    }

    public void deleteDictionaryEntries(final List<GwtFriendlyUuid> ids) {
        if (ids == null || ids.isEmpty()) { return; }

        Set<DictionaryEntry> entriesToDelete = new HashSet<DictionaryEntry>();
        // Zero marks the org id as not yet set. The org and language are taken from the first
        // entry actually found, and only that group is renumbered afterwards.
        long orgId = 0;
        String langCode = null;
        for (GwtFriendlyUuid id : ids) {
            DictionaryEntry entryToDelete = getDictionaryEntryByUuid(id);
            if (entryToDelete != null) {
                if (orgId == 0) { //Set it only the first time
                    orgId = entryToDelete.getOrgId();
                    langCode = entryToDelete.getLanguageCode();
                }
                entriesToDelete.add(entryToDelete);
            }
        }

        if (!entriesToDelete.isEmpty()) {
            deleteAll(entriesToDelete);
        }

        // Update ordering
        if (orgId != 0 && !StringUtility.isEmptyString(langCode)) {
            List<DictionaryEntry> entries = retrieveDictionaryEntriesByOrgIdAndLanguage(orgId, langCode);
            if (!entries.isEmpty()) {
                int index = 0;
                for (DictionaryEntry entry : entries) {
                    entry.setOrder(index++);
                }
                saveOrUpdateAll(entries);
            }
        } else {
            LOGGER.warn("Missing orgId or langCode when trying to delete dictionary entries");
        }
    }

    public DictionaryEntry retrieveDictionaryEntryByWordInOrg(final long orgId, final String langCode, final String word) {
        Query query = getSession().createQuery(HQL_GET_DICTIONARY_ENTRY_BY_WORD_IN_ORG);
        query.setParameter("word", word);
        query.setParameter("lang", langCode);
        query.setParameter("orgId", orgId);

        return (DictionaryEntry)query.uniqueResult();
    }

    public void deleteDictionaryEntryByWordInOrg(long orgId, String langCode, String word) {
        DictionaryEntry dictionaryEntryToDelete = retrieveDictionaryEntryByWordInOrg(orgId, langCode, word);
        if (dictionaryEntryToDelete != null) {
            getSession().delete(dictionaryEntryToDelete);
        }
    }

    public List<DictionaryEntry> retrieveDictionaryEntriesByOrgLanguageAndRange(long orgId, String langCode, int lower, int upper) {
        Query query = getSession().createQuery(HQL_GET_DICTIONARY_ENTRY_BY_ORG_LANGUAGE_AND_ORDER_RANGE);
        query.setParameter("lang", langCode);
        query.setParameter("orgId", orgId);
        query.setParameter("lower", lower);
        query.setParameter("upper", upper);
        return HibernateCastUtil.list(query);
    }

    public void moveToNewPosition(DictionaryEntry dictionaryEntry, int newPosition) {
        int currentPosition = dictionaryEntry.getOrder();
        if (currentPosition == newPosition) { return; }

        // Example: moving from 5 to 2 gives range 2..5 and diff +1, so the entry at 5 becomes 2
        // and entries 2,3,4 become 3,4,5. Moving from 2 to 5 gives diff -1, so the entry at 2
        // becomes 5 and entries 3,4,5 become 2,3,4.
        boolean moveUp = currentPosition > newPosition;
        int lower = moveUp ? newPosition : currentPosition;
        int upper = moveUp ? currentPosition : newPosition;
        int diff = moveUp ? 1 : -1;
        List<DictionaryEntry> entries = retrieveDictionaryEntriesByOrgLanguageAndRange(dictionaryEntry.getOrgId(), dictionaryEntry.getLanguageCode(), lower, upper);
        for (DictionaryEntry entry : entries) {
            // The moved entry is recognised by its order value, so this relies on order values
            // being unique within the org and language.
            if (entry.getOrder() == currentPosition) {
                entry.setOrder(newPosition);
            } else {
                entry.setOrder(entry.getOrder() + diff);
            }
        }
        saveOrUpdateAll(entries);
    }

    public int getNextEntryOrderNumber(long orgId, String langCode) {
        final Query query = getSession().createQuery(HQL_GET_NEXT_ORDER_NUM_BY_ORG_ID_AND_LANGUAGE);
        query.setParameter("lang", langCode);
        query.setParameter("orgId", orgId);
        Integer result = (Integer)query.uniqueResult();
        // Null means the group is empty, so numbering starts at 0; otherwise the next slot is one
        // past the maximum.
        if (result == null) {
            return 0;
        } else {
            return result + 1;
        }
    }


    public List<DictionaryEntry> retrieveDictionaryEntriesByOrgIdAndLanguages(final long orgId, final List<String> langCodeList) {
        List<String> lowerCaseLangCodeList = new ArrayList<String>();
        // A null list, or a null code inside it, throws NullPointerException here before any query
        // runs.
        for (String languageCode : langCodeList) {
            lowerCaseLangCodeList.add(languageCode.toLowerCase());
        }
        Query query = getSession().createQuery(HQL_GET_DICTIONARY_ENTRY_BY_ORG_ID_AND_LANGUAGES);
        query.setParameterList("languageCodes", lowerCaseLangCodeList);
        query.setParameter("orgId", orgId);
        return HibernateCastUtil.list(query);
    }

    public List<DictionaryEntry> retrieveDictionaryEntriesByOrgId(final long orgId) {
        Query query = getSession().createQuery(HQL_GET_DICTIONARY_ENTRY_BY_ORG_ID);
        query.setParameter("orgId", orgId);
        return HibernateCastUtil.list(query);
    }

    public List<DictionaryEntry> retrieveCachedDictionaryEntriesByOrgIdAndLanguages(final long orgId, final List<String> langCodeList) {
        // Same lookup as retrieveDictionaryEntriesByOrgIdAndLanguages, but the result goes through
        // the query cache region named after DictionaryEntry. If loading the cached result throws
        // ObjectNotFoundException, that whole region is evicted and the uncached method is called
        // instead.
        try {
            List<String> lowerCaseLangCodeList = new ArrayList<String>();
            for (String languageCode : langCodeList) {
                lowerCaseLangCodeList.add(languageCode.toLowerCase());
            }
            final Query query = getSession().createQuery(HQL_GET_DICTIONARY_ENTRY_BY_ORG_ID_AND_LANGUAGES);
            query.setParameterList("languageCodes", lowerCaseLangCodeList);
            query.setParameter("orgId", orgId);
            query.setCacheable(true);
            query.setCacheRegion(DictionaryEntry.class.getCanonicalName());

            return HibernateCastUtil.list(query);
        } catch (ObjectNotFoundException ex) {
            {
                //clear cache
                getSession().getSessionFactory().getCache().evictQueryRegion(DictionaryEntry.class.getCanonicalName());

                //load data from DB
                return retrieveDictionaryEntriesByOrgIdAndLanguages(orgId, langCodeList);
            }
        }
    }
}
