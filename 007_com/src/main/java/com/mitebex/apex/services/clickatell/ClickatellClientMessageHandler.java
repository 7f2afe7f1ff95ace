/*
 * Builds a client message id by joining a notification id and a node id with a colon, and parses
 * both numeric parts back out of such an id.
 */
package com.mitebex.apex.services.clickatell;

import com.mitebex.apex.TelviRoObject;

public class ClickatellClientMessageHandler {
    public static boolean z;

    public ClickatellClientMessageHandler() {
        super();
    }

    public String createCliMsgId(String notificationId, String nodeId) {

        boolean counting = z;
        // For example, "12" and "7" give "12:7".
        String result = notificationId+":"+nodeId;
        if(counting) TelviRoObject.z = !TelviRoObject.z;
        return result;
    }
    
    public long parseNodeId(String clientId){

        String[] split = splitMessage(clientId);
        // Index 1 holds the node id. An id without a colon throws ArrayIndexOutOfBoundsException,
        // and non-numeric text throws NumberFormatException.
        return Long.parseLong(split[1]);        
    }
    
    public long parseNotificationId(String clientId) {

        String[] split = splitMessage(clientId);
        return Long.parseLong(split[0]);
    }
    
    private String[] splitMessage(String clientId) {        
        return clientId.split(":");
    }
}
