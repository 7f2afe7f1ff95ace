package com.mitebex.apex.toolkit.vdevice;

import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

/**
 * This is the abstract class of the Virtual device 
 * It must be extended/subclassed by whichever classes which wants
 * to behave like virtual device.
 *
 */
public abstract class AbstractVirtualDevice extends JFrame {  
  
  private static final long serialVersionUID = 884115209530189823L;
  
  private static final String ICON_PATH = ""; //$NON-NLS-1$

  // the custom icon used on the vDevice.
  private static ImageIcon frameIcon = null; 
  
  private VDeviceDocument document;
  
  public static int flag = 0;
  public static int z = 0;

  /**
   * the initialize() will be called once the virtual device is loaded
   */
  public abstract void initialize(VDeviceDocument document);

  /**
   * the newMessageArrived() will be called once the apex device engine send a new message(Noitification Callback)
   * 
   */
  public abstract void newMessageArrived();

  /**
   * The refresh() will be called once the virtual device need to be refreshed and update itself
   * 
   */
  public abstract void refresh();
  
  static {
    frameIcon = new ImageIcon(VDeviceMain.class.getResource(ICON_PATH)); 
  }
  
  
  protected void setNewLocation(int x, int y) {
    Dimension t = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension v = getSize();
    setLocation((t.width - v.width) / 2 + x, (t.height - v.height) / 2 + y);
  }
  
  protected void close() {
    dispose();
  }

  
  /**
   * Give it a try if you want to change the default icon. :-)
   */
  protected static ImageIcon getFrameIcon() {
    return frameIcon;
  }

  protected VDeviceDocument getDocument() {
    return document;
  }

  protected void setDocument(VDeviceDocument document) {
    this.document = document;
  }
  
}
