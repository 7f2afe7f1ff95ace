/*
 * Person data access on Hibernate, for user search, export and lookup. The private builders
 * compose an HQL user-search string from a UsersFilter: search terms, property-value subqueries,
 * status and device filters, and a view-permission clause for the requesting person. They all
 * write named parameters into one shared map, which must be bound to the same query as the
 * returned string. findUsersForExport walks the exported users, computes per-user flags in memory
 * and, every 999 users, runs the batch loaders for supervisors, roles, stakeholder flag, devices
 * and custom fields. It then merges all results into each user's row map and the DTO. The
 * remaining methods are single-query lookups by id, custom attribute or custom value.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.attributes.Attribute;
import com.mitebex.apex.dao.PersonDAO;
import com.mitebex.apex.dao.hibernate.util.HibernateQueryUtil;
import com.mitebex.apex.dao.hibernate.util.PropertyValueDAOUtil;
import com.mitebex.apex.database.HibernateCastUtil;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.WebCredential;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.registry.CurrentLoggedInUser;
import com.quabelor.reb.client.user.UserAttribute;
import com.quabelor.reb.client.user.UsersExportDTO;
import com.quabelor.reb.client.user.UsersFilter;
import com.quabelor.reb.helper.AggregationUtil;
import com.quabelor.reb.services.properties.PropertyDAO;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;
import org.hibernate.transform.Transformers;

/**
 * Session access, person loading, the login-data transformer and the five-argument pivotEavRows
 * come from the supertype rather than being defined here.
 */
public class PersonDAOImpl extends RecipientSearchDAOImpl implements PersonDAO {

    /**
     * Used only to build property-value subqueries in buildPersonPropertyValueHql.
     */
    private PropertyDAO propertyDAO;

    //language=InjectedHSQL
    private String buildFindUsersHqlQuery(Person person, UsersFilter filter, Map<String, Object> queryParameterMap, boolean populateTzLang) {
        // The capacities are starting sizes only; both builders grow as clauses are appended.
        StringBuilder from = new StringBuilder(300);
        StringBuilder where = new StringBuilder(400);

        where.append("where pn.organization = :org ");

        // pn always names the person being returned; in the two supervisor branches ps is the
        // anchor person whose relation supplies the pn rows.
        from.append("from com.mitebex.apex.model.Person as ");
        // Lists people supervised by ps, where ps is matched against :personId, which is set below
        // from the requesting person.
        if (filter.getSupervisorId() != null) {
            from.append("ps inner join ps.personsSupervised as pn ");
            where.append(" and ps.id = :personId ");
            where.append(buildFindUsersSearchHql(filter, queryParameterMap));
        } else if (filter.isUserSupervisors()) {
            // Lists the supervisors of ps instead; like the branch above, it adds no
            // view-permission clause.
            from.append("ps inner join ps.supervisors as pn ");
            where.append(" and ps.id = :personId ");
            where.append(buildFindUsersSearchHql(filter, queryParameterMap));
        } else {
            // Only this branch restricts results through buildViewUserPermissionHqlQuery.
            from.append("pn ");
            where.append(buildFindUsersSearchHql(filter, queryParameterMap));
            where.append(buildViewUserPermissionHqlQuery(person, queryParameterMap));
        }

        // Set after the branches because every branch uses :org and the supervisor branches use
        // :personId; when the permission builder already put these keys, the same values are
        // written again.
        queryParameterMap.put("personId", person.getId());
        queryParameterMap.put("org", person.getOrganization());

        // Left joins keep persons with no current site or preferred timezone; the st alias must
        // exist because the SITE search term filters on st.name.
        from.append("left join pn.currentSite as st "
              + "left join st.timezone as stzone left join stzone.timeZone as sttz "
              + "left join pn.preferredTimezone as zone left join zone.timeZone as tz ");

        where.append(buildPersonPropertyValueHql(filter, queryParameterMap));

        // The language join is added only when the caller needs timezone and language data.
        if (populateTzLang) {
            from.append("left join pn.preferredLanguage as plang left join plang.language as lang ");
        }

        // Each enabled filter is AND-ed on, so combining flags narrows the result.
        if (filter.isInactiveUsers()) {
            where.append("and pn.status = 'INACTIVE' ");
        }
        if (filter.isUnsupervisedUsers()) {
            where.append("and pn.supervisors IS EMPTY ");
        }
        if (filter.isUsersWithoutDevices()) {
            where.append("and pn.ownedDevices IS EMPTY ");
        }
        if (filter.isUsersWithUntestedDevices()) {
            where.append("and exists (select 1 from com.mitebex.apex.model.Device as dvc where dvc.owner = pn.id and dvc.testStatus != 'TESTED') ");
        }
        if (filter.isUsersWithUntestedDefaultDevices()) {
            where.append("and exists (select 1 from com.mitebex.apex.model.Device as dvc where dvc.owner = pn.id and dvc.testStatus != 'TESTED' and dvc.emergencyDevice = 'Y') ");
        }
        // Matches a replacement only while it is active, with the start strictly before and the
        // end strictly after the database's current UTC time.
        if (filter.isUsersWithAssignedReplacements()) {
            where.append("and exists (select 1 from com.mitebex.apex.model.vacationReplacements.VacationReplacementImpl as rep where rep.vacationer = pn.id and rep.replacementPeriod.startDate < getutcdate() and rep.replacementPeriod.endDate > getutcdate()) ");
        }
        if (filter.isUsersWithInvalidDevices()) {
            where.append("and exists (select 1 from com.mitebex.apex.model.Device as dvc where dvc.owner = pn.id and dvc.testStatus = 'INVALID') ");
        }

        // The where text may reference aliases declared after it was written, because from and
        // where are joined only here; the result has no select clause.
        return from.append(where).toString();
    }

