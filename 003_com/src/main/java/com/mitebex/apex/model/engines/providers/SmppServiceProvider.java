/*
 * Holds the settings of an SMPP pager provider: source and destination addressing (TON, NPI,
 * subunit, plus prefix), extra SMSC parameters, per-country route overrides, message splitting and
 * encoding, and device deactivation rules. TON and NPI values are checked against fixed allowed
 * sets, both in their own setters and for each route override. optimizeMessage picks a splitting
 * path from isSplitLongMessages and the split method, using the stored encoding.
 * shouldDeactivateDevice tests an error code against the configured deactivationErrorCodes string.
 */
package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.NotImplementedException;

public class SmppServiceProvider extends PagerServiceProvider {
    private static final long serialVersionUID = 3011612891019971514L;
    /**
     * -1 marks an unset TON or NPI; the checks accept it, and the address fields start with it.
     */
    public static int INVALID_TON = -1;
    public static int INVALID_NPI = -1;
    /**
     * Default for destSubunit; setDestSubunit stores any value without checking it against these
     * constants.
     */
    public static int ADDR_SUBUNIT_UNSET = 256;
    public static int ADDR_SUBUNIT_UNKNOWN = 0;
    public static int ADDR_SUBUNIT_MS = 1;
    public static int ADDR_SUBUNIT_ME = 2;
    public static int ADDR_SUBUNIT_SC = 3;
    public static int ADDR_SUBUNIT_EU = 4;
    /**
     * Intended values of notifyOnDeactivation; its setter stores any string without checking.
     */
    public static final String NOTIFY_ON_DEACTIVATION_ALL = "ALL";
    public static final String NOTIFY_ON_DEACTIVATION_OWNERS = "OWNERS";
    public static final String NOTIFY_ON_DEACTIVATION_SUPERVISORS = "SUPERVISORS";
    public static final String NOTIFY_ON_DEACTIVATION_NONE = "NONE";



    private boolean supportNewLine;
    private String shortCodeCompliance = "NONE";
    private String sourceAddress;
            
    private int sourceAddressTON = INVALID_TON;
    private int sourceAddressNPI = INVALID_NPI;
    
    private boolean destPrependPlus;
    private int destDefaultTON = INVALID_TON;
    private int destDefaultNPI = INVALID_NPI;
    private int destSubunit = ADDR_SUBUNIT_UNSET;

    /**
     * Both lists stay null until set, and the getters return the stored reference.
     */
    private List<SmppSMSCParameter> smscParameters;
    private List<SmppRouteOverride> routeOverrides;
    
    /**
     * May be null; getSplitMethod and getSplit treat null as NONE.
     */
    private SplitMethod splitMethod;

    /**
     * Used by the UDH/SAR path and to size NONE splits in optimizeMessage; only a setter is
     * provided.
     */
    private StringUtility.Encoding encoding = StringUtility.Encoding.SEVEN_BIT;
    
    /**
     * Searched as one string by shouldDeactivateDevice.
     */
    private String deactivationErrorCodes;

    // One of the NOTIFY_ON_DEACTIVATION_* values; defaults to ALL
    private String notifyOnDeactivation = NOTIFY_ON_DEACTIVATION_ALL;

    public enum SplitMethod {
        NONE("-- None --"),
        MESSAGE_PAYLOAD("Message Payload"),
        SAR("SAR"),
        UDH("UDH");

        private final String name;

        private SplitMethod(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }


    /**
     * Returns the constant name, so "NONE" when no method is set.
     */
    public String getSplit() {
        return getSplitMethod().toString();
    }
    
    public SplitMethod getSplitMethod() {
    	return splitMethod != null ? splitMethod : SplitMethod.NONE;
    }

    public void setSplitMethod(SplitMethod splitMethod) {
        this.splitMethod = splitMethod;
    }

    public SmppServiceProvider() {
        super();
        setProtocolCategory(MessageProtocol.SMPP);
    }

