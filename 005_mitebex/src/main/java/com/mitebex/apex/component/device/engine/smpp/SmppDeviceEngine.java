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

/**
 * The SMPP protocol device engine
 *
 */
public class SmppDeviceEngine extends AbstractDeviceEngine {

    private long checkFactor = 0;
    private SmppDeviceEngineLocalStorage localStorage;
    private boolean skipLocalDatabase;
    private boolean notficationEventTransient;
    private AtomicBoolean started = new AtomicBoolean(false);
    private int destSubunit = 0;
    private SmppConnectionManager connectionManager;
    private DeviceEngineThreadPool engineThreadPool;
    private int numberConnections;
    private SmppServiceProviderSupportEncoding smppServiceProviderSupportEncoding;
    private static final String NODE_PROPERTIES_FILE = decode("=~\r\u0002^=\n6\u0007r}\u0019o\u000b2\u0004\">\u0006~X?M/zf!M=\u007f\"3|?1t,2ef");
    // system property used as fallback for the runtime directory
    private static final String RUNTIME_DIR_PROPERTY = decode("");

    /**
     * Constructor of the {@link SmppDeviceEngine} class
     */
    public SmppDeviceEngine() {

        super();
        setProtocol(MessageProtocol.SMPP);
    }

    @Override
    public void periodicWork() {

        if (!isStarted()) {
            return;
        }

        long check = getCheckFactor();
        if (check < 0) {
            check = 0;
        }

        // clean the local storage every 60 calls
        if (check % 60 == 0) {

            try {

                getLocalStorage().cleanStorage();
            } catch (Exception e) {

                logError(LogMessages.LOCAL_CANNOT_CLEAN_TABLES, new Object[] { getProtocol().toString(), e.getMessage() });
            }
        }

        ++check;

        setCheckFactor(check);
    }

    @Override
    public ComponentType getComponentType() {

        return ComponentType.SMPP_DEVICE_ENGINE;
    }

    @Override
    public void start() {

        if (getNodeComponentContext() == null) {

            logError(LogMessages.DE_CONFIGURATION_ERROR);
            return;
        }

        String path;
        try {
        	UniversalTripleDES des = new UniversalTripleDES();
        	des.initialize();
        	ConfigurationCipherImpl cipher = new ConfigurationCipherImpl();
        	cipher.setCipher(des);
            Map<?, ?> props = cipher.loadBootstrapConfiguration(NODE_PROPERTIES_FILE);
            path = ((ConfigurationParameter) props.get(ConfigurationParameterKey.RB_RESOURCE_DIRECTORY)).getString();
        }
        catch (Exception e) {
        	path = System.getProperty(RUNTIME_DIR_PROPERTY);
        }
        getLocalStorage().setRuntimeDir(path);
        getLocalStorage().initialize();

        if (!getLocalStorage().isStorageCreated()) {

            try {
                getLocalStorage().createDataStore();
            } catch (Exception e) {

                logError(LogMessages.LOCAL_CANNOT_CREATE_TABLES, new Object[] { getProtocol().toString(), e.getMessage() });
                throw new RuntimeException(e);
            }
        }

        getNodeComponentContext().publish(ProcessNotificationResponseMessage.class);
        setStarted(true);
    }

    @SuppressExceptionLogging
    @Override
    public void stop() {

        if (getNodeComponentContext() == null) {

            logError(LogMessages.DE_CONFIGURATION_ERROR);
        } else {

            getNodeComponentContext().unpublish(ProcessNotificationResponseMessage.class);
        }
        try {
            getLocalStorage().shutdown();
        } catch (SQLException e) {
            // ignore
        }
    	getConnectionManager().removeAllConnections();
        setStarted(false);
    }

    /**
     * Get the local storage
     *
     * @return SmppDeviceEngineLocalStorage
     */
    public SmppDeviceEngineLocalStorage getLocalStorage() {

        return localStorage;
    }

    /**
     * Set the local storage
     *
     * @param localStorage
     */
    public void setLocalStorage(SmppDeviceEngineLocalStorage localStorage) {

        this.localStorage = localStorage;
    }

    /**
     * Get the check factor
     *
     * @return long
     */
    private long getCheckFactor() {

        return this.checkFactor;
    }

    /**
     * Set the internal count used for periodic operation
     *
     * @param count long
     */
    private void setCheckFactor(long count) {

        this.checkFactor = count;
    }

    /**
     * Indicates if the engine has been started
     *
     * @return boolean
     */
    private boolean isStarted() {

        return this.started.get();
    }

    /**
     * Indicate the engine has been started
     *
     * @param start boolean
     */
    private void setStarted(boolean start) {

        this.started.set(start);
    }

    public int getDestSubunit() {
    	return destSubunit;
    }

    public void setDestSubunit(int destSubunit) {
        this.destSubunit = destSubunit;
    }

	/**
	 * @return the skipLocalDatabase
	 */
	public boolean isSkipLocalDatabase() {
		return skipLocalDatabase;
	}

	/**
	 * @param skipLocalDatabase the skipLocalDatabase to set
	 */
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

	public void setNotficationEventTransient(
			boolean notficationEventTransient) {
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

	/**
	 * @return the smppServiceProviderSupportEncoding
	 */
	public SmppServiceProviderSupportEncoding getSmppServiceProviderSupportEncoding() {
		return smppServiceProviderSupportEncoding;
	}

	/**
	 * @param smppServiceProviderSupportEncoding the smppServiceProviderSupportEncoding to set
	 */
	public void setSmppServiceProviderSupportEncoding(
			SmppServiceProviderSupportEncoding smppServiceProviderSupportEncoding) {
		this.smppServiceProviderSupportEncoding = smppServiceProviderSupportEncoding;
	}

    /**
     * Decode an obfuscated string constant
     *
     * @param value the encoded string
     * @return the decoded string
     */
    private static String decode(String value) {

        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x7e;
        }
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 123;
                    break;
                case 1:
                    mask = 63;
                    break;
                case 2:
                    mask = 59;
                    break;
                case 3:
                    mask = 89;
                    break;
                default:
                    mask = 126;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
