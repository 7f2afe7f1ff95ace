/*
 * Writes the value of the system property named by the first argument to the file named by the
 * third, using the second argument as the default when the property is unset.
 */
package com.mitebex.installer.ant;

import java.io.FileWriter;
import java.io.IOException;

public class GetSystemProperty
{

    public static void main(String[] args) throws IOException
    {
        String propName = args[0];
        String propertyDefault = args[1];
        String fileLocation = args[2];
        FileWriter fw = new FileWriter(fileLocation);
        try{
            fw.write(System.getProperty(propName, propertyDefault));
        }
        finally{
            fw.close();
        }
    }

}
