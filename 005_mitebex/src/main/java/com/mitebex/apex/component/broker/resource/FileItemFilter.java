package com.mitebex.apex.component.broker.resource;

import com.mitebex.apex.TelviRoObject;

import java.io.File;
import java.io.FilenameFilter;

public class FileItemFilter extends TelviRoObject implements FilenameFilter 
{
  private String prefix = "";
  private String suffix = "";
  /**
   * Static and read only by the constructor, so setting it affects filters created afterwards, not
   * existing ones.
   */
  public static boolean flag = false;
  
  // Constructor
  public FileItemFilter(String prefix)
  {
    super();
    
    // Splits at the last dot, so "alarm.cfg.xml" gives prefix "alarm.cfg" and suffix "xml".
    int p = prefix.lastIndexOf(".");	  
    
    // A dot only at index 0, as in ".xml", leaves the whole name as prefix with no suffix.
    if (p > 0)
    {
      this.prefix = prefix.substring(0, p); 
      this.suffix = prefix.substring(p+1);
      
      // When set, the whole name is used as prefix without a suffix
      if (flag)
      {
        this.prefix = prefix;
        this.suffix = "";
      }
    }
    else
    {
      this.prefix = prefix;
      this.suffix = "";
    }
  }

  // Methods

  @Override
  public boolean accept(File dir, String name)
  {
    // Determine if the file is of the correct prefix and type
    if ( ( prefix == null ) ||
         ( prefix.length() == 0 ) ||
         ( suffix == null ) )
    {
      // Invalid prefix or suffix
      return false;
    }
   
    // With an empty suffix the hyphen rule below still applies, since every name ends with "".
    if ( ( suffix.length() == 0 ) &&
         ( name.equalsIgnoreCase( prefix ) ) )
    {
      // Files without a suffix must fully match prefix.
      return true;
    }
   
    if ( ( suffix.length() > 0 ) &&
         ( name.equalsIgnoreCase( prefix + "." + suffix ) ) )
    {
      // Files with a suffix must fully match prefix.suffix.
      return true;
    }
   
    // After prefix has been determined, must make sure suffix matches.
    // Files may start with prefix, but a hyphen must follow prefix.
    if ( ( name.toLowerCase().startsWith( prefix.toLowerCase() ) ) &&
         ( name.toLowerCase().endsWith( suffix.toLowerCase() ) ) &&
         ( name.length() > prefix.length()) &&
         ( name.substring( prefix.length(), prefix.length() + 1 ).equals( "-" ) ) )
    {
      // Well-formed files with a qualifier are prefix-qualifier.suffix
      return true;
    }
    
    return false; 
  }

}
