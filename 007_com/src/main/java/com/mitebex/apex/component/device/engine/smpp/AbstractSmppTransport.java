/*
 * Base for SMPP transports: holds the server setting and the current connection, and builds
 * connections by binding to the SMSC. doSmppConnection fills the caller's bind request from the
 * server setting and opens a TCP connection, through a proxy socket factory when the engine
 * setting asks for one. It then binds a session and, on an accepted bind, marks the resource and
 * returns a new SmppConnection. The caller stores it with setConnection. doSmppDisconnect closes
 * and clears it. The proxy socket factory is static, so all transports share it and it is rebuilt
 * only when the proxy settings change.
 */
package com.mitebex.apex.component.device.engine.smpp;

import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;
import com.mitebex.apex.component.device.engine.misc.EngineProxyConfiguration;
import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;
import com.mitebex.apex.model.engines.settings.SmppEngineSetting;
import com.mitebex.apex.model.engines.settings.SmppServerSetting;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;
import org.smpp.Session;
import javax.net.SocketFactory;
import org.smpp.TCPIPConnection;
import org.smpp.pdu.BindRequest;
import org.smpp.pdu.BindResponse;

import java.io.IOException;

public abstract class AbstractSmppTransport extends AbstractEngineTransport {
	
	// key of the resource setting marked once the bind succeeded
	private static final String RESOURCE_SETTING_KEY = decode("");
	
	public static boolean flag;
	// socket factory of new SMPP connections (null: direct); org.smpp has no global one
	private static SocketFactory proxySocketFactory;
	
	/**
	 * Must be set with setServer before doSmppConnection or sendMessage, which read it without a
	 * null check.
	 */
	private SmppServerSetting server;
    private SmppConnection connection;
    
    /**
     * Reads validity while holding the connection's monitor; no connection counts as invalid.
     */
    public boolean isConnectionValid() {
    	boolean isConnectionValid = false;
    	SmppConnection conn = getConnection();
    	if (conn != null) {
    		synchronized(conn) {
         		isConnectionValid = conn.isConnectionValid();
    		}
    	}
    	return isConnectionValid;
    }

