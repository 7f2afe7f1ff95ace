package com.mitebex.apex.model.engines.providers;

import java.util.Comparator;

public class UserServiceProvider$DeviceTypeUserServiceProviderComparator implements Comparator<UserServiceProvider>
{
   private static final String message = "";

   @Override
   public int compare( UserServiceProvider obj1, UserServiceProvider obj2 )
   {
      if( obj1 != null && obj2 != null )
      {
         if( obj1.getDeviceType() == null && obj2.getDeviceType() == null )
         {
            return 0;
         }
         else if( obj1.getDeviceType() == null )
         {
            return -1;
         }
         else if( obj2.getDeviceType() == null )
         {
            return 1;
         }
         else
         {
            return obj1.getDeviceType().getName().compareToIgnoreCase( obj2.getDeviceType().getName() );
         }
      }
      else
      {
         throw new ClassCastException( message );
      }
   }
} // end class UserServiceProvider$DeviceTypeUserServiceProviderComparator
