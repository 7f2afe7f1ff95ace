/*
 * Looks up text by key across an ordered list of resource bundles and returns the value from the
 * first bundle that defines it. Bundles are searched in the order they were added.
 */
package com.mitebex.foundation.utility;

import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

public class Resources
{
    private Vector<ResourceBundle> bundles = new Vector<ResourceBundle>();
    
    //CTOR
    public Resources ( String[] bundleNames )
    {
        for ( String bundlename : bundleNames )
        {
            addBundle ( bundlename );
        }
    }
    
    public void addBundle(String name)
    {
        // getBundle throws MissingResourceException for an unknown name, so a bad name also aborts
        // the constructor.
        bundles.add ( ResourceBundle.getBundle ( name ) );
    }
    
    public String getString(String key)
    {
        for ( ResourceBundle bundle : bundles )
        {
            try
            {
                return bundle.getString ( key );
            }
            catch ( MissingResourceException exception )
            {
                // not in this bundle, try the next one
            }
        }
        
        // Reached when no bundle has the key, or when no bundles were added.
        return null;
    }
}
