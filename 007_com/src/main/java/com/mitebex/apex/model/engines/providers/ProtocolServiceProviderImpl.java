/*
 * Base type for protocol service providers that keeps shared settings (name, description, protocol
 * category, retry count and interval, session size) and checks each value in its setter through
 * the inherited length and range checks. Deletion is recorded through a deleted id, where -1 means
 * the provider is live. checkData hands validation to subclasses through checkProtocolData. The
 * natural order sorts by protocol category name and then description, both reversed, while two
 * nested comparators sort by name or by description.
 */
package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.TelviRoAuditableModelObject;
import com.mitebex.apex.model.notifications.NotificationEventContext;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.mitebex.foundation.utility.StringUtility;

/**
 * Abstract class for all protocol service providers.
 */
public abstract class ProtocolServiceProviderImpl extends TelviRoAuditableModelObject implements Comparable, ProtocolServiceProvider {

    private static final int DEFAULT_RETRY_TIMES = 3;
    private static final int DEFAULT_RETRY_TIMEOUT = 10;

    // Field labels used in validation messages
    private static final String[] MESSAGES = {"", "", "", "", ""};

    private MessageProtocol protocolCategory;

    private long id;
    private String description = "";
    private String name = "";
    /**
     * Marks deletion state: -1 means live, and any other value marks the provider as deleted.
     */
    private Long deletedId = -1L;
    private int retryTimes = DEFAULT_RETRY_TIMES;
    private int retryInterval = DEFAULT_RETRY_TIMEOUT;
    protected static int DEFAULT_MIN_POLL_PERIOD = 0;
    protected static int DEFAULT_MIN_POLL_INTERVAL = 5;
    protected static int SESSION_MAX_SIZE = 20;
    private int sessionMaxSize = SESSION_MAX_SIZE;

    // When false, setIsDeleted(true) keeps the provider id as deleted id
    public static boolean clearDeletedIdOnDelete = false;

    /*Standard Methods*/
    @Override
    public String getDescription(){
        // A null description becomes the empty string, so compareTo and the description comparator
        // always get a non-null value from this getter.
        if(this.description == null){
            this.description = "";
        }

        return this.description;
    }

