/*
 * Looks up, saves and deletes roles and organization-scoped roles through Hibernate. Most calls go
 * through the Spring HibernateTemplate; queries that need positional or named parameter binding
 * use the raw session. Query texts and other strings are kept masked in constants and restored at
 * class load by decode and maskFor. The static block then uses some of them to build the join
 * point that attachOrgRole hands to the exception logging aspect before it falls back to merge.
 * Both organization-role lookups return null when nothing matches and throw when the match is not
 * unique, while getRoleByName simply takes the first match.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.access.OrgRole;
import com.mitebex.apex.access.OrgRoleImpl;
import com.mitebex.apex.access.Role;
import com.mitebex.apex.access.RoleImpl;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.RoleDAO;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Collection;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.hibernate.Query;
import org.hibernate.Session;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * The Hibernate implementation of the RoleDAO.
 *
 */
public class RoleDAOImpl extends HibernateDaoSupport implements RoleDAO
{
    // Constants
    private static final String QUERY_FIND_ALL_STANDARD_ADMINGROUPS =
    decode("");

    private static final String QUERY_COUNT_DISTINCT_ROLES =
    decode("");

    private static final String QUERY_ORG_ROLES_BY_ROLE_ORG =
    decode("");

    private static final String QUERY_FIND_ALL_STANDARD_FUNCTIONS =
    decode("");

    private static final String QUERY_FIND_BY_NAME =
    decode("");

    /** Masked string constants, restored when the class is loaded */
    private static final String[] STRINGS = {
        decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    /** Join point passed to the exception logging advice */
    private static final JoinPoint.EnclosingStaticPart HANDLER_JOIN_POINT;

    /**
     * This block must stay below the STRINGS declaration, because static initializers run in
     * textual order. Moved above it, STRINGS would still be null here and class loading would fail
     * with a NullPointerException.
     */
    static
    {
        try
        {
            // The factory is tied to the class named by STRINGS[5], loaded by name, so a missing
            // class surfaces as a ClassNotFoundException.
            Factory factory = new Factory(STRINGS[4], Class.forName(STRINGS[5]));
            HANDLER_JOIN_POINT = factory.makeESJP(decode(""),
                    factory.makeMethodSig("", decode(""), STRINGS[5],
                    decode(""), decode(""),
                    "", decode("")), 159);
        }
        catch (ClassNotFoundException e)
        {
            // Wrapping the exception makes class initialization fail, so any later use of
            // RoleDAOImpl in the same JVM raises NoClassDefFoundError instead of running with a
            // null join point.
            throw new ExceptionInInitializerError(e);
        }
    }

    // Fields

    private LogProxy logProxy = new LogProxy(getClass());

    // Public methods

    /**
     *  @see com.mitebex.apex.dao.RoleDAO#getRole(long)
     */
    public Role getRole(long id)
    {
        // HibernateTemplate.get returns null when no row has this id rather than throwing, and the
        // primitive id is boxed because get takes a Serializable key.
        return (Role) getHibernateTemplate().get(RoleImpl.class, Long.valueOf(id));
    }
    
    /**
     *  @see com.mitebex.apex.dao.RoleDAO#getOrgRole(long)
     */
    public OrgRole getOrgRole(long id)
    {
        return (OrgRole) getHibernateTemplate().get(OrgRoleImpl.class, Long.valueOf(id));
    }

    /**
     * @see com.mitebex.apex.dao.RoleDAO#getOrgRoleWithName(Organization, String)
     */
    public OrgRole getOrgRoleWithName(Organization org, String name)
    {
        // Both values are bound into the query, so a null in either is rejected before any
        // database work is done.
        if (org == null || name == null)
        {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_ORG_ROLE));
        }

        // This uses the same query as getOrgRoleByRoleOrganization but binds by position on the
        // session: position 0 takes the role name and position 1 takes the organization as an
        // entity.
        Query queryObject = getSession().createQuery(QUERY_ORG_ROLES_BY_ROLE_ORG);
        queryObject.setParameter(0, name);
        queryObject.setEntity(1, org);
        List list = queryObject.list();
        
