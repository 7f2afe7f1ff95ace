/*
 * Connects an external message protocol carried in APMessage objects to the node's internal
 * message bus. Outbound bus messages for external services are turned into APMessages and sent
 * through the outbound handler. Inbound messages reach post, where they are screened, transformed,
 * stored by the data handler and forwarded to the bus, and the sender always gets an OK, error or
 * retry reply. Calls to register and unregister update the provider list and re-advertise routing
 * criteria, so the bus keeps sending external-service messages here. Collaborators are injected
 * through setters and are used without null checks, so they must be set before initialize or any
 * message arrives.
 */
package com.mitebex.apex.component.hub;

import com.mitebex.apex.component.communication.messages.ExternalServiceMessage;
import com.mitebex.apex.component.communication.messages.ExternalServiceRequestMessage;
import com.mitebex.apex.component.communication.messages.ExternalServiceResponseMessage;
import com.mitebex.apex.component.communication.messages.InboundEventMessage;
import com.mitebex.apex.component.hub.ape2.apjc.InboundMessageHandler;
import com.mitebex.apex.component.hub.ape2.apjc.OutboundMessageHandler;
import com.mitebex.apex.component.hub.ape2.apjc.RegistrationHandler;
import com.mitebex.apex.component.hub.ape2.foundation.APMessage;
import com.mitebex.apex.component.hub.ape2.foundation.APXMLConstantsInterface;
import com.mitebex.apex.component.hub.ape2.foundation.APXMLException;
import com.mitebex.apex.component.hub.ape2.foundation.NoRouteException;
import com.mitebex.apex.component.node.NodeSubcomponentImpl;
import com.mitebex.foundation.component.communication.MessageBusMessage;
import com.mitebex.foundation.component.communication.RoutingCriteria;
import com.mitebex.foundation.component.communication.RoutingProperty;
import com.mitebex.foundation.type.ID;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import org.hibernate.exception.GenericJDBCException;
import org.springframework.dao.DataAccessException;
import org.springframework.transaction.CannotCreateTransactionException;

/**
 * Service that routes external commands and events.
 * 
 */