    /**
     * Parameters are numbered st1, st2, and so on in enum declaration order, one per non-empty
     * searchable term; for example, two set terms give clauses bound to st1 and st2.
     */
    private String buildFindUsersSearchHql(UsersFilter filter, Map<String, Object> queryParameterMap) {
        // WHERE CLAUSE BASED ON SEARCH TERMS
        Map<UserAttribute, String> searchTerms = filter.getUserSearchTerms();

        StringBuilder hql = new StringBuilder("");
        int termIndex = 1;

        for (UserAttribute suggestion : UserAttribute.values()) {
            // getUserSearchTerms must not return null; unsearchable attributes and null or empty
            // terms add nothing.
            if (suggestion.isSearchable() && (searchTerms.get(suggestion) != null) && (!searchTerms.get(suggestion).isEmpty())) {
                // Attributes without a case here add no clause even when searchable.
                switch (suggestion) {
                    case FIRST_NAME:
                        // The Java string yields ESCAPE '\' in HQL; together with
                        // escapeLikeExpressionQueryParameter, a typed % or _ in a name is matched
                        // literally.
                        hql.append(" and lower(pn.firstName) LIKE '%' || :st").append(termIndex).append(" || '%' ESCAPE '\\'");
                        queryParameterMap.put("st" + termIndex, escapeLikeExpressionQueryParameter(searchTerms.get(suggestion)));
                        termIndex++;
                        break;
                    case LAST_NAME:
                        hql.append(" and lower(pn.lastName) LIKE '%' || :st").append(termIndex).append(" || '%' ESCAPE '\\'");
                        queryParameterMap.put("st" + termIndex, escapeLikeExpressionQueryParameter(searchTerms.get(suggestion)));
                        termIndex++;
                        break;
                    case SITE:
                        // Site and username terms are only lowercased, with no escaping and no
                        // ESCAPE clause, so % and _ typed by the user act as wildcards.
                        hql.append(" and lower(st.name) LIKE '%' || :st").append(termIndex).append(" || '%' ");
                        queryParameterMap.put("st" + termIndex, searchTerms.get(suggestion).toLowerCase());
                        termIndex++;
                        break;
                    case USERNAME:
                        hql.append(" and lower(pn.targetName) LIKE '%' || :st").append(termIndex).append(" || '%' ");
                        queryParameterMap.put("st" + termIndex, searchTerms.get(suggestion).toLowerCase());
                        termIndex++;
                        break;
                }
            }
        }

        return hql.toString();
    }

