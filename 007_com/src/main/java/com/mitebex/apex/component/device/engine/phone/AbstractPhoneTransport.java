/*
 * Runs one phone script for a contact session and reports how it ended. deliverNotifications
 * checks the script package version and script name that the subclass supplies, then calls
 * runScript. runScript builds a ScriptExecutor with a default, a phone and an interaction script
 * object and reads the session status after the script runs. After the script, whether it
 * succeeded or threw, deliverNotifications hangs up and releases the PhoneCallService. It then
 * posts a ContactSessionStatusMessage when the session id is non-zero. setContactSession and
 * setPhoneCallService must be called before delivery, because both the session and the service are
 * read without being created here.
 */
package com.mitebex.apex.component.device.engine.phone;

import com.mitebex.apex.component.ContactJob;
import com.mitebex.apex.component.broker.process.scriptObjects.InteractionScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.UserSessionScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.UserSessionStatus;
import com.mitebex.apex.component.broker.process.scriptObjects.impl.PhoneScriptObjectImpl;
import com.mitebex.apex.component.communication.messages.ContactSessionStatusMessage;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.NotificationStatusEventFactory;
import com.mitebex.apex.component.device.engine.script.ScriptExecutor;
import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.exceptions.TelviRoUninitializedException;
import com.mitebex.apex.model.notifications.ContactResponseEventStatus;
import com.mitebex.apex.model.notifications.ContactSession;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.apex.model.scripts.ScriptPackageVersion;
import com.mitebex.foundation.interpreter.invoqscript.processor.DefaultScriptObject;

import java.util.List;

public abstract class AbstractPhoneTransport extends AbstractEngineTransport
{
   /**
    * Stays null until setContactSession runs; getContactSession throws
    * TelviRoUninitializedException instead of returning null.
    */
   private ContactSession contactSession = null;
   
   private PhoneCallService phoneCallService;
   
   /**
    * Fixed at construction and later passed to checkAllowTransfer on the phone script object.
    */
   private boolean inBoundTransport;

   /**
    * Built once at class load; entries 0, 1 and 4 are exception messages and entries 2 and 3 are
    * keys into getEnvironment().
    */
   private static final String[] STRINGS;

   static
   {
      STRINGS = new String[5];
      STRINGS[0] = decode(prepare(""));
      STRINGS[1] = decode(prepare(""));
      STRINGS[2] = decode(prepare(""));
      STRINGS[3] = decode(prepare(""));
      STRINGS[4] = decode(prepare(""));
   }


   public AbstractPhoneTransport(boolean inBoundTransport1)
   {
      super();
      this.setInBoundTransport(inBoundTransport1);
   }


   public void setContactSession(ContactSession contactSession)
   {
      // The session passes ensureValidParameter before it is stored.
      ensureValidParameter(contactSession);
      this.contactSession = contactSession;
   }


   protected ContactSession getContactSession()
   {
	      if (contactSession == null)
	         throw new TelviRoUninitializedException(STRINGS[4]);
	      return contactSession;
   }