    public List<SmppSMSCParameter> getSmscParameters() {
        return smscParameters;
    }

    public void setSmscParameters(List<SmppSMSCParameter> smscParameters) {
        this.smscParameters = smscParameters;
    }

    public boolean isSupportNewLine() {
        return supportNewLine;
    }

    public void setSupportNewLine(boolean supportNewLine) {
        this.supportNewLine = supportNewLine;
    }

    public String getShortCodeCompliance() {
        return shortCodeCompliance;
    }

    public void setShortCodeCompliance(String shortCodeCompliance) {
        this.shortCodeCompliance = shortCodeCompliance;
    }

    public int getDestDefaultNPI() {
        return destDefaultNPI;
    }

    public void setDestDefaultNPI(int destDefaultNPI) {
        checkNPI(destDefaultNPI, logString(LogMessages.SMPP_INVALID_DEFAULT_NPI));
        this.destDefaultNPI = destDefaultNPI;
    }

    public void setDestDefaultTON(int destDefaultTON) {
        checkTON(destDefaultTON, logString(LogMessages.SMPP_INVALID_DEFAULT_TON));
        this.destDefaultTON = destDefaultTON;
    }

    public int getDestDefaultTON() {
        return destDefaultTON;
    }

    public String getSourceAddress() {
        return sourceAddress;
    }

    public void setSourceAddress(String sourceAddress) {
        this.sourceAddress = sourceAddress;
    }

    public int getSourceAddressNPI() {
        return sourceAddressNPI;
    }

    public void setSourceAddressNPI(int sourceAddressNPI) {
        checkNPI(sourceAddressNPI, logString(LogMessages.SMPP_INVALID_SRC_NPI));
        this.sourceAddressNPI = sourceAddressNPI;
    }

    public int getSourceAddressTON() {
        return sourceAddressTON;
    }

    public void setSourceAddressTON(int sourceAddressTON) {
        checkTON(sourceAddressTON, logString(LogMessages.SMPP_INVALID_SRC_TON));
        this.sourceAddressTON = sourceAddressTON;
    }

    /**
     * Accepts 0, 1, 3, 4, 6, 8, 9, 10, 14, 18 and INVALID_NPI. Any other value, such as 2 or 5,
     * throws TelviRoInvalidArgumentException with the caller's message.
     */
    private void checkNPI(int npi, String errorMessage) {
        if ((npi != 0) && (npi != 1) && (npi != 1) && (npi != 3) && (npi != 4)
                && (npi != 6) && (npi != 8) && (npi != 9) && (npi != 10)
                && (npi != 14) && (npi != 18) && (npi != INVALID_NPI)) {
            throw new TelviRoInvalidArgumentException(errorMessage);
        }
    }

    /**
     * Accepts 0 through 6 and INVALID_TON. Any other value, such as 7, throws
     * TelviRoInvalidArgumentException with the caller's message.
     */
    private void checkTON(int ton, String errorMessage) {
        if ((ton != 0) && (ton != 0) && (ton != 1) && (ton != 2) && (ton != 3)
                && (ton != 4) && (ton != 5) && (ton != 6) && (ton != INVALID_TON)) {
            throw new TelviRoInvalidArgumentException(errorMessage);
        }
    }

    @Override
    public boolean getDestPrependPlus() {
        return destPrependPlus;
    }

    public void setDestPrependPlus(boolean destPrependPlus) {
        this.destPrependPlus = destPrependPlus;
    }

    public int getDestSubunit() {
        return destSubunit;
    }

    public void setDestSubunit(int destSubunit) {
        this.destSubunit = destSubunit;
    }

    public List<SmppRouteOverride> getRouteOverrides() {
        return routeOverrides;
    }

