/*
 * Answers each incoming SIP request it is given with a 200 response that advertises, through Allow
 * headers, the methods listed in the dispatcher's SUPPORT_OPERATION table. The response goes out
 * on the request's server transaction, and one is created if the stack supplied none. Success and
 * failure are only logged. Three text constants used in these log calls are rebuilt once by the
 * static initializer.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.processor;

import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.component.device.engine.phone.sip.service.registration.SipSessionContext;

import java.text.ParseException;

import javax.sip.InvalidArgumentException;
import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipProvider;
import javax.sip.message.Request;
import javax.sip.message.Response;

class SipOptionsProcessor extends SipProcessorAdaptor {

   SipOptionsProcessor(SipSessionContext sipSessionContext) {
      super(sipSessionContext);
   }

   @Override
   public void processRequest(RequestEvent requestReceivedEvent) {
      Request request = requestReceivedEvent.getRequest();
      ServerTransaction serverTransactionId = null;

      try {
         Response response = getContext().getMessageFactory().createResponse(200, request);

         String[] supportedMethods = SipProcessorDispatcher.SUPPORT_OPERATION;
         // While SipProcessorDispatcher.flag is false, every supported method except the one equal
         // to strings[0] gets its own Allow header.
         for (int methodCount = 0; methodCount < supportedMethods.length; ++methodCount) {
            String method = supportedMethods[methodCount];
            if (!method.equals(strings[0]) || SipProcessorDispatcher.flag) {
               response.addHeader(getContext().getHeaderFactory().createAllowHeader(method));
               // setHeader replaces any earlier User-Agent header, so repeating it on each pass
               // still leaves one header.
               response.setHeader(getContext().getSipCommUserAgentHeader());
            }

            if (SipProcessorDispatcher.flag) {
               break;
            }
         }

         serverTransactionId = requestReceivedEvent.getServerTransaction();
         // Without a server transaction sendResponse could not be called, so one is created from
         // the provider that raised the event.
         if (serverTransactionId == null) {
            SipProvider sipProvider = (SipProvider)requestReceivedEvent.getSource();
            serverTransactionId = sipProvider.getNewServerTransaction(request);
         }

         serverTransactionId.sendResponse(response);
         this.logDebug(LogMessages.SIP_TRAFFIC, new Object[]{strings[2], ((Object)response).toString()});
      } catch (InvalidArgumentException ex) {
         this.logError(LogMessages.SIP_SEND_REQUEST_FAILED, new Object[]{strings[1], ex.getMessage()});
      } catch (ParseException ex) {
         this.logError(LogMessages.SIP_SEND_REQUEST_FAILED, new Object[]{strings[1], ex.getMessage()});
      } catch (SipException ex) {
         this.logError(LogMessages.SIP_SEND_REQUEST_FAILED, new Object[]{strings[1], ex.getMessage()});
      }

   }
   /**
    * Decodes the string constants used by this class.
    */
   private static final String[] strings;
   static {
      String s = "";
      int i = -1;
      String[] decoded = new String[3];
      decoding:
      while (true) {
         // Each character is XORed with a key picked by its position modulo 5, so the key pattern
         // repeats every five characters.
         char[] cs = s.toCharArray();
         for (int j = 0, length = cs.length; length > j; j++) {
            cs[j] = (char) (cs[j] ^ (j % 5 == 0 ? 115 : (j % 5 == 1 ? 10
                  : (j % 5 == 2 ? 104 : (j % 5 == 3 ? 61 : 87)))));
         }
         String targetString = new String(cs).intern();
         // The counter starts at -1, so the passes fill decoded[0], then decoded[1], then
         // decoded[2] before the loop exits.
         switch (i) {
         case 0:
            decoded[1] = targetString;
            s = "";
            break;
         case 1:
            decoded[2] = targetString;
            break decoding;
         default:
            decoded[0] = targetString;
            s = "";
            break;
         }
         i++;
      }
      strings = decoded;
   }
}
