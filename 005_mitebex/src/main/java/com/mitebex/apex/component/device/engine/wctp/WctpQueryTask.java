/*
 * Runs one status query for a live notification over WCTP. doQuery reads the device PIN, message
 * ids and sender from the notification and passes them to the task's transport. It then wraps the
 * query result's status in a notification event for the engine node. When the message was replied
 * to, the reply text is read back from the same transport.
 */
package com.mitebex.apex.component.device.engine.wctp;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.engine.EngineTransport;
import com.mitebex.apex.component.device.engine.NotificationStatusEventFactory;
import com.mitebex.apex.component.device.engine.tasks.AbstractQueryEngineTask;
import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;
import com.mitebex.apex.model.engines.providers.WctpServiceProvider;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.foundation.utility.StringUtility;

import java.util.List;

final class WctpQueryTask extends AbstractQueryEngineTask {

  /** Content field keys, stored encoded. */
  private static final String[] KEYS = new String[] {
      decode(""),
      decode(""),
      decode("")
  };

  /**
   * Decodes a key by XOR-ing each character with a repeating five-value key.
   */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      // The key repeats every five characters, so character 7 uses 7 % 5 = 2 (key 25) and
      // character 10 wraps back to key 29.
      switch (i % 5) {
        case 0:
          key = 29;
          break;
        case 1:
          key = 80;
          break;
        case 2:
          key = 25;
          break;
        case 3:
          key = 23;
          break;
        default:
          key = 61;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  /**
   * @see com.mitebex.apex.component.device.engine.tasks.AbstractQueryEngineTask#doQuery()
   */
  public ProcessNotificationResponseMessage doQuery() {
    boolean z = WctpDeviceEngine.z;
    ProcessNotificationResponseMessage newMessage = null;

    WctpTransport transport = (WctpTransport) getEngineTransport();
    
    LiveNotification liveNotification = this.getQueryWork();
    
    String subscriber = liveNotification.getDevicePIN().toString();

    List<String> messageIds = liveNotification.getContentListField(KEYS[0]);

    String senderId = liveNotification.getContentStringField(KEYS[2]);
    //without an explicit sender id, fall back to the provider's account
    if (StringUtility.isEmptyString(senderId)) {
      senderId = ((WctpServiceProvider) liveNotification.getDeliveryProvider()).getAccount();
    }
    // A null account becomes the empty string, so the transport never receives a null sender.
    if (senderId == null) {
      senderId = "";
    }
    
    // An empty id list still yields a one-slot array holding null, because toArray fills the
    // supplied array when the list fits.
    QueryResult result = transport.query(subscriber, senderId, messageIds.toArray(new String[1]));

    // Both branches build the same status event. Only a replied result also stores the transport's
    // reply under the reply key.
    if (result == QueryResult.MSG_REPLIED) {
      String messageStatus = convertStatus(result);
      newMessage = NotificationStatusEventFactory.getInstance().createNotificationEvent(liveNotification.getId(), messageStatus, this.getDeviceEngine().getNode());
      newMessage.setStringValue(KEYS[1], getReply()); //NOTE: WCTP needs to get the reply
    } else {
      String messageStatus = convertStatus(result);
      newMessage = NotificationStatusEventFactory.getInstance().createNotificationEvent(liveNotification.getId(), messageStatus, this.getDeviceEngine().getNode());
    }
    newMessage.setCompanyName(liveNotification.getCompanyName());
    if (z) {
      AbstractEngineTransport.z = !AbstractEngineTransport.z;
    }
    return newMessage;
  }

  /**
   * Returns the reply received by the transport.
   */
  public String getReply() {
    WctpTransport transport = (WctpTransport) this.getEngineTransport();
    return transport.getReply();
  }

  /**
   * Disconnects only when a transport exists, so stopping a task that never got one does nothing.
   */
  protected void stop() {
    EngineTransport wctpTransport = this.getEngineTransport();
    if (wctpTransport != null)
      wctpTransport.disconnect();
  }

  /**
   * @see com.mitebex.apex.component.device.engine.tasks.AbstractQueryEngineTask#createEngineTransport()
   */
  public AbstractEngineTransport createEngineTransport() {
    // doQuery and getReply cast the task's transport back to this type.
    return new WctpTransport();
  }
}
