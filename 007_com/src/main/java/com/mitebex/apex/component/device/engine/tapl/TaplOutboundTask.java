/*
 * Sends TAPL pager notifications over a serial port. createEngineTransport builds a TapTransport
 * in LTAP mode with its own SerialPortDriver, getSplittedMessage cuts the notification body into
 * parts with a pager message processor, and sendNotification writes one part as a block addressed
 * to the device PIN and returns a provider-delivered event. stop disconnects whatever transport
 * the task holds. The static initializer builds the AspectJ join point handed to exception logging
 * when a write fails.
 */
package com.mitebex.apex.component.device.engine.tapl;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.engine.EngineTransport;
import com.mitebex.apex.component.device.engine.NotificationStatusEventFactory;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.misc.OutboundMessageProcessor;
import com.mitebex.apex.component.device.engine.misc.OutboundPagerMessageProcessor;
import com.mitebex.apex.component.device.engine.misc.SerialPortDriver;
import com.mitebex.apex.component.device.engine.tap.TapTransport;
import com.mitebex.apex.component.device.engine.tasks.AbstractBunchOutboundEngineTask;
import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.log.LogProxy;

import java.io.IOException;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class TaplOutboundTask
    extends AbstractBunchOutboundEngineTask
{

    /**
     * One processor per task instance, reconfigured on each getSplittedMessage call, so its
     * provider setting reflects the last notification split.
     */
    private OutboundMessageProcessor messageProcessor;

    public TaplOutboundTask()
    {
        messageProcessor = new OutboundPagerMessageProcessor();
    }

    @Override
    public EngineTransport createEngineTransport()
    {
        boolean old = TaplOutboundTask.toggled;
        TapTransport tr = new TapTransport();
        SerialPortDriver driver = new SerialPortDriver();
        driver.setLog(new LogProxy(this.getClass()));
        tr.setPortDriver(driver);
        tr.setLtap(true);
        if (AbstractEngineTransport.z)
        {
            TaplOutboundTask.toggled = !old;
        }
        return tr;
    }

    @Override
    public ProcessNotificationResponseMessage sendNotification(LiveNotification notification, String messageText)
    {
        boolean old = TaplOutboundTask.toggled;
        ensureValidParameter(notification);
        EngineTransport transport = this.getEngineTransport();
        TapTransport tr = (TapTransport) transport;
        try
        {
            tr.writeOneBlock(notification.getDevicePIN().toString(), messageText);
        }
        catch (IOException e)
        {
            // A write failure is passed to the exception logging aspect with the join point built
            // in the static initializer, then rethrown wrapped in TransportRecoverableException.
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
            throw new TransportRecoverableException(e);
        }
        // The delivered event is built only after the block was written without an IOException,
        // and carries the notification id, this engine's node and the company name.
        ProcessNotificationResponseMessage result = NotificationStatusEventFactory.getInstance().createProviderDeliveredEvent(
                notification.getId(), this.getDeviceEngine().getNode());
        result.setCompanyName(notification.getCompanyName());
        if (old)
        {
            AbstractEngineTransport.z = !AbstractEngineTransport.z;
        }
        return result;
    }

    @Override
    protected void stop()
    {
        EngineTransport transport = this.getEngineTransport();
        // With a null transport the disconnect is skipped.
        if (transport != null)
        {
            transport.disconnect();
        }
    }

    @Override
    protected List<String> getSplittedMessage(LiveNotification notification)
    {
        // Provider and context checking are set on the shared processor before every split, since
        // an earlier call may have left another provider.
        this.getMessageProcessor().setProvider(notification.getDeliveryProvider());
        this.getMessageProcessor().setCheckContext(true);
        return getMessageProcessor().splitMessage(notification.getNotificationCommodity().getBody(), getDeviceEngine());
    }

    private OutboundMessageProcessor getMessageProcessor()
    {
        return messageProcessor;
    }

    private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;

    public static boolean toggled;

    // Encoded string table
    private static final String[] strings;

    static
    {
        // Any failure from Class.forName or the Factory is rethrown through sneakyThrow, which
        // aborts initialization of this class.
        try
        {
            String[] rv = new String[2];
            rv[0] = decodeString(toChars(""));
            rv[1] = decodeString(toChars(""));
            strings = rv;
            Factory factory = new Factory(strings[0], Class.forName(strings[1]));
            ajc$tjp_0 = factory.makeESJP(decodeString(toChars("")),
                    factory.makeMethodSig("", decodeString(toChars("")),
                            strings[1],
                            decodeString(toChars("")),
                            decodeString(toChars("")), "",
                            decodeString(toChars(""))),
                    62);
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    /**
     * Arrays of two or more chars are returned unchanged; a single char is XORed with 0xE in
     * place.
     */
    private static char[] toChars(String s)
    {
        char[] oldChars = s.toCharArray();
        int length;
        do
        {
            length = oldChars.length;
            if (length >= 2)
            {
                return oldChars;
            }
        }
        while (length == 0);
        oldChars[0] = (char) (oldChars[0] ^ 0XE);
        return oldChars;
    }

    /**
     * Each char is XORed in place with a key picked by its index modulo 5 from five fixed values,
     * so index 7 uses the third key; the result is interned.
     */
    private static String decodeString(char[] newChars)
    {
        int k = 0;
        do
        {
            int key;
            switch (k % 5)
            {
                case 0:
                    key = 36;
                    break;
                case 1:
                    key = 114;
                    break;
                case 2:
                    key = 18;
                    break;
                case 3:
                    key = 84;
                    break;
                default:
                    key = 14;
                    break;
            }
            newChars[k] = (char) (newChars[k] ^ key);
            k++;
        }
        while (k < newChars.length);
        return new String(newChars).intern();
    }

    /**
     * Casting to the type parameter T, which erases to Throwable, lets a checked exception escape
     * without a throws clause; the RuntimeException return type only lets callers write throw
     * sneakyThrow(t) so the compiler sees that path end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T
    {
        throw (T) ex;
    }

}
