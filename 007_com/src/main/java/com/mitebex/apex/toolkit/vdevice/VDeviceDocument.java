package com.mitebex.apex.toolkit.vdevice;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.vdevice.VDeviceNotificationMessage;
import com.mitebex.apex.component.device.engine.vdevice.VDeviceReply;

import java.util.ArrayList;
import java.util.List;

/**
 * The VDeviceDocument represents the current virtual device. 
 * <p>
 * It also responsible of the current notified message.
 */
public class VDeviceDocument extends TelviRoObject {

  private AbstractVirtualDevice vdevice;

  private VDeviceDispatcher dispatcher;

  private List<VDeviceNotificationMessage> messages = new ArrayList<VDeviceNotificationMessage>();
  
  private int serverPort;
  
  public static int flag = 0;  

  public VDeviceDocument() {

  }

  /**
   * This is to initialize the virtual device
   * @param dispatcher
   */
  public void initialize(VDeviceDispatcher dispatcher) {
    getVdevice().initialize(this);
    setDispatcher(dispatcher);
  }

  /**
   * This will send reply to the apex generated receiptId.
   * <p>
   * Return normal means it has been sent successfully. 
   * <p>
   * Throw exception if it fails. 
   * @param reply
   */
  public void sendReply(VDeviceReply reply) throws Exception{
    getDispatcher().sendReply(reply);
  }

  /**
   * Must be called before the document can be garbage collected.
   * <b>It closes the vdevice appropriately.</b>
   */
  public synchronized void close() {
    getInternalMessages().clear();
    if (vdevice != null)
      vdevice.close();
  }

  private AbstractVirtualDevice getVdevice() {
    return vdevice;
  }

  public void setVdevice(AbstractVirtualDevice vdevice) {
    this.vdevice = vdevice;
  }

  public boolean isDeviceValid() {
    return vdevice != null;
  }

  /**
   * Must be called before the document can be garbage collected. <b>It unregisters the vdevice.</b>
   */
  public void remove() {
    if (getDispatcher() != null)
      getDispatcher().remove(this);
  }

  /**
   * This will add a new received message.
   * <br>
   * It will raise the event for {@link AbstractVirtualDevice}.newMessageArrived() 
   * 
   * @param message
   */
  public synchronized void addMessage (VDeviceNotificationMessage message) {
    getInternalMessages ().add(message);
    getVdevice().newMessageArrived();
  }

  /**
   * Return all the current messages in the inbox.
   * <br>
   * <b>It would return ALL the messages</b>
   */
  public synchronized List<VDeviceNotificationMessage> getMessages () {
    // we don't want the caller to delete messages within this collection.
    // so, create a shallow copy here.
    List<VDeviceNotificationMessage> list = new ArrayList<VDeviceNotificationMessage>();
    for (VDeviceNotificationMessage msg : getInternalMessages ()) {
      list.add(msg);
    }
    return list;
  }

  /**
   * Return a message of specific position
   * @param index
   * @return the messages, return null if the index value exceed the current size
   */
  public synchronized VDeviceNotificationMessage getMessage(int index) {
    VDeviceNotificationMessage msg = null;
    if (index < getInternalMessages().size() ) {
      msg = getInternalMessages().get(index);
    }
    return msg;
  }

  /**
   * Delete all current messages stored
   */
  public synchronized void deleteAllMessages() {
    getInternalMessages ().clear();
  }

  /**
   * Delete the message of a specific ID.
   * @param id
   */
  public synchronized void deleteMessageByID(int id) {
    boolean idFound = false;
    int pos = 0;
    for (VDeviceNotificationMessage msg : getInternalMessages()) {
      if ( msg.getId() == id ) {
        idFound = true;
        break;
      }
      pos++;
    }
    if ( idFound )
      getInternalMessages().remove(pos);
  }

  /**
   * Delete the message of a specific index (based on the zero-based index).
   * @param index
   */
  public synchronized void deleteMessageByIndex(int index) {
    getInternalMessages().remove(index);
  }

  /**
   * Delete a Vdevice Message  
   * @param msg
   */
  public synchronized void deleteMessage ( VDeviceNotificationMessage msg ) {
    getInternalMessages ().remove(msg);
  }

  /**
   * Return the size of the message in the inbox
   */
  public synchronized int getNumMessage() {
    return getMessages().size();
  }

  /**
   * Hide the vdevice from the user.
   */
  public void hide() {
    if (getVdevice() != null)
      getVdevice().setVisible(false);
  }

  /**
   * Return its internal messages
   */
  private List<VDeviceNotificationMessage> getInternalMessages () {
    return messages;
  }

  public int getServerPort() {
    return serverPort;
  }

  public void setServerPort(int serverPort) {
    this.serverPort = serverPort;
  }

  public VDeviceDispatcher getDispatcher() {
    return dispatcher;
  }

  public void setDispatcher(VDeviceDispatcher dispatcher) {
    this.dispatcher = dispatcher;
  }
  
}
