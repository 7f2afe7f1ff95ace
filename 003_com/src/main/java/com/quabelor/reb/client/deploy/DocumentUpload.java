/*
 * Pairs one storage directory with the names of the files an upload put there.
 */
package com.quabelor.reb.client.deploy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The files a user uploaded to attach to a message: the directory they were stored in and their
 * names.
 */
public class DocumentUpload implements Serializable
{
    private static final long serialVersionUID = 2416094370213575232L;

    private String filepath;
    /**
     * Starts as an empty ArrayList, so getFilenames returns null only after setFilenames(null);
     * setFilenames stores the given list itself, not a copy.
     */
    private List<String> filenames = new ArrayList<String>();

    public DocumentUpload()
    {
        // GWT Serialization
    }

    public String getFilepath()
    {
        return filepath;
    }

    public void setFilepath(String filepath)
    {
        this.filepath = filepath;
    }

    public List<String> getFilenames()
    {
        return filenames;
    }

    public void setFilenames(List<String> filenames)
    {
        this.filenames = filenames;
    }
}
