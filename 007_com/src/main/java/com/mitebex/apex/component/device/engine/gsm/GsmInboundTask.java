/*
 * Polls a GSM modem for inbound messages and turns replies to notifications into response events
 * for the device engine. processMessages builds a serial-port setting from the modem setting in
 * the environment, checks out a matching resource, and checks it back in whether readMessages
 * returns or throws. readMessages binds the transport to that resource's port driver, connects and
 * starts a session only when not already connected, and polls into a local list. It then
 * disconnects if polling failed or the session timed out. After the port work ends, incoming texts
 * and status reports each become response events, and other message types are ignored.
 */
package com.mitebex.apex.component.device.engine.gsm;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.EngineTransport;
import com.mitebex.apex.component.device.engine.NotificationStatusEventFactory;
import com.mitebex.apex.component.device.engine.Resource;
import com.mitebex.apex.component.device.engine.SessionUtility;
import com.mitebex.apex.component.device.engine.misc.EngineSerialPortSetting;
import com.mitebex.apex.component.device.engine.misc.InboundMessageProcessor;
import com.mitebex.apex.component.device.engine.tasks.AbstractEngineTask;
import com.mitebex.apex.model.engines.settings.GsmModemSetting;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GsmInboundTask extends AbstractEngineTask
{
	// Encoded string table, decoded once when the class is loaded
	private static final String[] STRINGS =
	{
		decode(unmask("")),
		decode(unmask("")),
		decode(unmask("")),
		decode(unmask(""))
	};
	
	private final SessionUtility sessionUtility;
	private final InboundMessageProcessor processor;
	
	public GsmInboundTask()
	{
		super();
		sessionUtility = new SessionUtility();
		processor = new InboundMessageProcessor();
	}
	
	
	@Override
	public EngineTransport createEngineTransport()
	{
		return new GsmTransport();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void processMessages()
	{
		GsmModemSetting modemSetting = (GsmModemSetting) getEnvironment().get(STRINGS[2]);
		
		EngineSerialPortSetting setting = new EngineSerialPortSetting();
		
		setting.setSetting(modemSetting);
		
		setResource(null);
		
		// A null result means no resource matching this port setting is free; the run logs it and
		// returns without touching the modem.
		Resource resource = getResourceManager().checkOutResourceByParamValue(STRINGS[1], setting);
		
		if(resource == null)
		{
			logInfo(LogMessages.RESOURCE_TEMP_UNAVAILABLE);
			return;
		}
		
		// The finally block returns the resource to the manager even when readMessages throws, so
		// the next run can check it out again.
		try
		{
			readMessages(resource, modemSetting);
		}
		finally
		{
			getResourceManager().checkInResource(resource);
		}
	}
	
	private void readMessages(Resource resource, GsmModemSetting setting)
	{
		GsmTransport transport = (GsmTransport) getEngineTransport();
		
		transport.setPortDriver((GsmSerialPortDriver) resource.getSetting(STRINGS[0]));
		transport.setEngineSettings(getDeviceEngine().getEngineSettings());
		
		// stays set unless polling completes, so a failed session is always disconnected
		boolean send = true;
		
		List messages = new ArrayList();
		
		try
		{
			transport.setResource(resource);
			
			// A connection left open by an earlier run is reused; a new session is started only
			// when a fresh connection is made.
			if(!transport.isConnected())
			{
				getSessionUtility().startSession(resource);
				transport.connect();
			}
			
			transport.pollMessage(messages);
			
			send = false;
		}
		catch (Exception e)
		{
			logError(LogMessages.GSM_TRANSPORT_ERROR, e, setting.toFormatString());
		}
		finally
		{
			// Without a failure, the connection stays open for the next poll unless the session
			// has timed out. The session is reset only after disconnect succeeds; if disconnect
			// throws, the reset is skipped and the error is logged.
			if(send || (transport.isConnected() && getSessionUtility().isSessionTimeout(resource)))
			{
				try
				{
					transport.disconnect();
					getSessionUtility().resetSession(resource);
				} catch (Exception e)
				{
					logError(LogMessages.SERIAL_PORT_DISCONNECT_FAILED, e);
				}
			}
		}
		
		// Dispatch runs after the port has been handled, so event updates never happen while the
		// disconnect decision is pending.
		for(Iterator iterator = messages.iterator(); iterator.hasNext();)
		{
			GsmInboundMessage message = (GsmInboundMessage) iterator.next();
			
			if(message.getType() == GsmMessage.TYPE_INCOMING)
			{
				processReceivedMessage(setting, message);
				continue;
			}
			
			if(message.getType() == GsmMessage.TYPE_STATUS_REPORT)
				processStatusReport(setting, message);
		}
	}
	
	private void processReceivedMessage(GsmModemSetting setting, GsmInboundMessage message)
	{
		logDebug(LogMessages.GSM_MESSAGE_PRINTOUT, message.toString());
		
		// Only texts the processor recognizes by the notification key, split on a space, produce
		// an event; all others are only logged.
		if(getProcessor().isAPEReplyMessag(message.getText(), setting.getNotificationKey(), ' '))
		{
			long id = getProcessor().extractNotifiationId(message.getText(), setting.getNotificationKey(), ' ');
			
			String replyMsg = message.getText();
			
			// With no response key configured, the whole message text becomes the reply.
			if(!StringUtility.isEmptyString(setting.getResponseKey()))
				replyMsg = getProcessor().extractResponse(message.getText(), setting.getResponseKey(), setting.getResponseMessage());
			
			ProcessNotificationResponseMessage event = NotificationStatusEventFactory.getInstance().createResponseEvent(id, getDeviceEngine().getNode(), "", replyMsg);
			
			getDeviceEngine().updateEvent(event);
		}
	}
	
	private void processStatusReport(GsmModemSetting setting, GsmInboundMessage message)
	{
		logDebug(LogMessages.GSM_MESSAGE_PRINTOUT, message.toString());
		
		if(getProcessor().isAPEReplyMessag(message.getText(), setting.getNotificationKey(), ' '))
		{
			long id = getProcessor().extractNotifiationId(message.getText(), setting.getNotificationKey(), ' ');
			
			// Unlike incoming texts, a status report always goes through extractResponse; an empty
			// result falls back to a user string from the engine.
			String replyMsg = getProcessor().extractResponse(message.getText(), setting.getResponseKey(), setting.getResponseMessage());
			
			if(StringUtility.isEmptyString(replyMsg))
				replyMsg = getDeviceEngine().getUserStrings().getString(STRINGS[3]);
			
			ProcessNotificationResponseMessage event = NotificationStatusEventFactory.getInstance().createResponseEvent(id, getDeviceEngine().getNode(), "", replyMsg);
			
			getDeviceEngine().updateEvent(event);
		}
	}

	/**
	 * Disconnects only the transport; the resource is checked in by processMessages, not here.
	 */
	@Override
	protected void stop()
	{
		EngineTransport transport = getEngineTransport();
		
		if(transport != null)
			transport.disconnect();
	}
	
	
	private SessionUtility getSessionUtility()
	{
		return sessionUtility;
	}

	private InboundMessageProcessor getProcessor()
	{
		return processor;
	}
	
	/**
	 * Only a one-character input is changed, by XOR with 0x53; longer inputs come back as their
	 * unchanged characters.
	 */
	private static char[] unmask(String value)
	{
		char[] chars = value.toCharArray();
		
		if(chars.length == 1)
			chars[0] ^= 0x53;
		
		return chars;
	}
	
	/**
	 * Each character is XORed with a key picked by its position modulo 5, cycling 104, 10, 18, 46,
	 * 83. For example, index 7 gives 7 % 5 = 2, so key 18. The result is interned.
	 */
	private static String decode(char[] chars)
	{
		for(int i = 0; i < chars.length; i++)
		{
			int key;
			
			switch(i % 5)
			{
				case 0:
					key = 104;
					break;
				case 1:
					key = 10;
					break;
				case 2:
					key = 18;
					break;
				case 3:
					key = 46;
					break;
				default:
					key = 83;
					break;
			}
			
			chars[i] = (char) (chars[i] ^ key);
		}
		
		return new String(chars).intern();
	}
}
