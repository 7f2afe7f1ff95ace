/*
 * Holds the settings every message protocol provider shares: id, name, description, retry count
 * and interval, session limit and a soft-delete marker. Name, description, retry and session
 * setters run inherited length or range checks before assigning. checkData hands all further
 * validation to the subclass's checkProtocolData. Natural ordering is by protocol category name,
 * then description, both reversed. Two static comparators order by name or by description instead.
 * Protocol-specific hooks return inert defaults that subclasses may override.
 */
package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.TelviRoAuditableModelObject;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.notifications.NotificationEventContext;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class for provider implementation.
 * Protocol specific attributes are implemented in subclasses.
 */

public abstract class ProtocolServiceProviderImpl extends TelviRoAuditableModelObject implements Comparable, ProtocolServiceProvider {
    private static final long serialVersionUID = 6443845203140577065L;

    private static final int DEFAULT_RETRY_TIMES = 3;
    private MessageProtocol protocolCategory;
    /**
     * Mutable static that serves as the lower bound in setRetryInterval, so changing it moves that
     * bound for every instance.
     */
    protected static int DEFAULT_MIN_POLL_INTERVAL = 5;
    protected static int DEFAULT_MIN_POLL_PERIOD = 0;
    private static final int DEFAULT_RETRY_TIMEOUT = 10;

    private long id;
    private String description = "";
    private String name = "";
    /**
     * The value -1 means "not deleted"; getIsDeleted and setIsDeleted both depend on this
     * sentinel.
     */
    private Long deletedId = -1L;
    private int retryTimes = DEFAULT_RETRY_TIMES;
    private int retryInterval = DEFAULT_RETRY_TIMEOUT;

    /**
     * Gives the default session size and also the upper bound in setSessionMaxSize, so lowering it
     * below an existing value would not alter that value.
     */
    protected static int SESSION_MAX_SIZE = 20;
    private int sessionMaxSize = SESSION_MAX_SIZE;

    /**
     * Entries are passed by index as the field label to checkLength and checkRange.
     */
    private static final String[] fieldNames = {"", "", "", "", ""};
	
    public String getDescription() {
        // A null description is replaced with an empty string, so compareTo and the description
        // comparator always receive a non-null value from this class.
        if(this.description == null){
            this.description = "";
        }
	return description;
    }
    	
    public void setDescription(String description) {
        checkLength(fieldNames[4], description, null, 250);
	this.description = description;
    }
    	
    public String getName() {
        return name;
    }
    	
    public void setName(String name) {
        checkLength(fieldNames[2], name, null, 30);
	this.name = name;
    }
    
    public long getId() {
        return id;
    }
    	
    public void setId(long id) {
	this.id = id;
    }

