/*
 * Holds the settings for an HTTP-based SMS provider: the endpoint and response URLs, credentials,
 * API id, sender address, retry count and extra request parameters. The constructor tags the
 * instance with its protocol category, and visitors dispatch to it through the HTTP client
 * interface. Optional route overrides let the sender address vary by destination country code.
 */
package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;

import java.util.List;

import org.apache.commons.httpclient.NameValuePair;

public class HttpClientXMSmsServiceProvider extends PagerServiceProvider implements HttpClientServiceProvider
{
   private String url;
   private String responseUrl;
   private String username;
   private String password;
   private String apiId;
   private String from;

   /**
    * Starts at the class default instead of null, so the getter returns that default until the
    * setter replaces it.
    */
   private String shortCodeCompliance = SHORT_CODE_COMPLIANCE_DEFAULT ;
   private int retryTimes;

   private List<NameValuePair> parameters;
   private List<HttpSmsRouteOverride> routeOverrides;
   private static final String SHORT_CODE_COMPLIANCE_DEFAULT = "";

   public HttpClientXMSmsServiceProvider()
   {
      super();
      setProtocolCategory(MessageProtocol.HTTPXMSMS);
   }

   @Override
   public List<NameValuePair> getParameters() {
      return parameters;
   }

   public void setParameters(List<NameValuePair> parameters) {
      this.parameters = parameters;
   }

   public List<HttpSmsRouteOverride> getRouteOverrides() {
      return routeOverrides;
   }

   /**
    * Checks every override before assigning, so one entry with a null country code throws and the
    * previously stored list stays in place.
    */
   public void setRouteOverrides(List<HttpSmsRouteOverride> routeOverrides) {
      for (final HttpSmsRouteOverride routeOverride : routeOverrides) {
         if (routeOverride.getCountryCode() == null) {
            throw new TelviRoInvalidArgumentException(logString(LogMessages.SMPP_INVALID_OVERRIDE_COUNTRY, new Object[0]));
         }
      }

      this.routeOverrides = routeOverrides;
   }

    @Override
    public void accept(ProviderVisitor visitor) {
        // The cast makes Java pick the visitor overload that takes the HTTP client interface.
        visitor.visit((HttpClientServiceProvider) this);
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
   public String getResponseUrl()
   {
      return responseUrl;
   }

   public void setResponseUrl(String responseUrl)
   {
      this.responseUrl = responseUrl;
   }

   @Override
   public boolean isSimpleSMSApplicable()
   {
      return true;
   }

   public String getApiId()
   {
      return apiId;
   }

   public void setApiId(String apiId)
   {
      this.apiId = apiId;
   }

   public String getFrom()
   {
      return from;
   }
   /**
    * The first override whose country code equals the argument wins. For example, with overrides
    * for "1" and "44", asking for "44" returns the second one's source address. A null country
    * code, a null override list or no match returns the default sender.
    */
   public String getFrom(String countryCode) {
        if (routeOverrides != null) {
            for (HttpSmsRouteOverride routeOverride : routeOverrides) {
                if (countryCode != null && countryCode.equals(routeOverride.getCountryCode())) {
                    return routeOverride.getSourceAddress();
                }
            }
        }
        return from;
    }

   public void setFrom(String from)
   {
      this.from = from;
   }

   public String getShortCodeCompliance() {
       return shortCodeCompliance;
   }

   public void setShortCodeCompliance(String shortCodeCompliance) {
       this.shortCodeCompliance = shortCodeCompliance;
   }

   @Override
   public int getRetryTimes() {
       return retryTimes;
   }

   /**
    * Stored as given, with no range check.
    */
   public void setRetryTimes(int retryTimes) {
       this.retryTimes = retryTimes;
   }

}
