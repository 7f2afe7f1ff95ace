/*
 * Asks the SNPP provider for one notification's status through an SnppTransport and turns the
 * outcome into a ProcessNotificationResponseMessage for the node. doQuery reads the query work,
 * passes a list field of the notification to the transport and converts the returned QueryResult.
 * When the result is MSG_REPLIED, it also copies the reply text from the same transport into the
 * response. stop disconnects the transport if one was created.
 */
package com.mitebex.apex.component.device.engine.snpp;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.engine.EngineTransport;
import com.mitebex.apex.component.device.engine.NotificationStatusEventFactory;
import com.mitebex.apex.component.device.engine.tasks.AbstractQueryEngineTask;
import com.mitebex.apex.model.notifications.live.LiveNotification;

//this task will be responsible for querying and information about a single notification
// from a snpp provider that the notification belongs to
final class SnppQueryTask extends AbstractQueryEngineTask {
    
    /**
     * Two property names: index 1 names the notification list field passed to the query, and index
     * 0 names the response value that holds the reply.
     */
    private static final String[] keys = { decode(""), decode("") };
    
    // decodes an obfuscated string literal
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 102;
                    break;
                case 1:
                    mask = 109;
                    break;
                case 2:
                    mask = 20;
                    break;
                case 3:
                    mask = 12;
                    break;
                default:
                    mask = 92;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }
    
    @Override
    public EngineTransport createEngineTransport() {
        return new SnppTransport();
    }
    
    @Override
    public ProcessNotificationResponseMessage doQuery() {
        ProcessNotificationResponseMessage responseMessage = null;
        final SnppTransport transport = (SnppTransport) getEngineTransport();
        LiveNotification notification = getQueryWork();
        // toArray receives a two-slot array: a list of two fits exactly, a shorter list leaves a
        // null after its last element, and a longer one gets a new array holding every element.
        AbstractQueryEngineTask.QueryResult queryStatus = transport
                .query((String[]) notification.getContentListField(keys[1])
                        .toArray(new String[2]));
        // Both branches build the event from the same id, converted status and node; only
        // MSG_REPLIED also stores the reply under keys[0].
        if (queryStatus == AbstractQueryEngineTask.QueryResult.MSG_REPLIED) {
            responseMessage = NotificationStatusEventFactory.getInstance()
                    .createNotificationEvent(notification.getId(),
                            convertStatus(queryStatus),
                            getDeviceEngine().getNode());
            responseMessage.setStringValue(keys[0], getReply());
        } else {
            responseMessage = NotificationStatusEventFactory.getInstance()
                    .createNotificationEvent(notification.getId(),
                            convertStatus(queryStatus),
                            getDeviceEngine().getNode());
        }
        // The company name is copied after either branch, so every response carries the
        // notification's company.
        responseMessage.setCompanyName(notification.getCompanyName());
        return responseMessage;
    }
    
    private String getReply() {
        // The cast assumes the transport came from createEngineTransport; the reply is read from
        // that same transport.
        return ((SnppTransport) getEngineTransport()).getReply();
    }
    
    @Override
    protected void stop() {
        EngineTransport engineTransport = getEngineTransport();
        if (engineTransport != null) {
            engineTransport.disconnect();
        }
    }
    
}
