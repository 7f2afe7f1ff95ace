/*
 * Pairs a country code with a source address; both are plain strings stored as given, with no
 * format check.
 */
package com.mitebex.apex.model.engines.providers;

import java.io.Serializable;

/**
 * A route override of an HTTP SMS provider: messages to the given country are sent from the given
 * source address instead of the provider's default one.
 */
public class HttpSmsRouteOverride implements Serializable
{
   /**
    * Fixed, so serialized overrides stay readable across compatible changes to the class.
    */
   private static final long serialVersionUID = 5129618811204556934L;

   private String countryCode;
   private String sourceAddress;

   /**
    * Leaves both fields null until the setters run.
    */
   public HttpSmsRouteOverride()
   {
   }

   /**
    * Takes the country code first, then the source address.
    */
   public HttpSmsRouteOverride(String countryCode, String sourceAddress)
   {
      this.countryCode = countryCode;
      this.sourceAddress = sourceAddress;
   }

   public String getCountryCode()
   {
      return countryCode;
   }

   public void setCountryCode(String countryCode)
   {
      this.countryCode = countryCode;
   }

   public String getSourceAddress()
   {
      return sourceAddress;
   }

   public void setSourceAddress(String sourceAddress)
   {
      this.sourceAddress = sourceAddress;
   }
}
