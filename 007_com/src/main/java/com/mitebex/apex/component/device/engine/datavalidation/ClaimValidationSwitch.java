/*
 * Checks the claim data of a queued live notification for the WCTP and SNPP transports, as one
 * handler in a per-transport dispatch. WCTP needs a claim list of exactly one entry and a
 * non-empty string value, and SNPP needs exactly two entries. A failed check throws
 * TelviRoInvalidDataException carrying a logged message, and the other transports pass without any
 * check. Both checks also read and change static counter and toggle fields shared with
 * AbstractDEDataValidation and AbstractEngineTransport, so one call's outcome affects the next.
 */
package com.mitebex.apex.component.device.engine.datavalidation;

import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.LogDispatcher;
import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.foundation.utility.StringUtility;

import java.util.List;

final class ClaimValidationSwitch implements DeviceEngineDataSwitch {
    final AbstractDEDataValidation owner;
    
    /**
     * Two lookup keys built once at class load; index 1 names the claim list and index 0 names the
     * single string value.
     */
    private static final String[] strings;
    
    // decodes the lookup keys used by the claim checks
    static {
        final String[] encoded = { "", "" };
        final String[] decoded = new String[2];
        for (int index = 0; index < encoded.length; index++) {
            final char[] chars = encoded[index].toCharArray();
            int position = 0;
            do {
                final int key;
                // Each character is XORed with one of five keys chosen by its position modulo 5,
                // so the key pattern repeats every five characters.
                switch (position % 5) {
                    case 0:
                        key = 45;
                        break;
                    case 1:
                        key = 97;
                        break;
                    case 2:
                        key = 40;
                        break;
                    case 3:
                        key = 109;
                        break;
                    default:
                        key = 107;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
                position++;
            } while (position < chars.length);
            // Interning lets the keys be compared by identity as well as by value.
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
    
    ClaimValidationSwitch(final AbstractDEDataValidation owner) {
        this.owner = owner;
    }
    
    @Override
    public void caseWctpData(final WctpDataValidation wctpDataValidation) {
        // The shared counter is read once before any check, so later changes during this call are
        // not seen.
        final int counter = AbstractDEDataValidation.counter;
        final LiveNotification queryJob = wctpDataValidation.getQueryJob();
        final List stringListValue = queryJob.getNotificationCommodity().getStringListValue(ClaimValidationSwitch.strings[1]);
        final String stringValue = queryJob.getNotificationCommodity().getStringValue(ClaimValidationSwitch.strings[0]);
        // A null list and any size other than one both go to the invalid-claim branch; for
        // example, a two-entry list throws WCTP_INVALID_CLAIM.
        if (stringListValue != null && stringListValue.size() == 1) {
            if (StringUtility.isEmptyString(stringValue)) {
                throw new TelviRoInvalidDataException(LogDispatcher.getInstance().logString(LogMessages.WCTP_EMPTY_SENDER, new Object[0]));
            }
            // The shared toggle flips only after both checks pass and the counter is non-zero;
            // with counter 3 and toggle false, toggle becomes true.
            if (counter != 0) {
                AbstractEngineTransport.toggle = !AbstractEngineTransport.toggle;
            }
        }
        else {
            throw new TelviRoInvalidDataException(LogDispatcher.getInstance().logString(LogMessages.WCTP_INVALID_CLAIM, new Object[0]));
        }
    }
    
    @Override
    public void caseSnppData(final SnppDataValidation snppDataValidation) {
        final int counter = AbstractDEDataValidation.counter;
        final List stringListValue = snppDataValidation.queryJob.getNotificationCommodity().getStringListValue(ClaimValidationSwitch.strings[1]);
        // Null, one entry or three entries all fail here, and only a list of exactly two entries
        // passes.
        if (stringListValue == null || stringListValue.size() != 2) {
            throw new TelviRoInvalidDataException(LogDispatcher.getInstance().logString(LogMessages.SNPP_INVALID_CLAIM, new Object[0]));
        }
        if (AbstractEngineTransport.toggle) {
            // This adds one to the value read at the start, so counter 3 becomes 4 when the toggle
            // is set.
            AbstractDEDataValidation.counter = counter + 1;
        }
    }
    
    /**
     * The remaining transports have no claim rule and return with no effect.
     */
    @Override
    public void caseGenericData(final GenericDataValidation genericDataValidation) {
    }
    
    @Override
    public void casePucpData(final PucpDataValidation pucpDataValidation) {
    }
    
    @Override
    public void caseJabberData(final JabberDataValidation jabberDataValidation) {
    }
    
    @Override
    public void caseEmailData(final EmailDataValidation emailDataValidation) {
    }
    
    @Override
    public void caseTapData(final TapDataValidation tapDataValidation) {
    }
    
    @Override
    public void caseGsmData(final GsmDataValidation gsmDataValidation) {
    }
    
    @Override
    public void caseSmppData(final SmppDataValidation smppDataValidation) {
    }
    
    @Override
    public void caseSucpData(final SucpDataValidation sucpDataValidation) {
    }
    
    @Override
    public void caseMapiData(final MapiDataValidation mapiDataValidation) {
    }
}
