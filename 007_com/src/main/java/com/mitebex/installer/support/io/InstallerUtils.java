/*
 * Returns the path separator as a string: a backslash when os.name contains "Windows", otherwise a
 * forward slash.
 */
package com.mitebex.installer.support.io;

public class InstallerUtils {
    public static String getSlash() {
        String slash;
        
        if (System.getProperty("os.name").contains("Windows")) {
            slash = "\\";
        }
        else {
            slash = "/";
        }
        
        return slash;
    }
}