public class RouterImpl extends NodeSubcomponentImpl implements
        APXMLConstantsInterface, InboundMessageHandler, RegistrationHandler, Router {
    /**
     * Number of processors that initialize hands to the router queue.
     */
    private static final int ROUTER_QUEUE_PROCESSORS = 1;

    private ResourceBundle userStrings;

    /**
     * Injected collaborators; none has a default, and each getter returns the field as set.
     */
    private RouterQueue routerQueue;
    private OutboundMessageHandler outboundMessageHandler;
    private ExternalServiceProviderList externalServiceProviders;
    private MessageTransformer transformer;
    private APXMLDataHandler apxmlDataHandler;

    /**
     * Keys looked up in userStrings to build error texts for replies, held encoded and restored by
     * decode when the class loads.
     */
    private static final String HUB_UNSUPPORT = decode("");
    private static final String HUB_UNKNOWN_FIELD = decode("");
    private static final String HUB_DATA_ACCESS = decode("");
    private static final String HUB_GENERAL_ERROR = decode("");

    // Message tags, methods and categories, stored in scrambled form
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("") };

    /**
     * Dereferences the router queue, so setRouterQueue must be called first.
     */
    public void initialize() {
        getRouterQueue().setProcessors(ROUTER_QUEUE_PROCESSORS);
    }

    @Override
    public void activate() {
        getRouterQueue().setActive(true);
    }

    @Override
    public void deactivate() {
        getRouterQueue().setActive(false);
    }

    /**
     * Returns true whatever activate or deactivate last did to the queue.
     */
    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public void processExternalServiceMessage(ExternalServiceMessage message) {
        APMessage apMessage = message.toAPMessage();

        logInfo(LogMessages.SENDING_EXTERNAL_MESSAGE,
                new Object[] {apMessage.getAPXMLMessage()});

        // A NoRouteException is swallowed here, so fire-and-forget messages produce no reply on
        // the bus when they cannot be routed.
        try {
            getOutboundMessageHandler().send(message.getServiceProvider(), message.getServiceName(), apMessage);
        } catch (NoRouteException e) {
            // logged by the ExceptionLogging aspect
        }
    }

    @Override
    public void processExternalServiceRequest(
            ExternalServiceRequestMessage message) {
        APMessage apMessage = message.toAPMessage();
        
        logInfo(LogMessages.SENDING_EXTERNAL_REQUEST,
                new Object[] {apMessage.getAPXMLMessage()});

        try {
            getOutboundMessageHandler().send(message.getServiceProvider(), message.getServiceName(),
                    apMessage);
        } catch (NoRouteException e) {
            // There was a problem routing the request, so return a failure response
            ExternalServiceResponseMessage response = new ExternalServiceResponseMessage();
            response.setWasSuccessful(false);
            // Copying the request ID lets whoever waits on the request match this failure to it,
            // the same way routeResponse correlates a successful reply.
            response.setRequestID(message.getRequestId());
            getNodeComponentContext().post(response);
        }
    }

    @Override
    public void routeResponse(APMessage message) {
        ExternalServiceResponseMessage response = new ExternalServiceResponseMessage();
        response.setWasSuccessful(true);
        // The request ID comes from one of the reply's own data tags; it is not removed, so the
        // loop below also copies it into the commodity.
        response.setRequestID(new ID(message.getDataTag(STRINGS[8])));

        // Every data tag is copied as a string pair into the response commodity; the value is
        // converted with toString, so each tag must hold a non-null value.
        Iterator entriesIter = message.getDataTags().keySet().iterator();
        while (entriesIter.hasNext()) {
            Object dataTagName = entriesIter.next();
            String dataTagValue = message.getDataTag(dataTagName.toString()).toString();
            response.getCommodity().addData(dataTagName.toString(), dataTagValue);
        }
        getNodeComponentContext().post(response);
    }

    /**
     * Every path replies to the sender exactly once, except the loop below, which replies once per
     * posted bus message, so a collection of three messages sends three OK replies. Unsupported
     * types, a reported error text and a null result give error replies. The three data-access
     * exception types give retry replies, and any other exception gives an error reply.
     */
    @Override
    public void post(APMessage message) {
        // Check to see if the message is a supported event
        if (!isSupportedEvent(message)) {
            respondError(generateErrorMessage(message,
                    STRINGS[6], getUserStrings().getString(
                            HUB_GENERAL_ERROR), getUserStrings().getString(
                            HUB_UNSUPPORT)));
            return;
        }

        APXMLData data = null; 
        
        try {
            // Convert message to APXMLData
            data = inboundTransform(message);
            data.updateMessage();

            // Store data
            String[] errorMessage = new String[1];
            // A one-element array acts as an out-parameter: processMessage may write an error text
            // into slot 0. It is reset to null so that only a write made by that call counts as an
            // error.
            errorMessage[0] = null;
            Collection messages = getApxmlDataHandler().processMessage(data,
                    errorMessage);

            // Check for errors
            if (errorMessage[0] != null) {
                respondError(generateErrorMessage(message,
                        STRINGS[6], getUserStrings().getString(
                                HUB_GENERAL_ERROR), errorMessage[0]));
                return;
            }

            // Handle case of null messages
            if (messages == null) {
                respondError(generateErrorMessage(message,
                        STRINGS[6], getUserStrings().getString(
                                HUB_GENERAL_ERROR), getUserStrings().getString(
                                HUB_UNKNOWN_FIELD)));
                return;
            }

            // Handle an empty list of messages
            if (messages.isEmpty()) {
                // Nothing goes to the bus here, but the sender still gets an OK reply carrying the
                // IDs found in the transformed data.
                respondOK(message, data.getIncidentId(), data.getEventIds());
                return;
            }

            // Iterate through messages
            Iterator messageIter = messages.iterator();
            while (messageIter.hasNext()) {
                MessageBusMessage msg = (MessageBusMessage) messageIter.next();
                getNodeComponentContext().post(msg);

                logInfo(LogMessages.MESSAGE_SUBMIT, new Object[] {message.toString()});

                // An InboundEventMessage carries the incident and event IDs produced by
                // processing, so they are used in preference to those of the transformed data.
                if (msg instanceof InboundEventMessage) {
                    InboundEventMessage eventMsg = (InboundEventMessage) msg;
                    respondOK(message, eventMsg.getIncidentId(), eventMsg.getEventIds());
                } else {
                    respondOK(message, data.getIncidentId(), data.getEventIds());
                }
            }

        } catch (DataAccessException e) {
            respondRetry(generateErrorMessage(message, STRINGS[6], getUserStrings().getString(HUB_DATA_ACCESS), e.toString()));
        } catch (GenericJDBCException e) {
            respondRetry(generateErrorMessage(message, STRINGS[6], getUserStrings().getString(HUB_DATA_ACCESS), e.toString()));
        } catch (CannotCreateTransactionException e) {
            respondRetry(generateErrorMessage(message, STRINGS[6], getUserStrings().getString(HUB_DATA_ACCESS), e.toString()));
        } catch (Exception e) {
            respondError(generateErrorMessage(message,
                        STRINGS[6], getUserStrings().getString(
                                HUB_GENERAL_ERROR), e.toString()));
        }
    }

    /**
     * Performs a pre-check on the event type prior to full validation.
     * 
     * @param message
     * @return boolean
     */
    private boolean isSupportedEvent(APMessage message) {
        boolean isSupportedEvent = false;
        // Only six type and subtype pairs pass this check; any other message is rejected before it
        // is transformed.
        if (message.isMessage(2, 9)
                || message.isMessage(2, 1)
                || message.isMessage(3, 9)
                || message.isMessage(3, 1)
                || message.isMessage(14, 9)
                || message.isMessage(14, 1)) {
            isSupportedEvent = true;
        }
        return isSupportedEvent;
    }

    private APXMLData inboundTransform(APMessage message) throws APXMLException {
        return getTransformer().transform(message);
    }

    /**
     * Sends a response to the originator of the message indicating that the
     * message was successfully processed. Sets incidentId and eventId in
     * response message before returning
     * 
     * @param message
     */
    private void respondOK(APMessage message, String incidentId, List<String> eventIds) {
        // Mutates the inbound message in place and sends it back as the reply. The incident tag is
        // set even when incidentId is null, and only the first event ID is kept, so IDs [a, b] put
        // just a in the reply.
        message.setDataTag(STRINGS[9], incidentId);
        if (eventIds != null && eventIds.size() > 0) {
            message.setDataTag(STRINGS[10], eventIds.get(0));
        }
        // Rebuild regenerates the message from the changed tags; without it the reply would carry
        // the old content.
        message.rebuild();
        
        respond(message, STRINGS[11]);
    }

    /**
     * Sends a response to the originator of the message indicating that the
     * message encountered an error and was not processed.
     * 
     * @param message
     */
    private void respondError(APMessage message) {
        // Error and retry replies use the same method value and differ only in method subclass:
        // respond clears it, while respondRetry sets STRINGS[7].
        respond(message, STRINGS[0]);
    }

    /**
     * Sends a response to the originator of the message indicating that a
     * transient problem occurred attepting to process message. Try again later.
     * 
     * @param message
     */
    private void respondRetry(APMessage message) {
        respondRetry(message, STRINGS[0]);
    }

    private APMessage generateErrorMessage(APMessage message, String category,
            String errorString, String errorDescriptionString) {
        APMessage response = null;
        try {
            response = new APMessage();
            String transactionIDStr = message.getTransactionId();
            // -1 is used when the transaction ID is missing, blank or not an integer; "42" gives
            // 42, "abc" gives -1.
            int transactionID = -1;
            if (transactionIDStr != null && transactionIDStr.trim().length() > 0) {
                try {
                    transactionID = Integer.valueOf(transactionIDStr).intValue();
                } catch (NumberFormatException e) {
                    // logged by the ExceptionLogging aspect
                }
            }
            // Builds a fresh template, then copies the original data tags and type attributes so
            // the reply carries the sender's content. After that it overwrites four tags with
            // category, error text, description and this router's toString.
            response.init(APMessage.createAPXMLTemplate(transactionID,
                    STRINGS[0], null), STRINGS[5]);
            response.setDataTags(message.getDataTags());
            response.setTypeAttributes(message.getTypeAttributes());
            response.setDataTag(STRINGS[3], category);
            response.setDataTag(STRINGS[2], errorString);
            response.setDataTag(STRINGS[4], errorDescriptionString);
            response.setDataTag(STRINGS[1], toString());
            response.rebuild();
        } catch (APXMLException e) {
            // If the template cannot be built, null is returned and passed on unchanged by the
            // callers.
            return null;
        }
        return response;
    }

    private void respond(APMessage message, String method) {
        try {
            // The subclass is cleared so that a plain reply carries none, whatever the inbound
            // message had. The method is then set and rebuild regenerates the message before
            // sending.
            message.setMethodSubclass("");
            message.setMethod(method);
            message.rebuild();
            
            // Any failure while sending the reply is swallowed, so a broken reply path never
            // throws back into post.
            getOutboundMessageHandler().send(message);
        } catch (Exception e) {
            // logged by the ExceptionLogging aspect
        }
    }

    private void respondRetry(APMessage message, String method) {
        try {
            // Same sequence as respond, but the subclass is set to STRINGS[7], which is the only
            // thing that marks this reply as a retry.
            message.setMethodSubclass(STRINGS[7]);
            message.setMethod(method);
            message.rebuild();
            
            getOutboundMessageHandler().send(message);
        } catch (Exception e) {
            // logged by the ExceptionLogging aspect
        }
    }

    @Override
    public void register(String serviceProvider) {
        getExternalServiceProviders().addServiceProvider(serviceProvider);
        // Re-advertising after every change keeps the bus routing criteria equal to the current
        // provider list.
        advertiseCapabilities();
        logInfo(LogMessages.REGISTERED_AGENT,
                new Object[] {serviceProvider});
    }

    @Override
    public void register(String serviceProvider, Set<String> services) {
        // Replaces or sets the service set for this provider in the list before re-advertising.
        getExternalServiceProviders().updateServices(serviceProvider, services);
        advertiseCapabilities();
        logInfo(LogMessages.REGISTERED_AGENT_CLIENT,
                new Object[] {serviceProvider, services});        
    }

    @Override
    public void unregister(String serviceProvider) {
        // The provider is dropped from the list before re-advertising, so the new criteria no
        // longer include it.
        getExternalServiceProviders().removeServiceProvider(serviceProvider);
        advertiseCapabilities();
        logInfo(LogMessages.UNREGISTERED_AGENT,
                new Object[] { serviceProvider });

    }
    
    private void advertiseCapabilities() {
        RoutingCriteria criteria = new RoutingCriteria();
        // Both external-service message classes are subscribed with the same criteria, which carry
        // the whole provider list as one routing string.
        criteria.put(RoutingProperty.EXTERNAL_SERVICE_PROVIDERS, getExternalServiceProviders().toRoutingString());
        getNodeComponentContext().consume(ExternalServiceRequestMessage.class, criteria);
        getNodeComponentContext().consume(ExternalServiceMessage.class, criteria);
    }

    private ExternalServiceProviderList getExternalServiceProviders() {
        // Created on first use, so registration calls work even though no list is injected.
        if (externalServiceProviders == null) {
            externalServiceProviders = new ExternalServiceProviderList();
        }
        return externalServiceProviders;
    }


    public OutboundMessageHandler getOutboundMessageHandler() {
        return outboundMessageHandler;
    }


    public void setOutboundMessageHandler(
            OutboundMessageHandler outboundMessageHandler) {
        this.outboundMessageHandler = outboundMessageHandler;
    }

    public RouterQueue getRouterQueue() {
        return routerQueue;
    }

    public void setRouterQueue(RouterQueue routerQueue) {
        this.routerQueue = routerQueue;
    }

    public MessageTransformer getTransformer() {
        return transformer;
    }

    public void setTransformer(MessageTransformer transformer) {
        this.transformer = transformer;
    }

    public APXMLDataHandler getApxmlDataHandler() {
        return apxmlDataHandler;
    }

    public void setApxmlDataHandler(APXMLDataHandler apxmlDataHandler) {
        this.apxmlDataHandler = apxmlDataHandler;
    }

    public ResourceBundle getUserStrings() {
        return userStrings;
    }

    public void setUserStrings(ResourceBundle userStrings) {
        this.userStrings = userStrings;
    }    

    /**
     * Restores a string kept in scrambled form.
     */
    private static String decode(String scrambled) {
        // Each character is XORed with a key chosen by its index modulo 5; a one-character string
        // is XORed once more first. The result is interned.
        char[] chars = scrambled.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x11;
        }
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 115;
                    break;
                case 1:
                    key = 55;
                    break;
                case 2:
                    key = 119;
                    break;
                case 3:
                    key = 76;
                    break;
                default:
                    key = 17;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
