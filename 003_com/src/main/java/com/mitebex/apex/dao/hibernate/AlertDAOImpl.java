/*
 * Stores per-user alerts and the alert generator rules, through HibernateTemplate for
 * single-entity work and HQL bulk statements for mass updates. Alerts are never removed from the
 * table here: deletion sets the deleted flag to 'Y', and active queries filter on 'N'. Rules, by
 * contrast, are hard-deleted in bulk. Alert lookups are always scoped to the person's id, so an
 * alert id owned by another user behaves as missing. The two count methods share one helper that
 * builds its HQL and parameter map according to which optional filters are given.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.AlertDAO;
import com.mitebex.apex.licensing.LicenseIdentificationChecksum;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.alert.Alert;
import com.mitebex.apex.model.alert.AlertGeneratorRule;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * @see AlertDAO
 */
public class AlertDAOImpl extends HibernateDaoSupport implements AlertDAO {
    private static final Logger LOGGER = LoggerFactory.getLogger( AlertDAOImpl.class );
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void updateGeneratorLicenses(LicenseIdentificationChecksum checksum, String encodedDate) {
        // The bulk update rewrites licenseHash to the checksum's encoded message followed by
        // encodedDate, but only on rules that already have a hash. Rules with a null hash are left
        // alone.
        int result = getSession().createQuery("update AlertGeneratorRule set licenseHash = :licenseHash " +
                "where licenseHash is not null")
                .setParameter("licenseHash", checksum.getEncodedMessage() + encodedDate)
                .executeUpdate();
        // The logged value is the row count returned by executeUpdate.
        LOGGER.trace( "Status of updateGeneratorLicenses update: " + result );
    }

    @Override
    public void deleteAlert( Long id, Person owner ) {
        // Going through the owner-scoped find means an id belonging to another user is silently
        // ignored rather than deleted.
        Alert alert = find( id, owner );
        if ( alert != null ) {
            alert.setDeleted( true );
            getHibernateTemplate().save( alert );
        }
    }

    @Override
    public Alert find( Long id, Person person ) {
        // Both the alert id and the owner's id must match, so this doubles as an ownership check.
        String hql = "from Alert where id = ? and userId = ?";
        List<Alert> list = (List<Alert>) getHibernateTemplate().find( hql, new Object[]{ id, person.getId() } );
        return list.size() > 0 ? list.get( 0 ) : null;
    }

    @Override
    public List<Alert> find( Person person ) {
        String hql = "from Alert where userId = ?";
        return (List) getHibernateTemplate().find( hql, person.getId() );
    }

