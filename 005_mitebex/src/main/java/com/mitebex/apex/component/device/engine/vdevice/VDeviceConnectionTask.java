/*
 * Listens for virtual device clients. It takes the settings, inbound task factory and inbound
 * facilitator from its environment and fails with TransportUnrecoverableException if any is
 * missing. It then connects its transport and accepts sockets in a loop, wrapping each one in a
 * new inbound task that it submits to the inbound facilitator. The loop ends on shutdown, on a
 * null socket or on any exception, and the transport is then disconnected.
 */
package com.mitebex.apex.component.device.engine.vdevice;

import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.EngineTransport;
import com.mitebex.apex.component.device.engine.InboundTaskFacilitator;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;
import com.mitebex.apex.component.device.engine.tasks.AbstractEngineTask;
import com.mitebex.apex.model.engines.settings.VDeviceEngineSetting;
import com.mitebex.foundation.log.ExceptionLogging;

import java.net.Socket;
import java.util.Properties;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class VDeviceConnectionTask extends AbstractEngineTask {
    @Override
    public EngineTransport createEngineTransport() {
        // processMessages casts the transport to VDeviceConnectionTransport, so this must keep
        // returning that type.
        return new VDeviceConnectionTransport();
    }

    @Override
    public void processMessages() {
        Properties environment = getEnvironment();

        // Each missing entry is reported with the same log message.
        VDeviceEngineSetting serverSettings = (VDeviceEngineSetting) environment.get(strings[1]);
        if (serverSettings == null) {
            throw new TransportUnrecoverableException(logString(LogMessages.SMPP_MISSING_SETTINGS, new Object[0]));
        }

        VDeviceInboundTaskFactory inboundFactory = (VDeviceInboundTaskFactory) environment.get(strings[2]);
        if (inboundFactory == null) {
            throw new TransportUnrecoverableException(logString(LogMessages.SMPP_MISSING_SETTINGS, new Object[0]));
        }

        InboundTaskFacilitator inboundFacilitator = (InboundTaskFacilitator) environment.get(strings[0]);
        if (inboundFacilitator == null) {
            throw new TransportUnrecoverableException(logString(LogMessages.SMPP_MISSING_SETTINGS, new Object[0]));
        }

        VDeviceConnectionTransport transport = (VDeviceConnectionTransport) getEngineTransport();

        // The settings are handed over before connect is called.
        transport.setServerSettings(serverSettings);

        transport.connect();

        while (!isShutdown()) {
            try {
                logDebug(LogMessages.VD_WAIT_FOR_CONNECTION, new Object[]{serverSettings
                        .getReceivePort(),

                });
                // A null return ends the loop instead of being retried.
                Socket client = transport.acceptConnection();

                // Shutdown is checked again after each step, so a stop that arrives during an
                // iteration keeps a new inbound task from being submitted.
                if (client == null || isShutdown()) {
                    break;
                }

                logDebug(LogMessages.VD_GET_CONNECTION_REQUEST, new Object[]{client.getInetAddress().getHostAddress()});

                if (isShutdown()) {
                    break;
                }

                // The task is created with no resource or environment; its socket is attached
                // right afterwards.
                VDeviceInboundTask inboundTask = (VDeviceInboundTask) inboundFactory.createTask(getDeviceEngine(), null, null);

                inboundTask.setClient(client);

                if (isShutdown()) {
                    break;
                }

                inboundFacilitator.submit(inboundTask);

            } catch (Exception ex) {
                // The exception goes to the exception-logging advice first, together with this
                // handler's join point.
                ExceptionLogging.aspectOf()
                        .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(ex,
                        exceptionHandlerPart);
                // Exceptions raised while shutting down are not logged as errors; any exception
                // still ends the loop.
                if (!isShutdown()) {
                    logError(LogMessages.UNHANDLED_EXCEPTION, new Object[]{getDeviceEngine().getProtocol().toString(), ex});
                }
                break;
            }
        }

        // Reached after every break and after a normal exit from the loop.
        transport.disconnect();
    }

    @Override
    public void stop() {
        // The null check covers a stop call that comes before a transport exists.
        EngineTransport transport = getEngineTransport();

        if (transport != null) {
            transport.disconnect();
        }
    }

    // Join point passed to the exception logging advice of the accept loop.
    private static final JoinPoint.EnclosingStaticPart exceptionHandlerPart;

    /**
     * Indexes 1, 2 and 0 are read as environment keys, and indexes 3 and 4 build the join point
     * Factory.
     */
    private static final String[] strings;

    static {
        // The keys are filled first, because the join point setup below uses strings[3] and
        // strings[4].
        String[] string = new String[5];
        string[0] = decode(toChars(""));
        string[1] = decode(toChars(""));
        string[2] = decode(toChars(""));
        string[3] = decode(toChars(""));
        string[4] = decode(toChars(""));
        strings = string;

        try {
            // Class.forName can throw a checked ClassNotFoundException, which is rethrown
            // unchanged and fails class initialization.
            Factory factory = new Factory(strings[3], Class.forName(strings[4]));
            exceptionHandlerPart = factory.makeESJP(decode(toChars("")),
                    factory.makeMethodSig("", decode(toChars("")), strings[4],
                            "", "", "", decode(toChars(""))), 49);
        } catch (ClassNotFoundException e) {
            // Written as a throw statement, so the final join point field stays definitely
            // assigned on every path.
            throw rethrow(e);
        }
    }

    // Single-character constants carry an additional mask.
    private static char[] toChars(String encoded) {
        char[] chars = encoded.toCharArray();
        // A one-character input is masked twice, with 0x5f here and then with 9 in decode; longer
        // inputs pass through unchanged.
        if (chars.length == 1) {
            chars[0] ^= 0x5f;
        }
        return chars;
    }

    // Reverses the position-dependent XOR encoding of the string constants.
    private static String decode(char[] chars) {
        // Changes the given array in place, cycling through the masks 9, 66, 67, 94 and 95.
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 9;
                    break;
                case 1:
                    mask = 66;
                    break;
                case 2:
                    mask = 67;
                    break;
                case 3:
                    mask = 94;
                    break;
                default:
                    mask = 95;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    // Rethrows the given throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable, checked or not, propagates
        // as it is; the return type is never reached.
        throw (T) thrown;
    }
}
