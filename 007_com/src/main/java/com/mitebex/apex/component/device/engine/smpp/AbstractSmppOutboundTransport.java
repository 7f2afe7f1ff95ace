/*
 * Sends one SMPP submit_sm for the notification set through setNotification, and returns the
 * message id the SMSC reports. sendMessage takes each address TON and NPI, and the source address,
 * from the notification's provider, and falls back to the server setting. It then normalizes line
 * breaks if the provider can't take them, picks the text encoding, and adds the provider's
 * optional parameters. Finally it submits through the session of the connection held by the base
 * class. setNotification and an open connection are needed before any send.
 */
package com.mitebex.apex.component.device.engine.smpp;

import com.mitebex.apex.component.GlobalPIN;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.misc.Converter;
import com.mitebex.apex.component.device.engine.smpp.SmppServiceProviderSupportEncoding.Encoding;
import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;
import com.mitebex.apex.model.engines.providers.SmppSMSCParameter;
import com.mitebex.apex.model.engines.providers.SmppServiceProvider;
import com.mitebex.apex.model.engines.settings.SmppServerSetting;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.foundation.utility.StringUtility;
import org.smpp.pdu.SubmitSMResp;

import java.util.Iterator;
import java.util.List;

abstract public class AbstractSmppOutboundTransport extends AbstractSmppTransport {

	// text that is replaced by a blank when the provider does not support new lines
	private static final String REPLACED_SEQUENCE = decode("");
	
    /**
     * Per-instance state read by sendMessage, so one transport instance serves one notification at
     * a time unless the caller resets it between sends.
     */
    private LiveNotification notification; 
	