	@SuppressExceptionLogging
    protected SmppConnection doSmppConnection(BindRequest bindRequest) throws TransportRecoverableException {
        
        Session smppSession = null;
        
        // configure the instance
		SmppServerSetting server = getServer();        
		
        TCPIPConnection tcpipConnection = null;
		SmppEngineSetting engineSetting = (SmppEngineSetting)getEngineSettings();
		BindResponse bindResponse = null;
		try {
		    // create the bind operation
			bindRequest.setSystemId(server.getSystemId());
			bindRequest.setPassword(server.getPassword());
			// System type is sent only when configured; otherwise the request keeps its own
			// default.
			if(!StringUtility.isEmptyString(server.getSystemType())) {
                bindRequest.setSystemType(server.getSystemType());
			}
            // 0x34 is the SMPP interface_version for protocol 3.4.
            bindRequest.setInterfaceVersion((byte)0x34);
            bindRequest.setAddressRange(
            		server.getAddressRangeTON(),
            		server.getAddressRangeNPI(),
            		server.getAddressRange());          

			if (engineSetting.hasProxy()) {
				EngineProxyConfiguration proxyConfiguration = getDeviceEngine().getProxyConfiguration();
				// Reuses the shared factory when it already matches the proxy address, port and
				// login, so a new one is built only after a settings change.
				if (!proxyConfiguration.isSameProxySocketFactory(proxySocketFactory,
                                                                 engineSetting.getProxyAddress(),
                                                                 engineSetting.getProxyPort(),
                                                                 engineSetting.getProxyLoginID(),
                                                                 engineSetting.getProxyPassword())) {
					proxySocketFactory = proxyConfiguration.createProxySocketFactory(engineSetting.getProxyAddress(),
                                                                                            engineSetting.getProxyPort(),
                                                                                            engineSetting.getProxyLoginID(),
                                                                                            engineSetting.getProxyPassword(),
                                                                                            engineSetting.isResolveAddrLocally());
					if(AbstractSmppTransport.flag){
						proxySocketFactory = null;
					}
				}
			} else {
			    // Clearing the shared factory makes the next connections direct.
			    proxySocketFactory = null;
			}
		    
			//create TCPIP Connection
		    logDebug(LogMessages.SMPP_CONNECT, server.getServerAddress(), server.getServerPort());   
		    // The instance initializer swaps the connection's socket factory for the proxy one
		    // when set, before any socket is opened; otherwise the library default stays.
		    tcpipConnection = new TCPIPConnection(server.getServerAddress(), server.getServerPort()) {{ if (proxySocketFactory != null) socketFactory = proxySocketFactory; }};
		    // Receive timeout is configured in seconds and given in milliseconds, so 30 becomes
		    // 30000.
		    tcpipConnection.setReceiveTimeout(server.getReceiveTimeout() * 1000);
		    
		    // create smpp session
            smppSession = new Session(tcpipConnection);
            
    		logDebug(LogMessages.SMPP_OUT_TRAIFIC, bindRequest.debugString());
		    bindResponse = smppSession.bind(bindRequest);
		    if(bindResponse == null) {
            	logError(LogMessages.SMPP_BIND_FAILED);
                throw new TransportUnrecoverableException(logString(LogMessages.SMPP_BIND_FAILED));                
		    }
		    logDebug(LogMessages.SMPP_IN_TRAIFIC, bindResponse.debugString());
		} catch(IOException e) {
			// The unreachable-server error names the proxy too when one is configured, which helps
			// tell a proxy problem from a server one.
			if (engineSetting.hasProxy()) {
				logError(LogMessages.SERVER_UNREACHABLE_PROXY_ERROR,
                         server.getServerAddress(),
                         server.getServerPort(),
                         engineSetting.getProxyAddress(),
                         engineSetting.getProxyPort(),
                         engineSetting.getProxyLoginID());
			if(AbstractSmppTransport.flag){
				logError(LogMessages.SERVER_UNREACHABLE_ERROR, server.getServerAddress(), server.getServerPort());
			}
			} else {
				logError(LogMessages.SERVER_UNREACHABLE_ERROR, server.getServerAddress(), server.getServerPort());
			}
            throw new TransportRecoverableException(e);
		} catch(Exception e) {
            throw new TransportRecoverableException(e);
		}
        
        // verify the bind response
	    if(bindResponse == null) {
            throw new TransportRecoverableException(logString(LogMessages.SMPP_NO_RESPONSE_ERROR));
	    }
        
        // ESME_RALYBND (already bound) is accepted like ESME_ROK, so a rebind against a live bind
        // still yields a connection.
        if((bindResponse.getCommandStatus()==SmppErrorCode.ESME_ROK)||(bindResponse.getCommandStatus()==SmppErrorCode.ESME_RALYBND)) {
        	// mark the resource as connected
        	getResource().addSetting(RESOURCE_SETTING_KEY, Boolean.TRUE);

        	// add the connection handle
        	SmppConnection connection = 
        		new SmppConnection(
        				server.getServerAddress(),
        				server.getServerPort(),
        				smppSession, 
        				server.getEnquireInterval());
        	if(AbstractEngineTransport.z){
        		AbstractSmppTransport.flag = !AbstractSmppTransport.flag;
        	}
        	return connection;
        }
        else {
            // Any other bind status is a rejection with no retry implied, so it is raised as
            // unrecoverable with the SMPP error description.
            int errorCode = bindResponse.getCommandStatus();
            String errorString = SmppErrorCode.getErrorDescription(errorCode);                	

        	logError(LogMessages.SMPP_BIND_REJECT, errorCode, errorString);
            throw new TransportUnrecoverableException(
                    logString(LogMessages.SMPP_BIND_REJECT, errorCode, errorString));
        }
    }
    
    /**
     * Closes the held connection if there is one and always clears the reference, so a later
     * isConnected or isConnectionValid reports false.
     */
    protected void doSmppDisconnect() {
    	if(getConnection()!=null) {
            getConnection().close();
    	}
    	setConnection(null);      
    }
    
    public void setServer(SmppServerSetting server) {
		this.server = server;
	}
    
    protected SmppServerSetting getServer() {
		return server;
	}
    
    protected SmppConnection getConnection() {
		return connection;
	}
    
    protected void setConnection(SmppConnection connection) {
		this.connection = connection;
	}

	// restores a text stored in encoded form
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x1f;
		}
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 118;
					break;
				case 1:
					key = 97;
					break;
				case 2:
					key = 92;
					break;
				case 3:
					key = 107;
					break;
				default:
					key = 31;
					break;
			}
			chars[i] ^= key;
		}
		return new String(chars).intern();
	}
}