    /**
     * Lowercases, then doubles backslashes before wildcard escaping, so that backslashes in the
     * input are taken literally under the backslash ESCAPE character.
     */
    private String escapeLikeExpressionQueryParameter(String param) {
        // A null term passes through as null.
        if (param == null) {
            return null;
        }

        param = param.toLowerCase().replace("\\", "\\\\");

        return HibernateQueryUtil.escapeDBWildcardCharacters(param);
    }

    /**
     * Returns text appended to the where clause; any parameters it needs are added to the same
     * map.
     */
    private String buildPersonPropertyValueHql(UsersFilter filter, Map<String, Object> queryParameterMap) {
        return PropertyValueDAOUtil.buildPropertyValueSubQueries(propertyDAO, filter.getProperties(), queryParameterMap);
    }

    /**
     * Produces " and ((supervisor) or (self) or (same organization ...))"; the organization branch
     * stays open so later conditions attach to it, and both open parentheses are closed at the
     * end.
     */
    private String buildViewUserPermissionHqlQuery(Person person, Map<String, Object> queryParameterMap) {
        StringBuilder hql = new StringBuilder("");

        //Requesting user is one of the target's supervisors...
        hql.append(" and ((:personId in elements(pn.supervisors)) ");

        //Or the target is the requesting user himself
        hql.append("      or  (pn.id = :personId) ");

        //Or you're in the person's Organization AND...
        hql.append("      or  (pn.organization = :org  ");
        // These puts make the clause usable even if the caller has not yet set :org and :personId.
        queryParameterMap.put("org", person.getOrganization());
        queryParameterMap.put("personId", person.getId());

        // Persons who are not super admins cannot see super admins; the ids are inlined as numeric
        // literals, which is possible because they are Longs.
        if (!person.isSuperAdmin()) {
            // Filter Super Admin
            Collection<Long> superAdminIds = findSuperAdminIds(person.getOrganization());
            // Skipped when the list is empty, since "not in ()" would not parse; for ids 5 and 9
            // the text is " and pn.id not in (5,9) ".
            if (!superAdminIds.isEmpty()) {
                hql.append(" and pn.id not in (");

                boolean first = true;
                for (Long id : superAdminIds) {
                    if (!first) {
                        hql.append(",");
                    }
                    hql.append(String.valueOf(id));
                    first = false;
                }

                hql.append(") ");
            }
        }

        // Company and super admins see everyone in the organization; anyone else sees only members
        // of the groups their own groups hold View Person or Edit Person grants on.
        if (!(person.isCompanyAdmin() || person.isSuperAdmin())) {
            Collection<AdministrativeGroup> targetAdminRoles = new ArrayList<>();

            //Powers coming from Administrative Group
            Query query = getSession().createQuery(
                    " select distinct pg.targetAdminGroup"
                            + " from com.mitebex.apex.model.Person person    "
                            + " left join person.administrativeGroups ag"
                            + " left join ag.permissionGrants pg "
                            + " where person = :targetUser and pg.permission.name in ( 'View Person','Edit Person')"
            ).setParameter("targetUser", person);
            targetAdminRoles.addAll(HibernateCastUtil.list(query));

            // Each group gets its own parameter, gr0, gr1, and so on; for group ids 7 and 12 the
            // subquery reads "ag.id in ( :gr0 ,  :gr1 )" with gr0=7 and gr1=12.
            if (targetAdminRoles.size() > 0) {
                int i = 0;
                hql.append(" and exists (select 1 from pn.administrativeGroups ag where ag.id in (");
                for (AdministrativeGroup group : targetAdminRoles) {
                    if (i > 0) {//Add commas...
                        hql.append(", ");
                    }
                    hql.append(" :gr").append(i).append(" ");
                    queryParameterMap.put("gr" + i, group.getId());
                    i++;
                }
                hql.append(")) ");
            } else {
                hql.append(" and 1 = 0 ");//No permitted groups, so no organization member matches
            }
        }

        // Closes the organization branch and the outer parenthesis opened by the supervisor test.
        hql.append(")) ");

        return hql.toString();
    }

