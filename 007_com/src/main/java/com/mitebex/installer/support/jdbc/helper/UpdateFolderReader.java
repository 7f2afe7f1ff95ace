/*
 * Collects the SQL update scripts to apply for one database type from the installer's sql folder.
 * readUpdateFiles picks the version subfolders named in version.path, and getSortedFolderContent
 * lists each one's <type-prefix> subfolder through ExtensionFilter, orders the files by their
 * numeric names with NumericFilenameComparator and appends finalize.sql. The result maps each
 * version folder name to its ordered file list, in the order listFiles returned the folders.
 */
package com.mitebex.installer.support.jdbc.helper;

import com.mitebex.installer.support.jdbc.SQLBuilder;
import com.mitebex.installer.support.jdbc.filenamefilters.ExtensionFilter;
import com.mitebex.installer.support.jdbc.filenamefilters.FoldernamesFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

public class UpdateFolderReader {
    private Properties properties;
    private SQLBuilder.DBType dbType;

    /**
     * Parses each digit-only stem as an int so 2.sql sorts before 10.sql, where string order would
     * put 10 first; it depends on ExtensionFilter having admitted only numeric stems.
     */
    public class NumericFilenameComparator implements Comparator<File> {
        /**
         * Compares just the filenames of the input files. This is used for checking which gets applied to the database first
         */
        @Override
        public int compare(File o1, File o2) {
            String fileName01 = o1.getName();
            fileName01 = ExtensionFilter.parseFilenameMinusExtension(fileName01);
            String fileName02 = o2.getName();
            fileName02 = ExtensionFilter.parseFilenameMinusExtension(fileName02);
            
            Integer fileInt01 = Integer.parseInt(fileName01);
            Integer fileInt02 = Integer.parseInt(fileName02);
            
            return fileInt01-fileInt02;
        }
    }
    
    public UpdateFolderReader(SQLBuilder.DBType dbType, Properties properties) {
        this.properties = properties;
        this.dbType = dbType;
    }

    protected List<File> getSortedFolderContent(File directory) throws Exception{
        // Scripts for a version live in a subfolder named by the type's prefix, as in
        // <sql>/<version>/<prefix>.
        File dbDirectory = new File(directory.getAbsolutePath() + "/" +getDbType().getPrefix());
        if(!dbDirectory.exists()){
            throw new Exception(getDbType().getPrefix() + " Folder does not exist. " + dbDirectory.getAbsolutePath());
        }
        
        List<File> updateFiles = new ArrayList<File>();

        String extensionsString = getProperties().getProperty("accepted.extensions");
        // accepted.extensions is a comma-separated list compared without trimming, and must be set
        // or split fails with a NullPointerException.
        List<String> acceptedExtensions = Arrays.asList(extensionsString.split(","));
        
        ExtensionFilter extensionFilter = new ExtensionFilter(acceptedExtensions);
        for (File file : dbDirectory.listFiles(extensionFilter)) {
            updateFiles.add(file);
        }
        //Sort for future applying
        Collections.sort(updateFiles,new NumericFilenameComparator());
        //Append finalize
        File finalizeFile = new File(dbDirectory+"/"+"finalize.sql");     
        // Added after sorting so it always runs last; its non-numeric name would fail both the
        // filter and the comparator's parseInt. It is appended whether or not the file exists.
        updateFiles.add(finalizeFile);
        
        return updateFiles;
    }


    /**
     * Parsing versions separated by a comma. Example: 01.04.02,01.04.03
     * @param versionPath
     * @return
     */
    public static List<String> parseVersions(String versionPath){
        // A null input gives an empty modifiable list; otherwise "01.04.02,01.04.03" gives the
        // fixed-size list [01.04.02, 01.04.03].
        if(versionPath == null){
            return new ArrayList<String>();
        }else{
            return Arrays.asList(versionPath.split(","));    
        }
    }
    
    public LinkedHashMap<String, List<File>> readUpdateFiles() throws Exception{
        //Specifies the location of the sql folder where the update files are located
        String sqlPath = getProperties().getProperty("installer.sql.path");
        //Presence check
        if(sqlPath == null){
            throw new Exception("SQL Properties not set.");
        }
        File sqlFolder = new File(sqlPath);
        if(!sqlFolder.isDirectory()){
            throw new Exception("installer.sql.path is not a folder: " + sqlPath);
        }
        //The version.path is used to restrict the update folders used for the update
        String versionPath = getProperties().getProperty("version.path");
        //Get Folders in sql
        FoldernamesFilter fnf = new FoldernamesFilter(versionPath);
        File[] files = sqlFolder.listFiles(fnf);
        LinkedHashMap<String, List<File>> updatefileMap = new LinkedHashMap<String, List<File>>();
        // A version folder whose type subfolder is missing makes getSortedFolderContent throw,
        // aborting the whole read.
        for (File file : files) {
            List<File> updateFiles = new ArrayList<File>();
            updateFiles.addAll(getSortedFolderContent(file));
            updatefileMap.put(file.getName(), updateFiles);
        }
        
        return updatefileMap;
    }
    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public SQLBuilder.DBType getDbType() {
        return dbType;
    }

    public void setDbType(SQLBuilder.DBType dbType) {
        this.dbType = dbType;
    }
}
