/*
 * Each run looks up the MAPI engine setting in the environment, configures the MapiQueryTransport
 * made by createEngineTransport, connects, reads all waiting messages into a vector and passes
 * each one to processOneMessage together with the setting's notification key, response key and
 * response message. The transport is disconnected in a finally block after every run, and stop
 * disconnects it too. STRINGS holds the environment key and is built at class load by the two
 * decode helpers.
 */
package com.mitebex.apex.component.device.engine.mapi;

import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.AbstractEmailQueryTask;
import com.mitebex.apex.component.device.engine.EngineTransport;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;
import com.mitebex.apex.component.device.engine.misc.EmailMessageData;
import com.mitebex.apex.model.engines.settings.MapiEngineSettingElement;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.util.Vector;

/**
 * Queries the MAPI profile for incoming messages and processes them.
 */
final class MapiQueryTask extends AbstractEmailQueryTask
{
    /** Encoded string literals, decoded at class load. */
    private static final String[] STRINGS = {
        decodeToString(decodeToChars(""))
    };

    /**
     * CreateEngTransport method.
     * 
     * @return EngineTransport
     */
    @Override
    public EngineTransport createEngineTransport()
    {
        return (new MapiQueryTransport());
    }

    /**
     * Process messages.
     */
    @Override
    @SuppressExceptionLogging
    public void processMessages()
    {
        MapiEngineSettingElement settings = 
            ((MapiEngineSettingElement) getEnvironment()
                .get(STRINGS[0]));

        // The cast relies on getEngineTransport returning the object that createEngineTransport
        // made.
        MapiQueryTransport engineTransport = 
            ((MapiQueryTransport) getEngineTransport());
        
        engineTransport.setEngineSettings(getDeviceEngine().getEngineSettings());
            
        // The server must be set before connect, because connect reads the profile and password
        // from it.
        engineTransport.setServer(settings);
        
        // Only TransportUnrecoverableException is caught and logged as a warning; other exceptions
        // propagate after the finally block runs.
        try
        {
            engineTransport.connect();
            doQuery(settings);
        }
        catch (TransportUnrecoverableException e)
        {
            logWarn(LogMessages.UNHANDLED_EXCEPTION, getDeviceEngine().getProtocol().toString(),
                e);
        }
        finally
        {
            // The disconnect runs even when connect or the query fails.
            engineTransport.disconnect();
        }
    }

    /**
     * Do query.
     * 
     * @param settings the settings
     */
    private void doQuery(MapiEngineSettingElement settings)
    {
        /* Query for messages and process each one. */
        MapiQueryTransport engineTransport = (MapiQueryTransport) getEngineTransport();
        // query fills this caller-supplied vector; if it stays empty, there were no messages.
        Vector<EmailMessageData> messages = new Vector<EmailMessageData>();
        engineTransport.query(messages);
        if (!messages.isEmpty())
        {
            for (EmailMessageData message : messages)
            {
                /* Log the received message before processing it. */
                logDebug(LogMessages.MAPI_RECEVE_MESSAGE, message.getSender(), 
                    message.getReceivedTimestamp(), message.getSubject(), 
                    message.getMessage());
                
                // Messages are handled in the order the wrapper returned them; an exception from
                // one message ends the loop for the rest.
                processOneMessage(settings.getNotificationKey(),
                    settings.getResponseKey(), settings.getResponseMessage(),
                    message);
            }
        }
    }
    
    /**
     * Stop.
     */
    @Override
    public void stop()
    {
        // The null check lets stop be called when no transport has been set.
        EngineTransport engineTransport = getEngineTransport();
        if (engineTransport != null)
        {
            engineTransport.disconnect();
        }
    }

	/** First step of decoding an encoded string literal. */
	private static char[] decodeToChars(String encodedStr) {
		// Only a one-character input gets this extra XOR; longer inputs are returned as copied.
		char[] charArray = encodedStr.toCharArray();
		if (charArray.length == 1) {
			charArray[0] = (char) (charArray[0] ^ 0x57);
		}
		return charArray;
	}

	/** Second step of decoding an encoded string literal. */
	private static String decodeToString(char[] decodeArr) {
		// Each character is XORed with one of five keys chosen by its position modulo 5.
		for (int i = 0; i < decodeArr.length; i++) {
			switch ((i % 5)) {
			case 0:
				decodeArr[i] = (char) (decodeArr[i] ^ 0x28);
				break;
			case 1:
				decodeArr[i] = (char) (decodeArr[i] ^ 0x48);
				break;
			case 2:
				decodeArr[i] = (char) (decodeArr[i] ^ 0x60);
				break;
			case 3:
				decodeArr[i] = (char) (decodeArr[i] ^ 0x4);
				break;
			default:
				decodeArr[i] = (char) (decodeArr[i] ^ 0x57);
			}
		}
		return new String(decodeArr).intern();

	}
}
