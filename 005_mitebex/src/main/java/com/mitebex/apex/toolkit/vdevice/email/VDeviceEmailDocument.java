package com.mitebex.apex.toolkit.vdevice.email;

import com.mitebex.apex.component.device.engine.vdevice.VDeviceNotificationMessage;
import com.mitebex.apex.toolkit.vdevice.VDeviceDocument;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * <p>This class contains all e-mails receiving by Apex.</p>
 */
public class VDeviceEmailDocument extends VDeviceDocument {

    // Shown in place of a missing sender or recipient.
    private static final String missingFieldText;

    /**
     * <p>Get all messages with 5 fields that could be showed on the e-mail list.</p>
     * <p>The first field is the message itself.</p>
     * <p>The second field is the timestamp of receiving the e-mail.</p>
     * <p>The third field is the sender of this e-mail.</p>
     * <p>The fourth field is the recipient of this e-mail.</p>
     * <p>The fifth field is the subject of this e-mail.</p>
     *
     * @return a LinkedList of arrays with five fields.
     */
    LinkedList<Object[]> getAllEmails() {
        LinkedList<Object[]> emails = new LinkedList<Object[]>();
        Iterator it = getMessages().iterator();
        while (it.hasNext()) {
            VDeviceNotificationMessage message = (VDeviceNotificationMessage) it.next();
            emails.add(new Object[]{
                        message, message.getTimestamp(),
                        (message.getSender() == null) ? missingFieldText : message.getSender(),
                        (message.getRecipient() == null) ? missingFieldText : message.getRecipient().toString(),
                        message.getSubject()});
        }
        return emails;
    }

    // The string is stored XOR-masked with a repeating five-value key.
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 88;
                    break;
                case 1:
                    key = 80;
                    break;
                case 2:
                    key = 21;
                    break;
                case 3:
                    key = 35;
                    break;
                default:
                    key = 103;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        missingFieldText = decode("");
    }
}
