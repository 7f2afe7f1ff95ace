/*
 * Extends the Apache HttpClient name-value pair with one flag that marks system parameters. The
 * two-argument constructor makes a user parameter.
 */
package com.mitebex.apex.model.engines.providers.parameter;

import org.apache.commons.httpclient.NameValuePair;

/**
 * A request parameter of an HTTP client provider that also tells whether it is a system
 * parameter (one the provider needs and that the user may not remove) or one the user added.
 */
public class CustomNameValuePair extends NameValuePair
{
   /**
    * False by default, also after the no-argument constructor, so a pair counts as user-added
    * unless it is marked.
    */
   private boolean systemParameter;

   public CustomNameValuePair()
   {
      super();
   }

   public CustomNameValuePair(String name, String value)
   {
      this(name, value, false);
   }

   public CustomNameValuePair(String name, String value, boolean systemParameter)
   {
      super(name, value);
      this.systemParameter = systemParameter;
   }

   public boolean isSystemParameter()
   {
      return systemParameter;
   }

   public void setSystemParameter(boolean systemParameter)
   {
      this.systemParameter = systemParameter;
   }
}
