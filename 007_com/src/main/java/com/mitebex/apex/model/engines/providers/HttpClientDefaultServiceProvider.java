/*
 * Holds the HTTP settings of one provider and hands itself to a ProviderVisitor, which reads them
 * through the HttpClientServiceProvider view. The constructor fixes the protocol category to
 * HTTPC.
 */
package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.component.MessageProtocol;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.NameValuePair;

/**
 * A provider reached by the HTTP client engine: the URL messages are posted to, the URL responses
 * come back to, the login, the extra request parameters and how many times a failed request is
 * retried.
 */
public class HttpClientDefaultServiceProvider extends PagerServiceProvider implements HttpClientServiceProvider
{
   private static final long serialVersionUID = 2146180416361478211L;

   private String url;
   private String responseUrl;
   private String username;
   private String password;
   /**
    * Defaults to 0 when never set; the value is stored unchecked, negatives included.
    */
   private int retryTimes;
   /**
    * Starts as an empty ArrayList. getParameters returns the list itself, so callers can add
    * parameters in place, and setParameters replaces it, null included.
    */
   private List<NameValuePair> parameters = new ArrayList<NameValuePair>();

   public HttpClientDefaultServiceProvider()
   {
      super();
      // Set after super(), so HTTPC replaces any category the parent constructor sets.
      setProtocolCategory(MessageProtocol.HTTPC);
   }

   @Override
   public void accept(ProviderVisitor visitor)
   {
      // Called on this class, visit resolves to the HttpClientServiceProvider overload, the only
      // one ProviderVisitor declares.
      visitor.visit(this);
   }

   @Override
   public List<NameValuePair> getParameters()
   {
      return parameters;
   }

   public void setParameters(List<NameValuePair> parameters)
   {
      this.parameters = parameters;
   }

   @Override
   public String getUrl()
   {
      return url;
   }

   public void setUrl(String url)
   {
      this.url = url;
   }

   @Override
   public String getResponseUrl()
   {
      return responseUrl;
   }

   public void setResponseUrl(String responseUrl)
   {
      this.responseUrl = responseUrl;
   }

   @Override
   public String getUsername()
   {
      return username;
   }

   public void setUsername(String username)
   {
      this.username = username;
   }

   @Override
   public String getPassword()
   {
      return password;
   }

   public void setPassword(String password)
   {
      this.password = password;
   }

   @Override
   public int getRetryTimes()
   {
      return retryTimes;
   }

   public void setRetryTimes(int retryTimes)
   {
      this.retryTimes = retryTimes;
   }

   /**
    * Messages are posted as they are, not as simple SMS.
    */
   @Override
   public boolean isSimpleSMSApplicable()
   {
      return false;
   }
}
