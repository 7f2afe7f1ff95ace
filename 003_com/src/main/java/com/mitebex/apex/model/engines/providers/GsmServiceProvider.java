/*
 * GSM SMS provider holding a maximum message length, whether destination numbers get a leading
 * plus, and how long messages are split. optimizeMessage first works out the text's encoding. It
 * then splits with UDH or hands off to the parent's splitting, shrinking the split size for
 * Unicode text. Maximum length uses -1 for no limit, shown as null on the web side, and an unset
 * split method reads as NONE.
 */
package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.foundation.codec.GSMCharset;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.NotImplementedException;

public class GsmServiceProvider extends PagerServiceProvider {
    
    private static final long serialVersionUID = 1615898353317849234L;
    
    /**
     * Defaults to 160. -1 means no limit.
     */
    private int maxMessageLength = 160;
    /**
     * Boxed so it can be unset; getDestPrependPlus treats null as false.
     */
    private Boolean destPrependPlus;
    /**
     * Null is read as NONE by getSplit and getSplitMethod.
     */
    private SplitMethod splitMethod;

    public enum SplitMethod {
        /**
         * The label string is what getName and getSplit return.
         */
        NONE("-- None --"),
        UDH("UDH");

        private final String name;

        SplitMethod(String name) {
            this.name = name;
        }

        public String getName() {
            return this.name;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Initializer
    ///////////////////////////////////////////////////////////////////////////

    public GsmServiceProvider() {
        super();
        setProtocolCategory(MessageProtocol.GSM);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Public Methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxMessageLength() {
        return maxMessageLength;
    }

    @Override
    public void setMaxMessageLength(int maxMessageLength) {
        // 0 maps to -1 (no limit). Any value other than -1 must be at least 10.
        if (maxMessageLength == 0) {
            this.maxMessageLength = -1;
        } else {
            if (maxMessageLength != -1) {
                checkRange("Maximum Message Length", maxMessageLength, 10, null);
            }
            this.maxMessageLength = maxMessageLength;
        }
    }

    @Override
    public void setWebMaxMessageLength(Integer webMaxMessageLength) {
        // Null and -1 both mean no limit. Other values must be at least 10.
        if (webMaxMessageLength == null) {
            maxMessageLength = -1;
        } else {
            if (webMaxMessageLength != -1) {
                checkRange("Maximum Message Length", webMaxMessageLength, 10, null);
            }

            maxMessageLength = webMaxMessageLength;
        }
    }

    @Override
    public Integer getWebMaxMessageLength() {
        if (maxMessageLength == -1) {
            return null;
        } else {
            return maxMessageLength;
        }
    }

    @Override
    public boolean getDestPrependPlus() {
        return destPrependPlus != null && destPrependPlus;
    }

    public void setDestPrependPlus(boolean destPrependPlus) {
        this.destPrependPlus = destPrependPlus;
    }

    @Override
    public List<String> optimizeMessage(String message, boolean checkContent, boolean truncated, int splitSize) {
        List<String> optimizedPartitions = new ArrayList<String>();

        // Splitting happens only when the inherited isSplitLongMessages is true. Otherwise the
        // parent splits with the provider's own split size, and the splitSize argument is ignored.
        if (isSplitLongMessages()) {
            StringUtility.Encoding encoding = getGSMEncoding(message);
            switch (getSplitMethod()) {
                case UDH:
                    // checkContent is not passed on along the UDH path.
                    optimizedPartitions = optimizeUDHMessage(message, truncated,
                            encoding, splitSize);
                    break;
                case NONE:
                    // Unicode text takes splitSize * 7 / 16 in integer arithmetic. For example,
                    // 160 becomes 1120 / 16 = 70 characters.
                    optimizedPartitions =
                            super.optimizeMessage(true,
                                    message,
                                    checkContent, truncated,
                                    encoding.equals(StringUtility.Encoding.UNICODE)
                                            ? splitSize * 7 / 16
                                            : splitSize);
                    break;
                // Reached only by a SplitMethod constant other than UDH or NONE, which is logged
                // and rejected.
                default:

                    logError(LogMessages.SMPP_SPLIT_METHOD_NOT_SUPPORTED, splitMethod);
                    throw new NotImplementedException("Split method is not supported!");
            }
        } else {
            optimizedPartitions = super.optimizeMessage(false, message, checkContent, truncated, getSplitSize());
        }

        return optimizedPartitions;
    }

    /**
     * @return the name of the split method
     */
    public String getSplit() {
        // With no method set, the NONE label is returned.
        return splitMethod != null ? splitMethod.getName() : SplitMethod.NONE.getName();
    }

    public SplitMethod getSplitMethod() {
        return splitMethod != null ? splitMethod : SplitMethod.NONE;
    }

    public void setSplitMethod(SplitMethod splitMethod) {
        this.splitMethod = splitMethod;
    }

    @Override
    public boolean isSimpleSMSApplicable() {
        // Always true for this provider.
        return true;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Helper Methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Detects message encoding type.
     * @param message   message body
     * @return StringUtility.Encoding encoding
     */
    public StringUtility.Encoding getGSMEncoding(String message) {
        // Text that general detection marks as non-seven-bit is moved to SEVEN_BIT when every
        // character fits the GSM character set. Any remaining EIGHT_BIT is changed to UNICODE, so
        // EIGHT_BIT is never returned.
        StringUtility.Encoding encoding = StringUtility.getEncoding(message);
        if (!encoding.equals(StringUtility.Encoding.SEVEN_BIT)) {
            if (GSMCharset.isGsmEncodable(message)) {
                encoding = StringUtility.Encoding.SEVEN_BIT;
            }
        }
        if (encoding.equals(StringUtility.Encoding.EIGHT_BIT)){
            encoding = StringUtility.Encoding.UNICODE;
        }
        return encoding;
    }
}
