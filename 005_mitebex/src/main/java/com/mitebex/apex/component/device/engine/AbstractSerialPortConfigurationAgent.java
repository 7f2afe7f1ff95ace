package com.mitebex.apex.component.device.engine;

import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.misc.EngineSerialPortSetting;
import com.mitebex.apex.component.device.engine.phoneclass.PhoneClassHandler;
import com.mitebex.apex.model.engines.settings.SerialPortSetting;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.comm.CommPortIdentifier;

/**
 * This is a generic implementation of a configuration agent for serial port based engines.
 */
public abstract class AbstractSerialPortConfigurationAgent extends AbstractConfigurationAgent {

	private List<Resource> ownedResources = new ArrayList<Resource>();
	
	// resource setting keys, stored encoded
	private static final String[] SETTING_KEYS = { decode(""), decode("") };
	
	public void addSerialPort(SerialPortSetting serialPortSetting, 
			Object templateTask) {
		this.addSerialPort(serialPortSetting, null, templateTask);
	}
	
	public void addSerialPort(SerialPortSetting serialPortSetting, 
			PhoneClassHandler phoneHandler, Object templateTask) {
		//get a list of all current ports
		boolean foundPort = false;
		CommPortIdentifier.getPortIdentifiers();
		Enumeration portList = CommPortIdentifier.getPortIdentifiers();
		while(portList.hasMoreElements()){
			CommPortIdentifier currentEntry = (CommPortIdentifier)portList.nextElement();
			// check to see if we have a match to the port name
			if (currentEntry.getPortType() == CommPortIdentifier.PORT_SERIAL){
				if (currentEntry.getName().equals(
					serialPortSetting.getPortPath())){
					foundPort = true;
					this.createUniqueResource(serialPortSetting, phoneHandler, 
							currentEntry, templateTask);
					break;
				}
			}
		}
		
		if (!foundPort){
			this.logWarn(LogMessages.SERIAL_PORT_INVALID_PORT_ADD, 
				new Object[] { serialPortSetting.getPortPath() });
			CommPortIdentifier.addPortName(serialPortSetting.getPortPath(), 
				CommPortIdentifier.PORT_SERIAL, null);
			Enumeration portList2 = CommPortIdentifier.getPortIdentifiers();
			while(portList2.hasMoreElements()){
				CommPortIdentifier currentEntry = (CommPortIdentifier)portList2.nextElement();
				// check to see if we have a match to the port name
				if (currentEntry.getPortType() == CommPortIdentifier.PORT_SERIAL){
					if (currentEntry.getName().equals(
						serialPortSetting.getPortPath())){
						this.createUniqueResource(serialPortSetting, phoneHandler, 
								currentEntry, templateTask);
						break;
					}
				}
			}
		}
	}
	
	protected void removeAllResources() {
		for (Resource resource : this.getOwnedResources()) {
			// remove it from the rm
			this.getResourceManager().removeResource(resource.getResourceId());
			
			// let subclasses do something
			this.onResourceRemoved(resource);
		}
		
		// clear the list
		this.getOwnedResources().clear();
	}
	
	/**
	 * This event is called after a resource has been created and configured but before
	 * it is passed to the {@link ResourceManager}, thereby giving the subclass a last
	 * chance to make changes.
	 * 
	 * @param resource A new resource that has been initialized.
	 * @param templateTask The template task associated with the resource.
	 */
	protected void onResourceCreated(Resource resource, Object templateTask) {
		
	}
	
	/**
	 * This event is called after a resource has been removed from the resource manager.
	 * It gives subclasses a chance to perform any additional finalization or clean up.
	 * 
	 * @param resource The resource that was removed.
	 */
	protected void onResourceRemoved(Resource resource) {
		
	}
	
	/**
	 * Internal helper method for creating a resource.
	 * 
	 * @param serialPortSetting The serial port setting that this resource gets configured 
	 * 	with.
	 * @param phoneHandler The phone class handler for this resource, if any.
	 * @param port The underlying OS level resource.
	 * @param templateTask The template task to be associated with this resource, if any.
	 * @return The new resource.
	 */
	private Resource createUniqueResource(SerialPortSetting serialPortSetting, 
			PhoneClassHandler phoneHandler, CommPortIdentifier port, Object templateTask) {
		
		Resource resource = new Resource();
		
		// apex settings
		EngineSerialPortSetting engineSerialSetting = new EngineSerialPortSetting();
		engineSerialSetting.setSetting(serialPortSetting);
		engineSerialSetting.setCommPortId(port);
		resource.addSetting(SETTING_KEYS[1], engineSerialSetting);
		
		if (phoneHandler != null) {
			resource.addSetting(SETTING_KEYS[0], phoneHandler);
		}
		
		this.onResourceCreated(resource, templateTask);
		
		// add to resource manager
		this.getResourceManager().addUniqueResource(resource, 
			SETTING_KEYS[1], engineSerialSetting);
		
		// indicate we own this one
		this.getOwnedResources().add(resource);
		
		return resource;
	}
	
	private List<Resource> getOwnedResources(){
		return this.ownedResources;
	}
	
	/**
	 * Decodes an encoded string by XOR with a repeating five character key.
	 */
	private static String decode(String encoded) {
		int[] key = { 7, 34, 42, 53, 40 };
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ key[i % 5]);
		}
		return new String(chars).intern();
	}
}
