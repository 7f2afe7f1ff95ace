/*
 * Sends SMPP notifications by first splitting each into message parts and then sending every part
 * through an SMPP transport, turning each send into a provider-delivered status event.
 * splitMessage must run before the sends for a notification: it configures the message processor
 * from the first server setting, picks the send encoding, pushes a matching encoding onto the
 * provider, and fixes the part count and the reference shared by all parts. sendNotification then
 * numbers the parts from that state. Subclasses supply the concrete transport.
 */
package com.mitebex.apex.component.device.engine.smpp;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.EngineTransport;
import com.mitebex.apex.component.device.engine.NotificationStatusEventFactory;
import com.mitebex.apex.component.device.engine.misc.OutboundMessageProcessor;
import com.mitebex.apex.component.device.engine.misc.OutboundPagerMessageProcessor;
import com.mitebex.apex.component.device.engine.smpp.SmppServiceProviderSupportEncoding.Encoding;
import com.mitebex.apex.component.device.engine.tasks.AbstractBunchOutboundEngineTask;
import com.mitebex.apex.model.engines.providers.SmppServiceProvider;
import com.mitebex.apex.model.engines.settings.SmppEngineSetting;
import com.mitebex.apex.model.engines.settings.SmppServerSetting;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.apex.services.view.DeviceService;
import com.mitebex.apex.services.view.LocaleService;
import com.mitebex.foundation.utility.StringUtility;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.comm.UnsupportedCommOperationException;

public abstract class SmppOutboundTask extends  AbstractBunchOutboundEngineTask {
    private final DeviceService deviceService;
    
    private final LocaleService localeService;
    
    /**
     * Serial number put on each status event; reset per notification and advanced after every send
     * attempt.
     */
    private int splitIndex;
    /**
     * Reference shared by all parts of one notification, so the receiving side can join them.
     */
    private short reference;
    private short totalNumberParts;
    /**
     * Part number of the last part sent; reset to zero by splitMessage and raised before each
     * send.
     */
    private short currentProcessPart;
    
    /**
     * Replaced by splitMessage on every notification; also passed to the transport with each part.
     */
    private Encoding sendEncoding = Encoding.SEVEN_BIT; // by default
    private  OutboundMessageProcessor messageProcessor;
    
    public SmppOutboundTask(final DeviceService deviceService, final LocaleService localeService) {
        super();
        
        messageProcessor = new OutboundPagerMessageProcessor();
        
        this.deviceService = deviceService;
        this.localeService = localeService;
    }


    /**
     * Returns an empty list, so nothing is sent, when the engine has no settings or no server
     * settings; otherwise only the first server setting is used.
     */
    @Override
    protected List<String> splitMessage(LiveNotification notification) {
      
        final SmppEngineSetting smppEngineSetting = (SmppEngineSetting)getDeviceEngine().getEngineSettings();
        if (smppEngineSetting == null || smppEngineSetting.getServerSettings().size() <= 0)
            return Collections.emptyList();
        
        final SmppServerSetting smppServerSetting = (SmppServerSetting)smppEngineSetting.getServerSettings().get(0);
        messageProcessor.setCheckContext(true);
        messageProcessor.setChoiceMessage(smppServerSetting.getChoiceMessage());
        messageProcessor.setDefaultMessage(smppServerSetting.getDefaultMessage());
        messageProcessor.setForceToBeOneWay(false);
        messageProcessor.setNotificationMessage(smppServerSetting.getNotificationKey());
        messageProcessor.setResponseKey(smppServerSetting.getResponseKey());
        messageProcessor.setResponseMessage(smppServerSetting.getResponseMessage());
      
      final SmppServiceProvider provider = (SmppServiceProvider)notification.getDeliveryProvider();
      
      final List<String> messages;
      // The whole unsplit message is assembled here only so its content can drive encoding
      // detection.
      final String rawMsg = messageProcessor.getAssembledMessage(notification, getDeviceEngine());
      
      // Pick the send encoding from the message content and what the provider supports
      final SmppDeviceEngine engine = (SmppDeviceEngine)getDeviceEngine();
      final SmppServiceProviderSupportEncoding supportEncoding = engine.getSmppServiceProviderSupportEncoding();
      final Encoding defaultServiceProviderEncoding = supportEncoding.detectEncoding(rawMsg);
      // The detected encoding is reconciled with what the provider supports, and the provider's
      // encoding is set before the provider is handed to the processor below.
      sendEncoding = defaultServiceProviderEncoding.synchronizeWithSupport(supportEncoding, rawMsg);
      setEncoding2Provider(provider, notification, supportEncoding);

      messageProcessor.setProvider(provider);
      messages = messageProcessor.getAssembledAndSplitMessages(notification, getDeviceEngine());
      // Narrowed to short, as the transport takes the part count that way.
      totalNumberParts = (short)messages.size();
      
      currentProcessPart = 0;
      // For example, an id of 70000 gives 70000 % 65535 = 4465 as the reference for every part.
      this.reference = (short) (notification.getId() % 65535); // Generate something unique in the range of a
                                                               // short.

      if (provider instanceof SmppServiceProvider && (provider.isSplitLongMessages())) {
          logInfo(LogMessages.SMPP_SPLIT_METHOD_INUSE, provider.getSplitMethod());
          for (final String msg : messages) {
              logInfo(LogMessages.SMPP_SPLITTED_MESSAGE, messages.indexOf(msg) + 1, totalNumberParts, msg, msg.length());
          }
      }
        return messages;
    }
    
