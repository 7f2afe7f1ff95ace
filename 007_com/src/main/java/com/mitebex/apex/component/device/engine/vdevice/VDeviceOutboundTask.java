/*
 * Sends notifications for virtual devices as one kind of batch outbound engine task.
 * getSplittedMessage turns each notification into message parts, choosing the pager or email
 * processor by device type. sendNotification then hands each part to the VDeviceOutboundTransport
 * returned by createEngineTransport and answers with a delivered-to-provider event.
 * onEndProcessJob calls sendEnd on the transport, and stop disconnects it. Failures are passed to
 * an exception-logging aspect with a join point built in the static block, then rethrown as
 * TransportRecoverableException.
 */
package com.mitebex.apex.component.device.engine.vdevice;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.engine.EngineTransport;
import com.mitebex.apex.component.device.engine.NotificationStatusEventFactory;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.misc.OutboundEmailMessageProcessor;
import com.mitebex.apex.component.device.engine.misc.OutboundMessageProcessor;
import com.mitebex.apex.component.device.engine.misc.OutboundPagerMessageProcessor;
import com.mitebex.apex.component.device.engine.tasks.AbstractBunchOutboundEngineTask;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.engines.settings.VDeviceEngineSetting;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.foundation.log.ExceptionLogging;

import java.util.List;

import org.aspectj.runtime.reflect.Factory;