   public void deliverNotifications()
   {
      logInfo(LogMessages.PROCESSING_NEW_WORK);
      // The cast requires that the engine returned by getDeviceEngine is an
      // AbstractPhoneDeviceEngine, or a ClassCastException is thrown before any work starts.
      AbstractPhoneDeviceEngine aldage = (AbstractPhoneDeviceEngine)getDeviceEngine();

      ScriptPackageVersion spv = getScriptPackageVersion();

      if (spv==null)
      {
         throw new TelviRoInvalidDataException(STRINGS[0]);
      }

      long scriptPackageId = spv.getId();

      String sdesc = getScriptName(spv);

      if (sdesc==null)
         throw new TelviRoInvalidDataException(STRINGS[1]);

      // Status starts as FAILED, so if runScript throws, the report says FAILED with the exception
      // message; err stays empty only when the script finishes normally.
      UserSessionStatus status = UserSessionStatus.FAILED;
      String err = "";
      logDebug(LogMessages.EXECUTING_SCRIPT, spv.getId(), sdesc);
      try
      {
         status = runScript(aldage, scriptPackageId, sdesc);
      }
      catch (Exception e)
      {
         // getMessage may be null, and that null is then passed to msg.setMessage.
         err = e.getMessage();
         status = UserSessionStatus.FAILED;
         logError(LogMessages.EXECUTE_SCRIPT_ERROR, e.toString());
      }

      // Hangup and release sit in separate try blocks, so a failed hangup still lets the resource
      // be released, and neither failure stops the status report.
      try
      {
         getPhoneCallService().hangup();
      }
      catch (Exception e)
      {
         logError(LogMessages.PHONE_HANGUP_ERROR, e.toString());
      }
      try
      {
         getPhoneCallService().releaseResource();
      }
      catch (Exception e)
      {
         logError(LogMessages.PHONE_RELEASE_ERROR, e.toString());
      }

      // A session id of 0 means no status message is posted at all.
      if(getContactSession()!=null && getContactSession().getId()!=0)
      {
         // The ContactJob is taken from the environment map and must be present, because its
         // notification id is read when the event is built.
         ContactJob contactJob = (ContactJob)getEnvironment().get(STRINGS[2]);
         // Any status other than DELIVERED, RESPONDED or FAILED is reported as COMPLETED; for
         // example, RESPONDED maps to RESPONDED, and an unlisted status maps to COMPLETED.
         ContactResponseEventStatus responseStatus = ContactResponseEventStatus.COMPLETED;
         if (status==UserSessionStatus.DELIVERED)
         {
            responseStatus = ContactResponseEventStatus.DELIVERED;
         }
         if (status==UserSessionStatus.RESPONDED)
         {
            responseStatus = ContactResponseEventStatus.RESPONDED;
         }
         if (status==UserSessionStatus.FAILED)
         {
            responseStatus = ContactResponseEventStatus.FAILED;
         }
         // The event carries the session id, mapped status, node, phone line number, service
         // provider and the job's notification id.
         ContactSessionStatusMessage msg = NotificationStatusEventFactory.getInstance().createContactEvent(getContactSession().getId(), 
               responseStatus, getDeviceEngine().getNode(), getPhoneCallService().getLineNumber(), 
               getServiceProvider(), contactJob.getNotificationId());
         msg.setMessage(err);
         aldage.getNodeComponentContext().post(msg);
      }
   }

   protected abstract ScriptPackageVersion getScriptPackageVersion();

   protected abstract String getScriptName(ScriptPackageVersion spv);

   /**
    * runScript calls this before it reads executor.getNotificationId, so an implementation must
    * store the id on the executor.
    */
   protected abstract void setNoticiationId(ScriptExecutor executor);

   protected abstract void setPersonNoticiationId(ScriptExecutor executor);
   