    public MessageProtocol getProtocolCategory() {
        return protocolCategory;
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    public void setRetryTimes(int retryTimes) {
        // The check runs before the assignment and allows 0 to 10 retries; the default of 3 falls
        // inside this range.
        checkRange(fieldNames[3], Integer.valueOf(retryTimes), Integer.valueOf(0), Integer.valueOf(10));
        this.retryTimes = retryTimes;
    }

    public int getRetryInterval() {
        return retryInterval;
    }

    public void setRetryInterval(int retryInterval) {
        // No upper bound is given, and the floor is the minimum poll interval (5 by default),
        // below the default interval of 10.
        checkRange(fieldNames[0], Integer.valueOf(retryInterval), Integer.valueOf(DEFAULT_MIN_POLL_INTERVAL), null);
        this.retryInterval = retryInterval;
    }

    public void setProtocolCategory(MessageProtocol protocolCategory) {
        this.protocolCategory = protocolCategory;
    }

    public int getSessionMaxSize() {
        return sessionMaxSize;
    }

    public void setSessionMaxSize(int sessionMaxSize) {
        // Allowed sizes run from 1 to SESSION_MAX_SIZE, which is 20 by default.
        checkRange(fieldNames[1], Integer.valueOf(sessionMaxSize), Integer.valueOf(1), Integer.valueOf(SESSION_MAX_SIZE));
        this.sessionMaxSize = sessionMaxSize;
    }

    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(Object obj){
        // Any argument that is not a ProtocolServiceProvider fails this cast with
        // ClassCastException.
        ProtocolServiceProvider protocolProvider = (ProtocolServiceProvider)obj;
    
        // The argument is compared against this object, which reverses the order: if this category
        // is "A" and the other is "B", the result is positive, so this sorts after.
        int returnCode = protocolProvider.getProtocolCategory().getName().compareTo(getProtocolCategory().getName()); 
        if (returnCode == 0) {
           // Ties on category fall back to description, which is also compared in reverse.
           returnCode = protocolProvider.getDescription().compareTo(getDescription());
        }
        return returnCode;
    }
    
    public List<Object> registerMyEquates() {
        // Name and protocol category are the values passed to createEquatesList.
        return createEquatesList(new Object[] { getName(), getProtocolCategory() });
    }

    /**
     * @throws TelviRoInvalidDataException if data is invalid

     */
    public void checkData() throws TelviRoInvalidDataException {
        checkProtocolData();
    }
    
    
    /**
     * @throws TelviRoInvalidDataException if data is invalid
     */
    protected abstract void checkProtocolData();
    
    
    public static Comparator<ProtocolServiceProvider> getDefaultComparator() {
        return new DefaultProtocolServiceProviderComparator();
    }
    
    public static Comparator<ProtocolServiceProvider> getDescriptionComparator() {
        return new DescriptionProtocolServiceProviderComparator();
    }

    public static class DefaultProtocolServiceProviderComparator 
        implements Comparator<ProtocolServiceProvider> {
        
        public DefaultProtocolServiceProviderComparator() {
            super();
        }    
        
        public int compare(ProtocolServiceProvider p1, ProtocolServiceProvider p2) {
            if( p1 == null || p2 == null ) {
                // Null providers are rejected instead of being placed at either end.
                throw new ClassCastException("");
            }
            
            return( p1.getName().compareToIgnoreCase(p2.getName()) );

        }
    }
    
    public static class DescriptionProtocolServiceProviderComparator
     implements Comparator<ProtocolServiceProvider> {
        
        public DescriptionProtocolServiceProviderComparator() {
            super();
        }    
        
        public int compare(ProtocolServiceProvider p1, ProtocolServiceProvider p2) {
            if( p1 == null || p2 == null ) {
                throw new ClassCastException("");
            }

            // Empty descriptions sort first: comparing "" with "alpha" returns -1, and two empty
            // descriptions are equal.
            if( StringUtility.isEmptyString(p1.getDescription()) && StringUtility.isEmptyString(p2.getDescription()) ) {
                return(0);
            }
            
            if( StringUtility.isEmptyString(p1.getDescription()) ) {
                return(-1);
            }
            
            if( StringUtility.isEmptyString(p2.getDescription()) ) {
                return(1);
            }
            
            // Both descriptions are non-empty here, so the comparison ignores case.
            return( p1.getDescription().compareToIgnoreCase(p2.getDescription()) );

        }
    }

    public boolean getIsDeleted() {
        return getDeletedId().longValue() != -1L;
    }

    public void setIsDeleted(boolean isDeleted) {
        if (isDeleted) {
            // A deleted provider stores its own id as deletedId, which marks it as deleted as long
            // as the id is not -1.
            setDeletedId(id);
        } else {
            setDeletedId(-1L);
        }
    }

    public Long getDeletedId() {
        return deletedId;
    }

    public void setDeletedId(Long deletedId) {
        this.deletedId = deletedId;
    }

    public void accept(ProviderVisitor visitor) {
        // Double dispatch: the visitor's visit method is called with this provider.
        visitor.visit(this);
    }

    public boolean getDestPrependPlus() {
        return false;
    }

    public String getDestPrependDigits() {
        return null;
    }

    public boolean isSimpleSMSApplicable() {
        return false;
    }

    public boolean isConferenceApplicable() {
        return false;
    }
    /**
     * By default, no error message ever causes device deactivation.
     */
    public boolean shouldDeactivateDevice(String errorMsg) {
        return false;
    }    
    
	public Map<String, String> generateNotificationContent(Device device, NotificationEventContext nec) {
		// A new empty map is returned on each call, so callers may add entries.
		return new HashMap<String, String>();
	}    
    
}
