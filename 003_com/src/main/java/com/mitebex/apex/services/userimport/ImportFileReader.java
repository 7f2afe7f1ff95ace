package com.mitebex.apex.services.userimport;

import com.glaforge.i18n.io.SmartEncodingInputStream;
import com.mitebex.foundation.utility.LineTokenizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ImportFileReader {
    
    /**
     * Only 1.1 or 1.2 can be captured. Any other version makes the header line fail to match,
     * which leaves versionNumber null.
     */
    private static final String VERSION = "(1\\.[12])";
    
    public enum VersionNumber {
        VERSION_1_1("1.1"),
        VERSION_1_2("1.2");
        
        private String externalForm;
        
        VersionNumber(String externalForm) {
            this.externalForm = externalForm;
        }
        
        public String getExternalForm() {
            return externalForm;
        }
        
        /**
         * Returns null for an unrecognised string rather than throwing.
         */
        static VersionNumber fromExternalForm(String value) {
            for (VersionNumber versionNum : values())
                if (versionNum.getExternalForm().equals(value))
                    return versionNum;
            
            return null;
        }
    }

    /**
     * Anchored at both ends, so find() behaves as a full match. An optional leading word is
     * allowed, and so are trailing commas and whitespace.
     */
    private static final Pattern VERSION_HEADER_LINE = Pattern.compile("^" + 
        "(?:(?:xMatters|AP)\\s+)?" + 
        "Data Import File Format Version:\\s+" + VERSION + "[,\\s]*$");
    
    /**
     * A line made only of commas and whitespace, such as ",,, ", counts as empty and is skipped.
     */
    private static final Pattern EMPTY_LINE = Pattern.compile("[,\\s]*");
    private static final Pattern COMMENT_LINE = Pattern.compile("\\s*#.*");
    

    private LineNumberReader reader;
    private int dataOffset;
    private int lineCount;
    private String versionHeader;
    private long versionHeaderLineNumber;
    private VersionNumber versionNumber;
    private List<String> headers;
    private long headerLineNumber;
    private LineTokenizer tokenizer;
    
        
    public ImportFileReader(String zipFilePath, String zipContentFilename) throws IOException, 
        ImportFileAccessException, ImportFileInvalidArchiveException, 
        ImportFileInvalidArchiveContentsException {
        
        FileInputStream zipFileStream = openFile(zipFilePath);
        Reader contents;
        boolean extracted = false;
        try {
        
            // Counting must come first. countLines rewinds the file channel to zero afterwards, so the
            // extraction below starts again at the beginning of the archive.
            lineCount = countLines(zipFileStream, zipContentFilename);
        
            contents = extractZippedContents(zipFileStream, zipContentFilename);
            extracted = true;
        } finally {
            if (!extracted) {
                try {
                    zipFileStream.close();
                } catch (IOException ex) {  }
            }
        }
        reader = new LineNumberReader(contents);
                
        tokenizer = new LineTokenizer();
        // Reads the very first physical line, with no skipping of blank or comment lines.
        readVersionHeader();
        readCsvHeaders();
        
        // Data rows start after the version and header lines
        dataOffset = reader.getLineNumber();
    }
        
    
    public void close() {
        try {
            reader.close();
        } catch (IOException ex) {  }
    }
    
    /**
     * This is a physical line number that includes skipped lines, so it can be reported as the row
     * of an error.
     */
    public int getCurrentLineNumber() {
        return reader.getLineNumber();
    }
    
    public int getDataOffset() {
        return dataOffset;
    }
    
    public List<String> getHeaders() {
        return headers;
    }
    
    public long getHeaderLineNumber() {
        return headerLineNumber;
    }
    
    public int getLineCount() {
        return lineCount;
    }
    
    public String getVersionHeader() {
        return versionHeader;
    }
    
    public long getVersionHeaderLineNumber() {
        return versionHeaderLineNumber;
    }
    
    public VersionNumber getVersionNumber() {
        return versionNumber;
    }
    
    /**
     * Gets the next data-bearing CSV line in the file and builds an entry
     * for it from each of the column values zipped to the last-scraped
     * column headers.
     */
    public ImportEntryMap readNextEntry() throws IOException, InvalidColumnCountException {
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        
        List<String> row = readNextRow();
        if (row == null)
            return null;
        
        // Rows with more columns than headers are rejected
        if (row.size() > headers.size())
            throw new InvalidColumnCountException("Too many columns in row", 
                row.size(), headers.size());
            
        // Short rows are padded with null for the missing trailing columns. Every entry therefore
        // has one key per header, in header order.
        for (int i = 0; i < this.headers.size(); i++) {
            String value = (i < row.size() ? row.get(i) : null);
            map.put(this.headers.get(i), value);
        }
        
        return new ImportEntryMap(map);
    }
    
    public List<String> readNextRow() throws IOException {
        String line = readNextValidLine();
        if (line == null)
            return null;
        
        // Surrounding whitespace is removed before tokenizing, so it never reaches the first or
        // last value.
        line = line.trim();
        return Arrays.asList(tokenizer.getTokens(line));
    }
    
    private FileInputStream openFile(String filePath) throws ImportFileAccessException {
        File file = new File(filePath);
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException fnf) {
            throw new ImportFileAccessException(fnf);
        }
    }
    
    /**
     * This attempts to unzip the file using the specified zip filename. If the 
     * unzip succeeds, then a smart reader is generated that identifies Unicode 
     * or non-Unicode encoding and reads the content accordingly.
     */
    private Reader extractZippedContents(FileInputStream fileStream, 
            String zipContentFilename) throws IOException, ImportFileInvalidArchiveException, 
            ImportFileInvalidArchiveContentsException {
        
        ZipInputStream zippedFile = new ZipInputStream(fileStream);
        // Only the first entry is examined; any later entries in the archive are ignored.
        ZipEntry zipEntry = zippedFile.getNextEntry();
        
        if (zipEntry == null)
            throw new ImportFileInvalidArchiveException("Import file must " +
                "be a valid ZIP archive");
        
        if (zipEntry == null || !zipEntry.getName().equals(zipContentFilename)) {
            String entryName = (zipEntry == null ? "null" : zipEntry.getName());
            throw new ImportFileInvalidArchiveContentsException("ZIP archive " +
                "must contain a single file called " + zipContentFilename + 
                " (" + entryName + " found.)");
        }
        
        // The returned reader decodes with whatever encoding the stream detects in the content.
        return new SmartEncodingInputStream(zippedFile).getReader();
    }
    
    /**
     * Counts and returns the number lines in a file after unzipping and 
     * loading it.
     */
    private int countLines(FileInputStream zipFileStream, String zipFileName) 
        throws IOException, ImportFileInvalidArchiveException,
               ImportFileInvalidArchiveContentsException {
      
        // The stream may already have been read, so the channel is moved back to zero before the
        // counting pass.
        zipFileStream.getChannel().position(0);
        // This reader is left open because closing it would close zipFileStream, which the
        // constructor still needs.
        LineNumberReader lnr = new LineNumberReader( 
            extractZippedContents(zipFileStream, zipFileName));
        
        String line = null;
        do {
            line = lnr.readLine();
        } while (line != null);
        
        // The total includes the version line, the header row, and blank and comment lines.
        int numLines = lnr.getLineNumber();

        // Rewinds again so the constructor's second extraction reads the archive from its start.
        zipFileStream.getChannel().position(0);

        return numLines;
    }
    
    /**
     * Moves the reader to the next nonempty, non-comment line and returns
     * its value. If there are no further nonempty, non-comment lines, null
     * is returned.
     */
    private String readNextValidLine() throws IOException {
        String line;
        
        do {
            line = reader.readLine();
        } while (line != null && (EMPTY_LINE.matcher(line).matches() || 
                                  COMMENT_LINE.matcher(line).matches()));

        return line;
    }

    /**
     * Scrapes the version header line and parses the version number; the
     * version number is null if the line doesn't match.
     * 
     * @throws IOException if reading the line fails
     */
    private void readVersionHeader() throws IOException {
        versionHeader = reader.readLine();
        versionHeaderLineNumber = reader.getLineNumber();
        
        Matcher m = VERSION_HEADER_LINE.matcher(versionHeader == null ? "" : versionHeader);
        if (m.find())
            versionNumber = VersionNumber.fromExternalForm(m.group(1));
        else versionNumber = null;
    }
    
    /**
     * Scrapes the first line that isn't empty or a comment and brands it the
     * header row. Each consecutive, nonempty, non-comment line is parsed as 
     * CSV data.
     */
    private void readCsvHeaders() throws IOException {
        // Headers come from the first nonempty, non-comment line after the version line. They are
        // null if no such line exists.
        this.headers = readNextRow();
        headerLineNumber = reader.getLineNumber();
    }
    
    /**
     * Thrown when the import file can't be opened.
     */
    public static class ImportFileAccessException extends Exception implements ImportFileException {
        
        private static final long serialVersionUID = 1L;

        public ImportFileAccessException(Exception e) {
            super(e);
        }
    }
    
    /**
     * Thrown if the import file isn't a ZIP archive with at least one entry.
     */
    public static class ImportFileInvalidArchiveException extends Exception implements ImportFileException {
        
        private static final long serialVersionUID = 1L;

        public ImportFileInvalidArchiveException(String s) {
            super(s);
        }
    }
    
    /**
     * Thrown if the first entry of the zip archive isn't the expected file. 
     */
    public static class ImportFileInvalidArchiveContentsException extends Exception implements ImportFileException {
        
        private static final long serialVersionUID = 1L;
        
        public ImportFileInvalidArchiveContentsException(String s) {
            super(s);
        }
    }
    
    /**
     * Thrown if a row in the imported file has too many columns.
     */
    public static class InvalidColumnCountException extends Exception implements ImportFileException {
        
        private static final long serialVersionUID = 1L;
        
        private int colsInRow;
        private int expectedCols;
        
        public InvalidColumnCountException(String message, int colsInRow, int expectedCols) {
            super(message);
            
            this.colsInRow = colsInRow;
            this.expectedCols = expectedCols;
        }
        
        public int getColsInRow() {
            return colsInRow;
        }
        
        public int getExpectedCols() {
            return expectedCols;
        }
    }

}
