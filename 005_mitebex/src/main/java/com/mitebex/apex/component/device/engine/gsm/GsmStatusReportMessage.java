package com.mitebex.apex.component.device.engine.gsm;

/**
 * Class to capture a GSM status report message.
 *
 */
public class GsmStatusReportMessage
    extends GsmInboundMessage {

    private int errorCode = 0;

    public GsmStatusReportMessage(final String statusReport, final int length) {
        super(3, length);
        // skip the service centre information
        int pointer = (Integer.parseInt(statusReport.substring(0, 2), 16) + 1) * 2;
        // skip the first octet and the message reference
        pointer += 4;
        int senderLength = Integer.parseInt(statusReport
            .substring(pointer, pointer + 2), 16);
        pointer += 4; // to the phone number

        // get senders phone number, digits are swapped per octet
        String senderNumber = "";
        for (int x = 0; x < senderLength; ) {
            senderNumber = senderNumber + statusReport.charAt(pointer + x + 1)
                + statusReport.charAt(pointer + x);
            x = x + 2;
        }
        // check for odd number of digits (padded with F)
        if (senderNumber.charAt(senderNumber.length() - 1) == 'F') {
            senderNumber = senderNumber.substring(0, senderNumber.length() - 1); // take
                                                                                 // F
                                                                                 // off
                                                                                 // end
        }

        // move to after the phone number, including the padding digit
        pointer += senderLength + (senderLength % 2);

        // // next goes Sent Date 14 words
        pointer = pointer + 14;

        // // next 14 words is "Discharged date", not used
        pointer = pointer + 14;

        // // next octet is status
        int status = Integer.parseInt(statusReport.substring(pointer,
                                                             pointer + 2), 16);
        if ((status & 96) == 0) {
            setText("");
            setErrorCode(0);
        }
        if ((status & 32) == 32) {
            setText("");
            setErrorCode(1);
        }
        if ((status & 64) == 64) {
            setText("");
            setErrorCode(2);
        }
        if ((status & 96) == 96) {
            setText("");
            setErrorCode(3);
        }

        setRecipient(senderNumber);
        setDate(null); // don't bother to decode time
        
    }

    @Override
    public String getOriginator() {
        StringBuilder builder = new StringBuilder();
        builder.append("");
        builder.append(getRecipient());
        return builder.toString();
    }

    public int getErrorCode() {
        return errorCode;
    }

    private void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
