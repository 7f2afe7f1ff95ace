/*
 * Holds one messaging panel as a model object: an id, a name, a description, a URI, a collection
 * of administrative groups used as roles, an organization, a ranking number and an event domain.
 * Every role method works through getRoles, which creates an empty HashSet on first use.
 * removeRoles and selectRoles match roles against ids written as decimal strings. A URI can be set
 * directly, or from text through setURIPath, which checks the length, strips a pattern and parses
 * the result; on a parse failure it logs the error and throws TelviRoInvalidDataException. Panels
 * order by name.
 */
package com.mitebex.apex.model.messaging;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.TelviRoModelObject;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class CustomMessagingPanelImpl extends TelviRoModelObject implements CustomMessagingPanel {
    /**
     * Used only when setURIPath cannot parse its input.
     */
    private final static Logger logger = Logger.getLogger(CustomMessagingPanelImpl.class);
    private long id;
    private String name;
    private String description;
    /**
     * The field shares the name of java.net.URI; in an assignment such as URI = uri it means this
     * field, while in new URI(...) and in type positions it still names the class.
     */
    private URI URI;
    /**
     * Stays null until setRoles or getRoles runs; getRoles replaces null with an empty HashSet, so
     * callers of getRoles never see null.
     */
    private Collection<AdministrativeGroup> roles;
    private Organization organization;
    private int rankingNumber;
    private EventDomain eventDomain;

    // Encoded string table, decoded once when the class is loaded
    private static final String[] STRINGS;
    /**
     * Passed to the ExceptionLogging advice in the catch block of setURIPath.
     */
    private static final JoinPoint.EnclosingStaticPart exceptionJoinPoint;

    static {
        // Fills the eight-entry table that supplies labels and messages, then builds the AspectJ
        // static part from table entries so exception logging can describe the enclosing method.
        try {
            String[] strings = new String[8];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = decode(toChars(""));
            }
            STRINGS = strings;
            Factory factory = new Factory(STRINGS[7], Class.forName(STRINGS[6]));
            exceptionJoinPoint = factory.makeESJP(decode(toChars("")),
                    factory.makeMethodSig("", decode(toChars("")),
                    STRINGS[6], decode(toChars("")),
                    decode(toChars("")), "", decode(toChars(""))), 224);
        } catch (Throwable t) {
            // The throw keyword lets the compiler treat this path as ending abruptly, so the final
            // fields need no assignment here; sneakyThrow always throws before it returns.
            throw sneakyThrow(t);
        }
    }

    /**
     * @return id
     */
    public long getId() {
        return id;
    }

    /**
     * @param id
     */
    public void setId(long id) {
        this.id = id;
    }

    public boolean isNew() {
        // An id of 0 means the panel has no assigned id yet; any other value, negative ones
        // included, counts as existing.
        return getId() == 0L;
    }

    /**
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name
     */
    public void setName( String name ) {
        // The field is assigned only after checkLength returns, with 100 as the limit it is given.
        checkLength(STRINGS[1], name, null, 100);
        this.name = name;
    }

    /**
     * @return description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description
     */
    public void setDescription(String description) {
        // Same pattern as setName, with a limit of 255.
        checkLength(STRINGS[0], description, null, 255);
        this.description = description;
    }

    /**
     * @return the event domain
     */
    public EventDomain getEventDomain() {
        return eventDomain;
    }

    /**
     * Set the domain to be associated with the panel.
     * @param domain
     */
    public void setEventDomain( EventDomain domain ) {
        eventDomain = domain;
    }

    /**
     * Get the collection of roles that are attached to this panel.
     * @return roles
     */
    public Collection<AdministrativeGroup> getRoles() {
        if ( roles == null ) {
            setRoles( new HashSet<AdministrativeGroup>() );
        }
        return roles;
    }
     
    /**
     * Remove roles by their ids
     * @param roleIds
     * @return roles
     */
    public Collection<AdministrativeGroup> removeRoles(Collection<String> roleIds) {
        // Ids are compared as decimal strings, so a role with id 42 matches "42" but not "042".
        // Removing through the iterator keeps the loop valid, and the method returns the same live
        // collection.
        Iterator<AdministrativeGroup> iter = getRoles().iterator();
        while (iter.hasNext()) {
            AdministrativeGroup role = iter.next();
            if (roleIds.contains(Long.toString(role.getId()))) {
                iter.remove();
            }
        }
        return getRoles();
    }
    
    /**
     * select roles by their ids
     * @param groups
     * @param roleIds
     */
    public void selectRoles( Collection<AdministrativeGroup> groups, Collection<String> roleIds ) {
        // Only adds roles and never removes any. With the default HashSet, adding a group equal to
        // one already present leaves the set unchanged.
        for ( AdministrativeGroup group : groups ) {
            if (roleIds.contains(Long.toString(group.getId()))) {
                this.getRoles().add(group);
            }
        }
    }


    /**
     * @param roles the roles to set
     */
    public void setRoles( Collection<AdministrativeGroup> roles ) {
        // Stores the reference it is given; a null here is turned back into an empty set by the
        // next getRoles call.
        this.roles = roles;
    }

    /**
     * @param role
     */
    public void addRole( AdministrativeGroup role ) {
        if ( role != null ) {
            this.getRoles().add(role);
        }
    }

    /**
     * @param role
     */
    public void removeRole( AdministrativeGroup role ) {
        if ( role != null ) {
            this.getRoles().remove(role);
        }
    }

    /**
     * @param roleId
     */
    public void removeRole( long roleId ) {
        // Removes every role that has this id, not just the first one found.
        Iterator<AdministrativeGroup> iter = this.getRoles().iterator();
        while ( iter.hasNext() ) {
            AdministrativeGroup role = iter.next();
            if ( role.getId() == roleId ) {
                iter.remove();
            }
        }
    }

    /**
     * @return uri
     */
    public URI getURI() {
        return URI;
    }

    public String getURIPath() {
        // Maps a null URI to the empty string, so callers always get a String.
        return getURI() == null ? "" : getURI().toString();
    }
    
    public String getFormattedURIPath() {
    	String result = getURIPath();
    	
    	// A null URI reaches this check as "", so the method returns null rather than an empty
    	// string.
    	if(StringUtility.isEmptyString(result)) {
    		return null;
    	}
    	
    	result = result.trim();
    	while(result.startsWith("")) {
    		result = result.substring(1, result.length()-1);
    	}

    	return result;
    }
    /**
     * @param uri
     */
    public void setURI( URI uri ) {
        URI = uri;
    }

    public void setURIPath( String uri ) {
        // The length check runs on the raw input, before the STRINGS[5] pattern is removed.
        checkLength(STRINGS[3], uri, null, 100);
        uri = new String(uri).replaceAll(STRINGS[5], "");
        try {
            setURI( new URI( uri ));
        } catch ( URISyntaxException e ) {
            // exception logging advice
            ExceptionLogging.aspectOf()
                    .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, exceptionJoinPoint);
            // The URI field is left unchanged on this path. The log message holds the cleaned
            // text, and the caller sees only the invalid-data exception.
            logger.error(STRINGS[4] + uri, e);
            throw new TelviRoInvalidDataException( STRINGS[2] );
        }
    }
    
    /**
     * @return Organization
     */
    public Organization getOrganization() {
        return organization;
    }

    /**
     * @param organization
     */
    public void setOrganization( Organization organization ) {
        this.organization = organization;
    }

    /**
     * Returns the name followed by the URI, in that order.
     */
    public List<Object> registerMyEquates() {
        List<Object> equates = new ArrayList<Object>();
        equates.add( getName() );
        equates.add( getURI() );
        return equates;
    }

    /**
     * @return rankingNumber
     */
    public int getRankingNumber() {
        return rankingNumber;
    }

    /**
     * @param rankingNumber
     */
    public void setRankingNumber(int rankingNumber) {
        this.rankingNumber = rankingNumber;
    }
    
    /*
     * (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo( Object o ) {
        // Uses String.compareTo, which orders by UTF-16 code, so "Zeta" sorts before "alpha". An
        // argument that is not a CustomMessagingPanelImpl fails the cast.
        return this.getName().compareTo(((CustomMessagingPanelImpl)o).getName());
    }

    /**
     * Turns the string into a char array; a one-character input is XORed with 0x6b before decode
     * applies its own keys.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x6b;
        }
        return chars;
    }

    /**
     * XORs each char with a key picked by position mod 5 from the cycle 30, 38, 109, 7, 107, so
     * position 6 uses 38. The result is interned.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 30;
                    break;
                case 1:
                    key = 38;
                    break;
                case 2:
                    key = 109;
                    break;
                case 3:
                    key = 7;
                    break;
                default:
                    key = 107;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
