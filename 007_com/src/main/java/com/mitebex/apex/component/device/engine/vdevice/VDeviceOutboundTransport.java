package com.mitebex.apex.component.device.engine.vdevice;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.engines.providers.VDeviceServiceProvider;
import com.mitebex.apex.model.engines.settings.VDeviceEngineSetting;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VDeviceOutboundTransport extends AbstractVDeviceTransport {

	/**
	 * Number of milliseconds client socket will wait for server to 
	 * send ack when notification message is sent using
	 * {@link Socket#setSoTimeout(int)}  
	 */
	private static int CLIENT_SOCKET_TIMEOUT = 60 * 1000;
	
	public static final String OK_STRING = "";
	public static final String FAILED_STRING = "";
	/** Performed when no sender is set in message */
	private static final String DEFAULT_SENDER;
	/** Encoded string values used by this transport */
	private static final String[] STRINGS;
	
	private LiveNotification notification;
	private Socket clientSocket;
	private DataInputStream clientInStream;
	private DataOutputStream clientOutStream;
	private Process process;

	static
    {
		DEFAULT_SENDER = xorString(xorChars(""));
		
		String[] strings = new String[6];
		strings[0] = xorString(xorChars(""));
		strings[1] = xorString(xorChars(""));
		strings[2] = xorString(xorChars(""));
		strings[3] = xorString(xorChars(""));
		strings[4] = xorString(xorChars(""));
		strings[5] = xorString(xorChars(""));
		STRINGS = strings;
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.component.device.engine.vdevice.AbstractVDeviceTransport#connect()
	 */
	@Override
	public void connect()
	{
		VDeviceServiceProvider vdeviceSP = ((VDeviceServiceProvider)getServiceProvider());
		
		boolean connected = doConnection(vdeviceSP);
        if (!connected && vdeviceSP.isLocalIP())
        {
        	VDeviceEngineSetting vdEngineSettings = (VDeviceEngineSetting) this.getEngineSettings();
        	
        	// start vdevice server process
        	VDeviceEngine vde = (VDeviceEngine)getDeviceEngine();
        	vde.getExternalConnector().createExternalProcess(vdeviceSP, vdEngineSettings.getLocalLogPath());
        	connected = doConnection(vdeviceSP);
        }
        
        if (!connected)
        {   
        	throw new TransportRecoverableException(logString(LogMessages.SERVER_UNREACHABLE_ERROR, vdeviceSP.getIpAddress(), vdeviceSP.getPort()));
        }
        
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.component.device.engine.vdevice.AbstractVDeviceTransport#disconnect()
	 */
	@Override
	synchronized public void disconnect()
	{
		try
        {
            if (getClientOutStream() != null)
                getClientOutStream().close();
            if (getClientInStream() != null)
                getClientInStream().close();
            if (getClientSocket() != null)
                getClientSocket().close();
        }
        catch (IOException e)
        {
        	logWarn(LogMessages.UNHANDLED_EXCEPTION, MessageProtocol.VDEVICE.toString(), e);
        }	
	}
	
	/**
	 * Sends package end flag to signal server that transaction is finished
	 */
	public void sendEnd()
	{
		try
		{
			// sending package end flag.
			VDeviceProtocol.getInstance().sendPackageEndFlag(getClientOutStream());
		}
		catch (Exception e)
		{	
			throw new TransportUnrecoverableException(logString(LogMessages.UNHANDLED_EXCEPTION, MessageProtocol.VDEVICE.toString(), e));
		}
	}
	
    public void sendMessage(String message) throws IOException
    {
        LiveNotification notification = getNotification();
        List<VDeviceNotificationMessage> messages = new ArrayList<VDeviceNotificationMessage>();
        
        DeviceType deviceType = notification.getDeviceType();
        /*
         *  Create vdevice message depending on device type.
         */
        if (deviceType == null) 
        	makePagerMessage(messages, notification, message);
        else if (deviceType.equals(DeviceType.EMAIL))
        	makeEmailMessage(messages, notification, message);
        else if (deviceType.equals(DeviceType.TEXT_PHONE))
        {
        	makeGsmMessage(messages, notification, message);
        }
        else
        	makePagerMessage(messages, notification, message);
        
        // Iterate collected messages and send them
        for(VDeviceNotificationMessage vdMessage : messages)
        {
            logDebug(LogMessages.LOG_MESSAGE_TRAFIC, STRINGS[2], vdMessage.toPrintString());   
        	VDeviceProtocol.getInstance().sendNotification(getClientOutStream(), vdMessage);
            /* sets the amount of time that client will wait for server ack. @see {@link Socket#setSoTimeout(int)}
             */
            getClientSocket().setSoTimeout(CLIENT_SOCKET_TIMEOUT);
            
            VDeviceProtocol.getInstance().readAck(getClientInStream());
            logDebug(LogMessages.LOG_MESSAGE_TRAFIC, STRINGS[3], STRINGS[4]);   
        }
       
    }
    
	/**
	 * Makes a vdevice message for an email
	 */
	private void makeEmailMessage(List<VDeviceNotificationMessage> messages, LiveNotification notification, String message)
	{
		VDeviceEngineSetting vdEngineSettings = (VDeviceEngineSetting) this.getEngineSettings();
		
		VDeviceNotificationMessage vdMessage = new VDeviceNotificationMessage();
		makeMessageCommonPart(vdMessage, notification);
		
		vdMessage.setDeviceType(1);
		vdMessage.setSubject(notification.getNotificationCommodity().getStringValue(STRINGS[0]));
		vdMessage.setMessage(message);
		vdMessage.setResponseKey(vdEngineSettings.getResponseKey(1));
		vdMessage.setChoices(notification.getNotificationCommodity().getStringListValue(STRINGS[1]));	
		
		messages.add(vdMessage);
	}
	
	/**
	 * Makes a vdevice message for a gsm message.
	 */
	private void makeGsmMessage(List<VDeviceNotificationMessage> messages, LiveNotification notification, String message)
	{
		VDeviceEngineSetting vdEngineSettings = (VDeviceEngineSetting) this.getEngineSettings();
		
		VDeviceNotificationMessage vdMessage = new VDeviceNotificationMessage();
		makeMessageCommonPart(vdMessage, notification);

		vdMessage.setDeviceType(3);
		vdMessage.setSubject(notification.getNotificationCommodity().getStringValue(STRINGS[0]));
		vdMessage.setMessage(message);
		vdMessage.setResponseKey(vdEngineSettings.getResponseKey(3));
		vdMessage.setChoices(notification.getNotificationCommodity().getStringListValue(STRINGS[1]));		
		
		messages.add(vdMessage);
	}
	
	/**
	 * Makes a vdevice message for a pager message.
	 */
	private void makePagerMessage(List<VDeviceNotificationMessage> messages, LiveNotification notification, String message)
	{
		VDeviceNotificationMessage vdMessage = new VDeviceNotificationMessage();
		makeMessageCommonPart(vdMessage, notification);
		
		vdMessage.setDeviceType(2);
		vdMessage.setSubject(notification.getNotificationCommodity().getStringValue(STRINGS[0]));
		vdMessage.setMessage(message);
		vdMessage.setChoices(notification.getNotificationCommodity().getStringListValue(STRINGS[1]));	
		
		messages.add(vdMessage);
	}
	
	/**
	 * Performes some operations that are common to every notification. 
	 * @param vdMessage the notification to fill in
	 * @param notification The notification as kept in live notification
	 */
	private void makeMessageCommonPart(VDeviceNotificationMessage vdMessage, LiveNotification notification)
	{
		VDeviceEngineSetting vdEngineSettings = (VDeviceEngineSetting) this.getEngineSettings();
		
		String sender = notification.getNotificationCommodity().getStringValue(STRINGS[5]);
		if (sender == null) {
			vdMessage.setSender(DEFAULT_SENDER);
		}else{
			vdMessage.setSender(sender);
		}
		
		vdMessage.setSenderPort(vdEngineSettings.getReceivePort());
		vdMessage.setTimestamp(new Date().toString());
		vdMessage.setRecipient(notification.getDevicePIN().getTargetName());
		vdMessage.setId(notification.getId());
	}

	/**
	 * Connects to the vdevice server
	 * @param vdeviceSP the vdevice service provider
	 * @return true if succeed to establish a connection.
	 */
	@SuppressExceptionLogging
	private boolean doConnection(VDeviceServiceProvider vdeviceSP)
	{
		boolean success = false;
		
		try
		{
			setClientSocket(new Socket(vdeviceSP.getIpAddress(), vdeviceSP.getPort()));
			setClientOutStream(new DataOutputStream(getClientSocket().getOutputStream()));
			setClientInStream(new DataInputStream(getClientSocket().getInputStream()));
			success = true;
		}
        catch (IOException e)
        {
        	logWarn(LogMessages.UNHANDLED_EXCEPTION, MessageProtocol.VDEVICE.toString(), e);
        	logWarn(LogMessages.VD_CONNECTION_REFUSED, vdeviceSP.getIpAddress(), vdeviceSP.getPort());
        }
        	
        return success;
	}
	
	/**
	 * @return the notification specific to this transport 
	 */
	private LiveNotification getNotification()
	{
		return notification;
	}

	/**
	 * @param notification the notification that originated this transport
	 */
	protected void setNotification(LiveNotification notification)
	{
		this.notification = notification;
	}
	
	/**
	 * @return the clientSocket
	 */
	private Socket getClientSocket()
	{
		return clientSocket;
	}
	
	/**
	 * @param clientSocket the clientSocket to set
	 */
	private void setClientSocket(Socket clientSocket)
	{
		this.clientSocket = clientSocket;
	}
	
	/**
	 * @return the clientInStream
	 */
	private DataInputStream getClientInStream()
	{
		return clientInStream;
	}
	
	/**
	 * @param clientInStream the clientInStream to set
	 */
	private void setClientInStream(DataInputStream clientInStream)
	{
		this.clientInStream = clientInStream;
	}
	
	/**
	 * @return the clientOutStream
	 */
	private DataOutputStream getClientOutStream()
	{
		return clientOutStream;
	}
	
	/**
	 * @param clientOutStream the clientOutStream to set
	 */
	private void setClientOutStream(DataOutputStream clientOutStream)
	{
		this.clientOutStream = clientOutStream;
	}
	
	/**
	 * @return the process
	 */
	public Process getProcess()
	{
		return process;
	}

	// Single-character strings get an extra xor on their only character
	private static char[] xorChars(String input) {
        char[] c = input.toCharArray();
        if (c.length == 1) {
            c[0] ^= 0x34;
        }
        return c;
    }
 
    private static String xorString(char[] input) {
        char[] chars = (char[]) input;
        for(int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 45;
                    break;
                case 1:
                    key = 71;
                    break;
                case 2:
                    key = 47;
                    break;
                case 3:
                    key = 59;
                    break;
                default:
                    key = 52;
                    break;
            }
            chars[i] ^= key;
        }
        return new String(chars).intern();
    }
}