   /**
    * Registers the default, phone and interaction script objects on a new executor, runs it, and
    * returns the status of the interaction object's user session, or FAILED when there is none.
    */
   private UserSessionStatus runScript(AbstractPhoneDeviceEngine aldage, long aScriptPackageVersionID, String apscript)
   {

      ScriptPackageVersion spVer = getScriptPackageVersion();
      UserSessionStatus status = UserSessionStatus.FAILED;

      ScriptExecutor executor = new ScriptExecutor();

      executor.setScriptFactory(aldage.getScriptFactory());
      executor.setBusinessScriptService(aldage.getBusinessScriptService());
      executor.setScriptPackageVersionId(spVer.getId());
      executor.setMainScript(apscript); // main script filename

      DefaultScriptObject rsobj = new DefaultScriptObject();
      rsobj.setGlobalLogDir(getDeviceEngine().getGlobalScriptLogDir());
      executor.addScriptObject(rsobj);

      // The organization name of the script package is given to both the phone and the interaction
      // script objects.
      String companyname = spVer.getScriptPackage().getOrganization().getName();

      PhoneScriptObjectImpl phoneobj = getPhoneScriptObject(aldage);
      phoneobj.setCompanyName(companyname);
      phoneobj.checkAllowTransfer(isInBoundTransport());
      executor.addScriptObject(phoneobj);

      InteractionScriptObject iso = aldage.getScriptObjectFactory().createInteractionScriptObject(aldage.getNodeComponentContext());
      iso.setContactSession(getContactSession()); // set contact session
      iso.setCompanyName(companyname);
      executor.addScriptObject(iso);

      String targetId = getContactSession().getTargetName();
      if(targetId!=null)
      {
         executor.setTargetName(targetId);
      }

      String deviceTargetId = getContactSession().getDeviceTargetName();
      if(deviceTargetId!=null)
      {
         executor.setDeviceTargetName(deviceTargetId);
      }

      // These calls must come before iso.setNotificationId, which copies whatever id the executor
      // holds at that point.
      setNoticiationId(executor); // set notification ID in the executor
      setPersonNoticiationId(executor);
      iso.setNotificationId(executor.getNotificationId());
      iso.retrieveInitialEventScriptObject(aldage.getScriptFactory());
      
      // Only the first live notification is used, for the session device id and current
      // notification id; a missing or empty list leaves both unset.
      List<LiveNotification> notificationdata = (List<LiveNotification>)getEnvironment().get(STRINGS[3]);
      if(notificationdata!=null && notificationdata.size()>0)
      {
         LiveNotification ln = notificationdata.get(0);
         iso.setSessionDeviceId(ln.getDeviceId());
         phoneobj.setCurrentNotificationId(ln.getId());
      }

      executor.perform(); // run script
      UserSessionScriptObject sessionObject = iso.getUserSessionScriptObject();
      if (sessionObject!=null)
      {
         status = sessionObject.getStatus();
      }
      // The status has already been read, so resetting the initial-event and user-session objects
      // afterward does not change the returned value.
      iso.resetInitialEventScriptObject();
      iso.resetUserSessionScriptObject();
      // deliverNotifications also calls the service's hangup afterwards, including after a script
      // that threw.
      phoneobj.hangup();
      return status;

   }

   /**
    * Each run gets a new phone script object, wired to the same call service and contact session
    * held by this transport.
    */
   private PhoneScriptObjectImpl getPhoneScriptObject(AbstractPhoneDeviceEngine aldage)
   {
      PhoneScriptObjectImpl phoneobj = new PhoneScriptObjectImpl();
      phoneobj.setPhoneCallService(getPhoneCallService());
      phoneobj.setContactSession(getContactSession());
      phoneobj.setTelviRoScriptObjectFactory(aldage.getScriptObjectFactory());
      phoneobj.setNodeComponentContext(aldage.getNodeComponentContext());
      phoneobj.setNodeCallbackNumber(getDeviceEngine().getEngineSettings().getNodeCallbackNumber());
      return phoneobj;
   }

   protected PhoneCallService getPhoneCallService()
   {
      return phoneCallService;
   }

   public void setPhoneCallService(PhoneCallService phoneCallService1)
   {
      this.phoneCallService = phoneCallService1;
   }


   private boolean isInBoundTransport()
   {
      return inBoundTransport;
   }


   private void setInBoundTransport(boolean inBoundTransport1)
   {
      this.inBoundTransport = inBoundTransport1;
   }


   // single-character strings get their first char masked before the main decoding pass
   private static char[] prepare(String s)
   {
      char[] chars = s.toCharArray();
      // Only a one-character input gets an extra XOR on its first character before decode.
      if (chars.length == 1)
      {
         chars[0] ^= 0x5a;
      }
      return chars;
   }


   // reverses the rotating-key XOR applied to the stored strings
   private static String decode(char[] chars)
   {
      // XOR with the same value undoes itself, and the mask repeats every five characters; for
      // example, index 7 gives 7 % 5 = 2 and so uses 109.
      for (int i = 0; i < chars.length; i++)
      {
         int mask;
         switch (i % 5)
         {
            case 0:
               mask = 26;
               break;
            case 1:
               mask = 107;
               break;
            case 2:
               mask = 109;
               break;
            case 3:
               mask = 34;
               break;
            default:
               mask = 90;
               break;
         }
         chars[i] = (char) (chars[i] ^ mask);
      }
      // intern returns the pooled instance, so equal decoded strings share one object.
      return new String(chars).intern();
   }
}
