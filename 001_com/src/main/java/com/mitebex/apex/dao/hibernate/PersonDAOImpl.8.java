/*
 * Reads person-related data from the database through the session that getSession() supplies from
 * RecipientSearchDAOImpl, mostly with native SQL plus two HQL queries on vacation replacement
 * entities. Each public method builds its query, binds named parameters, runs it once
 * (isPersonAbsent may run two) and turns the rows into a map, list, count or boolean. The methods
 * keep no state of their own between calls. A private inner class holds one page of person
 * results, creating its list lazily and clamping negative next numbers to zero.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.PersonDAO;
import com.mitebex.apex.dao.PersonsPage;
import com.mitebex.apex.dao.hibernate.util.HibernateQueryUtil;
import com.mitebex.apex.database.HibernateCastUtil;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.vacationReplacements.CoverageVacationReplacement;
import com.mitebex.apex.model.vacationReplacements.GlobalVacationReplacement;
import com.quabelor.reb.client.common.Id;
import com.quabelor.reb.client.group.GroupSummary;
import com.quabelor.reb.client.panel.FillCountRecipient;
import com.quabelor.reb.client.user.PersonPermissionDetailsDTO;
import java.math.BigInteger;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;
import org.hibernate.transform.Transformers;
import org.hibernate.type.StandardBasicTypes;

public class PersonDAOImpl extends RecipientSearchDAOImpl implements PersonDAO {

    @Override
    @SuppressWarnings("unchecked")
    public Map<Long, Map<String, List<String>>> getSubscriptionNamesByOwnerIds(Collection<Long> personIds) {
        // Stays empty, and no query runs, when personIds is null or empty.
        Map<Long, Map<String, List<String>>> subscriptionNamesByOwnerIds = new HashMap<>();
        if (personIds != null && !personIds.isEmpty()) {
            HibernateQueryUtil queryUtil = new HibernateQueryUtil();
            // The placeholder sits right after the deleted_id filter so the fragment from
            // buildInClause, joined with "and", narrows the same where clause; it is removed by
            // the replace call below before the SQL reaches the session.
            String queryString = "select pr.person_id, concat(concat(pr.first_name, ' '), pr.last_name) as person_name, sb.name" +
                    " from subs sb" +
                    " join persons pr on sb.owner_id = pr.person_id" +
                    " where sb.deleted_id = -1$PLACE_HOLDER_IN_PERSON_IDS$" +
                    " order by lower(pr.first_name), lower(pr.last_name), lower(sb.name)";
            queryString = queryString.replace("$PLACE_HOLDER_IN_PERSON_IDS$",
                    queryUtil.buildInClause("and", "sb.owner_id", "personIds", personIds));
            NativeQuery query = getSession().createNativeQuery(queryString);
            // Must use the same "personIds" name given to buildInClause so the generated
            // placeholders find their bound values.
            queryUtil.setInClauseParameters(query, "personIds", personIds);
            // Each row is person_id, first and last name joined by a space, and subscription name,
            // in that column order.
            List<Object[]> queryResults = HibernateCastUtil.list(query);
            for (Object[] row : queryResults) {
                Long personId = ((Number) row[0]).longValue();
                String personName = (String) row[1];
                String subscriptionName = (String) row[2];

                // Groups rows by owner id, then by owner name; for example rows (7, "Ann Lee",
                // "A") and (7, "Ann Lee", "B") give {7: {"Ann Lee": [A, B]}}. The lookup by name
                // relies on every row of one id carrying the name stored when that id was first
                // seen. Because of the ORDER BY, each list comes out sorted by lower-cased name.
                if (subscriptionNamesByOwnerIds.containsKey(personId)) {
                    Map<String, List<String>> subscriptionOwnerNames = subscriptionNamesByOwnerIds.get(personId);
                    subscriptionOwnerNames.get(personName).add(subscriptionName);
                } else {
                    List<String> subscriptionNames = new ArrayList<>();
                    Map<String, List<String>> subscriptionOwnerNames = new HashMap<>();
                    subscriptionNames.add(subscriptionName);
                    subscriptionOwnerNames.put(personName, subscriptionNames);
                    subscriptionNamesByOwnerIds.put(personId, subscriptionOwnerNames);
                }
            }
        }
        return subscriptionNamesByOwnerIds;
    }


    @Override
    public boolean isSupervisor(long supervisorId, long personId) {
        // A person is never reported as their own supervisor, and no query runs in that case.
        if(supervisorId == personId) {
            return false;
        }

        String sql = "select count(1) from person_sups where person_id = :personId and sup_id = :supervisorId";

        NativeQuery query = getSession().createNativeQuery(sql);
        query.setParameter("personId", personId);
        query.setParameter("supervisorId", supervisorId);
        // The native count is cast to BigInteger here, and any positive count means a person_sups
        // row links the two ids.
        BigInteger count = (BigInteger) query.uniqueResult();

        return count.intValue() > 0;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<String> getUndeletableSubscriptionNamesByOwnerId(Long personId) {
        // Lists names of subscriptions the person owns that have a recipient which is neither the
        // person nor a dvc row whose person_id is the person. GROUP BY returns each name once,
        // even when several subscriptions or recipients share it.
        Query query = getSession().createNativeQuery(
                "select sb.name from subs sb join sub_recipients sr on sr.sub_id = sb.sub_id " +
                    "join recipients r on r.recipient_id = sr.recipient_id " +
                    "left outer join dvc d on sr.recipient_id = d.dvc_id " +
                    "where sb.owner_id = :personId and r.recipient_id != :personId and " +
                    "(d.person_id is null or d.person_id != :personId) " +
                    "and sb.deleted_id = -1 group by sb.name having count(*) >= 1"
        );

        query.setParameter("personId", personId);
        return HibernateCastUtil.list(query);
    }

    @Override
    public boolean isLastSupervisor(Person person) {
        // Counts groups with deleted_id -1 that the person supervises and that have no other
        // supervisor whose recipient row has deleted_id -1. For example, group 5 supervised by
        // persons 1 and 2, where person 2's deleted_id is not -1, still counts for person 1.
        final String sql = "select count(s.grp_id) as count \n"
                + "from grp_sups s\n"
                + "      inner join recipients g on g.recipient_id = s.grp_id and g.deleted_id = -1 \n"
                + "where s.person_id = :id \n"
                + "  and not exists ( \n"
                + "    select * \n"
                + "    from grp_sups other_sup\n"
                + "      inner join recipients r on r.recipient_id = other_sup.person_id and r.deleted_id = -1 \n"
                + "    where other_sup.grp_id = s.grp_id and other_sup.person_id != s.person_id \n"
                + ")";
        NativeQuery query = getSession().createNativeQuery(sql);
        query.setParameter("id", person.getId());
        // Declaring the alias as LONG makes Hibernate return a Long, so the cast below does not
        // depend on the type the driver uses for count.
        query.addScalar("count", StandardBasicTypes.LONG);
        final Long count = (Long) query.uniqueResult();
        return count > 0;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<String> getGroupNamesWhereOnlySupervisorIs(Person person) {
        // Picks groups where the person is among the supervisors, then keeps a target_name only
        // when its grp_sups rows number exactly one; the HAVING counts per name, adding up every
        // group that shares that name.
        String sql = "SELECT gr.target_name\n"
                        + " FROM grp_sups s\n"
                        + " JOIN recipients gr ON s.grp_id = gr.recipient_id\n"
                        + " WHERE EXISTS (SELECT 1 FROM grp_sups igs WHERE s.grp_id = igs.grp_id AND igs.person_id = :id)\n"
                        + " AND gr.deleted_id = -1\n"
                        + " GROUP BY gr.target_name\n"
                        + " HAVING count(s.grp_id) = 1";
        NativeQuery query = getSession().createNativeQuery(sql);
        query.setParameter("id", person.getId());
        return  HibernateCastUtil.list(query);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<FillCountRecipient> getRecipientsForFillCount(List<Long> recipientIds) {
        // An empty id list returns at once, so no empty IN list is sent to the database.
        if (recipientIds == null || recipientIds.isEmpty()) {
            return new ArrayList<>();
        }

        NativeQuery query = getSession()
                .createNativeQuery("select rp.recipient_id as recipientId, rp.target_name as targetName, rp.recipient_cat as recipientCategory "
                        + "from recipients rp where recipient_id in (:recipientIds)");
        // Tells Hibernate this native query reads the RECIPIENTS space, so auto-flush before it
        // only covers pending changes mapped to that space.
        query.addSynchronizedQuerySpace("RECIPIENTS");
        // The aliases must match FillCountRecipient property names for aliasToBean to set them;
        // recipientCategory has no type given, so Hibernate infers it from the column.
        query.addScalar("recipientId", StandardBasicTypes.LONG);
        query.addScalar("targetName", StandardBasicTypes.STRING);
        query.addScalar("recipientCategory");

        query.setParameterList("recipientIds", recipientIds);

        query.setResultTransformer(Transformers.aliasToBean(FillCountRecipient.class));
        return HibernateCastUtil.list(query);
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<GroupSummary> getGroupMembershipDetails(Person person) {
        // Rows come from tm_mbrships entries for the person directly or for dvc ids whose
        // person_id is the person. The r.deleted_id check applies only to the first branch of the
        // OR. target_name_lower is selected so the DISTINCT query can be ordered by it.
        String sql = "SELECT DISTINCT(r.recipient_id), r.target_name, grp.descrion, r.target_name_lower\n"
                +"FROM tm_mbrships mbr LEFT JOIN tm ON (mbr.tm_id = tm.tm_id)\n"
                +"LEFT JOIN grp ON (tm.grp_id = grp.grp_id)\n"
                +"LEFT JOIN recipients r ON (grp.grp_id = r.recipient_id)\n"
                +"LEFT JOIN dvc d ON (d.person_id = r.recipient_id)\n"
                +"WHERE (mbr.recipient_id = :id AND r.deleted_id = -1) OR \n"
                +"mbr.recipient_id IN (SELECT dvc_id FROM dvc d WHERE d.person_id = :id AND d.deleted_id = -1)"
                +"ORDER BY r.target_name_lower ASC";
        NativeQuery query = getSession().createNativeQuery(sql)
                .setParameter("id", person.getId());

        List<?> queryResults = query.list();
        ArrayList<GroupSummary> retval = new ArrayList<GroupSummary>();
        for (Object o : queryResults) {
            Object[] a = (Object[]) o;
            // A null description becomes an empty string; id and name are turned into strings with
            // toString.
            String groupDescription = "";
            if (a[2] != null) {
                groupDescription = a[2].toString();
            }
            retval.add(new GroupSummary(new Id(a[0].toString()), a[1].toString(),
                    groupDescription));
        }
        return retval;
    }

    @Override
    public int getGroupMembershipCount(Person person) {
        // Uses the same joins and filters as getGroupMembershipDetails, so it counts the distinct
        // recipient ids that method would list. Casting to Number accepts whatever numeric type
        // the driver returns.
        String sql = "SELECT COUNT(DISTINCT(r.recipient_id))\n"
            +"FROM tm_mbrships mbr LEFT JOIN tm ON (mbr.tm_id = tm.tm_id)\n"
            +"LEFT JOIN grp ON (tm.grp_id = grp.grp_id)\n"
            +"LEFT JOIN recipients r ON (grp.grp_id = r.recipient_id)\n"
            +"LEFT JOIN dvc d ON (d.person_id = r.recipient_id)\n"
            +"WHERE (mbr.recipient_id = :id AND r.deleted_id = -1) OR \n"
            +"mbr.recipient_id IN (SELECT dvc_id FROM dvc d WHERE d.person_id = :id AND d.deleted_id = -1)";
        NativeQuery query = getSession().createNativeQuery(sql)
                .setParameter("id", person.getId());
        return ((Number) query.uniqueResult()).intValue();
    }

    @Override
    public boolean isPersonRegisteredForTrial(Person person) {
        // True when the person has at least one registration_trial row in stage ACCOUNT_CREATED.
        String sql = "SELECT count(p) FROM persons p \n"
                + " INNER JOIN registration_trial rt ON p.person_id = rt.person_id \n"
                + " WHERE p.person_id = :personId and rt.stage = 'ACCOUNT_CREATED' \n";
        NativeQuery query = getSession().createNativeQuery(sql)
                .setParameter("personId", person.getId());
        int count = ((Number) query.uniqueResult()).intValue();
        return count >= 1;
    }

    @Override
    public Map<Long, PersonPermissionDetailsDTO> fetchPersonListPermissionDetails(Person person, List<Long> personIds) {
        // Builds one query that returns a row for every requested id, each with three exists flags
        // checked against the acting person.
        StringBuilder sql = new StringBuilder(2200);
        sql.append("select pid, ")
//                view or edit people
                .append(" exists(select 1 from persons_func spf")
                .append("    inner join role_perm_grants spfg on spfg.src_role_id = spf.func_id and spfg.role_perm_id in (2,4)")
                .append("    inner join persons_func pf on spfg.target_role_id = pf.func_id and pf.person_id = pid")
                .append("    where spf.person_id = :personId) as ve_perm, ")
//                delete people
                .append(" exists(select 1 from persons_func spf")
                .append("    inner join role_perm_grants spfg on spfg.src_role_id = spf.func_id and spfg.role_perm_id = 3")
                .append("    inner join persons_func pf on spfg.target_role_id = pf.func_id and pf.person_id = pid")
                .append("    where spf.person_id = :personId) as del_perm, ")
//                has supervision
                .append(" exists(select 1 from person_sups sup where sup.person_id = pid and sup.sup_id = :personId) as sup")
                .append(" from (values ");
        // Adds one named placeholder per id; for [10, 20] the tail reads "(values (:p0),(:p1)) as
        // pids(pid)", and the loop below binds p0 and p1 in the same order.
        for (int i = 0; i < personIds.size(); i++) {
            sql.append("(:p").append(i).append(")");
            if (i < personIds.size() - 1) {
                sql.append(",");
            }
        }
        sql.append(") as pids(pid)");

        NativeQuery query = getSession().createNativeQuery(sql.toString());
        query.setParameter("personId", person.getId());
        for (int i = 0; i < personIds.size(); i++) {
            query.setParameter("p" + i, personIds.get(i));
        }

        Map<Long, PersonPermissionDetailsDTO> result = new HashMap<>();
        // Row columns are pid, ve_perm, del_perm and sup. Results are keyed by pid, so an id given
        // twice produces one entry.
        List<Object[]> rows = HibernateCastUtil.list(query);
        for (Object[] row : rows) {
            PersonPermissionDetailsDTO dto = new PersonPermissionDetailsDTO();
            dto.setHasViewOrEditPermission((Boolean) row[1]);
            dto.setHasDeletePermission((Boolean) row[2]);
            dto.setSupervisor((Boolean) row[3]);
            result.put(((BigInteger) row[0]).longValue(), dto);
        }

        return result;
    }

    @Override
    public String getPersonPreferrendLanguageName(long personId) {
        // Inner joins mean a person without a matching org language or language row gives no
        // result, and uniqueResult then returns null.
        String sql = "SELECT l.name " +
                "FROM PERSONS p " +
                "INNER JOIN org_languages ol on p.org_language_id = ol.org_language_id " +
                "INNER JOIN languages l on ol.language_id = l.language_id " +
                "WHERE p.person_id = :personId";

        Query query = getSession().createNativeQuery(sql).setParameter("personId", personId);

        return (String) query.uniqueResult();
    }

      @Override
    public boolean isPersonAbsent(Long personId, Instant when, Long groupId) {
        // Global replacements are checked first and return true on the first active one. The
        // coverage query runs only when groupId is given. Both queries keep only entries whose
        // replacement is null, and activity is tested at the converted Date.
        Date checkDateTime = Date.from(when);
        final Query query = getSession().createQuery(
                "from com.mitebex.apex.model.vacationReplacements.GlobalVacationReplacementImpl "
                    + "WHERE replacement IS NULL AND vacationer.id = :personId")
            .setParameter("personId", personId);
        List<GlobalVacationReplacement> globalVacationReplacements = HibernateCastUtil.list(query);
        for (GlobalVacationReplacement vacation : globalVacationReplacements) {
            if (vacation.isActive(checkDateTime)) {
                return true;
            }
        }
        if (groupId != null) {
            final Query query1 = getSession().createQuery(
                    "from com.mitebex.apex.model.vacationReplacements.CoverageVacationReplacementImpl "
                        + "WHERE replacement IS NULL AND vacationer.id = :personId AND coverage.id = :groupId")
                .setParameter("personId", personId).setParameter("groupId", groupId);
            List<CoverageVacationReplacement> coverageVacationReplacements = HibernateCastUtil
                .list(query1);
            for (CoverageVacationReplacement vacation : coverageVacationReplacements) {
                if (vacation.isActive(checkDateTime)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Holds one page of person search results. It is an inner class, so each instance is tied to
     * the enclosing DAO object.
     */
    private class PersonsPageImpl implements PersonsPage {
        private List<Person> persons;
        private int numberOfPages;
        private int total;
        private int nextRecordNumber;
        private long totalBypassPermissionCheck;

        @Override
        public List<Person> getPersons() {
            // Creates the list on first access so getPersons and addPersons never return or add to
            // null. After setPersons(null), a fresh empty list is made on the next call.
            if (persons == null) {
                persons = new ArrayList<>();
            }
            return persons;
        }

        @Override
        public void setPersons(List<Person> persons) {
            this.persons = persons;
        }

        public void addPersons(Collection<Person> persons) {
            getPersons().addAll(persons);
        }

        @Override
        public int getNumberOfPages() {
            return numberOfPages;
        }

        @Override
        public void setNumberOfPages(int numberOfPages) {
            this.numberOfPages = numberOfPages;
        }

        @Override
        public int getTotal() {
            return total;
        }

        @Override
        public void setTotal(int total) {
            this.total = total;
        }

        public int getNextPageNumber() {
            // Clamps any negative stored value to 0 on read as well as on write.
            if (nextRecordNumber < 0) {
                return 0;
            } else {
                return nextRecordNumber;
            }
        }

        public void setNextPageNumber(int nextRecordNumber) {
            // Negative input is stored as 0; for example setNextPageNumber(-5) stores 0, while 3
            // stays 3.
            if (nextRecordNumber > -1) {
                this.nextRecordNumber = nextRecordNumber;
            } else {
                this.nextRecordNumber = 0;
            }
        }

        @Override
        public long getTotalBypassPermissionCheck() {
            return totalBypassPermissionCheck;
        }

        @Override
        public void setTotalBypassPermissionCheck(long totalBypassPermissionCheck) {
            this.totalBypassPermissionCheck = totalBypassPermissionCheck;
        }
    }
}
