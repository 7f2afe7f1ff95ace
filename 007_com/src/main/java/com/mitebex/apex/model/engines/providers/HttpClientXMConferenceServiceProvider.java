/*
 * Adds four call settings to the default HTTP provider and keeps its accept method, protocol
 * category and retry handling. All four start null and are stored unchecked.
 */
package com.mitebex.apex.model.engines.providers;

/**
 * The HTTP client provider that starts conference calls through the XM voice service: besides
 * the HTTP settings it holds the number calls come from, the number they go to, the URL of the
 * interaction script and the URL the service reports call status to.
 */
public class HttpClientXMConferenceServiceProvider extends HttpClientDefaultServiceProvider
{
   /**
    * This class has its own fixed value, separate from the parent's, so its serialized form is
    * versioned on its own.
    */
   private static final long serialVersionUID = -7771935226087452617L;

   /**
    * A visitor sees only the HttpClientServiceProvider view, so reading these fields needs the
    * concrete type.
    */
   private String from;
   private String to;
   private String interactionScriptUrl;
   private String statusCallBackUrl;

   public String getFrom()
   {
      return from;
   }

   public void setFrom(String from)
   {
      this.from = from;
   }

   public String getTo()
   {
      return to;
   }

   public void setTo(String to)
   {
      this.to = to;
   }

   public String getInteractionScriptUrl()
   {
      return interactionScriptUrl;
   }

   public void setInteractionScriptUrl(String interactionScriptUrl)
   {
      this.interactionScriptUrl = interactionScriptUrl;
   }

   public String getStatusCallBackUrl()
   {
      return statusCallBackUrl;
   }

   public void setStatusCallBackUrl(String statusCallBackUrl)
   {
      this.statusCallBackUrl = statusCallBackUrl;
   }
}
