/*
 * Sends live notifications to a pager device over a serial-port transport. createEngineTransport
 * builds a TapTransport around a new SerialPortDriver and a phone-class handler read from the
 * resource settings. sendNotification casts the transport from getEngineTransport back to
 * TapTransport, writes one block addressed to the notification's device PIN, and returns a
 * provider-delivered status event. getSplittedMessage cuts the content body into blocks with this
 * task's message processor, and stop closes the port. A static initializer builds a table of names
 * and the join point that the exception logging aspect receives when a write fails.
 */
package com.mitebex.apex.component.device.engine.tap;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.engine.EngineTransport;
import com.mitebex.apex.component.device.engine.NotificationStatusEventFactory;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.misc.OutboundMessageProcessor;
import com.mitebex.apex.component.device.engine.misc.OutboundPagerMessageProcessor;
import com.mitebex.apex.component.device.engine.misc.SerialPortDriver;
import com.mitebex.apex.component.device.engine.phoneclass.PhoneClassHandler;
import com.mitebex.apex.component.device.engine.tasks.AbstractBunchOutboundEngineTask;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.log.LogProxy;

import java.io.IOException;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

final class TapOutboundTask extends AbstractBunchOutboundEngineTask {
    //fields
    private OutboundMessageProcessor messageProcessor = new OutboundPagerMessageProcessor();
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;
    /**
     * Index 0 is the setting key read by getPhoneClass; indexes 1 and 2 give the join point
     * factory its class name and source name.
     */
    private static final String[] TEXTS;

    static {
        // Any failure here, such as Class.forName not finding the class, is rethrown unchanged
        // through rethrow$, so the class fails to initialize.
        try {
            String[] texts = new String[3];
            texts[0] = unmask(toChars(""));
            texts[1] = unmask(toChars(""));
            texts[2] = unmask(toChars(""));
            TEXTS = texts;

            // join point of the IOException handler in sendNotification, used by the exception logging aspect
            Factory factory = new Factory(TEXTS[2], Class.forName(TEXTS[1]));
            ajc$tjp_0 = factory.makeESJP(unmask(toChars("")),
                    factory.makeMethodSig("", unmask(toChars("")),
                    TEXTS[1],
                    unmask(toChars("")),
                    unmask(toChars("")), "",
                    unmask(toChars(""))),
                    64);
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    //methods
    @Override
    public EngineTransport createEngineTransport() {
        // Each transport gets its own driver, logging under this task's class.
        SerialPortDriver serialPortDriver = new SerialPortDriver();
        serialPortDriver.setLog(new LogProxy(getClass()));

        TapTransport engineTransport = new TapTransport();

        engineTransport.setPortDriver(serialPortDriver);
        engineTransport.setPhoneClass(this.getPhoneClass());

        return engineTransport;
    }

    @Override
    public ProcessNotificationResponseMessage sendNotification(LiveNotification notification, String block) {
        ensureValidParameter(notification);

        // The cast requires the current transport to be a TapTransport, as createEngineTransport
        // makes; any other type throws ClassCastException.
        TapTransport engineTransport = (TapTransport) this.getEngineTransport();

        try {
            engineTransport.writeOneBlock(notification.getDevicePIN().toString(), block);
        } catch (IOException e) {
            // The logging aspect is handed the exception and the handler's join point before the
            // error is wrapped.
            ExceptionLogging.aspectOf()
                    .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);

            // rethrow transport recoverable exception
            throw new TransportRecoverableException(e);
        }

        // Delivery is reported as soon as the write returns without an IOException, keyed by the
        // notification id and the engine's node.
        ProcessNotificationResponseMessage responseMsg = NotificationStatusEventFactory.getInstance().createProviderDeliveredEvent(notification.getId(), this.getDeviceEngine().getNode());

        responseMsg.setCompanyName(notification.getCompanyName());

        return responseMsg;
    }

    @Override
    protected void stop() {
        TapTransport engineTransport = (TapTransport) this.getEngineTransport();

        // The transport may not exist yet, so stop is a no-op when none was created.
        if (engineTransport != null) {
            engineTransport.closePort();
        }
    }

    @Override
    protected List<String> getSplittedMessage(LiveNotification notification) {
        // Provider and check-context are set on every call because the processor instance is
        // reused across notifications.
        this.getMessageProcessor().setProvider(notification.getDeliveryProvider());
        this.getMessageProcessor().setCheckContext(true);

        return this.getMessageProcessor().splitMessage(notification.getContentBody(), this.getDeviceEngine());
    }


    //private methods

    private PhoneClassHandler getPhoneClass() {
        // The local named isReadOnly holds the phone-class handler; the cast throws if the setting
        // holds another type.
        PhoneClassHandler isReadOnly = (PhoneClassHandler) this.getResource().getSetting(TEXTS[0]);
        return isReadOnly;
    }

    private OutboundMessageProcessor getMessageProcessor() {
        return this.messageProcessor;
    }

    // single-character strings get their first character pre-masked
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        // Only one-character strings take this extra xor with 0x1e; because unmask then xors index
        // 0 with 115, such a character is xored overall with 109. An empty array passes through
        // untouched.
        if (chars.length < 2 && chars.length != 0) {
            chars[0] ^= 0x1e;
        }
        return chars;
    }

    // undoes the repeating five-value xor mask on every character
    private static String unmask(char[] chars) {
        // Each position takes its mask from the cycle 115, 81, 125, 18, 30 by index modulo 5; for
        // example index 7 gives 7 % 5 = 2, so mask 125. The array is changed in place.
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 115;
                    break;
                case 1:
                    mask = 81;
                    break;
                case 2:
                    mask = 125;
                    break;
                case 3:
                    mask = 18;
                    break;
                default:
                    mask = 30;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interning lets equal results share one String instance.
        return new String(chars).intern();
    }

    /**
     * The unchecked cast lets a checked throwable escape without a throws clause; it never
     * returns, and the RuntimeException return type lets callers write throw rethrow$(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
