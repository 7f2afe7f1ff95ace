package com.mitebex.apex.component;

import com.mitebex.apex.ModelLogMessages;
import com.mitebex.foundation.log.LogProxy;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;

/**
 * Enumerated Component Types. This asserts that this value will be a component type
 * The component type will hold the references and names of the spring beans that exist,
 * and their reference id's as well.
 */
public enum ComponentType
{
   NODE_MANAGER("nodeManager"),  //used in spring for the nodemanager bean <bean id="nodeManager".
   PROCESS_BROKER("processBroker"),
   NOTIFICATION_RESOLUTION_ENGINE("notificationResolutionEngine"),
   NOTIFICATION_DISPATCHER("notificationDispatcher"),
   SMTP_DEVICE_ENGINE("emailEngineManager"),
   MAPI_DEVICE_ENGINE("mapiEngineManager"),
   SNPP_DEVICE_ENGINE("snppEngineManager"),
   TAP_DEVICE_ENGINE("tapEngineManager"),
   TAPL_DEVICE_ENGINE("taplEngineManager"),
   WCTP_DEVICE_ENGINE("wctpEngineManager"),
   PHONE_DEVICE_ENGINE("phoneEngineManager"),
   GSM_DEVICE_ENGINE("gsmEngineManager"),
   SMPP_DEVICE_ENGINE("smppEngineManager"),
   PUCP_DEVICE_ENGINE("pucpEngineManager"),
   SUCP_DEVICE_ENGINE("sucpEngineManager"),
   JABBER_DEVICE_ENGINE("jabberEngineManager"),
   GENERIC_DEVICE_ENGINE("genericEngineManager"),
   DTMF_DEVICE_ENGINE("dtmfEngineManager"),
   VDEVICE_DEVICE_ENGINE("vdeviceEngineManager"),
   NOTES_DEVICE_ENGINE("notesEngineManager"),
   SIP_DEVICE_ENGINE("sipEngineManager"),
   BES_DEVICE_ENGINE("besEngineManager"),
   HTTP_CLIENT_DEVICE_ENGINE( "httpClientEngineManager" ),
   HTTP_VOICE_DEVICE_ENGINE( "httpVoiceEngineManager" ),

   HUB("hub"),
   HEALTH_MONITOR("healthMonitor"),

   RESOURCE_BROKER("resourceBroker"),
   SERVICE_BROKER("serviceBroker"),

   NOTIFICATION_RSP_PROCESSOR("notificationResponseProcessor");

   /**
    * The Device engines.
    * All device engines. Some code may need to "do something" that any device engine
    * may need to do. 
    * In that case you would need a list of all the device engines.
    */
   public final static Collection<ComponentType> DEVICE_ENGINES;

   /**
    * Text device engines are labelled as one set for use when doing similar logic or processing.
    */
   public final static Collection<ComponentType> TEXT_DEVICE_ENGINES;

   // static initializer
   static
   {
      // Enum constants are all built before this block runs, so the sets can name them here, but
      // the constructor cannot read these sets. An engine left out of both sets gets false from
      // isDeviceEngine and isTextEngine.
      DEVICE_ENGINES = new HashSet<ComponentType>();
      TEXT_DEVICE_ENGINES = new HashSet<ComponentType>();

      //we add each of these device engines to the text device engine array
      TEXT_DEVICE_ENGINES.add( SMTP_DEVICE_ENGINE );
      TEXT_DEVICE_ENGINES.add( MAPI_DEVICE_ENGINE );
      TEXT_DEVICE_ENGINES.add( SNPP_DEVICE_ENGINE );
      TEXT_DEVICE_ENGINES.add( TAP_DEVICE_ENGINE );
      TEXT_DEVICE_ENGINES.add( TAPL_DEVICE_ENGINE );
      TEXT_DEVICE_ENGINES.add( WCTP_DEVICE_ENGINE );
      TEXT_DEVICE_ENGINES.add( GSM_DEVICE_ENGINE );
      TEXT_DEVICE_ENGINES.add( SMPP_DEVICE_ENGINE );
      TEXT_DEVICE_ENGINES.add( PUCP_DEVICE_ENGINE );
      TEXT_DEVICE_ENGINES.add( SUCP_DEVICE_ENGINE );
      TEXT_DEVICE_ENGINES.add( JABBER_DEVICE_ENGINE );
      TEXT_DEVICE_ENGINES.add( GENERIC_DEVICE_ENGINE );
      TEXT_DEVICE_ENGINES.add( DTMF_DEVICE_ENGINE );
      TEXT_DEVICE_ENGINES.add( VDEVICE_DEVICE_ENGINE );
      TEXT_DEVICE_ENGINES.add( NOTES_DEVICE_ENGINE );

      //then we add ALL the device engines to the DEVICE_ENGINES array
      DEVICE_ENGINES.addAll( TEXT_DEVICE_ENGINES );

      // These five are device engines but not text engines, so isDeviceEngine is true and
      // isTextEngine is false for them.
      DEVICE_ENGINES.add( PHONE_DEVICE_ENGINE );
      DEVICE_ENGINES.add( SIP_DEVICE_ENGINE );
      DEVICE_ENGINES.add( BES_DEVICE_ENGINE );
      DEVICE_ENGINES.add( HTTP_CLIENT_DEVICE_ENGINE );
      DEVICE_ENGINES.add( HTTP_VOICE_DEVICE_ENGINE );
   }