public class VDeviceOutboundTask
  extends AbstractBunchOutboundEngineTask
{
  /**
   * Each processor is created once per task and reused for every notification, so
   * getSplittedMessage sets the provider and context check again on each call before splitting.
   */
  private OutboundMessageProcessor pagerMessageProcessor = new OutboundPagerMessageProcessor();
  private OutboundMessageProcessor emailMessageProcessor = new OutboundEmailMessageProcessor();
  private static final org.aspectj.lang.JoinPoint.EnclosingStaticPart ajc$tjp_0;
  private static final String[] STRINGS;
  
  /**
   * Builds the label table and the AspectJ join point descriptor that sendNotification passes to
   * the exception-logging advice.
   */
  static
  {
    try
    {
      String[] strings = new String[2];
      strings[0] = decode(unmask(""));
      strings[1] = decode(unmask(""));
      STRINGS = strings;
      Factory factory = new Factory(STRINGS[1], Class.forName(STRINGS[0]));
      ajc$tjp_0 = factory.makeESJP(decode(unmask("")),
          factory.makeMethodSig("", decode(unmask("")),
              STRINGS[0],
              decode(unmask("")),
              decode(unmask("")), "",
              decode(unmask(""))),
          59);
    }
    catch (Throwable t)
    {
      // sneakyThrow never returns. Writing throw lets the compiler see that this path ends
      // abruptly, so the final fields need no assignment here, and the original throwable comes
      // out of class initialization.
      throw sneakyThrow(t);
    }
  }
  
  @Override
  public EngineTransport createEngineTransport()
  {
    return new VDeviceOutboundTransport();
  }
  
  @Override
  public ProcessNotificationResponseMessage sendNotification(LiveNotification notification, String message)
  {
    // The cast depends on the engine transport being a VDeviceOutboundTransport; onEndProcessJob
    // makes the same assumption.
    VDeviceOutboundTransport transport = (VDeviceOutboundTransport)getEngineTransport();
    ProcessNotificationResponseMessage notificationResultMessage;
    try
    {
      transport.setNotification(notification);
      transport.sendMessage(message);
      // The delivered event is built only after sendMessage returns without throwing.
      notificationResultMessage = NotificationStatusEventFactory.getInstance().createProviderDeliveredEvent(notification.getId(), getDeviceEngine().getNode());
    }
    catch (Exception e)
    {
      // Any exception in the try block, including one raised while building the event, first goes
      // to the logging advice and is then rethrown wrapped as recoverable.
      ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
      throw new TransportRecoverableException(e);
    }
    // This runs outside the try, so a failure anywhere in this chain is neither logged nor
    // wrapped.
    notificationResultMessage.setCompanyName(notification.getEvent().getDomain().getName());
    return notificationResultMessage;
  }
  
  @Override
  protected void stop()
  {
    EngineTransport transport = getEngineTransport();
    // Null-checked so that stop does nothing when no transport is present.
    if (transport != null) {
      transport.disconnect();
    }
  }
  
  @Override
  protected void onBeginProcessJob(List<LiveNotification> notifications) {}
  
  @Override
  protected void onEndProcessJob(List<LiveNotification> notifications)
  {
    VDeviceOutboundTransport transport = (VDeviceOutboundTransport)getEngineTransport();
    // Marks the end of the job on the transport once all of its notifications have been handled.
    transport.sendEnd();
  }
  
  @Override
  protected List<String> getSplittedMessage(LiveNotification notification)
  {
    VDeviceEngineSetting settings = (VDeviceEngineSetting)getDeviceEngine().getEngineSettings();
    List<String> strings = null;
    DeviceType deviceType = notification.getDeviceType();
    // A notification with no device type gets a plain split of its body, without assembling any
    // choice or response text.
    if (deviceType == null)
    {
      getPagerMessageProcessor().setProvider(notification.getDeliveryProvider());
      getPagerMessageProcessor().setCheckContext(true);
      strings = getPagerMessageProcessor().splitMessage(notification.getNotificationCommodity().getBody(), getDeviceEngine());
    }
    else if (deviceType == DeviceType.TEXT_PHONE)
    {
      // Text phones assemble the whole notification using the settings chosen by index 3, with
      // forceToBeOneWay turned off.
      getPagerMessageProcessor().setProvider(notification.getDeliveryProvider());
      getPagerMessageProcessor().setCheckContext(true);
      getPagerMessageProcessor().setChoiceMessage(settings.getChoiceMessage(3));
      getPagerMessageProcessor().setDefaultMessage(settings.getDefaultMessage(3));
      getPagerMessageProcessor().setForceToBeOneWay(false);
      getPagerMessageProcessor().setNotificationMessage(settings.getNotificationKey(3));
      getPagerMessageProcessor().setResponseKey(settings.getResponseKey(3));
      getPagerMessageProcessor().setResponseMessage(settings.getResponseMessage(3));
      strings = getPagerMessageProcessor().getAssembledAndSplitMessages(notification, getDeviceEngine());
    }
    else if (deviceType == DeviceType.EMAIL)
    {
      // Email follows the same steps as text phones but uses its own processor and the settings
      // chosen by index 1.
      getEmailMessageProcessor().setProvider(notification.getDeliveryProvider());
      getEmailMessageProcessor().setCheckContext(true);
      getEmailMessageProcessor().setChoiceMessage(settings.getChoiceMessage(1));
      getEmailMessageProcessor().setDefaultMessage(settings.getDefaultMessage(1));
      getEmailMessageProcessor().setForceToBeOneWay(false);
      getEmailMessageProcessor().setNotificationMessage(settings.getNotificationKey(1));
      getEmailMessageProcessor().setResponseKey(settings.getResponseKey(1));
      getEmailMessageProcessor().setResponseMessage(settings.getResponseMessage(1));
      strings = getEmailMessageProcessor().getAssembledAndSplitMessages(notification, getDeviceEngine());
    }
    else
    {
      // Any other device type gets the same plain split as a missing type.
      getPagerMessageProcessor().setProvider(notification.getDeliveryProvider());
      getPagerMessageProcessor().setCheckContext(true);
      strings = getPagerMessageProcessor().splitMessage(notification.getNotificationCommodity().getBody(), getDeviceEngine());
    }
    return strings;
  }
  
  private OutboundMessageProcessor getPagerMessageProcessor()
  {
    return this.pagerMessageProcessor;
  }
  
  private OutboundMessageProcessor getEmailMessageProcessor()
  {
    return this.emailMessageProcessor;
  }
  
  /* Single-character literals get an extra mask on their only character. */
  private static char[] unmask(String s)
  {
    char[] chars = s.toCharArray();
    // Arrays that are empty or hold two or more characters pass through unchanged.
    if (chars.length > 0 && chars.length < 2) {
      chars[0] ^= 0x37;
    }
    return chars;
  }
  
  /* Reverses the character-wise XOR masking of an encoded string literal. */
  private static String decode(char[] chars)
  {
    for (int i = 0; i < chars.length; i++)
    {
      int mask;
      switch (i % 5)
      {
        case 0:
          mask = 78;
          break;
        case 1:
          mask = 17;
          break;
        case 2:
          mask = 115;
          break;
        case 3:
          mask = 34;
          break;
        default:
          mask = 55;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }
  
  /* Rethrows any throwable without wrapping it. */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // The cast to T is erased at runtime, so any throwable, checked or not, is thrown as it is,
    // and callers need no throws clause.
    throw (T) thrown;
  }
}