    @Override
    public List<Object[]> getPerformanceReportNames(List<Long> personIds) {
        // Each row is an Object[] of id, firstName, lastName, lowerTargetName, current site name
        // and status, in that order.
        Query q = getSession().createQuery(
                "SELECT id, firstName, lastName, lowerTargetName, currentSite.name, status " +
                        "from PersonImpl where id in (:ids)"
        );
        q.setParameterList("ids", personIds);
        return HibernateCastUtil.list(q);
    }

    @Override
    public CurrentLoggedInUser getPersonLoginData(Long personId) {
        // Reads the recipients table directly, limited to person rows that are not deleted
        // (deleted_id = -1); org_uuid is cast to text for the transformer.
        final NativeQuery sqlQuery = getSession().createNativeQuery(
                "SELECT DISTINCT recipient_id AS userId, uuid, cast(org_uuid as text) "
                        + "FROM recipients "
                        + "WHERE recipient_id = :recipient_id AND recipient_cat='PERSON' AND deleted_id=-1");
        sqlQuery.setParameter("recipient_id", personId);
        sqlQuery.setResultTransformer(currentLoggedInUserTransformer);
        List<CurrentLoggedInUser> list = sqlQuery.list();
        // Exactly one row is required; zero or several rows raise InvalidParameterException that
        // reports the id and the row count.
        if (list.size() != 1) {
            throw new InvalidParameterException(String.format(
                    "User not found (recipient_id=%s, found_list_size=%s)", personId, list.size()));
        }
        return list.get(0);
    }

    /**
     * Finds persons holding a role in this organization whose organization function is named
     * SUPER; ids may repeat because there is no DISTINCT, which is harmless in the NOT IN list.
     */
    private Collection<Long> findSuperAdminIds(Organization organization) {
        //language=PostgreSQL
        String sql = "SELECT pf.person_id FROM persons_func pf " +
                "INNER JOIN role r on pf.func_id = r.role_id " +
                "INNER JOIN role_func rf ON r.role_id = rf.role_id " +
                "INNER JOIN org_func orgf ON rf.org_func_id = orgf.org_func_id " +
                "WHERE orgf.name = :roleName   AND r.org_id = :orgId ";
        NativeQuery sqlq = getSession().createNativeQuery(sql);
        sqlq.setParameter("roleName", "SUPER");
        sqlq.setParameter("orgId", organization.getId());

        Collection<Long> ids = new ArrayList<>();
        for (Object row : sqlq.list()) {
            // Goes through Number because the driver's numeric type for the column is not fixed to
            // Long.
            ids.add(((Number) row).longValue());
        }
        return ids;
    }