   /**
    * The spring bean id
    */
   private String springBeanName;


   /**
    * Each string is the Spring bean id for that component, so renaming one here needs the same
    * change where the bean is declared.
    */
   private ComponentType( String springBeanName )
   {
      setSpringBeanName( springBeanName );
   }

   
   /**
    * Gets the spring bean name
    * 
    * @return
    *           the spring bean id
    */
   public String springBeanName()
   {
      return this.springBeanName;
   }


   /**
    * Used to determine if this component in question is a device engine of some type
    * @return
    *        true if this is device engine. False if it is not
    */
   public boolean isDeviceEngine()
   {
      return DEVICE_ENGINES.contains( this );
   }

   /**
    * Used to determine if this component in question is a voice based device engine
    * @return
    *        <br><code><b>true</b></code><br>
    *              if ok
    *        <br><code><b>false</b></code><br>
    *              if not ok
    */
   public boolean isVoiceEngine()
   {
      // Only PHONE_DEVICE_ENGINE counts as voice; the SIP and BES engines return false here and
      // have their own checks.
      return PHONE_DEVICE_ENGINE.equals( this );
   }

   
   /**
    * Used to determine if this component in question is a text based device engine
    * @return
    *        <br><code><b>true</b></code><br>
    *              if ok
    *        <br><code><b>false</b></code><br>
    *              if not ok
    */
   public boolean isTextEngine()
   {
      return TEXT_DEVICE_ENGINES.contains( this );
   }
   
   public boolean isSIPEngine( )
   {
      return SIP_DEVICE_ENGINE.equals( this );
   }

   public boolean isBESEngine( )
   {
      return BES_DEVICE_ENGINE.equals( this );
   }

   /**
    * @return
    *           the name of the enum type
    */
   public String getName()
   {
      return name();
   }

   /**
    * @return
    *           {@link #getName()}
    */
   public String toString()
   {
      // The string form is the constant name, not the bean name or the display label.
      return getName();
   }


   /**
    * Gets the external name of the component type
    * @return
    *           the external name, or the enum name if there is no separate external name
    */
   private String getExternalName()
   {
      // Only TAPL, PUCP and SUCP get a name different from name(); every other constant returns
      // its own constant name.
      if ( this == TAPL_DEVICE_ENGINE )
      {
         return "TAP_LEASED_DEVICE_ENGINE";
      }
      else if ( this == PUCP_DEVICE_ENGINE )
      {
         return "UCP_SERIAL_DEVICE_ENGINE";
      }
      else if ( this == SUCP_DEVICE_ENGINE )
      {
         return "UCP_SOCKET_DEVICE_ENGINE";
      }

      return name();
   }

