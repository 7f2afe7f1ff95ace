package com.mitebex.apex.component.device.engine;

import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.foundation.component.communication.MessageBusMessage;

import java.util.List;

public class PayloadProcessingResult {
    
    private EngineTask task = null;
    private List<LiveNotification> liveNotifications = null;
    private MessageBusMessage exceptionMessage = null;
    
    public PayloadProcessingResult(){}
    
    /**
     * @return the task
     */
    public EngineTask getTask() {
        return task;
    }
    
    /**
     * @return the liveNotificaitons
     */
    public List<LiveNotification> getLiveNotifications() {
        return liveNotifications;
    }
    
    /**
     * @return the exceptionMessage
     */
    public MessageBusMessage getExceptionMessage() {
        return exceptionMessage;
    }
    
    /**
     * @param task the task to set
     */
    public void setTask(EngineTask task) {
        this.task = task;
    }

    /**
     * @param liveNotificaitons the liveNotificaitons to set
     */
    public void setLiveNotifications(List<LiveNotification> liveNotificaitons) {
        this.liveNotifications = liveNotificaitons;
    }

    /**
     * @param exceptionMessage the exceptionMessage to set
     */
    public void setExceptionMessage(MessageBusMessage exceptionMessage) {
        this.exceptionMessage = exceptionMessage;
    }
}