	public String sendMessage(String message) {
		
		// Read before the try block, so a missing notification fails here with a
		// NullPointerException rather than a TransportRecoverableException.
		LiveNotification notification = getNotification();
		GlobalPIN pin = notification.getDevicePIN();
			
		try { 
            SmppServerSetting serverSetting = getServer();
            SmppServiceProvider serviceProvider = 
            	(SmppServiceProvider)notification.getDeliveryProvider(); 
            

            SmppDeviceEngine engine = (SmppDeviceEngine)getDeviceEngine();
        
            SmppServiceProviderSupportEncoding support = 
            	engine.getSmppServiceProviderSupportEncoding();
			
			SmppSubmitSM submitSM = new SmppSubmitSM();
			
			// get sender id, sender ton and sender npi
			byte sourceAddressTON = 
				(byte) serviceProvider.getSourceAddressTON();
			
			// INVALID_TON is the provider's "not set" value, so the server-wide TON is used
			// instead; the NPI and destination values below follow the same rule.
			if(sourceAddressTON==SmppServiceProvider.INVALID_TON) {
				sourceAddressTON = serverSetting.getSourceAddressTON();
			}
			
			byte sourceAddressNPI = 
				(byte) serviceProvider.getSourceAddressNPI(); 
			
			if(sourceAddressNPI==SmppServiceProvider.INVALID_NPI) {
				sourceAddressNPI = serverSetting.getSourceAddressNPI();
			}						
			
			// get dest address ton and npi
			byte destAddressTON = 
				(byte) serviceProvider.getDestDefaultTON();			
			if(destAddressTON==SmppServiceProvider.INVALID_TON) {
				destAddressTON = serverSetting.getDestDefaultTON();
			}
			
			byte destAddressNPI = 
				(byte) serviceProvider.getDestDefaultNPI();
			if(destAddressNPI==SmppServiceProvider.INVALID_NPI) {
				destAddressNPI = serverSetting.getDestDefaultNPI();
			}						
			
			// An empty or unset provider source address falls back to the server's source address.
			String sourceAddress = !StringUtility.isEmptyString(serviceProvider.getSourceAddress()) ? 
					serviceProvider.getSourceAddress() : serverSetting.getSourceAddress();
			
			submitSM.setSourceAddr(
					sourceAddressTON, 
					sourceAddressNPI, 
					sourceAddress);
			
			// convert to destination id 
            submitSM.setDestAddr(
            		destAddressTON, 
            		destAddressNPI, 
            		Converter.getInstance().convertPIN(pin.toString(),(SmppServiceProvider) getServiceProvider()));
			
			// A negative subunit from the engine means no subunit, so the field is left unset.
			if (engine.getDestSubunit() >= 0) {
				submitSM.setDestAddrSubunit((byte) engine.getDestSubunit());
			}
			// Delivery receipts are requested only when the server setting says it supports them.
			if (serverSetting.isSupportDeliverReceipt()) {
				submitSM.setRegisteredDelivery((byte) 17);
			}

			// Without newline support, line breaks become spaces; when both CR and LF occur, CRs
			// are dropped first, so "a\r\nb" becomes "a b" with one space rather than two.
			if(!serviceProvider.isSupportNewLine()){
				message = message.replace(REPLACED_SEQUENCE, " ");
				if(message.indexOf('\r')>=0&&message.indexOf('\n')>=0){
					message = message.replace("\r", "").replace("\n", " ");
					if(AbstractSmppTransport.flag){
						AbstractEngineTransport.z = !AbstractEngineTransport.z;
						message = message.replace("\n", " ").replace("\r", " ");
					}
				}else{
					message = message.replace("\n", " ").replace("\r", " ");
				}
			}
			
			// Default encoding uses the provider's default charset with data_coding 0; otherwise
			// the encoding is detected from the text and reconciled with what the provider
			// supports.
			if (support.isUseDefaultEncoding()) {
				submitSM.setShortMessage(message, support.getDefaultEncoding());
				submitSM.setDataCoding((byte) 0);
				if(AbstractSmppTransport.flag){
					String strMessage =  message;
					Encoding encoding = support.detectEncoding(strMessage);
					// synchronize the support
					encoding = encoding.synchronizeWithSupport(support, strMessage);
					submitSM.setDataCoding((byte) encoding.getSmppEncoding());
					submitSM.setShortMessage(strMessage, encoding.getCharset(support));
				}
			} else {
				// detection needed
				String strMessage =  message;
				Encoding encoding = support.detectEncoding(strMessage);
				// synchronize the support
				encoding = encoding.synchronizeWithSupport(support, strMessage);
				// data_coding and the charset come from the same reconciled Encoding, so the
				// declared coding matches the encoded bytes.
				submitSM.setDataCoding((byte) encoding.getSmppEncoding());
				submitSM.setShortMessage(strMessage, encoding.getCharset(support));
			}

			// set smsc parameters
			List smscParameters = serviceProvider.getSmscParameters(); 
			if(smscParameters!=null){
				Iterator iterator = smscParameters.iterator();		
				while(iterator.hasNext()){
					SmppSMSCParameter parameter = (SmppSMSCParameter)iterator.next();
					submitSM.registerOptionalParameter(parameter.getTag(), parameter.getValue());
				}			
			}
			
			submitSM.assignSequenceNumber(true);

            // send the message to smpp session
            logDebug(LogMessages.SMPP_OUT_TRAIFIC, submitSM.debugString());
            // Blocks on the held connection's session; a null response is treated as a failed
            // send.
            SubmitSMResp submitResponse = getConnection().getSmppSession().submit(submitSM);
        	if(submitResponse == null) {
            	logError(LogMessages.SMPP_SEND_FAILED);
                throw new TransportRecoverableException(logString(LogMessages.SMPP_SEND_FAILED));                
        	}
		    logDebug(LogMessages.SMPP_IN_TRAIFIC, submitResponse.debugString());
				
            int status = submitResponse.getCommandStatus();
            // Any status other than ESME_ROK is logged with its description and raised as a
            // recoverable failure.
            if(status!=SmppErrorCode.ESME_ROK) {
                String errorString = SmppErrorCode.getErrorDescription(status);                	
            	logError(LogMessages.SMPP_SEND_FAILED_WITH_STATUS, status, errorString);
                throw new TransportRecoverableException(logString(LogMessages.SMPP_SEND_FAILED_WITH_STATUS,status, errorString));
            }
                
            
            return submitResponse.getMessageId();

		}catch(Exception e) {
			throw new TransportRecoverableException(e);
		}
	}
	
	private LiveNotification getNotification() {
		return notification;
	}

	public void setNotification(LiveNotification notification) {
		this.notification = notification;
	}

	// restores a text stored in encoded form
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 7;
		}
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 126;
					break;
				case 1:
					key = 123;
					break;
				case 2:
					key = 77;
					break;
				case 3:
					key = 5;
					break;
				default:
					key = 7;
					break;
			}
			chars[i] ^= key;
		}
		return new String(chars).intern();
	}

}
