/*
 * Sends outbound SMS messages as PDUs through a GsmSerialPortDriver. sendMessage sends two setup
 * commands, reading a response after each, then for every message sends a length command, waits
 * for the modem to have data, discards that data, writes the PDU with a terminating character and
 * reads the result. Command texts come from the static strings table built by transformString over
 * transformChars. A non-success result raises TransportRecoverableException, so the remaining
 * messages in the list are not sent.
 */
package com.mitebex.apex.component.device.engine.gsm.atcommand;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.gsm.GsmOutboundMessage;
import com.mitebex.apex.component.device.engine.gsm.GsmSerialPortDriver;
import com.mitebex.apex.component.device.engine.misc.MessageStatus;
import com.mitebex.foundation.log.ExceptionLogging;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.comm.UnsupportedCommOperationException;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class GsmATPduWritter extends TelviRoObject {
	/**
	 * Key table: transformString XORs character i with strInts[i % 5].
	 */
	private static final int strInts[] = {
        107, 54, 39, 111, 2
    };

	private static GsmATPduWritter instance;
	private static final String strings[];
	
	static {
		String tmp[] = new String[8];
		tmp[0] = transformString(transformChars(""));
		tmp[1] = transformString(transformChars(""));
		tmp[2] = transformString(transformChars(""));
		tmp[3] = transformString(transformChars(""));
		tmp[4] = transformString(transformChars(""));
		tmp[5] = transformString(transformChars(""));
		tmp[6] = transformString(transformChars(""));
		tmp[7] = transformString(transformChars(""));
		strings = tmp;
	}

	/**
	 * Static blocks run in source order, so strings must already be filled here because the
	 * Factory block below reads strings[6] and strings[7].
	 */
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;
	static {
		
		try{
			Factory factory = new Factory(strings[6], Class.forName(strings[7]));
            // Builds the AspectJ join point that is passed to ExceptionLogging when the sleep in
            // sendMessage is interrupted.
            ajc$tjp_0 = factory.makeESJP(transformString(transformChars("")), factory.makeMethodSig(
                "", 
                transformString(transformChars("")), 
                strings[7], 
                transformString(transformChars("")), 
                transformString(transformChars("")), 
                transformString(transformChars("")), 
                transformString(transformChars(""))), 60);
        }
        catch(ClassNotFoundException ex) {
            // If the class named by strings[7] cannot be found, class initialization fails and
            // GsmATPduWritter cannot be used.
            throw new ExceptionInInitializerError(ex);
        }
	}

	/**
	 * Returns an instance of this class
	 * 
	 * @return An instance of GsmATPduWritter.
	 */
	public static synchronized GsmATPduWritter getInstance() {
		// Synchronization keeps two concurrent first calls from creating two instances.
		if (instance == null) {
			instance = new GsmATPduWritter();
		}
		return instance;
	}
	
	/**
	 * Sends the outbound messages to the modem.
	 */
	public void sendMessage(GsmSerialPortDriver driver, String smscNumber, List<GsmOutboundMessage> messages, int readTimeout, int sendTimeout) throws IOException, UnsupportedCommOperationException {
		boolean isEnabled = GsmATGenCommands.enabled;
		
		driver.send(strings[2]);
		driver.getOneLineResponse(strings[0], strings[1], readTimeout);
		
		driver.send(strings[4]);
		driver.getOneLineResponse(strings[0], strings[1], readTimeout);
		
		for(GsmOutboundMessage outboundMessage : messages) {
			String pdu = outboundMessage.getPDU(smscNumber);
			
			// The PDU is hex text, so two characters make one octet; for example, a 60-character
			// PDU gives 30.
			int pduLength = pdu.length() / 2;
			if (smscNumber != null && smscNumber.length() == 0) {
				pduLength--;
			}
			// Removes the SMSC part from the count; for example, a 60-character PDU with a
			// 12-character number gives 30 - 5 - 2 = 23.
			if (smscNumber != null && (smscNumber.length() != 0 || isEnabled)) {
				pduLength = pduLength - ((smscNumber.length() - 1) / 2) - 2;
			}
			
			// Puts the computed length in place of the strings[3] placeholder inside the
			// strings[5] command.
			driver.send(strings[5].replace(strings[3], new StringBuilder().append(pduLength).toString()));
			
			// Wait for the modem to be ready for the PDU, polling every 100 ms
			int gsmTimeout = sendTimeout / 100;
			boolean checkData = !isEnabled;
			// Polls every 100 ms; for example, a sendTimeout of 5000 allows 50 polls. When the
			// flag is set, the first pass skips the check and always sleeps once.
			while (true) {
				if (checkData) {
					if (driver.dataAvailable()) {
						break;
					}
					if (gsmTimeout <= 0) {
						logError(LogMessages.GSM_SEND_MESSAGE_TIMEOUT);
						throw new TransportRecoverableException(logString(LogMessages.GSM_SEND_MESSAGE_TIMEOUT));
					}
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
					logInfo(LogMessages.THREAD_INTERRUPTED_WHILE_SLEEP);
				}
				gsmTimeout--;
				checkData = true;
			}

			// Skips every pending byte one at a time, so the response read after the PDU does not
			// pick up earlier modem output.
			while (driver.dataAvailable()) {
				driver.skipBytes(1);
			}

			driver.send(pdu);
			// Character 26 is Ctrl-Z, which ends the PDU input.
			driver.send((char)26);
			MessageStatus messageStatus = driver.getOneLineResponse(strings[0], strings[1], sendTimeout);
			if (messageStatus == MessageStatus.SUCCESS) {
				outboundMessage.setDispatchDate(new Date());
				if (!isEnabled) {
					continue;
				}
			}
			
			if (messageStatus == MessageStatus.TIMEOUT) {
				logError(LogMessages.GSM_SEND_MESSAGE_TIMEOUT);
				throw new TransportRecoverableException(logString(LogMessages.GSM_SEND_MESSAGE_TIMEOUT));
			}

			// Any other status clears the dispatch date before the exception ends the loop.
			outboundMessage.setDispatchDate(null);
			logError(LogMessages.GSM_SEND_MESSAGE_ERROR);
			throw new TransportRecoverableException(logString(LogMessages.GSM_SEND_MESSAGE_ERROR));
		}
	}
	
	/**
	 * Only a single-character input is XORed with 2. The returned array is the input's own char
	 * array.
	 */
	private static char[] transformChars(String strToTransform)
	{
		char chars[] = strToTransform.toCharArray();
		char newChars[] = chars;
		if (chars.length == 1) {
			newChars[0] = (char)(newChars[0] ^ 2);
		}
		return newChars;			
	}

	/**
	 * Changes the given array in place and returns an interned String.
	 */
	private static String transformString(char transformedChars[])
	{
		int i = 0;
		int l = transformedChars.length;
		char ach[] = transformedChars;
		while (i < l) 	{
			ach[i] = (char)(ach[i] ^ strInts[i % 5]);
			i++;
		}
		return new String(ach).intern();
	}
}