    /**
     * Mutates each row map of basicUsersData in place and also passes it to the DTO.
     */
    @Override
    public UsersExportDTO findUsersForExport(UsersExportDTO dto, List<Map<String, String>> basicUsersData, Person requestingUser, boolean isPhoneExtensionsEnabled) {
        //Build the list of IDs to feed to the processors
        List<Long> userIds = new ArrayList<>();
        for (Map<String, String> m : basicUsersData) {
            // Every row needs a parseable "personId"; a missing or non-numeric value throws
            // NumberFormatException.
            userIds.add(Long.valueOf(m.get("personId")));
        }

        // Capacity matches the batch size, so the IN lists sent by the loaders never exceed 999
        // ids.
        List<Long> idList = new ArrayList<>(999);
        List<Long> usersWithViewDevicePermissions = new ArrayList<>(999);

        //Declare locatable hash maps for the information
        Map<String, String> supervisorData = new HashMap<>();
        Map<String, String> roleData = new HashMap<>();
        Map<String, String> stakeholderData = new HashMap<>();
        Map<String, String> externallyOwnedStatusData = new HashMap<>();
        Map<String, String> passwordStatusData = new HashMap<>();
        Map<String, Map<String, String>> deviceData = new HashMap<>();
        Map<String, Map<String, String>> customFieldData = new HashMap<>();

        //Run the DB queries in batches of 999 users
        int count = 0;
        // Flags are computed per user as the loop runs, while the loaders run once per batch; for
        // 2500 users the batches hold 999, 999 and 502 ids.
        for (Long userId : userIds) {
            idList.add(userId);

            Person person = getPerson(userId);
            // Device rows are fetched only for users whose device details the requester may see.
            if (requestingUser.isAuthorizedToSeeDeviceDetailsOf(person)) {
                usersWithViewDevicePermissions.add(userId);
            }

            externallyOwnedStatusData.put(String.valueOf(userId), String.valueOf(person.isExternallyOwned()));

            WebCredential credential = person.getWebCredential();
            String passwordStatus;
            // No credential gives "Unset"; otherwise the expiry check chooses "Expired" or
            // "Current".
            if (credential != null) {
                if (person.hasCredentialExpired()) {
                    passwordStatus = "Expired";
                } else {
                    passwordStatus = "Current";
                }
            } else {
                passwordStatus = "Unset";
            }
            passwordStatusData.put(String.valueOf(userId), passwordStatus);

            count++;
            // The second test flushes the final partial batch when the user count is not a
            // multiple of 999.
            if (idList.size() == 999 || userIds.size() == count) {
                supervisorData.putAll(loadExportUserSupervisorData(idList));
                roleData.putAll(loadExportUserRoleData(idList));
                stakeholderData.putAll(loadExportUserStakeholderData(idList));
                // Skipped when no user in the batch allows device viewing, so the device query
                // never gets an empty id list.
                if (!usersWithViewDevicePermissions.isEmpty())
                    deviceData.putAll(loadExportUserDeviceData(usersWithViewDevicePermissions));
                customFieldData.putAll(loadExportUserCustomFieldsData(idList));
                // Both lists are cleared after each flush; the result maps keep accumulating
                // across batches, keyed by the id as a string.
                idList.clear();
                usersWithViewDevicePermissions.clear();
            }
        }


        //Put all the data in the DTO
        for (Map<String, String> m : basicUsersData){
            // Lookups use the same string key the loaders produced; users with no supervisors,
            // roles or groups get null values in these columns.
            String userId = m.get("personId");

            //Append the locatable data
            m.put("User Supervisor", supervisorData.get(userId));
            m.put("Role", roleData.get(userId));
            m.put("Stakeholder", stakeholderData.get(userId));
            m.put("Externally Owned Status", externallyOwnedStatusData.get(userId));
            m.put("Password Status", passwordStatusData.get(userId));

            // Device and custom-field maps are null for users with no such rows or without device
            // permission.
            dto.addUser(m, deviceData.get(userId), customFieldData.get(userId), isPhoneExtensionsEnabled);
        }

        return dto;
    }