    @Override
    public void postponeAlert( Long id, Person owner, int daysToPostpone ) {
        Alert alert = find( id, owner );
        if ( alert != null && alert.getExpirationDate() != null ) {
            // The 24l and later literals make the product a long, so it does not overflow int; 2
            // days gives 2 * 24 * 60 * 60 * 1000 = 172,800,000 ms.
            long diff = daysToPostpone * 24l * 60l * 60l * 1000l;
            alert.setActivationDate( new Date( System.currentTimeMillis() + diff ) );

            // Activation is capped at the expiration date; postponing 10 days an alert that
            // expires in 3 makes it activate at expiry.
            if ( alert.getActivationDate().after( alert.getExpirationDate() ) ) {
                LOGGER.warn( "Postponing until expiration date an alert with id = {} for user with id = {}", id, owner.getId() );
                alert.setActivationDate( alert.getExpirationDate() );
            }
            getHibernateTemplate().save( alert );
        } else {
            throw new RuntimeException( "Trying to postpone an alert that doesn't exist or doesn't belong to user.  ID = " + id + ", logged in user = " + owner );
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Alert> retrieveActiveAlerts(Person person) {
        // Both date comparisons are strict, and rows with null activation or expiration dates
        // cannot satisfy them in SQL.
        String hql = "from Alert where userId = :userId and deleted = 'N' and activationDate < :now and expirationDate > :now";
        return (List<Alert>) this.getSession().createQuery( hql )
                .setParameter( "userId", person.getId() )
                .setParameter( "now", Calendar.getInstance( java.util.TimeZone.getTimeZone( "GMT" ) ).getTime() )
                .list();
    }

    @Override
    public void deleteExpiredAlerts( Person person ) {
        // Flags every one of the user's alerts that has passed its expiration date, including ones
        // already flagged.
        String hql = "update Alert set deleted = 'Y' where userId = :userId and expirationDate < :now";
        int result = getSession().createQuery( hql ).setParameter( "userId", person.getId() ).setParameter( "now", new java.sql.Timestamp( System.currentTimeMillis() ) ).executeUpdate();
	    LOGGER.trace( "Status of deleteExpiredAlerts update: " + result );
    }

	@Override
	public int deleteRules() {
		// Hard bulk delete of all rules; the return value is the number of rows removed.
		return getSession().createQuery("delete from AlertGeneratorRule").executeUpdate();
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public List<AlertGeneratorRule> retrieveRules() {
		List<AlertGeneratorRule> rules = (List) getHibernateTemplate().find( "from AlertGeneratorRule" );
        return rules;
	}

	@Override
	public void save( List<Alert> alerts ) {
		// saveOrUpdate inserts transient alerts and updates detached ones, one call per element.
		for ( Alert alert : alerts ) getHibernateTemplate().saveOrUpdate( alert );
	}

	@Override
	public void saveRules( List<AlertGeneratorRule> rules ) {
		for ( AlertGeneratorRule rule : rules ) getHibernateTemplate().saveOrUpdate( rule );
	}

	@Override
	public void deleteInvalidLicenseAlerts( Person person, String generatorBeanName, String instanceKey ) {
        // Flags the user's alerts from this generator whose instanceKey differs from the given
        // one; rows with a null instanceKey are not matched by != in SQL.
        String hql = "update Alert set deleted = 'Y' where userId = :userId and generatorBeanName = :beanName and instanceKey != :instanceKey";
        int result = getSession().createQuery( hql )
        		.setParameter( "userId", person.getId() )
        		.setParameter( "beanName", generatorBeanName )
        		.setParameter( "instanceKey", instanceKey )
        		.executeUpdate();
        LOGGER.trace( "Status of deleteInvalidLicenseAlerts update: " + result );
	}
	
	@Override
	public long countAlerts( Person person, String generatorBeanName, Long roleId, String licenseHash ) {
		return runCountQuery( person, generatorBeanName, roleId, licenseHash, false );
	}

	@Override
	public long countNonDeletedAlerts( Person person, String generatorBeanName, Long roleId, String licenseHash ) {
		return runCountQuery( person, generatorBeanName, roleId, licenseHash, true );
	}
	
	/**
	 * activeOnly adds the deleted = 'N' filter; countAlerts passes false and countNonDeletedAlerts
	 * passes true.
	 */
	private long runCountQuery( Person person, String generatorBeanName, Long roleId, String licenseHash, boolean activeOnly ) {
		StringBuilder hql = new StringBuilder( "select count(id) from Alert where userId = :userId and generatorBeanName = :generatorBeanName" );
		Map<String,Object> params = new HashMap<String,Object>();
		params.put( "userId", person.getId() );
		params.put( "generatorBeanName", generatorBeanName );
		if ( activeOnly ) {
			hql.append( " and deleted = 'N'" );
		}

		// roleId and licenseHash are both optional instance keys: roleId 7 with a null hash gives
		// the list ["7"] and the clause instanceKey in ("7"). When both are null, no instance key
		// filter is added and all of the user's alerts from the generator are counted.
		List<String> instanceKeys = new ArrayList<String>();
		if ( roleId != null ) {
			instanceKeys.add( roleId.toString() );
		} 
		if ( licenseHash != null ) {
			instanceKeys.add( licenseHash );
		}
		if ( !instanceKeys.isEmpty() ) {
			hql.append( " and instanceKey in (:instanceKeys)" );
			params.put( "instanceKeys", instanceKeys );
		}
		
		Query q = getSession().createQuery( hql.toString() );
		for ( Map.Entry<String, Object> param : params.entrySet() ) {
			// The instance key list has to be bound with setParameterList to expand into the IN
			// clause; all other values bind as single parameters.
			if ( param.getValue() instanceof List ) {
				q.setParameterList( param.getKey(), (List) param.getValue() );
			} else {
				q.setParameter( param.getKey(), param.getValue() );
			}
		}

		@SuppressWarnings("unchecked")
		List<Long> results = q.list();
		// The count query returns one Long row; the null or empty guard makes the method return 0
		// in that case.
		return results == null || results.isEmpty() ? 0 : results.get(0);
	}
}
