package com.mitebex.apex.toolkit.vdevice.email;

import com.mitebex.apex.component.device.engine.vdevice.VDeviceNotificationMessage;
import com.mitebex.apex.toolkit.vdevice.VDeviceDocument;

import java.util.Iterator;
import java.util.LinkedList;

/*
 * This class present the document of the component VDeviceEmail, the component to show email from the apex console.
 * From this window the user che resplay the same message and delete from the document.
 */
public class VDeviceEmailDocument extends VDeviceDocument {
    // Text used when a message has no sender or recipient; decoded from the obfuscated literal
    private static final String NULL_FIELD_TEXT;
    static {
        char[] chars = "".toCharArray();
        int j = 0;
        do {
            int key;
            switch (j % 5) {
            case 0: key = 37; break;
            case 1: key = 27; break;
            case 2: key = 100; break;
            case 3: key = 41; break;
            default: key = 114; break;
            }
            chars[j] = (char) (chars[j] ^ key);
            j++;
        } while (j < chars.length);
        NULL_FIELD_TEXT = new String(chars).intern();
    }
    /**
     * Return all the emails saved in the current document.
     *
     * @return LinkedList Linked list of item[] that represent the email
     *
     * @see VDeviceEmailList 
     */
    LinkedList<Object[]> getAllEmails() {
        LinkedList<Object[]> emailList = new LinkedList<Object[]>();
        Iterator<?> i = getMessages().iterator();
        while (i.hasNext()) {
            VDeviceNotificationMessage msg = (VDeviceNotificationMessage) i.next();
            emailList.add(new Object[]{msg,
                                            msg.getTimestamp(), 
                                            msg.getSender()==null?NULL_FIELD_TEXT:msg.getSender(),
                                            msg.getRecipient()==null?NULL_FIELD_TEXT:msg.getRecipient().toString(), 
                                            msg.getSubject()});
        }
        return emailList;
    }
}