    @Override
    public void setDescription(String description) {
        // The description may be at most 250 characters, and the name at most 30.
        this.checkLength(MESSAGES[4], description, null, 250);
        this.description = description;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void setName(String name) {
        this.checkLength(MESSAGES[3], name, null, 30);
        this.name = name;
    }

    @Override
    public long getId() {
        return this.id;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    @Override
    public MessageProtocol getProtocolCategory() {
        return this.protocolCategory;
    }

    @Override
    public int getRetryTimes() {
        return this.retryTimes;
    }

    @Override
    public void setRetryTimes(int retry_times) {
        // Allows 0 to 10 retries; the default of 3 lies inside this range.
        this.checkRange(MESSAGES[2], retry_times, 0, 10);
        this.retryTimes = retry_times;
    }

    @Override
    public int getRetryInterval() {
        return this.retryInterval;
    }

    @Override
    public void setRetryInterval(int retryInterval) {
        // No upper bound is given, so any interval of 5 or more passes.
        this.checkRange(MESSAGES[1], retryInterval, 5, null);
        this.retryInterval = retryInterval;
    }

    @Override
    public void setProtocolCategory(MessageProtocol note_protocol) {
        this.protocolCategory = note_protocol;
    }

    @Override
    public int getSessionMaxSize() {
        return sessionMaxSize;
    }

    @Override
    public void setSessionMaxSize(int sessionMaxSize) {
        // The upper bound reads the mutable static SESSION_MAX_SIZE, so changing it changes the
        // limit for every provider.
        this.checkRange(MESSAGES[0], sessionMaxSize, 1, SESSION_MAX_SIZE);
        this.sessionMaxSize = sessionMaxSize;
    }


    /* Interface Implementation */

    @Override
    public int compareTo(Object obj) {
        // A non-provider argument throws ClassCastException here, and a null protocol category on
        // either side throws NullPointerException on the next line.
        ProtocolServiceProvider ps = (ProtocolServiceProvider) obj;
        int result = 0;
        // The argument is compared against this object, so the order is descending: if this
        // category is "A" and the other is "B", the result is positive and this provider sorts
        // after.
        result = ps.getProtocolCategory().getName().compareTo(this.getProtocolCategory().getName());
        if(result == 0) {
            result = ps.getDescription().compareTo(this.getDescription());
        }
        return result;
    }

    @Override
    public List<Object> registerMyEquates() {
        // Name and protocol category are the values used for equality.
        return createEquatesList(new Object[]{getName(),getProtocolCategory() });
    }

    @Override
    public void checkData() throws TelviRoInvalidDataException {
        this.checkProtocolData();
    }

    /*Abstract Methods*/
    protected abstract void checkProtocolData();

    /*Delegates*/
    public static Comparator<ProtocolServiceProvider> getDefaultComparator() {
        return new DefaultProtocolServiceProviderComparator();
    }

    public static Comparator<ProtocolServiceProvider> getDescriptionComparator() {
        return new DescriptionProtocolServiceProviderComparator();
    }

    @Override
    public boolean getIsDeleted() {
        // Unboxes the deleted id, so it must not be null.
        if(getDeletedId().longValue() != -1L){
            return true;
        }else{
            return false;
        }
    }

    @Override
    public void setIsDeleted(boolean isDeleted) {
        if(isDeleted){
            // Deleting stores the current id. When the shared static flag clearDeletedIdOnDelete
            // is true, the code falls through and resets the id to -1 right away, so the provider
            // still reads as not deleted.
            setDeletedId(id);

            if(!clearDeletedIdOnDelete){
                return;
            }
        }

        // Reached when undeleting, or when deleting with the clear flag set.
        setDeletedId(-1L);
    }

    public Long getDeletedId() {
        return this.deletedId;
    }

    public void setDeletedId(Long deletedId) {
        this.deletedId = deletedId;
    }

    /**
     * Extra content a provider adds to a notification for the given device; none by default.
     */
    public Map<String, String> generateNotificationContent(Device device, NotificationEventContext nec) {
        // Each call returns a new empty map that subclasses may replace with their own content.
        return new HashMap<String, String>();
    }

public static class DefaultProtocolServiceProviderComparator implements Comparator<ProtocolServiceProvider> {
    private static final String message = "".intern();

    @Override
    public int compare(ProtocolServiceProvider o1, ProtocolServiceProvider o2) {
        int result = 0;

        //Checks for Null Values
        if(o1 != null && o2 != null) {
            // Null arguments throw ClassCastException instead of NullPointerException, and names
            // are compared without regard to case.
            result = o1.getName().compareToIgnoreCase(o2.getName());
        } else {
            throw new ClassCastException(message);
        }

        return result;
    }
}

public static class DescriptionProtocolServiceProviderComparator implements Comparator<ProtocolServiceProvider> {
    private static final String message = "".intern();

    @Override
    public int compare(ProtocolServiceProvider o1, ProtocolServiceProvider o2) {
        int result = 0;

        //Checks for Null Values
        if(o1 != null && o2 != null) {
            // Empty descriptions sort first: an empty o1 against "x" gives -1, two empties give 0,
            // and otherwise the descriptions are compared without regard to case.
            result = StringUtility.isEmptyString(o1.getDescription()) && StringUtility.isEmptyString(o2.getDescription()) ?
                    0 : (StringUtility.isEmptyString(o1.getDescription()) ? -1 : (StringUtility.isEmptyString(o2.getDescription()) ?
                    1 : o1.getDescription().compareToIgnoreCase(o2.getDescription())));
        } else {
            throw new ClassCastException(message);
        }

        return result;
    }
}
}
