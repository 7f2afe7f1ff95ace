/*
 * Bean that holds a file name and opens the file on demand. The name comes from the constructor or
 * the setter, and getInputStream throws until one of them has set it.
 */
package com.mitebex.apex.datasynchronizer.configuration;

import com.mitebex.apex.TelviRoObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Gives access to one configuration file (the configuration schema or stylesheet). The file is
 * looked up on the class path first, then in the file system.
 */
public class ConfigurationFileHandler extends TelviRoObject {

    private String fileName;

    public ConfigurationFileHandler() {
    }

    public ConfigurationFileHandler(String fileName) {
        this.fileName = fileName;
    }

    /**
     * @return a new stream on the file; the caller closes it
     * @throws IOException when the file can be found neither on the class path nor on disk
     */
    public InputStream getInputStream() throws IOException {
        if (fileName == null) {
            throw new FileNotFoundException("No configuration file name set.");
        }
        // A relative name such as resources/x.xsd is first tried against the class loader's roots.
        // Only when that finds nothing is it resolved against the working directory.
        InputStream stream = getClass().getClassLoader().getResourceAsStream(fileName);
        if (stream != null) {
            return stream;
        }
        File file = new File(fileName);
        // isFile is false for directories as well as missing paths, so both end in
        // FileNotFoundException.
        if (!file.isFile()) {
            throw new FileNotFoundException("Configuration file not found: " + fileName);
        }
        return new FileInputStream(file);
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
