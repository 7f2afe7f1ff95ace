/*
 * Turns a configured serial port path into a registered resource. addSerialPort scans the
 * javax.comm port enumeration for a serial port whose name equals the setting's path. If none
 * matches, it logs a warning, registers the path with CommPortIdentifier.addPortName and scans
 * once more. A match gets a new Resource holding an EngineSerialPortSetting, plus the phone class
 * handler when one is given. The resource goes through the onResourceCreated hook, is registered
 * with the resource manager as unique and is remembered so removeAllResources can later unregister
 * it.
 */
package com.mitebex.apex.component.device.engine;

import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.misc.EngineSerialPortSetting;
import com.mitebex.apex.component.device.engine.phoneclass.PhoneClassHandler;
import com.mitebex.apex.model.engines.settings.SerialPortSetting;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.comm.CommPortIdentifier;

public abstract class AbstractSerialPortConfigurationAgent extends AbstractConfigurationAgent
{
	/**
	 * Resources this agent created, in creation order; removeAllResources walks and clears this
	 * list, so it removes only resources added through createUniqueResource.
	 */
	private List<Resource> ownedResources;
	
	// encoded strings used as resource setting keys
	private static final String[] STRINGS = { decode(""), decode("") };
	
	protected AbstractSerialPortConfigurationAgent()
	{
		super();
		
		this.ownedResources = new ArrayList<Resource>();
	}
	
	/**
	 * Same as the three-argument form with a null phone class handler, so the resource gets only
	 * the serial port setting.
	 */
	public void addSerialPort(SerialPortSetting serialPortSetting, Object creator)
	{
		addSerialPort(serialPortSetting, null, creator);
	}

	/** addSerialPort
	 * 
	 * When dealing with phoneclass, this function can also attach the
	 * phone class handler to the created resource.
	 * 
	 * @param serialPortSetting the serial port to add
	 * @param phoneClassHandler optional phone class handler, may be null
	 * @param creator passed on to onResourceCreated
	 */
	public void addSerialPort(SerialPortSetting serialPortSetting, PhoneClassHandler phoneClassHandler, Object creator)
	{
		CommPortIdentifier.getPortIdentifiers();
		
		@SuppressWarnings("unchecked")
		final Enumeration<CommPortIdentifier> portIds = CommPortIdentifier.getPortIdentifiers();
		
		boolean added = false;
		
		while (portIds.hasMoreElements())
		{
			final CommPortIdentifier cpi = portIds.nextElement();
			
			// Both the port type and the exact name must match, so a non-serial port with the same
			// name is skipped.
			if (cpi.getPortType() == CommPortIdentifier.PORT_SERIAL && cpi.getName().equals(serialPortSetting.getPortPath()))
			{
				createUniqueResource(serialPortSetting, phoneClassHandler, cpi, creator);
				added = true;
				
				break;
			}
		}
		
		// No match was found, so the path is registered as a serial port name for the retry
		// enumeration below to return it; if the retry also finds nothing, no resource is created
		// and only the warning remains.
		if (added == false)
		{
			logWarn(LogMessages.SERIAL_PORT_INVALID_PORT_ADD, new Object[] { serialPortSetting.getPortPath() });
			
			CommPortIdentifier.addPortName(serialPortSetting.getPortPath(), CommPortIdentifier.PORT_SERIAL, null);

			@SuppressWarnings("unchecked")
			final Enumeration<CommPortIdentifier> retryPortIds = CommPortIdentifier.getPortIdentifiers();
			
			while (retryPortIds.hasMoreElements())
			{
				final CommPortIdentifier cpi = retryPortIds.nextElement();
				
				if (cpi.getPortType() == CommPortIdentifier.PORT_SERIAL && cpi.getName().equals(serialPortSetting.getPortPath()))
				{
					createUniqueResource(serialPortSetting, phoneClassHandler, cpi, creator);
					
					break;
				}
			}
		}
	}
	
	protected void removeAllResources()
	{
		for (Resource resource : getOwnedResources())
		{
			getResourceManager().removeResource(resource.getResourceId());
			this.onResourceRemoved(resource);
		}
		
		getOwnedResources().clear();
	}

	/**
	 * Called before the resource is registered with the resource manager, so settings a subclass
	 * adds here are part of what gets registered.
	 */
	protected void onResourceCreated(Resource resource, Object creator) {
		// do nothing
	}

	protected void onResourceRemoved(Resource resource) {
		// do nothing
	}


	private Resource createUniqueResource(SerialPortSetting serialPortSetting, PhoneClassHandler phoneClassHandler, CommPortIdentifier cpi, Object creator)
	{
		final Resource resource = new Resource();
		final String uniqueKey = STRINGS[0];
				
		EngineSerialPortSetting engineSerialPortSetting = new EngineSerialPortSetting();
		engineSerialPortSetting.setSetting(serialPortSetting);
		engineSerialPortSetting.setCommPortId(cpi);
		
		// The same serial setting object is also passed as the uniqueness value to
		// addUniqueResource below.
		resource.addSetting(uniqueKey, engineSerialPortSetting);
		
		if (phoneClassHandler != null)
		{
			resource.addSetting(STRINGS[1], phoneClassHandler);
		}
		
		this.onResourceCreated(resource, creator);
		
		getResourceManager().addUniqueResource(resource, uniqueKey, engineSerialPortSetting);
		getOwnedResources().add(resource);
		
		return resource;
	}
	
	private List<Resource> getOwnedResources()
	{
		return this.ownedResources;
	}
	
	/**
	 * XORs each character with a five-entry key picked by index modulo 5 and interns the result,
	 * so equal inputs give the same interned string.
	 */
	private static String decode(String encoded)
	{
		final int[] key = { 33, 75, 35, 77, 32 };
		final char[] chars = encoded.toCharArray();
		
		for (int i = 0; i < chars.length; i++)
		{
			chars[i] = (char) (chars[i] ^ key[i % 5]);
		}
		
		return new String(chars).intern();
	}
}