    public void setRouteOverrides(List<SmppRouteOverride> routeOverrides) {
        // The list must be non-null. Every entry is checked before the field is assigned, so the
        // first entry with a null country code or a bad source NPI or TON throws and leaves the
        // previous list in place.
        for (SmppRouteOverride override : routeOverrides) {
            if (override.getCountryCode() == null) {
                throw new TelviRoInvalidArgumentException(logString(LogMessages.SMPP_INVALID_OVERRIDE_COUNTRY));
            }
            checkNPI(override.getSourceAddressNPI(), logString(LogMessages.SMPP_INVALID_SRC_NPI));
            checkTON(override.getSourceAddressTON(), logString(LogMessages.SMPP_INVALID_SRC_TON));
        }
        this.routeOverrides = routeOverrides;
    }
    
    
    public String getDeactivationErrorCodes() {
        return deactivationErrorCodes;
    }

    public void setDeactivationErrorCodes(String deactivationErrorCodes) {
        this.deactivationErrorCodes = deactivationErrorCodes;
    }
    
	public String getNotifyOnDeactivation() {
		return notifyOnDeactivation;
	}

	public void setNotifyOnDeactivation(String notificationRecipients) {
		notifyOnDeactivation = notificationRecipients;
	}
	
	@Override
    public void accept(ProviderVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public List<String> optimizeMessage(String content, boolean checkContent, boolean truncate, int maxMsgLength) {
        List<String> splittedMsgs;
        if (isSplitLongMessages()) {
            switch (getSplitMethod()) {
            case UDH:
            case SAR:
                splittedMsgs = optimizeUDHMessage(content, truncate, encoding, maxMsgLength);
                break;
            case MESSAGE_PAYLOAD:
                splittedMsgs = optimizePayloadMessage(content, truncate);
                break;
            case NONE:
                splittedMsgs = super.optimizeMessage(true, content, checkContent, truncate, 
                        getSplitSizeBsedOnEncoding(encoding, maxMsgLength));
                break;
            default:
                logError(LogMessages.SMPP_SPLIT_METHOD_NOT_SUPPORTED, splitMethod);
                throw new NotImplementedException("Split method is not supported!");
            }
        } else {
            splittedMsgs = super.optimizeMessage(false, content, checkContent, truncate, maxMsgLength);
        }
        return splittedMsgs;
    }

    private List<String> optimizePayloadMessage(String content, boolean truncate) {
        List<String> splittedMessages = new ArrayList<String>();
        String fullMessage = content;
        // The limit comes from getMaxMessageLength, not the caller, and becomes Integer.MAX_VALUE
        // when truncate is false. A limit of -1 means no cut.
        int maxMesageLength = getMaxMessageLength();
        if (!truncate) {
            maxMesageLength = Integer.MAX_VALUE;
        }
        // A split size below 65536, or splitting off, yields one message. For example, with a
        // limit of 160, content of 200 characters gives a single 160-character message.
        if ((isSplitLongMessages() && getSplitSize() < 65536) || !isSplitLongMessages()) {
            // Sent as a single message, cut to the maximum length
            if (maxMesageLength != -1 && content.length() > maxMesageLength) {
                splittedMessages.add(fullMessage.substring(0, maxMesageLength));
            } else {
                splittedMessages.add(fullMessage);
            }
        } else {
            String truncatedContent = fullMessage;
            if (maxMesageLength != -1 && content.length() > maxMesageLength) {
                truncatedContent = fullMessage.substring(0, maxMesageLength);
            }
            // Larger split sizes partition the possibly cut content into getSplitSize pieces
            // through partitionStringWithContentCheck.
            splittedMessages = partitionStringWithContentCheck(truncatedContent, getSplitSize());
        }
        return splittedMessages;
    }

    public void setEncoding(StringUtility.Encoding encoding) {
        this.encoding = encoding;
    }

    @Override
    public boolean isSimpleSMSApplicable() {
        return true;
    }

    @Override
    public boolean shouldDeactivateDevice(String errorCode) {
        return !StringUtility.isEmptyString(errorCode) && !StringUtility.isEmptyString(deactivationErrorCodes) && deactivationErrorCodes.contains(errorCode);
    }

}
