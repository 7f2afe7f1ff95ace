/*
 * Extends log4j's size-based rolling so that a rollover closes the active file, renames it in the
 * same directory with a timestamp between its base name and extension, and deletes backups beyond
 * maxBackupIndex. To find and order those backups it uses BackupFileFilter and
 * BackupFileComparitor. Version values are read from a classpath properties resource when the
 * appender is built. activateOptions and each rollOver write three INFO header lines into the new
 * file through subAppend. getBaseName and getExtension are shared with the filter, so the names
 * written and the names matched come from the same split of fileName.
 */
package com.mitebex.foundation.log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A RollingFileAppender that renames each rolled-over file with a date stamp, keeps at most
 * maxBackupIndex backups and writes a header with the application version and two system
 * properties at the start of every log file.
 */
public class APRollingFileAppender extends RollingFileAppender
{
    public static final String DATE_FORMAT = "";
    /**
     * The length of DATE_FORMAT is built into this regex, so changing the format also changes what
     * the backup filter accepts.
     */
    public static final String DATE_REGEX = decode("") + DATE_FORMAT.length() + "";
    public static final String VERSION_FILE = "";

    //Encoded texts, decoded when the class is loaded.
    private static final String[] STRINGS = {
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    private SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
    private String telviRoVersion;
    private String svnVersion;

    public APRollingFileAppender()
    {
        // Both versions come from one load; a missing resource or key leaves the value as an empty
        // string.
        Properties properties = loadPropertiesFromClasspath();
        setTelviRoVersion(properties.getProperty(STRINGS[5], ""));
        setSvnVersion(properties.getProperty(STRINGS[6], ""));
    }

    public APRollingFileAppender(String telviRoVersion)
    {
        setTelviRoVersion(telviRoVersion);
        // Here only the svn key is read from the properties; the other version comes from the
        // caller.
        setSvnVersion(loadSVNVersionFromClasspath());
    }

    public void rollOver()
    {
        // With maxBackupIndex of 0 or less nothing is renamed, so the setFile call below truncates
        // the current file in place.
        if (maxBackupIndex > 0)
        {
            closeFile();

            File originalFile = new File(fileName);
            // For fileName "logs/app.log" the parts are "logs/", "app" and ".log", with the
            // timestamp placed between the base name and the extension.
            File backupFile = new File(new StringBuilder(getLogDirectory()).append(getBaseName()).append("").append(dateFormat.format(new Date())).append(getExtension()).toString());
            originalFile.renameTo(backupFile);

            // Pruning runs after the rename, so the backup just made is counted against
            // maxBackupIndex.
            pruneExcessBackups();
        }

        try
        {
            // Append is false, so the reopened file starts empty and the header becomes its first
            // content.
            setFile(fileName, false, bufferedIO, bufferSize);
            outputHeader();
        }
        catch (IOException e)
        {
            //Logged by the ExceptionLogging aspect.
        }
    }

    @Override
    public void activateOptions()
    {
        // The parent opens the file first; the header needs that open writer.
        super.activateOptions();
        outputHeader();
    }

    private void pruneExcessBackups()
    {
        File originalFile = new File(fileName);
        File logDirectory = originalFile.getAbsoluteFile().getParentFile();
        // A relative fileName is resolved against the working directory; with no parent directory,
        // pruning is skipped.
        File[] files = logDirectory == null ? null : logDirectory.listFiles(new APRollingFileAppender$BackupFileFilter(this));

        if (files == null || files.length <= maxBackupIndex)
        {
            return;
        }

        // Which backups survive depends only on the comparator's ordering.
        Arrays.sort(files, new APRollingFileAppender$BackupFileComparitor(null));

        //Keep the first maxBackupIndex files in sorted order and delete the rest.
        for (int i = maxBackupIndex; i < files.length; i++)
        {
            // With maxBackupIndex 3 and 5 matching files, indexes 3 and 4 are deleted.
            files[i].delete();
        }
    }

    private void outputHeader()
    {
        // An unset system property prints as "null" in the header line.
        subAppend(createLoggingEvent(STRINGS[1] + getTelviRoVersion()));
        subAppend(createLoggingEvent(STRINGS[4] + System.getProperty(STRINGS[0])));
        subAppend(createLoggingEvent(STRINGS[3] + System.getProperty(STRINGS[2])));
    }

    private LoggingEvent createLoggingEvent(String message)
    {
        // The event has no throwable and is attributed to a logger named after the runtime class.
        return new LoggingEvent(this.getClass().getCanonicalName(), Logger.getLogger(this.getClass()), Level.INFO, message, null);
    }

    private String getTelviRoVersion()
    {
        return telviRoVersion;
    }

    private void setTelviRoVersion(String telviRoVersion)
    {
        this.telviRoVersion = telviRoVersion;
    }

    private String getLogDirectory()
    {
        String directory = "";
        // The result keeps the trailing separator so a file name can be appended directly; with no
        // separator it is "", meaning the working directory.
        int lastIndex = fileName.lastIndexOf(File.separatorChar);
        if (lastIndex != -1)
        {
            directory = fileName.substring(0, lastIndex + 1);
        }
        return directory;
    }

    /*package*/ String getBaseName()
    {
        String baseName = fileName;

        int lastIndex = fileName.lastIndexOf(File.separatorChar);
        if (lastIndex != -1)
        {
            baseName = baseName.substring(lastIndex + 1);
        }

        // The first dot splits the name, so "server.debug.log" gives the base name "server".
        lastIndex = baseName.indexOf('.');
        if (lastIndex != -1)
        {
            baseName = baseName.substring(0, lastIndex);
        }

        return baseName;
    }

    /*package*/ String getExtension()
    {
        String extension = fileName;

        int lastIndex = fileName.lastIndexOf(File.separatorChar);
        if (lastIndex != -1)
        {
            extension = extension.substring(lastIndex + 1);
        }

        // Matching getBaseName, "server.debug.log" gives ".debug.log", which keeps the base name
        // and extension consistent.
        lastIndex = extension.indexOf('.');
        if (lastIndex != -1)
        {
            extension = extension.substring(lastIndex);
        }

        return extension;
    }

    private String getSvnVersion()
    {
        return svnVersion;
    }

    private void setSvnVersion(String svnVersion)
    {
        this.svnVersion = svnVersion;
    }

    private String loadSVNVersionFromClasspath()
    {
        return loadPropertiesFromClasspath().getProperty(STRINGS[6], "");
    }

    private Properties loadPropertiesFromClasspath()
    {
        Properties properties = new Properties();
        InputStream is = null;
        try
        {
            is = getClass().getClassLoader().getResourceAsStream(VERSION_FILE);
            if (is != null)
            {
                properties.load(is);
            }
        }
        catch (Exception e)
        {
            // On a load failure the stack trace is printed and whatever was read so far is
            // returned.
            e.printStackTrace();
        }
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    //Logged by the ExceptionLogging aspect.
                }
            }
        }

        return properties;
    }

    //Reverses the XOR encoding of the texts above.
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        // A single-character input gets this extra XOR before the normal cycle.
        if (chars.length == 1)
        {
            chars[0] ^= 0x57;
        }
        for (int i = 0; i < chars.length; i++)
        {
            int mask;
            switch (i % 5)
            {
                case 0:
                    mask = 108;
                    break;
                case 1:
                    mask = 101;
                    break;
                case 2:
                    mask = 11;
                    break;
                case 3:
                    mask = 110;
                    break;
                default:
                    mask = 87;
                    break;
            }
            chars[i] ^= mask;
        }
        return new String(chars).intern();
    }

}
