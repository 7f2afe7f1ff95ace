package com.mitebex.apex.services.userimport;

import com.mitebex.apex.exceptions.TelviRoRuntimeException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Saves the contents uploaded input stream of a user import file to the 
 * contents of a zip file at a given path.
 */
public class ImportFileWriter {
    
    private static final int BUFFER_SIZE = 4096;
    
    
    private String outputFilename;
    private String zipContentFilename;
        
    public ImportFileWriter(String outputFilename, String zipContentFilename) {
        this.outputFilename = outputFilename;
        this.zipContentFilename = zipContentFilename;
    }

    /**
     * Saves the contents of the input stream to a ZIP file at the output
     * filename, replacing the file if it already exists.
     * 
     * <p>If the uploaded file was a zip file, then its first entry is
     * hoisted out and saved. If the zip file has more than one entry, an
     * {@link TelviRoRuntimeException} is thrown.
     */
    public long write(InputStream content) throws IOException{
        BufferedInputStream bufferedInputStream = new BufferedInputStream(content, BUFFER_SIZE);
        // The mark lets reset() return to the first byte after the ZIP probe. Reset only works if
        // the probe has read no more than BUFFER_SIZE bytes; otherwise it throws IOException.
        bufferedInputStream.mark(BUFFER_SIZE);  //make sure 4K is buffered up before we start poking around
        long fileSize;
        
        try {
            ZipInputStream zippedInput = new ZipInputStream(bufferedInputStream);
            ZipEntry zipEntry = zippedInput.getNextEntry();

            // Input that is not a ZIP is stored as-is under zipContentFilename, so the output is
            // always a single-entry ZIP.
            if (zipEntry == null) {
                // Not a zip file, we'll just dribble the bytes to the file
                bufferedInputStream.reset();
                fileSize= saveZippedContent(bufferedInputStream);
            } else {
                fileSize= saveZippedContent(zippedInput);
                zippedInput.closeEntry();
                // A second entry is found only after the first has been written, so the output
                // file already exists when this throws.
                if (zippedInput.getNextEntry() != null)
                    throw new TelviRoRuntimeException("INVALID_ZIP_MULTIPLE_FILES");
            }
        }finally{
            // Closing the buffered stream also closes the caller's content stream.
            bufferedInputStream.close();
        }
        return fileSize;
    }
    
    private long saveZippedContent(InputStream inputStream) throws IOException {
        File file = new File(outputFilename);
        File parentFile = file.getParentFile();
        
        // A path with no parent directory is rejected, so outputFilename must include a directory.
        if (parentFile != null && (parentFile.exists() || parentFile.mkdirs())) {
            // FileOutputStream truncates any existing file at this path.
            ZipOutputStream outStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outputFilename)));
            try {
                outStream.putNextEntry(new ZipEntry(zipContentFilename));
                // The returned count is the number of uncompressed bytes copied, and write reports
                // it as the file size.
                return IOUtils.copyLarge(inputStream, outStream);
            } finally {
                // Closing the ZipOutputStream finishes the archive; until then the file is not a
                // complete ZIP.
                IOUtils.closeQuietly(outStream);
            }
        }
        else {
            String path = parentFile == null ? null : parentFile.getAbsolutePath();
            throw new FailedToCreateFolderException("Failed to create upload folder " + path, path);
        }
    }
    
    public static class FailedToCreateFolderException extends IOException implements ImportFileException {
        
        /**
         * This is null when the output path had no parent directory.
         */
        private String folderPath;
        
        public FailedToCreateFolderException(String message, String folder) {
            super(message);
            
            this.folderPath = folder;
        }
        
        public String getFolderPath() {
            return folderPath;
        }
        
    }
}
