/*
 * Manages message domains and their predicates by delegating to a MessageDomainDAO, while message
 * numbering goes to a separate MessageDomainSequenceDAO. Both are set through setters before use.
 * Most methods forward unchanged, but a few add logic: attachMessageDomain returns new domains
 * untouched, persistMessageDomain attaches before persisting, and isEventDomainPredicateInUse
 * turns the list of domains using a predicate into a yes or no.
 */
package com.mitebex.apex.services.messaging;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.dao.MessageDomainDAO;
import com.mitebex.apex.dao.MessageDomainSequenceDAO;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Predicate;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.messaging.MessageDomain;
import com.mitebex.apex.model.messaging.MessageDomainImpl;
import com.mitebex.apex.model.messaging.MessageDomainPredicate;

import java.util.Collection;
import java.util.List;

public class MessageDomainServiceImpl
    extends TelviRoObject
    implements MessageDomainService
{

    /**
     * Backs all domain and predicate calls; it is null until setMessageDomainDAO runs.
     */
    private MessageDomainDAO messageDomainDAO;
    /**
     * Read only by nextMessageNumber, so it can stay unset if numbering is never used.
     */
    private MessageDomainSequenceDAO messageDomainSequenceDAO;


    public MessageDomainDAO getMessageDomainDAO()
    {
        return messageDomainDAO;
    }


    public void setMessageDomainDAO( MessageDomainDAO messageDomainDAO )
    {
        this.messageDomainDAO = messageDomainDAO;
    }


    /**
     * Only creates the instance in memory; nothing reaches the DAO until it is saved or persisted.
     */
    public MessageDomain createMessageDomain()
    {
        return new MessageDomainImpl();
    }


    /**
     * New domains come back as the very same instance without any DAO call. For all others the
     * caller receives whatever the DAO's attach returns, not necessarily the argument.
     */
    public MessageDomain attachMessageDomain( MessageDomain messageDomain )
    {
        //If it is new don't attach it.
        if ( messageDomain.isNew() )
            return messageDomain;

        return getMessageDomainDAO().attachMessageDomain( messageDomain );
    }


    public void deleteMessageDomain( MessageDomain messageDomain )
    {
        getMessageDomainDAO().deleteMessageDomain( messageDomain );
    }


    public List<MessageDomain> getAllMessageDomains()
    {
        return getMessageDomainDAO().getAllMessageDomains();
    }


    public MessageDomain getMessageDomainById( long messageDomainId )
    {
        return getMessageDomainDAO().getMessageDomainById( messageDomainId );
    }


    public MessageDomain getMessageDomainByName( Organization organization,
        String name )
    {
        return getMessageDomainDAO().getMessageDomainByName( organization,
            name );
    }


    public List<MessageDomain> getMessageDomainsByOrganization(
        Organization org )
    {
        return getMessageDomainDAO().getMessageDomainsByOrganization( org );
    }


    public List<MessageDomain> getMessageDomainsByEventDomain(
        EventDomain eventDomain )
    {
        return getMessageDomainDAO().getMessageDomainsByEventDomain(
            eventDomain );
    }


    public List<MessageDomain> getMessageDomainsByPerson( Person person )
    {
        return getMessageDomainDAO().getMessageDomainsByPerson( person );
    }


    /**
     * Unlike attachMessageDomain, this calls the DAO's attach even for new domains. It then
     * persists the object that was passed in, not any value returned by the attach.
     */
    public void persistMessageDomain( MessageDomain messageDomain )
    {
        getMessageDomainDAO().attachMessageDomain( messageDomain );
        getMessageDomainDAO().persistMessageDomain( messageDomain );
    }


    public void saveOrUpdateMessageDomain( MessageDomain messageDomain )
    {
        getMessageDomainDAO().saveOrUpdateMessageDomain( messageDomain );
    }


    public Collection<Predicate> getPredicatesByOrganization(
        Organization organization )
    {
        return getMessageDomainDAO().getPredicatesByOrganization(
            organization );
    }


    public Predicate getPredicateById( long id )
    {
        return getMessageDomainDAO().getPredicateById( id );
    }


    /**
     * Numbers come from the sequence DAO rather than the domain DAO, so a service that numbers
     * messages needs both fields set.
     */
    public long nextMessageNumber( MessageDomain messageDomain )
    {
        return getMessageDomainSequenceDAO().nextMessageNumber(
            messageDomain );
    }


    public MessageDomainSequenceDAO getMessageDomainSequenceDAO()
    {
        return messageDomainSequenceDAO;
    }


    public void setMessageDomainSequenceDAO(
        MessageDomainSequenceDAO messageDomainSequenceDAO )
    {
        this.messageDomainSequenceDAO = messageDomainSequenceDAO;
    }


    public boolean isMessageDomainPredicateInUse(
        MessageDomainPredicate msgPred )
    {
        return getMessageDomainDAO().isMessageDomainPredicateInUse(
            msgPred );
    }


    public List<MessageDomain> getMessageDomainsWithEventPredicate(
        Predicate pred )
    {
        return getMessageDomainDAO().getMessageDomainsWithEventPredicate(
            pred );
    }


    /**
     * True when at least one domain uses the predicate. For example, two matching domains give
     * true and none gives false.
     */
    public boolean isEventDomainPredicateInUse( Predicate predicate )
    {
        List<MessageDomain> messageDomainsUsingPredicate = getMessageDomainsWithEventPredicate( predicate );
        return !messageDomainsUsingPredicate.isEmpty();
    }

}
