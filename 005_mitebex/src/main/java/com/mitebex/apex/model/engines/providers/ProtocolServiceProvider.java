/*
 * Defines a durable provider record: its identity (id, name, description), its protocol category,
 * its retry count and interval, its session limit, an ordering, and validation through
 * checkData().
 */
package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.DurableModelObject;

public interface ProtocolServiceProvider extends DurableModelObject
{
    public String getDescription();

    public void setDescription(String description);

    public String getName();

    public void setName(String name);

    public long getId();

    public void setId(long id);

    public MessageProtocol getProtocolCategory();

    public int getRetryTimes();

    public void setRetryTimes(int retryTimes);

    public int getRetryInterval();

    public void setRetryInterval(int retryInterval);

    public void setProtocolCategory(MessageProtocol protocolCategory);

    public int getSessionMaxSize();

    /**
     * In ProtocolServiceProviderImpl, checkRange rejects values outside 1 to SESSION_MAX_SIZE,
     * which defaults to 20.
     */
    public void setSessionMaxSize(int sessionMaxSize);

    /**
     * ProtocolServiceProviderImpl compares the argument against this object, by protocol category
     * name and then by description.
     */
    public int compareTo(Object o);
    
    /**
     * Validates the data of this provider.
     * 
     * @throws TelviRoInvalidDataException if the data is not valid
     */
    public void checkData() throws TelviRoInvalidDataException;
}