    /**
     * Returns one row per non-deleted device, with the address formatted by device type; for
     * example, a VOICE device with dialing code 1, area 555, number 1234567 and extension 89
     * becomes "+1 555 1234567 ext: 89". A null extension drops the suffix because ' ext: ' || null
     * is null and COALESCE turns it into ''.
     */
    @Override
    public Map<String, Map<String, String>> loadExportUserDeviceData(List<Long> userIds) {
        //language=SQL
        String sql =
                "SELECT " +
                        "    dvc.person_id AS \"person_id\", " +
                        "    odn.name AS \"name\", " +
                        "    initcap(dvc.status) AS \"Status\", " +
                        "    initcap(dvc.test_status) AS \"Valid\", " +
                        "    CASE " +
                        "         WHEN dvc.dvc_type = 'EMAIL' OR dvc.dvc_type = 'TEXT_PAGER' THEN dvc.descrion " +
                        "         WHEN dvc.dvc_type = 'FAX' THEN (CASE WHEN fax_c.dialing_code is null THEN '' else '+' || fax_c.dialing_code || ' ' END) || fax.fax_num " +
                        "        WHEN dvc.dvc_type = 'NUMERIC_PAGER' AND numpage.pin IS NOT NULL THEN 'PIN ' || numpage.pin " +
                        "        WHEN dvc.dvc_type = 'NUMERIC_PAGER' AND numpage.pin IS NULL THEN " +
                        "             (CASE WHEN numpage_c.dialing_code is null THEN '' else '+' || numpage_c.dialing_code || ' ' END) || numpage.area_code || ' ' || numpage.phone_num " +
                        "        WHEN dvc.dvc_type = 'TEXT_PHONE' THEN (CASE WHEN txtph_c.dialing_code is null THEN '' else '+' || txtph_c.dialing_code || ' ' END) || txtph.pin " +
                        "        WHEN dvc.dvc_type = 'VOICE' THEN (CASE WHEN voc_c.dialing_code is null THEN '' else '+' || voc_c.dialing_code || ' ' END) || COALESCE(voc.area_code, '') || ' ' || voc.phone_num || COALESCE(' ext: ' || voc.extension, '') " +
                        "        WHEN dvc.dvc_type = 'VOICE_IVR' THEN (CASE WHEN voc_ivr_c.dialing_code is null THEN '' else '+' || voc_ivr_c.dialing_code || ' ' END) || COALESCE(voc_ivr.area_code, '') || ' ' || voc_ivr.phone_num || COALESCE(' ext: ' || voc_ivr.extension, '') " +
                        "        WHEN dvc.dvc_type = 'APPLE_PUSH' THEN 'Yes' " +
                        "        WHEN dvc.dvc_type = 'ANDROID_PUSH' THEN 'Yes' " +
                        "        WHEN dvc.dvc_type = 'BLACKBERRY_PUSH' THEN 'Yes' " +
                        "        ELSE dvc.descrion " +
                        "    END AS \"address\" " +
                        "FROM dvc " +
                        "INNER JOIN recipients r " +
                        "    ON dvc.dvc_id = r.recipient_id " +
                        "INNER JOIN org_dvc_names odn " +
                        "    ON r.org_dvc_name_id = odn.org_dvc_name_id " +
                        "LEFT OUTER JOIN voc_dvc_dtl voc " +
                        "    ON dvc.dvc_id = voc.dvc_id " +
                        "LEFT OUTER JOIN voice_ivr_dvc_dtl voc_ivr " +
                        "    ON dvc.dvc_id = voc_ivr.dvc_id " +
                        "LEFT OUTER JOIN fax_dvc_dtl fax " +
                        "    ON dvc.dvc_id = fax.dvc_id " +
                        "LEFT OUTER JOIN txt_phone_dvc_dtl txtph " +
                        "    ON dvc.dvc_id = txtph.dvc_id " +
                        "LEFT OUTER JOIN num_page_dvc_dtl numpage " +
                        "    ON dvc.dvc_id = numpage.dvc_id " +
                        "LEFT OUTER JOIN countries fax_c " +
                        "    ON fax.country_code = fax_c.country_code " +
                        "LEFT OUTER JOIN countries voc_c " +
                        "    ON voc.country_code = voc_c.country_code " +
                        "LEFT OUTER JOIN countries voc_ivr_c " +
                        "    ON voc_ivr.country_code = voc_ivr_c.country_code " +
                        "LEFT OUTER JOIN countries txtph_c " +
                        "    ON txtph.country_code = txtph_c.country_code " +
                        "LEFT OUTER JOIN countries numpage_c " +
                        "    ON numpage.country_code = numpage_c.country_code " +
                        "WHERE dvc.person_id IN (:userids) and r.deleted_id = -1 ";

        NativeQuery q = getSession().createNativeQuery(sql);
        q.setParameterList("userids", userIds);
        // The quoted column aliases keep their case, so the map keys match "Status" and "Valid"
        // exactly as passed to pivotEavRows.
        q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
        List<Map<Object, String>> results = HibernateCastUtil.list(q);

        // Groups the rows by person, keyed by device name with the address as value, with Status
        // and Valid passed as extra columns.
        return pivotEavRows(results, "person_id", "name", "address", Arrays.asList("Status", "Valid"));
    }

    @Override
    public Map<String, Map<String, String>> loadExportUserCustomFieldsData(List<Long> userIds) {

        // Gives one map per person from custom field name to value; people with no custom values
        // are absent.
        String hql = "select pn.id as person_id,"
                + " cf.name as name,"
                + " cvm.value as value"
                + " from com.mitebex.apex.model.Person as pn inner join pn.customValueMap cvm inner join cvm.customField cf"
                + " where pn.id in ( :userIds ) ";
        Query q = getSession().createQuery(hql);
        q.setParameterList("userIds", userIds);

        q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);

        List<Map<Object, String>> results = HibernateCastUtil.list(q);

