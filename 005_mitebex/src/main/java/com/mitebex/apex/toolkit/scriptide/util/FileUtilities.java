/*
 * Provides static file helpers for an editor: parsing an XML file into its root element, opening
 * readers and writers in a named encoding, copying, filtered listing, recursive deletion and
 * pulling a future modification time back to now. Each public method first checks its arguments
 * with Validator. Failures are raised as IOException: parser errors are converted, and failed
 * listings or deletions use messages from the strings table. The static initializer must build the
 * strings table before it creates the three ajc$tjp parts. Those parts are passed to
 * ExceptionLogging by loadXML, getFileReader and getFileWriter when they log an exception before
 * rethrowing it.
 */
package com.mitebex.apex.toolkit.scriptide.util;

import com.mitebex.foundation.log.ExceptionLogging;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class FileUtilities {

    /**
     * Static part given to ExceptionLogging by loadXML; ajc$tjp_1 serves getFileReader and
     * ajc$tjp_2 serves getFileWriter.
     */
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_1;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_2;

    /**
     * Filled once at class load: indices 0 to 3 hold the messages and the listing pattern used by
     * delete and listFiles, and indices 4 and 5 are passed to the Factory below.
     */
    private static final String[] strings;

    static {
        // This must run before the try block, because the Factory constructor reads strings[4] and
        // strings[5].
        strings = new String[] { decode(""), decode(""), decode(""),
                decode(""), decode(""), decode("") };

        try {
            final Factory factory = new Factory(strings[4],
                    Class.forName(strings[5]));
            ajc$tjp_0 = factory.makeESJP(decode(""),
                    factory.makeMethodSig("", decode(""), strings[5],
                            decode(""), decode(""), decode(""), decode("")),
                    47);
            ajc$tjp_1 = factory.makeESJP(decode(""),
                    factory.makeMethodSig("", decode(""), strings[5],
                            decode(""), decode(""), decode(""), decode("")),
                    73);
            ajc$tjp_2 = factory.makeESJP(decode(""),
                    factory.makeMethodSig("", decode(""), strings[5],
                            decode(""), decode(""), decode(""), decode("")),
                    90);
        } catch (ClassNotFoundException ex) {
            // If the class named by strings[5] cannot be found, class initialization fails, and
            // every later use of FileUtilities then fails with NoClassDefFoundError.
            throw new ExceptionInInitializerError(ex);
        }
    }

    /**
     * Parses the whole file into a DOM and returns only its root element. The owning Document
     * stays reachable through the element.
     */
    public static Element loadXML(final File file) throws IOException {
        Validator.filePath(file);

        final Element element;

        try {
            final DocumentBuilderFactory factory =
                    DocumentBuilderFactory.newInstance();
            // Keep external entities and DTDs from being resolved.
            factory.setFeature(
                    "http://xml.org/sax/features/external-general-entities",
                    false);
            factory.setFeature(
                    "http://xml.org/sax/features/external-parameter-entities",
                    false);
            factory.setFeature(
                    "http://apache.org/xml/features/nonvalidating/load-external-dtd",
                    false);
            final DocumentBuilder parser = factory.newDocumentBuilder();
            final Document document = parser.parse(file);
            element = document.getDocumentElement();
        } catch (SAXException sex) {
            // The failure is reported to ExceptionLogging with ajc$tjp_0 first, then rethrown as
            // an IOException carrying the same message, so callers only need to handle
            // IOException.
            ExceptionLogging.aspectOf()
                    .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(sex, ajc$tjp_0);
            throw new IOException(sex.getMessage());
        } catch (ParserConfigurationException pex) {
            ExceptionLogging.aspectOf()
                    .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(pex, ajc$tjp_0);
            throw new IOException(pex.getMessage());
        }

        return element;
    }

    /**
     * Reads the full text through getFileReader and TextUtilities.read.
     */
    public static String read(final File file, final String encoding)
            throws IOException {
        Validator.filePath(file);
        Validator.nonempty(encoding);

        final BufferedReader reader = getFileReader(file, encoding);

        // The finally block closes the reader, and with it the file stream, even when
        // TextUtilities.read throws.
        try {
            return TextUtilities.read(reader);
        } finally {
            reader.close();
        }
    }

    /**
     * Returns an open buffered reader that the caller owns and must close.
     */
    public static BufferedReader getFileReader(final File file,
            final String encoding)
            throws IOException {
        Validator.filePath(file);
        Validator.nonempty(encoding);

        final InputStream test = new FileInputStream(file);

        try {
            final BufferedReader reader =
                    new BufferedReader(new InputStreamReader(test, encoding));
            return reader;
        } catch (IOException e) {
            ExceptionLogging.aspectOf()
                    .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_1);
            test.close();
            throw e;
        }
    }

    /**
     * Returns an open writer that the caller must close. Opening a FileOutputStream truncates an
     * existing file to zero length.
     */
    public static BufferedWriter getFileWriter(final File file,
            final String encoding)
            throws IOException {
        Validator.notDirPath(file);
        Validator.nonempty(encoding);

        final FileOutputStream test = new FileOutputStream(file);

        try {
            final BufferedWriter writer =
                    new BufferedWriter(new OutputStreamWriter(test, encoding));
            return writer;
        } catch (IOException e) {
            ExceptionLogging.aspectOf()
                    .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_2);
            // As in getFileReader, an unknown encoding name would otherwise leave the freshly
            // opened output stream unclosed.
            test.close();
            throw e;
        }
    }

    /**
     * Copies by a single channel transfer of source.length() bytes, starting at position 0 of the
     * source.
     */
    public static void copy(final File source, final File destination)
            throws IOException {
        Validator.filePath(source);
        Validator.notDirPath(destination);

        FileInputStream fis;
        FileOutputStream fos;
        FileChannel channel;
        FileChannel destinationChannel;

        fis = null;
        fos = null;
        channel = null;
        destinationChannel = null;
        try {
            fis = new FileInputStream(source);
            fos = new FileOutputStream(destination);
            channel = fis.getChannel();
            destinationChannel = fos.getChannel();
            channel.transferTo(0, source.length(), destinationChannel);
        } finally {
            // Resources are closed in reverse order of opening, and the null checks skip anything
            // not opened. For example, if opening the destination fails, only fis is closed.
            if (destinationChannel != null) {
                destinationChannel.close();
            }
            if (channel != null) {
                channel.close();
            }
            if (fos != null) {
                fos.close();
            }
            if (fis != null) {
                fis.close();
            }
        }
    }

    /**
     * Copies one byte per read call until end of stream. The input stream is left open for the
     * caller, and only the output is closed here.
     */
    public static void copy(final InputStream input, final File destination)
            throws IOException {
        Validator.nonnull(input);
        Validator.notDirPath(destination);

        final FileOutputStream output = new FileOutputStream(destination);

        try {
            int value = input.read();

            // read returns -1 only at end of stream. Every other value, including 0, is a data
            // byte.
            while (value != -1) {
                output.write(value);

                value = input.read();
            }
        } finally {
            output.close();
        }
    }

    /**
     * Returns the entries whose whole name matches regex, using RegexFilter. An empty directory
     * gives an empty array rather than an error.
     */
    public static File[] listFiles(final File directory, final String regex)
            throws IOException {
        Validator.dirPath(directory);
        Validator.nonempty(regex);

        final RegexFilter filter = new RegexFilter(regex);
        final File[] files = directory.listFiles(filter);

        // File.listFiles returns null when the directory cannot be read, and that case becomes an
        // IOException naming the directory's absolute path.
        if (files == null) {
            throw StandardExceptions.newInstance(IOException.class,
                    strings[3],
                    directory.getAbsolutePath());
        }

        return files;
    }

    /**
     * Deletes a file, or a directory with all its contents depth-first. Returns false only when
     * the path does not exist and true once it has been removed.
     */
    public static boolean delete(final File path) throws IOException {
        Validator.nonnull(path);

        // If the path doesn't exist, return false to indicate that no removal
        // was required.
        if (!path.exists()) {
            return false;
        }

        // If the path points to a file, try to delete it and return.
        if (path.isFile()) {
            if (path.delete()) {
                return true;
            } else {
                throw StandardExceptions
                        .newInstance(IOException.class,
                        strings[0], path
                                .getAbsolutePath());
            }
        }

        // The path points to a directory, so first delete its contents.
        final File[] files = listFiles(path, strings[2]);

        // A directory must be empty before File.delete can remove it. Each child that listFiles
        // returns for the strings[2] pattern is therefore deleted recursively before the directory
        // itself.
        for (final File file : files) {
            delete(file);
        }

        // Once the directory has been emptied, try to delete it.
        if (path.delete()) {
            return true;
        } else {
            throw StandardExceptions.newInstance(IOException.class,
                    strings[1],
                    path.getAbsolutePath());
        }
    }

    /**
     * Resets a modification time that lies in the future to the current time. Past times are left
     * unchanged.
     */
    public static void updateLastModified(final File file) {
        Validator.filePath(file);

        final Date modifiedDate = new Date(file.lastModified());

        // For example, a file stamped one hour ahead of the clock is set to the current time,
        // while one stamped a minute ago is left as it is.
        if (modifiedDate.after(new Date())) {
            file.setLastModified(new Date().getTime());
        }
    }

    // Restores a string literal that is stored in scrambled form.
    private static String decode(final String text) {
        final char[] chars = text.toCharArray();

        // A single character is XORed with 0x32 in addition to its key below. For index 0 that
        // gives a combined mask of 0x32 ^ 20 = 38.
        if (chars.length == 1) {
            chars[0] ^= 0x32;
        }

        for (int i = 0; i < chars.length; i++) {
            final int key;

            // The keys repeat every five characters: 20, 103, 20, 97, 50. For example, the
            // character at index 7 uses key 20, because 7 % 5 is 2.
            switch (i % 5) {
            case 0:
                key = 20;
                break;
            case 1:
                key = 103;
                break;
            case 2:
                key = 20;
                break;
            case 3:
                key = 97;
                break;
            default:
                key = 50;
                break;
            }

            chars[i] ^= key;
        }

        // Interning returns the canonical String instance for equal text.
        return new String(chars).intern();
    }

    /**
     * Accepts a name only when the entire name matches the pattern. For example, "a.*" accepts
     * "abc" but not "xabc".
     */
    private static class RegexFilter implements FilenameFilter {

        @Override
        public boolean accept(final File directory, final String name) {
            assert directory != null;
            assert name != null;

            // reset replaces the matcher's input, so one compiled matcher is reused for every name
            // in a listing.
            matcher.reset(name);
            return matcher.matches();
        }

        private RegexFilter(final String regex) {
            assert regex != null;

            final Pattern pattern = Pattern.compile(regex);
            // The empty input is only a placeholder, because accept resets the matcher before each
            // match.
            matcher = pattern.matcher("");
        }

        private Matcher matcher;

    }

}
