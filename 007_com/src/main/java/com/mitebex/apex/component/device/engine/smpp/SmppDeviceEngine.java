/*
 * Runs the SMPP device engine's lifecycle around a local storage and a connection manager that are
 * set through setters before use. start resolves a runtime directory from the bootstrap
 * configuration, or from a system property if that fails, then prepares local storage, publishes
 * ProcessNotificationResponseMessage on the node context and sets the started flag. stop reverses
 * these steps and drops all connections. periodicWork acts only while the flag is set.
 */
package com.mitebex.apex.component.device.engine.smpp;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.AbstractDeviceEngine;
import com.mitebex.apex.component.device.engine.DeviceEngineThreadPool;
import com.mitebex.apex.dao.hibernate.ConfigurationCipherImpl;
import com.mitebex.apex.model.config.ConfigurationParameter;
import com.mitebex.apex.model.config.ConfigurationParameterKey;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.security.UniversalTripleDES;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings("unused")
public class SmppDeviceEngine extends AbstractDeviceEngine {
	
	/**
	 * Both names pass through unscramble once at class load; the first is the argument to
	 * loadBootstrapConfiguration and the second is the system property read when that load fails.
	 */
	private static final String NODE_PROPERTIES_FILE = unscramble("");
	private static final String RESOURCES_DIR_PROPERTY = unscramble("");
	
	/**
	 * Counts periodicWork calls made while started; neither start nor stop resets it, so the
	 * cleaning cadence carries over across restarts.
	 */
	private long checkFactor = 0;
	private SmppDeviceEngineLocalStorage localStorage;
	private boolean skipLocalDatabase;
	private boolean notficationEventTransient;
	
	/**
	 * The private isStarted and setStarted(boolean) read and write this object; the public
	 * setStarted(AtomicBoolean) replaces it, and the engine then consults the new one.
	 */
	private AtomicBoolean started = new AtomicBoolean(false);
	private int destSubunit = 0;
	
	private SmppConnectionManager connectionManager;
	private DeviceEngineThreadPool engineThreadPool;
	
	private int numberConnections;
	
	
	private SmppServiceProviderSupportEncoding smppServiceProviderSupportEncoding;
	
	public SmppDeviceEngine() {
		super();
		setProtocol(MessageProtocol.SMPP);
	}

	/**
	 * Periodic work: cleans the local storage tables on every 60th call.
	 */
	public void periodicWork(){
		
		if (this.isStarted()){
			long checkFactor = this.getCheckFactor();
			// Guards against the counter wrapping past Long.MAX_VALUE into negatives, so the
			// modulo test below never sees a negative value.
			if ( checkFactor < 0 ) {
				checkFactor = 0;
			}
			// The counter starts at 0, so cleaning runs on the 1st, 61st, 121st call and so on; a
			// cleaning failure is only logged, and the counter still advances.
			if ( checkFactor % 60 == 0 ) {
				try {
					this.getLocalStorage().cleanStorage();
				}catch(Exception e){
					logError(LogMessages.LOCAL_CANNOT_CLEAN_TABLES, getProtocol().toString(), e.getMessage() );
				}
			}
			this.setCheckFactor(++checkFactor);
		} 
		
	}

	public ComponentType getComponentType() {
		return ComponentType.SMPP_DEVICE_ENGINE;
	}
	
	public void start() {
		if ( this.getNodeComponentContext() == null ) {
			logError(LogMessages.DE_CONFIGURATION_ERROR);
			return;
		} 
		
		String runtimeDir = null;
		try {
			UniversalTripleDES helperCipher = new UniversalTripleDES();
			helperCipher.initialize();
			ConfigurationCipherImpl cipher = new ConfigurationCipherImpl();
			cipher.setCipher(helperCipher);
			Map<?, ?> bootstrapConfiguration = cipher.loadBootstrapConfiguration(NODE_PROPERTIES_FILE);
			ConfigurationParameter resourceDirectory = (ConfigurationParameter) bootstrapConfiguration.get(ConfigurationParameterKey.RB_RESOURCE_DIRECTORY);
			runtimeDir = resourceDirectory.getString();
		}catch(Exception e){
			// Any exception while building the cipher, loading the configuration or reading the
			// parameter lands here, including a missing entry that leaves resourceDirectory null.
			runtimeDir = System.getProperty(RESOURCES_DIR_PROPERTY);
		}
		
		// initialize local storage tables
		this.getLocalStorage().setRuntimeDir(runtimeDir);
		this.getLocalStorage().initialize();
		// The data store is created only when initialize reports it absent; a creation error is
		// logged and rethrown unchecked, so the message class is not published and started stays
		// false.
		if ( ! this.getLocalStorage().isStorageCreated() ) {
			try {
				this.getLocalStorage().createDataStore(); 
			} catch (Exception e) {
				logError(LogMessages.LOCAL_CANNOT_CREATE_TABLES, getProtocol().toString(), e.getMessage());
				throw new RuntimeException(e);
			} 
		}
		// The flag is set last, so periodicWork cannot touch storage until every earlier step has
		// succeeded.
		getNodeComponentContext().publish(ProcessNotificationResponseMessage.class);
		setStarted(true);
	} 
	
