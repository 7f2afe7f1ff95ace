/*
 * Builds the priority-thresholds reply. After formatting the server time in GMT and storing the
 * status text, the constructor turns each notification priority into a SoapThreshold that carries
 * only its name, keeping input order. The array is stored through setPriorityThresholds, the same
 * path a caller uses to replace it later.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.notifications.NotificationPriority;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class FindPriorityThresholdsReturn {
    private String status;
    String serverTimestamp;
    private SoapThreshold [] priorityThresholds;
    
    public FindPriorityThresholdsReturn(Date serverTimestamp, SoapReturnStatus status, NotificationPriority[] notificationPriorities)
    {
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        this.serverTimestamp = df.format(serverTimestamp);
        this.status = status.toString();
        ArrayList<SoapThreshold> notificationPriorityArray = new ArrayList<SoapThreshold>();    
        // A null priority array gives an empty threshold array rather than a null field, so
        // getPriorityThresholds returns a non-null array straight after construction.
        if(notificationPriorities != null)
        {
            for (NotificationPriority notificationPriority:notificationPriorities)
            {
                notificationPriorityArray.add(new SoapThreshold(notificationPriority.getName()));        
            }
        }
        // The zero-length seed only fixes the element type, and toArray allocates an array of the
        // right size, so three priorities give a result of length 3.
        SoapThreshold []s = new SoapThreshold[0];
        setPriorityThresholds(notificationPriorityArray.toArray(s));
    }

    public SoapThreshold[] getPriorityThresholds() {
        return priorityThresholds;
    }

    public void setPriorityThresholds(SoapThreshold[] priorityThresholds) {
        this.priorityThresholds = priorityThresholds;
    }

    public String getServerTimestamp() {
        return serverTimestamp;
    }

    public void setServerTimestamp(String serverTimestamp) {
        this.serverTimestamp = serverTimestamp;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
