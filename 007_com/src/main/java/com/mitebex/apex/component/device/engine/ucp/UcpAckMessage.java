/*
 * Builds a UCP acknowledgement reply: the constructor sets the transaction reference, operation
 * type and 'R' marker, then fills a three-slot field array whose last slot joins the error code
 * with a timestamp.
 */
package com.mitebex.apex.component.device.engine.ucp;

import java.util.Calendar;

public class UcpAckMessage extends AbstractUcpOutboundMessage {
    private static final String TIMESTAMP_FORMAT = "";
    private static final int ACK_ACK = 0;
    private static final int ACK_MVP = 1;
    private static final int ACK_SM = 2;

    public UcpAckMessage(int operationType, int transactionReference, String errorCode) {
        super();
        this.setTransactionReference(transactionReference);
        this.setOperationType(operationType);
        this.setOr('R');
        this.setFields(new String[3]);
        this.getFields()[ACK_ACK] = "";
        this.getFields()[ACK_MVP] = "";
        // Date is dd mm yy HH MM SS format
        Calendar today = Calendar.getInstance();
        // Calendar months count from zero, so one is added; subtracting 2000 gives a two-digit
        // year for years in this century.
        String timestamp = String.format(TIMESTAMP_FORMAT, today.get(Calendar.DATE), today.get(Calendar.MONTH) + 1, today.get(Calendar.YEAR) - 2000, today.get(Calendar.HOUR_OF_DAY), today.get(Calendar.MINUTE), today.get(Calendar.SECOND));
        this.getFields()[ACK_SM] = errorCode + "" + timestamp;
    }

}