        return AggregationUtil.pivotEavRows(results, "person_id", "name", "value");
    }

    @Override
    public Map<String, String> loadExportUserSupervisorData(List<Long> userIds) {
        // Sorted by supervisor target name, then aggregated per person into one "|"-separated
        // string.
        String hql = "select pn.id as person_id, ps.id as sup_id, ps.targetName as target_name from com.mitebex.apex.model.Person as ps"
                + " inner join ps.personsSupervised as pn where pn.id in (:userIds) order by ps.targetName ";
        Query q = getSession().createQuery(hql);
        q.setParameterList("userIds", userIds);
        q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
        List<Map<String, Object>> results = HibernateCastUtil.list(q);

        return AggregationUtil.stringAgg(results, "person_id", "target_name", "|");
    }

    private Map<String, String> loadExportUserRoleData(List<Long> userIds) {
        // Stakeholder groups are excluded case-insensitively because that membership is reported
        // separately in the Stakeholder column.
        String hql = "select pn.id as person_id, ag.name as role_name"
                + " from com.mitebex.apex.model.Person as pn"
                + " inner join pn.administrativeGroups as ag"
                + " where pn.id in (:userIds) and lower(ag.name) != lower('STAKEHOLDER') order by ag.name ";
        Query q = getSession().createQuery(hql);
        q.setParameterList("userIds", userIds);
        q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
        List<Map<String, Object>> results = HibernateCastUtil.list(q);

        return AggregationUtil.stringAgg(results, "person_id", "role_name", "|");
    }

    /**
     * All groups are queried so that any user with at least one group gets an entry; a user with
     * no groups gets none.
     */
    private Map<String, String> loadExportUserStakeholderData(List<Long> userIds) {
        String hql = "select pn.id as person_id, ag.name as role_name"
                + " from com.mitebex.apex.model.Person as pn"
                + " inner join pn.administrativeGroups as ag"
                + " where pn.id in (:userIds) order by ag.name ";
        Query q = getSession().createQuery(hql);
        q.setParameterList("userIds", userIds);
        q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
        List<Map<String, Object>> results = HibernateCastUtil.list(q);

        Map<String, String> stakeholderStatus = new HashMap<>();

        for (Map<String, Object> row : results) {
            Object object = row.get("person_id");
            if (object == null || object.toString().isEmpty()) {
                continue;
            }
            String id = object.toString();
            Object value = row.get("role_name");
            // A "true" from a stakeholder row overwrites an earlier "false", and putIfAbsent never
            // downgrades a "true"; for example, groups Admin then Stakeholder give false then
            // true.
            if (value != null && !value.toString().isEmpty() && (value.toString().equalsIgnoreCase("STAKEHOLDER"))) {
                stakeholderStatus.put(id, "true");
            } else {
                stakeholderStatus.putIfAbsent(id, "false");
            }
        }

        return stakeholderStatus;
    }

    @Override
    public Collection<Person> findPersonWithCustomAttribute(Attribute customAttribute) {
        // A TreeSet without a comparator needs Person elements that can be compared with each
        // other, and it keeps only one of any elements that compare as equal; a null attribute
        // yields an empty set.
        Collection<Person> result = new TreeSet<>();
        if (customAttribute != null) {
            String hql = "from com.mitebex.apex.model.PersonImpl as p where :attr in elements(p.customAttributes)";
            Collection<Person> persons = findByNamedParam(hql, "attr", customAttribute);
            result.addAll(persons);
        }
        return result;
    }

    @Override
    public Person findPersonWithCustomValueId(long customValueId) {
        // Only non-deleted persons match; no match returns null, and more than one makes
        // Hibernate's uniqueResult throw.
        return (Person) getSession().createQuery("select p from com.mitebex.apex.model.PersonImpl p  "
                + " join p.customValueMap cv where p.deletedId = -1  "
                + " and cv.id = :customValueId ")
                .setParameter("customValueId", customValueId)
                .uniqueResult();
    }

    @Override
    public Collection<Person> findPersonWithCustomAttributeId(String customAttributeId) {
        Collection<Person> result = new TreeSet<>();
        if (customAttributeId != null) {
            // If the lookup returns null, the null check in findPersonWithCustomAttribute still
            // yields an empty set.
            Attribute attr = getCustomDao().getCustomAttribute(customAttributeId);
            result = findPersonWithCustomAttribute(attr);
        }
        return result;
    }

}