	@SuppressExceptionLogging
	public void stop() {
		// Unlike start, stop does not end early on a missing context; storage shutdown and
		// connection removal still run.
		if ( this.getNodeComponentContext() == null ) {
			logError(LogMessages.DE_CONFIGURATION_ERROR);
		} else {
			getNodeComponentContext().unpublish(ProcessNotificationResponseMessage.class);
		}

		try {
			// An SQLException from shutdown is swallowed so that connection removal and the flag
			// reset below still happen.
			this.getLocalStorage().shutdown();
		} catch (SQLException e) {
			// suppressed
		} 
		
		this.getConnectionManager().removeAllConnections();
		setStarted(false);
	}  
	
	public SmppDeviceEngineLocalStorage getLocalStorage() {
		return localStorage;
	}

	public void setLocalStorage(SmppDeviceEngineLocalStorage localStorage) {
		this.localStorage = localStorage;
	}
	
	private long getCheckFactor() {
		return checkFactor;
	}

	private void setCheckFactor(long checkFactor) {
		this.checkFactor = checkFactor;
	}
	

	private boolean isStarted() {
		return started.get();
	}

	private void setStarted(boolean started) {
		this.started.set(started);
	}
	
	
	public int getDestSubunit() {
		return destSubunit;
	}

	public void setDestSubunit(int destSubunit) {
		this.destSubunit = destSubunit;
	}
	

	public boolean isSkipLocalDatabase() {
		return skipLocalDatabase;
	}

	public void setSkipLocalDatabase(boolean skipLocalDatabase) {
		this.skipLocalDatabase = skipLocalDatabase;
	}

	public AtomicBoolean getStarted() {
		return started;
	}

	public void setStarted(AtomicBoolean started) {
		this.started = started;
	}

	public boolean isNotficationEventTransient() {
		return notficationEventTransient;
	}

	public void setNotficationEventTransient(boolean notficationEventTransient) {
		this.notficationEventTransient = notficationEventTransient;
	}

	
	public SmppConnectionManager getConnectionManager() {
		return connectionManager;
	}

	
	public void setConnectionManager(SmppConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}

	public DeviceEngineThreadPool getEngineThreadPool() {
		return engineThreadPool;
	}

	public void setEngineThreadPool(DeviceEngineThreadPool engineThreadPool) {
		this.engineThreadPool = engineThreadPool;
	}

	
	public int getNumberConnections() {
		return numberConnections;
	}

	
	public void setNumberConnections(int numberConnections) {
		this.numberConnections = numberConnections;
	}

	
	public SmppServiceProviderSupportEncoding getSmppServiceProviderSupportEncoding() {
		return smppServiceProviderSupportEncoding;
	}

	
	public void setSmppServiceProviderSupportEncoding(
			SmppServiceProviderSupportEncoding smppServiceProviderSupportEncoding) {
		this.smppServiceProviderSupportEncoding = smppServiceProviderSupportEncoding;
	}

	// Decodes a scrambled string constant
	private static String unscramble(String scrambled) {
		// A single character is XORed with 0x19, and longer inputs XOR each character with a key
		// chosen from five values by index modulo 5; for example, index 7 gives 7 % 5 = 2 and key
		// 78.
		char[] chars = scrambled.toCharArray();
		if (chars.length < 2) {
			if (chars.length == 1) {
				chars[0] ^= 0x19;
			}
		} else {
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 5) {
				case 0:
					key = 113;
					break;
				case 1:
					key = 58;
					break;
				case 2:
					key = 78;
					break;
				case 3:
					key = 109;
					break;
				default:
					key = 25;
					break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
		}
		// The result is interned, so equal decoded values share one String instance.
		return new String(chars).intern();
	}

}
