/*
 * Base SIP listener whose event callbacks all do nothing, so subclasses override only the events
 * they handle. It keeps a session context and offers two helpers. The first finds or creates the
 * server transaction for an incoming request. The second looks up the call participant bound to
 * that transaction's dialog. A caller checks the first helper's result for null before passing it
 * on, since the second helper dereferences it.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.processor;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.SipParticipantImpl;
import com.mitebex.apex.component.device.engine.phone.sip.service.registration.SipSessionContext;

import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionAlreadyExistsException;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.TransactionUnavailableException;
import javax.sip.message.Request;

class SipProcessorAdaptor extends TelviRoObject implements SipListener {

    private SipSessionContext _context;
    
    /**
     * Leaves the context null, so getContext returns null and extractParticipant cannot work on
     * such instances.
     */
    protected SipProcessorAdaptor() {

    }

    /**
     * The context supplies the active-calls repository that extractParticipant searches.
     */
    SipProcessorAdaptor( SipSessionContext context ) {

        this._context = context;
    }
   
    @Override
    public void processRequest( RequestEvent requestEvent ) {
    }

    @Override
    public void processResponse( ResponseEvent responseEvent ) {

    }

    @Override
    public void processTimeout( TimeoutEvent timeoutEvent ) {

    }

    public void processIOException( IOExceptionEvent exceptionEvent ) {

    }

    @Override
    public void processTransactionTerminated( TransactionTerminatedEvent transactionTerminatedEvent ) {

    }

    public void processDialogTerminated( DialogTerminatedEvent dialogTerminatedEvent ) {
        
    }
   
    /**
     * Returns the transaction already attached to the event, or else has the provider that raised
     * the event create one; on failure it logs a warning and returns null.
     */
    protected ServerTransaction extractTransaction( RequestEvent requestEvent ) {
        
        // The event source must be a SipProvider, or this cast throws.
        final SipProvider provider = (SipProvider)requestEvent.getSource();
        final Request request = requestEvent.getRequest();
        
        // Extract latest underlying transaction
        ServerTransaction serverTransaction = requestEvent.getServerTransaction();
        
        if ( serverTransaction == null ) {
            try {
                serverTransaction = provider.getNewServerTransaction( request );
            }
            catch ( TransactionAlreadyExistsException exception ) {
                logWarn(
                    LogMessages.SIP_CREATE_SVR_FAILED,
                    exception.getMessage() );

                return null;
            }
            catch ( TransactionUnavailableException exception ) {
                logWarn(
                    LogMessages.SIP_CREATE_SVR_FAILED,
                    exception.getMessage() );

                return null;
            }
        } 
        return serverTransaction;
    }
        
    /**
     * Returns null, after a warning naming requestType, when no active call owns the transaction's
     * dialog.
     */
    protected SipParticipantImpl extractParticipant( ServerTransaction serverTransaction, String requestType ) {
                
        SipParticipantImpl sipParticipant = 
            this.getContext().getActiveCallsRepository().findCallParticipant( serverTransaction.getDialog() );
        
        if ( sipParticipant == null ) {
            logWarn( LogMessages.SIP_UNKNOWN_PARTI, requestType );           
        }
        
        return sipParticipant;
    }
    
    protected SipSessionContext getContext() {
        return this._context;
    }
}
