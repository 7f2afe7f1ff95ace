/*
 * Sends notifications over an SMPP transmitter transport, one message part per sendNotification
 * call. createEngineTransport creates the shared SmppOutboundTaskHelper and a
 * SmppTransmitterTransport, and it must run first because both sending and splitting use the
 * helper. sendNotification connects the transport only when it holds no connection, and it turns
 * any connect failure into a TransportRecoverableException after logging it. It then sends the
 * part with the current split index, and its finally block advances the index and checks the
 * connection back in. onBeginProcessNotification restarts the index at 0 for each notification.
 */
package com.mitebex.apex.component.device.engine.smpp;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.engine.EngineTransport;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.tasks.AbstractBunchOutboundEngineTask;
import com.mitebex.apex.model.engines.settings.SmppServerSetting;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.foundation.log.ExceptionLogging;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class SmppTransmitterTask extends AbstractBunchOutboundEngineTask {

    /**
     * Zero-based index of the part being sent, reset per notification and advanced after every
     * send attempt.
     */
    private int splitIndex;
    /**
     * Stays null until createEngineTransport runs.
     */
    private SmppOutboundTaskHelper taskHelper;
    private static final JoinPoint.EnclosingStaticPart CATCH_JOIN_POINT;
    /**
     * STRINGS[0] is the setting key for the server setting, while STRINGS[1] and STRINGS[2] feed
     * the join point Factory.
     */
    private static final String[] STRINGS;

    // Join point handed to the exception-logging advice in sendNotification()
    static {
        try {
            // Any failure here, including a checked one from Class.forName, leaves the initializer
            // through rethrow without being wrapped.
            STRINGS = new String[] { unmask(mask("")), unmask(mask("")), unmask(mask("")) };
            final Factory factory = new Factory(STRINGS[1], Class.forName(STRINGS[2]));
            CATCH_JOIN_POINT = factory.makeESJP(unmask(mask("")),
                    factory.makeMethodSig("", unmask(mask("")), STRINGS[2],
                            unmask(mask("")),
                            unmask(mask("")), "",
                            unmask(mask(""))),
                    57);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }
        
    public SmppTransmitterTask() {
    }

    @Override
    public EngineTransport createEngineTransport() {
        // The helper must exist before sendNotification or getSplittedMessage are called.
        taskHelper = new SmppOutboundTaskHelper((SmppDeviceEngine) getDeviceEngine());
        return new SmppTransmitterTransport();
    }

    @Override
    public ProcessNotificationResponseMessage sendNotification(final LiveNotification notification, 
            final String physicalNumber) {
        final AbstractSmppOutboundTransport outboundTransport = (AbstractSmppOutboundTransport) getEngineTransport();
        // Connecting only when no connection is held lets the transport choose between reusing a
        // pooled connection and binding a new one.
        if (outboundTransport.getConnection() == null) {
            try {
                outboundTransport.connect();
            } catch (Exception e) {
                // The connect failure is reported to the ExceptionLogging aspect with the catch
                // join point before it is rethrown.
                ExceptionLogging.aspectOf()
                        .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, CATCH_JOIN_POINT);
                // Wrapping as TransportRecoverableException marks the failure as one the caller
                // may retry.
                throw new TransportRecoverableException(e);
            }
        }
        try {
            final SmppServerSetting ptpSetting = (SmppServerSetting) getResource().getSetting(STRINGS[0]);
            getTaskHelper().sendMessage(outboundTransport, ptpSetting, notification, physicalNumber, 
                    getSplitIndex());
        } finally {
            // The index advances even when sending throws, so part numbering stays in step with
            // the calls made.
            setSplitIndex(getSplitIndex() + 1);
            if (outboundTransport.getConnection() != null) {
                // The connection is handed back after every part, whether sending succeeded or
                // failed.
                outboundTransport.getConnection().checkIn();
            }
        }
        // No response message is produced here.
        return null;
    }

    @Override
    protected void stop() {
        final EngineTransport transport = getEngineTransport();
        if (transport != null) { 
            transport.disconnect();
        }
    }

    @Override
    protected List<String> getSplittedMessage(final LiveNotification notification) {
        return getTaskHelper().getSplittedMessage(notification);
    }

    private SmppOutboundTaskHelper getTaskHelper() {
        return taskHelper;
    }

    @Override
    protected void onBeginProcessNotification(final LiveNotification notification) {
        // Each notification starts numbering its parts from 0.
        setSplitIndex(0);
    }

    private int getSplitIndex() {
        return splitIndex;
    }

    private void setSplitIndex(int value) {
        splitIndex = value;
    }

    private static char[] mask(final String s) {
        final char[] chars = s.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length >= 2) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x7e;
        return chars;
    }

    /** Decodes a masked string literal by XOR-ing each character with a rotating key. */
    private static String unmask(final char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ keyAt(i));
        }
        return new String(chars).intern();
    }

    /**
     * Key values repeat with period five; for example index 8 gives 8 % 5 = 3, which returns 86.
     */
    private static int keyAt(final int index) {
        switch (index % 5) {
            case 0:
                return 97;
            case 1:
                return 27;
            case 2:
                return 47;
            case 3:
                return 86;
            default:
                return 126;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }

}
