/*
 * Reads and changes alerts and alert generator rules through Hibernate, building on the query and
 * save helpers inherited from GenericDAOImpl. Each alert query and bulk update filters on the
 * alert's userId, taken from the Person passed in. Deleting an alert is soft: the deleted flag is
 * set ('Y'/'N' in HQL, setDeleted(true) on the entity) and the row is kept, while generator rules
 * are hard-deleted. The two count methods share one query builder that adds filters only for the
 * arguments that are present.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.AlertDAO;
import com.mitebex.apex.database.HibernateCastUtil;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.alert.Alert;
import com.mitebex.apex.model.alert.AlertGeneratorRule;
import com.mitebex.foundation.interpreter.invoqscript.processor.InterpreterTimerTask;
import com.mitebex.foundation.log.FormattedLogging;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hibernate.query.Query;

public class AlertDAOImpl
    extends GenericDAOImpl
    implements AlertDAO
{
    private static final FormattedLogging LOGGER = FormattedLogging.getLogger(InterpreterTimerTask.class);

    @Override
    public void deleteAlert(Long id,
                            Person owner)
    {

        // The lookup also matches on owner, so an alert belonging to another user is not found
        // here and is left untouched.
        Alert alert = find(id,
                           owner);

        // if the alert exists then set to deleted
        if (alert != null)
        {
            // The row stays and only its flag changes; retrieveActiveAlerts and
            // countNonDeletedAlerts filter on that flag.
            alert.setDeleted(true);
            saveOrUpdate(alert);
        }
    }

    @Override
    public Alert find(	final Long id,
    					final Person person )
    {
    	// Id and owner are checked in the same query; person must not be null, since its id is
    	// read directly.
    	return (Alert) findFirstBy( 
    			"from Alert where id = :id and userId = :user", 
    			"id", 
    			id,
    			"user", 
    			person.getId() );
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<Alert> find(final Person person )
    {
        // Only the user is filtered, so deleted, not yet active and expired alerts are returned
        // too.
        final String hql = "from Alert where userId = :personId";

        return findByNamedParam( hql, 
        						 "personId", 
        						 person.getId());
    }

    @Override
    public void postponeAlert( Long id,
                               Person owner,
                               int daysToPostpone )
    {
        Alert alert = find(id,
                           owner);

        // A missing alert and an alert without an expiration date both fall to the exception
        // below, since the clamp needs an expiration date.
        if (alert != null && alert.getExpirationDate() != null)
        {
            // The cast to long makes the whole product long arithmetic: 30 days is 2,592,000,000
            // ms, which would overflow int. For 3 days, diff is 259,200,000 ms.
            long diff = (long)daysToPostpone * 24L * 60L * 60L * 1000L;
            // The new activation date counts from now, not from the old activation date, so
            // postponing twice by one day still lands one day ahead.
            alert.setActivationDate(new Date(System.currentTimeMillis() + diff));

            // Do not allow postponing past the expiration date
            if (alert.getActivationDate().after(alert.getExpirationDate()))
            {
                LOGGER.warn("Postponing until expiration date an alert with id = {0} for user with id = {1}",
                            id,
                            owner.getId());
                // Clamps the activation date to the expiration date, so the alert stays hidden until it expires.
                alert.setActivationDate(alert.getExpirationDate());
            }

            saveOrUpdate(alert);
        }
        else
        {
            throw new RuntimeException("Trying to postpone an alert that doesn't exist or doesn't belong to user.  ID = " + id +
                                       ", logged in user = " + owner);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<Alert> retrieveActiveAlerts(Person person)
    {

        // Both comparisons are strict and use the same instant; an alert with a null activation or
        // expiration date never matches, because SQL comparisons with null are not true.
        final String hql = "from Alert where userId = :userId and deleted = 'N' and "
                + "activationDate < :now and expirationDate > :now";

        Query query = getSession().createQuery(hql)
                                  .setParameter("userId",
                                                person.getId())
                                  .setParameter("now",
                                                new Timestamp(System.currentTimeMillis()));

        return HibernateCastUtil.list(query);
    }

    @Override
    public void deleteExpiredAlerts(Person person)
    {

        // A bulk HQL update runs directly in the database and returns the affected row count;
        // Alert instances already loaded in the session are not refreshed by it.
        final String hql = "update Alert set deleted = 'Y' where userId = :userId and expirationDate < :now";

        int result = getSession().createQuery(hql)
                                 .setParameter("userId",
                                               person.getId())
                                 .setParameter("now",
                                               new Timestamp(System.currentTimeMillis()))
                                 .executeUpdate();

        LOGGER.trace("Status of deleteExpiredAlerts update: " + result);
    }

    /**
     * @see com.mitebex.apex.dao.AlertDAO#deleteRules()
     */
    @Override
    public int deleteRules()
    {
        // Removes every rule, not just one user's, and returns how many rows were deleted.
        return getSession().createQuery("delete from AlertGeneratorRule")
        							     .executeUpdate();
    }

    /**
     * @see com.mitebex.apex.dao.AlertDAO#retrieveRules()
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<AlertGeneratorRule> retrieveRules()
    {
        return (List<AlertGeneratorRule>)find("from AlertGeneratorRule");
    }

    /**
     * @see com.mitebex.apex.dao.AlertDAO#save(java.util.List)
     */
    @Override
    public void save(List<Alert> alerts)
    {
        this.saveOrUpdateAll(alerts);
    }

    /**
     * @see com.mitebex.apex.dao.AlertDAO#saveRules(java.util.List)
     */
    @Override
    public void saveRules(List<AlertGeneratorRule> rules)
    {
        this.saveOrUpdateAll(rules);
    }

    @Override
    public void deleteInvalidLicenseAlerts(Person person, String generatorBeanName, String instanceKey)
    {
        // Marks as deleted this user's alerts from the given generator whose instanceKey differs
        // from the one passed, so only the current key's alerts remain; rows with a null
        // instanceKey do not satisfy != and are left as they are.
        String hql =
                "update Alert set deleted = 'Y' where userId = :userId and generatorBeanName = :beanName and instanceKey != :instanceKey";

        int result = getSession().createQuery(hql).setParameter("userId",
                                                      person.getId()).setParameter("beanName",
                                                                                   generatorBeanName).setParameter("instanceKey",
                                                                                                                   instanceKey).executeUpdate();

        LOGGER.trace("Status of deleteInvalidLicenseAlerts update: " + result);
    }

    @Override
    public long countAlerts(Person person,
                            String generatorBeanName,
                            Long roleId,
                            String licenseHash)
    {
        // Deleted alerts are counted as well; countNonDeletedAlerts differs only in the activeOnly
        // flag.
        return runCountQuery(person, generatorBeanName, roleId, licenseHash, false);
    }

    @Override
    public long countNonDeletedAlerts(Person person,
                                      String generatorBeanName,
                                      Long roleId,
                                      String licenseHash)
    {
        return runCountQuery(person, generatorBeanName, roleId, licenseHash, true);
    }

    /**
     * Builds the count HQL from fixed user and generator filters plus optional ones, binds the
     * collected named parameters, and returns the single count, or 0 when no row comes back.
     */
    private long runCountQuery(	final Person person,
    							final String generatorBeanName,
    							final Long roleId,
    							final String licenseHash,
    							final boolean activeOnly)
    {
        // start constructing the HQL query
        StringBuilder hql = new StringBuilder(
                "select count(id) from Alert where userId = :userId and generatorBeanName = :generatorBeanName");

        // keep track of query parameters
        Map<String, Object> params = new HashMap<String, Object>();

        // add parameters for user id and generator bean name
        params.put("userId", person.getId());
        params.put("generatorBeanName", generatorBeanName);

        // only count active alerts
        if (activeOnly)
        {
            hql.append(" and deleted = 'N'");
        }

        // compile a list of acceptable instance keys
        List<String> instanceKeys = new ArrayList<String>();
        // Role id and license hash are both matched against instanceKey: with roleId 7 and
        // licenseHash "abc" the filter becomes instanceKey in ('7', 'abc').
        if (roleId != null)
        {
            instanceKeys.add(roleId.toString());
        }
        if (licenseHash != null)
        {
            instanceKeys.add(licenseHash);
        }

        // only add this to the query if we have instance keys to search for
        if (!instanceKeys.isEmpty())
        {
            // When both are null no instanceKey filter is added, so every alert of the user from
            // that generator is counted.
            hql.append(" and instanceKey in (:instanceKeys)");
            params.put("instanceKeys",
                       instanceKeys);
        }

        // create the query
        Query q = getSession().createQuery(hql.toString());
        // set the parameters
        @SuppressWarnings("unchecked")
        Iterator<Map.Entry<String, Object>> paramItr = params.entrySet().iterator();
        while (paramItr.hasNext())
        {
            Map.Entry<String, Object> param = paramItr.next();

            // check if this is a part of a collection
            if (param.getValue() instanceof List)
            {
                // List values must go through setParameterList so Hibernate expands them into the
                // IN clause; the map's iteration order does not matter because parameters are
                // bound by name.
                q.setParameterList(param.getKey(),
                                   (List<?>)param.getValue());
            }
            else
            {
                // query normally
                q.setParameter(param.getKey(),
                               param.getValue());
            }
        }

        // we want only one row as we only care about the count, which will be in the first row
        q.setFetchSize(1).setMaxResults(1);

        // run the query and fetch the first result
        List<Long> results = HibernateCastUtil.list(q);
        return results != null && !results.isEmpty() ? results.get(0) : 0L;
    }
}
