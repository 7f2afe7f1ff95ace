package com.mitebex.apex.component;

import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.foundation.log.LogProxy;

/**
 * The various protocols supported by the system/devices in the system.
 * 
 * This enum represents the protocol. 
 * It also includes utility methods for displaying it for use in other areas of the system
 * 
 */
public enum MessageProtocol
{
   /**
    * DISPLAYABLE_PROTOCOLS below lists every constant in its own order, and a new constant shows
    * up there only if added by hand. toString and parse both use these exact names.
    */
   SNPP, WCTP, TAP, TAPL, SMTP, PSTN, MAPI, GSM, SMPP, PUCP, SUCP, JABBER, GEN, DTMF, VDEVICE, NOTES, SIP, BES, HTTPC,
   HTTPGEN, HTTPVOICE, HTTPCONFERENCE, HTTPXMSMS, HTTPXMCONFERENCE, APPLEPUSH, VOXEO;

   /**
    * List of displayable protocols
    * 
    * This is a convenience attribute for any extera static methods for the model etc
    * 
    * The protocol is really the type of device ( used for the functional layer etc )
    * This set includes all protocols who will have their own components/devices.
    */
   public final static MessageProtocol[] DISPLAYABLE_PROTOCOLS = new MessageProtocol[] 
   { 
                   DTMF, GEN, GSM, JABBER, MAPI, PUCP, PSTN, SMPP, SMTP, SNPP, SUCP, TAP, TAPL, VDEVICE, WCTP, NOTES,
                   SIP, BES, HTTPC  
                   };


   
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
      return getName();
   }

   /**
    * Converts the input protocol to the protocol enum
    * @param protocol
    *            protocol to parse
    * @return
    *        protocol enum
    * @exception TelviRoInvalidDataException
    * Thrown if the protocol is invalid
    */
   public static MessageProtocol parse( String protocol )
   {
      MessageProtocol[] array = MessageProtocol.values();

      for( int i = 0; i < array.length; i++ )
      {
         // The match is exact and case sensitive against the constant name, so "TAP" parses while
         // "tap" or " TAP" throws. A null argument throws NullPointerException here before any
         // lookup.
         if ( protocol.equals( array[i].toString() ) )
         {
            return array[i];
         }
      }

      LogProxy logProxy = new LogProxy( MessageProtocol.class );

      // Reached only when no constant matched; the caller gets an TelviRoInvalidDataException,
      // never null.
      throw new TelviRoInvalidDataException( logProxy.logString( LogMessages.INVALID_PROTOCOL ) );
   }

   /**
    * These checks ignore the constant they are called on and test only the argument, so
    * BES.isBES(SIP) is false.
    */
   public boolean isBES( MessageProtocol messageProtocol )
   {
      return messageProtocol == BES;
   }

   public boolean isSIP( MessageProtocol messageProtocol )
   {
      return messageProtocol == SIP;
   }

   public boolean isVoice( MessageProtocol messageProtocol )
   {
      return messageProtocol == PSTN;
   }

   public boolean isText( MessageProtocol messageProtocol )
   {
      // Everything other than PSTN, BES and SIP counts as text, HTTPC included, and a null
      // argument also returns true.
      return ! ( isVoice( messageProtocol ) || isBES(messageProtocol) || isSIP(messageProtocol) );
   }
   
   public String getFormattedName()
   {
      switch( this )
      {
         case DTMF:
            return "DTMF";
         case GEN:
            return "Generic";
         case GSM:
            return "GSM";
         case JABBER:
            return "Jabber";
         case MAPI:
            return "MAPI";
         case PSTN:
            return "PSTN";    
         case PUCP:
            return "PUCP";
         case SMPP:
            return "SMPP";
         case SMTP:
            return "SMTP";
         case SNPP:
            return "SNPP";
         case SUCP:
            return "SUCP";
         case TAP:
            return "TAP";
         case TAPL:
            return "TAP (Leased)";
         case VDEVICE:
            return "Virtual Device";
         case WCTP:
            return "WCTP";
         case NOTES:
            return "NOTES";
         case SIP:
            return "SIP";
         case BES:
            return "BES";
         case HTTPC:
            return "HTTP_CLIENT";
         // Runs only for a constant without a case above; a constant named AB_CD would show as "Ab
         // Cd".
         default:
            StringBuffer name = new StringBuffer( getName() );
            
            boolean convertNextCharacter = false;
            
            for ( int i = 1; i < name.length(); i++ )
            {
               char c = name.charAt( i );
               
               if ( c == '_' )
               {
                  name.setCharAt( i, ' ' );
                  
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
            
            return name.toString();
      }
   }
}