    /**
     * Sets the provider encoding, either from the configured default encoding or from the detected send encoding.
     */
    private void setEncoding2Provider( final SmppServiceProvider provider, final LiveNotification notification,
        SmppServiceProviderSupportEncoding encodingSupport)
    {
      StringUtility.Encoding newEncoding = StringUtility.Encoding.SEVEN_BIT; // by default
      
      String defaultEncoding = encodingSupport.getDefaultEncoding();
      
      if (encodingSupport.isUseDefaultEncoding())  {
        if (defaultEncoding.equalsIgnoreCase( encodedNames[3] ) ||
            defaultEncoding.equalsIgnoreCase( encodedNames[1] ) )
        {
          newEncoding = StringUtility.Encoding.SEVEN_BIT;
        } else if (defaultEncoding.equalsIgnoreCase( encodedNames[2] ))
            newEncoding = StringUtility.Encoding.EIGHT_BIT;
        else
            newEncoding = StringUtility.Encoding.UNICODE;  
        
      } else if (sendEncoding.equals( Encoding.SEVEN_BIT ) || sendEncoding.equals( Encoding.GSM ))
        newEncoding = StringUtility.Encoding.SEVEN_BIT;
      else if (sendEncoding.equals( Encoding.EIGHT_BIT ))
        newEncoding = StringUtility.Encoding.EIGHT_BIT;
      else 
        newEncoding = StringUtility.Encoding.UNICODE;
      
      provider.setEncoding( newEncoding );
    }

  /**
   * Disconnects only when a transport has been created.
   */
  @Override
    protected void stop() {
        
        final EngineTransport transport = getEngineTransport();
        if (transport != null) 
              transport.disconnect();
    }
    
    /**
     * Restarts the serial numbering so each notification's events start at zero.
     */
    @Override
    protected void onBeginProcessNotification(LiveNotification notification) {
        
        super.onBeginProcessNotification(notification);
        splitIndex = 0;
    }
    
    /**
     * Sends one part, using the reference, part count and encoding that splitMessage stored, and
     * returns a delivered event for the notification. A delivery-receipt token is added only when
     * the server supports receipts.
     */
    @Override
    public ProcessNotificationResponseMessage sendNotification(LiveNotification notification, String payload) 
        throws IOException, UnsupportedCommOperationException 
    {
            
        try {
            // Send the message and keep the returned id for the delivery receipt token
            AbstractSmppOutboundTransport outboundTransport = (AbstractSmppOutboundTransport) getEngineTransport();
            // The server setting is looked up on the resource under the encodedNames[0] key and
            // given to the transport before each send, together with the notification.
            SmppServerSetting server = (SmppServerSetting)this.getResource().getSetting(encodedNames[0]);
            outboundTransport.setServer(server);
            outboundTransport.setNotification(notification);
            
            // Raised before sending, so parts go out numbered from 1 up to totalNumberParts.
            currentProcessPart ++;
            
            // The returned message id is needed only to build the delivery-receipt token below.
            final String messageId = outboundTransport.sendMessage(payload, reference, currentProcessPart, totalNumberParts, sendEncoding);
            final ProcessNotificationResponseMessage event = NotificationStatusEventFactory.getInstance().createProviderDeliveredEvent(
                                notification.getId(), 
                                getDeviceEngine().getNode());
            
            event.setSerialNumber(splitIndex);
            event.setCompanyName(notification.getCompanyName());
            if (server.isSupportDeliverReceipt())
                event.addToken(outboundTransport.createToken(messageId));
           
            // Events are marked transient only when the engine asks for it.
            if (((SmppDeviceEngine)getDeviceEngine()).isNotficationEventTransient())
                event.setTransient( true );
            
            return event;
        } finally {
            // Runs even when the send throws, so a failed part still uses up its serial number and
            // the next part keeps its own.
            splitIndex ++;
        }
    }
    
    protected DeviceService getDeviceService() {
        return deviceService;
    }
    
    protected LocaleService getLocaleService() {
        return localeService;
    }

    @Override
    public abstract EngineTransport createEngineTransport();
    
    /**
     * Four interned names: index 0 keys the server-setting lookup, and indexes 1 to 3 are compared
     * with the configured default encoding.
     */
    private final static String[] encodedNames = { "".intern(), "".intern(), "".intern(),"".intern() };

}
