/*
 * Wraps one Recipient for subscriptions and reads its ID, display name and category, returning 0,
 * an empty string or null when no recipient is set. Equality and hashing go by the wrapped
 * recipient alone, so two wrappers around equal recipients are equal and hash alike. The nested
 * comparator orders wrappers by recipient name ignoring case and rejects nulls.
 */
package com.mitebex.apex.model;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.type.Cacheable;

import java.util.Comparator;
import java.util.List;

public class SubscriptionRecipientImpl extends TelviRoObject implements SubscriptionRecipient, Cacheable
{
    private static final long serialVersionUID = 4626181869095880301L;
    /**
     * May be null, as after the no-argument constructor; each accessor below checks for that.
     */
    private Recipient recipient;

    public SubscriptionRecipientImpl()
    {
    }

    public SubscriptionRecipientImpl(Recipient recipient)
    {
        this.recipient = recipient;
    }

    /**{@inheritDoc}*/
    public Recipient getRecipient()
    {
        return recipient;
    }

    public long getRecipientId()
    {
        if (this.getRecipient() != null)
        {
            return this.getRecipient().getId();
        }

        // 0 stands for no wrapped recipient.
        return 0;
    }

    public String getRecipientName()
    {
        if (this.getRecipient() != null)
        {
            return this.getRecipient().getDisplayName();
        }

        return "";
    }

    public RecipientCategory getRecipientCategory()
    {
        if (this.getRecipient() != null)
        {
            return this.getRecipient().getCategory();
        }

        return null;
    }

    /**{@inheritDoc}*/
    public void setRecipient(Recipient recipient)
    {
        this.recipient = recipient;
    }

    /**{@inheritDoc}*/
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }

        if (!(o instanceof SubscriptionRecipientImpl))
        {
            return false;
        }

        final SubscriptionRecipientImpl that = (SubscriptionRecipientImpl) o;

        // Two wrappers holding null are equal; otherwise the wrapped recipient's own equals
        // decides.
        if (recipient != null ? !recipient.equals(that.recipient) : that.recipient != null)
        {
            return false;
        }

        return true;
    }

    /**{@inheritDoc}*/
    public int hashCode()
    {
        return (recipient != null ? recipient.hashCode() : 0);
    }

    /**{@inheritDoc}*/
    public List<Object> registerRequired()
    {
        // Passes the wrapped recipient, which may be null, to createRequiredList.
        return createRequiredList(getRecipient());
    }

    public static Comparator<SubscriptionRecipient> getDefaultComparator()
    {
        return new DefaultSubscriptionRecipientComparator();
    }

    public static class DefaultSubscriptionRecipientComparator implements Comparator<SubscriptionRecipient>
    {
        public int compare(SubscriptionRecipient recipient1, SubscriptionRecipient recipient2)
        {
            if (recipient1 == null || recipient2 == null)
            {
                // Null on either side throws ClassCastException instead of being ordered.
                throw new ClassCastException(new LogProxy(DefaultSubscriptionRecipientComparator.class).format(LogMessages.INVALID_PER_NULL_COMPARE));
            }

            // A SubscriptionRecipientImpl with no recipient has the name "", so it sorts before
            // any named one.
            return recipient1.getRecipientName().compareToIgnoreCase(recipient2.getRecipientName());
        }
    }
}
