/*
 * Holds the settings for an SMPP provider: source address, default TON and NPI for source and
 * destination, destination subunit, newline support, extra SMSC parameters, message split method
 * and the chosen encoding. The TON and NPI setters reject values outside fixed lists before
 * storing anything. The value -1 counts as unset and is always accepted.
 */
package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.foundation.utility.StringUtility;

import java.util.List;

public class SmppServiceProvider extends PagerServiceProvider {
    public static int INVALID_TON = -1;
    public static int INVALID_NPI = -1;
    /**
     * Sentinel 0x0100 lies outside the named subunit values 0x0000 through 0x0004 and marks the
     * subunit as not chosen.
     */
    public static int ADDR_SUBUNIT_UNSET   = 0x0100;
    public static int ADDR_SUBUNIT_UNKNOWN = 0x0000;
    public static int ADDR_SUBUNIT_MS      = 0x0001;
    public static int ADDR_SUBUNIT_ME      = 0x0002;
    public static int ADDR_SUBUNIT_SC      = 0x0003;
    public static int ADDR_SUBUNIT_EU      = 0x0004;

    private String sourceAddress;
    /**
     * TON and NPI fields start at -1, which the check methods accept, so an untouched instance
     * holds the unset marker.
     */
    private int sourceAddressTON   = INVALID_TON;
    private int sourceAddressNPI   = INVALID_NPI;
    private int destDefaultTON     = INVALID_TON;
    private int destDefaultNPI     = INVALID_NPI;

    private int destSubunit        = ADDR_SUBUNIT_UNSET;     

    private boolean supportNewLine;
    /**
     * Stored and returned as the same list reference, with null possible until a list is set.
     */
    private List<SmppSMSCParameter> smscParameters;

    private SplitMethod splitMethod;

    /**
     * The encoding the engine chose for the message being sent.
     */
    private StringUtility.Encoding encoding = StringUtility.Encoding.SEVEN_BIT;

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
     * Returns the enum constant's name, not its display text. For MESSAGE_PAYLOAD this gives
     * "MESSAGE_PAYLOAD", whereas getName gives "Message Payload". If no method was set, the result
     * is "NONE".
     */
    public String getSplit() {
        return getSplitMethod().toString();
    }

    public SplitMethod getSplitMethod() {
        // A null field reads as NONE, so callers never get null.
        return splitMethod != null ? splitMethod : SplitMethod.NONE;
    }

    public void setSplitMethod(SplitMethod splitMethod) {
        this.splitMethod = splitMethod;
    }

    public StringUtility.Encoding getEncoding() {
        return encoding;
    }

    public void setEncoding(StringUtility.Encoding encoding) {
        this.encoding = encoding;
    }


    public SmppServiceProvider() {
        // Runs the PagerServiceProvider constructor first, then sets the protocol category to
        // SMPP.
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

    public int getDestDefaultNPI() {
        return destDefaultNPI;
    }

    public void setDestDefaultNPI(int destDefaultNPI) {
        // The message string is built before the check, even when the value is valid. If the check
        // throws, the field keeps its earlier value.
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
     * Accepts NPI values 0, 1, 3, 4, 6, 8, 9, 10, 14, 18 and the unset marker -1. For example, 2
     * throws TelviRoInvalidArgumentException carrying the caller's message.
     */
    private void checkNPI(int npi, String invalidNpiMessage) {
        if (npi != 0 &&
                npi != 1 &&
                npi != 1 &&
                npi != 3 &&
                npi != 4 &&
                npi != 6 &&
                npi != 8 &&
                npi != 9 &&
                npi != 10 &&
                npi != 14 &&
                npi != 18 &&
                npi != INVALID_NPI) {
            throw new TelviRoInvalidArgumentException(invalidNpiMessage);
        }
    }

    /**
     * Accepts TON values 0 through 6 and the unset marker -1. For example, 7 throws with the
     * message supplied by the caller.
     */
    private void checkTON(int ton, String invalidTonMessage) {
        if (ton != 0 &&
                ton != 0 &&
                ton != 1 &&
                ton != 2 &&
                ton != 3 &&
                ton != 4 &&
                ton != 5 &&
                ton != 6 &&
                ton != INVALID_TON) {
            throw new TelviRoInvalidArgumentException(invalidTonMessage);
        }
    }

    public int getDestSubunit() {
        return destSubunit;
    }

    /**
     * Stores any int without checking it against the ADDR_SUBUNIT values.
     */
    public void setDestSubunit(int subUnit) {
        this.destSubunit = subUnit;
    }
}