        // No rows gives null, one row gives the match, and two or more rows throw TOO_MANY_DATA,
        // so callers can rely on the name being unique within an organization.
        if (list.size() == 0)
        {
            // Couldn't find an org role
            return null;
        }
        else if (list.size() == 1)
        {
            return (OrgRole) list.get(0);
        }
        else
        {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.TOO_MANY_DATA));
        }
    }

    /**
     *  @see com.mitebex.apex.dao.RoleDAO#getRoleByName(String)
     */
    public Role getRoleByName(String name)
    {
        Role role = null;
        
        // Null and empty names are both rejected here rather than being sent as a query parameter.
        if (StringUtility.isEmptyString(name))
        {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_NAME));
        }

        List rolesList = this.getHibernateTemplate().find(QUERY_FIND_BY_NAME, name);
        
        // When several roles share the name, only the first in query order is returned, and no
        // uniqueness check is made.
        if (rolesList != null && rolesList.size() > 0)
        {
            role = (Role)rolesList.get(0);
        }
        
        return role;
    }

    /**
     * @see com.mitebex.apex.dao.RoleDAO#attachOrgRole(OrgRole)
     */
    public OrgRole attachOrgRole(OrgRole role)
    {
        if (role == null)
        {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_ROLE_PERSIST));
        }
        try
        {
            // On success, the same instance passed in is returned, now associated with the
            // session.
            getHibernateTemplate().saveOrUpdate(role);
            return role;
        }
        catch (DataAccessException e)
        {
            // The exception goes to the logging aspect together with the static join point and is
            // then swallowed. The caller receives the result of merge, which is the session's
            // managed copy and may not be the object passed in, so callers must use the return
            // value.
            ExceptionLogging.aspectOf()
                    .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, HANDLER_JOIN_POINT);
            return getHibernateTemplate().merge(role);
        }
    }

    /**
     * @see com.mitebex.apex.dao.RoleDAO#persistOrgRole(OrgRole)
     */
    public void persistOrgRole(OrgRole role)
    {
        if (role == null)
        {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_ROLE_PERSIST));
        }   
        else
        {
            // The role is used only for the null check. Flush writes every pending change in the
            // session, then clear detaches all loaded objects, so objects held by callers must be
            // reattached before further changes are tracked.
            getHibernateTemplate().flush();
            getHibernateTemplate().clear();            
        }       
    }
    
    /**
     * @see com.mitebex.apex.dao.RoleDAO#saveOrUpdate(OrgRole)
     */
    public void saveOrUpdate(OrgRole role)
    {
        if (role == null)
        {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_ROLE_PERSIST));
        }
        else
        {
            getHibernateTemplate().saveOrUpdate(role);
            // Flushing straight after saveOrUpdate sends the SQL now, so database errors surface
            // from this call rather than at commit.
            getHibernateTemplate().flush();            
        }
    }

    /**
     *  @see com.mitebex.apex.dao.RoleDAO#deleteRole(long)
     */
    public void deleteRole(long id)
    {
        // The load goes through the session factory's current session, which needs a session bound
        // to the running context.
        Session orgRoleSession = getHibernateTemplate().getSessionFactory().getCurrentSession();
        OrgRole orgRole = (OrgRole)orgRoleSession.get(OrgRoleImpl.class, id);
        
        getHibernateTemplate().delete(orgRole);
    }

    /**
     * @see com.mitebex.apex.dao.RoleDAO#getOrgRoleByRoleOrganization(Organization, Role)
     */
    public OrgRole getOrgRoleByRoleOrganization(Organization organization, Role role)
    {
        OrgRole orgRole = null;
            
        // Check
        if (organization == null)
        {
            // Unlike getOrgRoleWithName, this method reports bad arguments, and a non-unique
            // match, as TelviRoInvalidArgumentException.
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_ORG));
        }
        
        if (role == null)
        {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_ROLE));
        }
        
        // Find
        String roleName = role.getName();                
        // The array order must match the query's positional parameters: role name first,
        // organization second.
        Object queryObjectAry[] = new Object[2]; 
        queryObjectAry[0] = roleName;
        queryObjectAry[1] = organization;
        Collection foundOrgRoles = getHibernateTemplate().find(QUERY_ORG_ROLES_BY_ROLE_ORG, queryObjectAry);
        
        // Return or process results
        if (foundOrgRoles != null && !foundOrgRoles.isEmpty())
        {
            if (foundOrgRoles.size() == 1)
            {
                // This branch is reached only when exactly one row came back, so element 0 of the
                // array is the match.
                orgRole = (OrgRoleImpl)foundOrgRoles.toArray()[0];
            }
            else
            {
                // log this condition
                throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.TOO_MANY_DATA));
            }
        }
        
        return orgRole;
    }

    /**
     * @see com.mitebex.apex.dao.RoleDAO#getSystemRoleCount()
     */
    public int getSystemRoleCount()
    {
        Session session = getSession();
        Query queryObject = session.createQuery(QUERY_COUNT_DISTINCT_ROLES);
        // This binds one named list parameter, named by STRINGS[0], to three values taken from the
        // STRINGS array.
        queryObject.setParameterList(STRINGS[0], new String[] {STRINGS[2],
                                                               STRINGS[1], 
                                                               STRINGS[3] });
        
        // The count query yields a single Long, which is narrowed to int for the return value.
        Long result = (Long)queryObject.uniqueResult();
        
        return result.intValue();
    }

    /**
     *  @see com.mitebex.apex.dao.RoleDAO#getAllStandardFunctions()
     */
    public List<Role> getAllStandardFunctions()
    {
        // The raw list is cast to the typed return without checking its elements.
        return (List) getHibernateTemplate().find(QUERY_FIND_ALL_STANDARD_FUNCTIONS);
    }
    
    /**
     *  @see com.mitebex.apex.dao.RoleDAO#getAllStandardAdminGroups()
     */
    public List<AdministrativeGroup> getAllStandardAdminGroups()
    {
        return (List) getHibernateTemplate().find(QUERY_FIND_ALL_STANDARD_ADMINGROUPS);
    }

    // Private methods

    /**
     * Returns the log proxy.
     *
     * @return the log proxy
     */
    private LogProxy getLogProxy()
    {
        return logProxy;
    }

    /**
     * Restores a string constant that is stored in masked form.
     *
     * @param masked the masked text
     * @return the plain text
     */
    private static String decode(String masked)
    {
        // Each character is XORed with a mask that cycles through five values by position. Because
        // XOR with the same value undoes itself, one routine both masks and restores.
        char[] chars = masked.toCharArray();
        if (chars.length == 1)
        {
            // A one-character input gets an extra XOR with 0x11 before the position mask is
            // applied.
            chars[0] ^= 0x11;
        }
        for (int i = 0; i < chars.length; i++)
        {
            chars[i] ^= maskFor(i);
        }
        // intern returns the JVM's shared instance, so equal constants are the same object.
        return new String(chars).intern();
    }

    /**
     * Returns the mask applied to the character at the given position.
     *
     * @param index the character position
     * @return the mask value
     */
    private static int maskFor(int index)
    {
        // For example, position 7 gives 7 % 5 = 2 and so mask 68, while position 5 wraps back to
        // case 0 and mask 37.
        switch (index % 5)
        {
            case 0:
                return 37;
            case 1:
                return 30;
            case 2:
                return 68;
            case 3:
                return 48;
            default:
                return 17;
        }
    }
}
