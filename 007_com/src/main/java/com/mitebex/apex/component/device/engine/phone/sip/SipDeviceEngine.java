/*
 * Configures a phone device engine for the SIP protocol and keeps the services and call wait
 * timeout that other SIP classes read from it. When its settings change, it points the global
 * script object at the directory named in the SIP settings.
 */
package com.mitebex.apex.component.device.engine.phone.sip;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.device.engine.phone.AbstractPhoneDeviceEngine;
import com.mitebex.apex.model.engines.settings.SipEngineSetting;
import com.mitebex.apex.services.node.ContactSessionService;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.view.ServiceProviderService;

public class SipDeviceEngine extends AbstractPhoneDeviceEngine {

  private ContactSessionService contactSessionService;
  private NotificationService notificationService;
  /**
   * Defaults to 120 until setCallWaitTimeout changes it; this class fixes no unit for it.
   */
  private int callWaitTimeout = 120;
  private ServiceProviderService serviceProviderService;

  public SipDeviceEngine() {
    super();
    setProtocol(MessageProtocol.SIP);
  }

  @Override
  protected void onSettingChanged() {
    // The engine settings must be a SipEngineSetting, or this cast fails.
    SipEngineSetting settings = (SipEngineSetting) getEngineSettings();
    setGlobalScriptObject(
        settings.getGlobalScriptDirectory());
  }

  /**
   * Both the script factory and the hydration controller come from the parent class; no other
   * setup is done here.
   */
  public void initialize() {
    getScriptFactory().registerHydrationController(getHydrationController());
  }

  /**
   * The engine has no timed work of its own, so this override is left empty.
   */
  @Override
  public void periodicWork() {
  }

  /**
   * @return ComponentType.SIP_DEVICE_ENGINE
   */
  @Override
  public ComponentType getComponentType() {
    return ComponentType.SIP_DEVICE_ENGINE;
  }

  public ServiceProviderService getServiceProviderService() {
    return serviceProviderService;
  }

  public void setServiceProviderService(ServiceProviderService serviceProviderService) {
    this.serviceProviderService = serviceProviderService;
  }

  public int getCallWaitTimeout() {
    return callWaitTimeout;
  }

  public void setCallWaitTimeout(int callWaitTimeout) {
    this.callWaitTimeout = callWaitTimeout;
  }

  public NotificationService getNotificationService() {
    return notificationService;
  }

  public void setNotificationService(NotificationService notificationService) {
    this.notificationService = notificationService;
  }

  public ContactSessionService getContactSessionService() {
    return contactSessionService;
  }

  public void setContactSessionService(ContactSessionService contactSessionService) {
    this.contactSessionService = contactSessionService;
  }
}