   /**
    * Formats the enums of the component types so that it is nice for presentation at the GUI
    * @return
    *    the format name
    */
   public String getFormattedName()
   {
      switch( this )
      {
         case BES_DEVICE_ENGINE:
            return "BES Device Engine";
         case DTMF_DEVICE_ENGINE:
            return "DTMF Device Engine";
         case GENERIC_DEVICE_ENGINE:
            return "Generic Device Engine";
         case GSM_DEVICE_ENGINE:
            return "GSM Device Engine";
         case JABBER_DEVICE_ENGINE:
            return "Jabber Device Engine";
         case MAPI_DEVICE_ENGINE:
            return "MAPI Device Engine";
         case PHONE_DEVICE_ENGINE:
            return "Phone Device Engine";
         case PUCP_DEVICE_ENGINE:
            return "PUCP Device Engine";
         case SMPP_DEVICE_ENGINE:
            return "SMPP Device Engine";
         case SMTP_DEVICE_ENGINE:
            return "SMTP Device Engine";  
         case SNPP_DEVICE_ENGINE:
            return "SNPP Device Engine";
         case SUCP_DEVICE_ENGINE:
            return "SUCP Device Engine";
         case TAP_DEVICE_ENGINE:
            return "TAP Device Engine";
         case TAPL_DEVICE_ENGINE:
            return "TAP (Leased) Device Engine";
         case VDEVICE_DEVICE_ENGINE:
            return "Virtual Device Device Engine";
         case WCTP_DEVICE_ENGINE:
            return "WCTP Device Engine";
         case NOTES_DEVICE_ENGINE:
            return "Notes Device Engine";
         case SIP_DEVICE_ENGINE:
            return "SIP Device Engine";  
         case HTTP_CLIENT_DEVICE_ENGINE:
            return "Http Client Device Engine";
         default : /* otherwise build the name from the external name: underscores become spaces, words are capitalized */
            StringBuffer name = new StringBuffer( getExternalName() );
            
            boolean convertNextCharacter = false;
            
            // Index 0 is skipped, so the first letter keeps the upper case of the constant name.
            // Each underscore becomes a space, the letter after it stays upper case, and every
            // other letter is lowered. For example NOTIFICATION_RSP_PROCESSOR gives "Notification
            // Rsp Processor" and HUB gives "Hub".
            for ( int i = 1; i < name.length(); i++ )
            {
               char c = name.charAt( i );
               
               if ( c == '_' )
               {
                  name.setCharAt( i, ' ');
                  
                  convertNextCharacter = true;
               }
               else if ( convertNextCharacter )
               {
                  name.setCharAt( i, Character.toUpperCase( c ) );
                  
                  convertNextCharacter = false;
               }
               else
               {
                  name.setCharAt( i, Character.toLowerCase( c ) );
               } 
            }

            return name.toString(); /* returns the name */
      }
   }


   /**
    * Sets the name of the bean
    * 
    * @param beanName
    *           new bean id
    */
   private void setSpringBeanName( String beanName )
   {
      this.springBeanName = beanName;
   }

   
   /**
    * Gets the default comparator object
    * @return
    *             the default comparator object that uses the formatted names as the comparison
    */
   public static Comparator<ComponentType> getDefaultComparator()
   {
      // Each call returns a new comparator; it holds no state, so any instance orders the same
      // way.
      return new DefaultComponentTypeComparator();
   }

   /**
    * Comparator object for Component/Device types
    * 
    * Compares the formatted names, ignoring case.
    */
   public static class DefaultComponentTypeComparator implements Comparator<ComponentType> 
   {
      /**
       * Compare two component types.
       * Throws a ClassCastException if either type is null
       */
      public int compare( ComponentType componentType1, ComponentType componentType2 )
      {
         // The exception text is built through LogProxy from INVALID_COMP_TYPE, so callers get a
         // ClassCastException rather than a NullPointerException.
         if ( componentType1 == null || componentType2 == null )
         {
            LogProxy logProxy = new LogProxy ( DefaultComponentTypeComparator.class );
            throw new ClassCastException( logProxy.logString( ModelLogMessages.INVALID_COMP_TYPE  ) ); 
         }

         // Ordering follows the display labels ignoring case, not declaration order, so changing a
         // label in getFormattedName moves that type in sorted lists.
         return componentType1.getFormattedName().compareToIgnoreCase( componentType2.getFormattedName() );
      }
   }
}
