package com.mitebex.apex.services.userimport;

import com.mitebex.apex.model.dataimport.ErrorClassification;
import com.mitebex.apex.services.LogMessages;

/** Checks import files for formatting problems and records an error
  * explaining what is wrong with the file. */
class ImportFileValidator {
    
    public static final String VERSION_1_1 = "1.1";
    public static final String VERSION_1_2 = "1.2";
    
    private static final long MAX_LINES_PER_IMPORT = 10000;
    
    private ImportFileReader file;
    private ImportErrorCollection errors;

    public ImportFileValidator(ImportFileReader file, ImportErrorCollection errors) { 
        this.file = file;
        this.errors = errors;
    }

    /**
     * Make sure file doesn't exceed  maximum number of lines in a file. 
     * If there aren't too many lines, we're cool too.
     */
    public boolean validateLineCount() {
        // The line count includes every physical line, so three lines beyond the limit are
        // allowed. With the limit of 10000, a 10003-line file passes and a 10004-line file fails.
        if (file.getLineCount() > MAX_LINES_PER_IMPORT + 3) {
            String message = errors.formatMessage(LogMessages.JOB_EXCEEDS_MAX_LINES, MAX_LINES_PER_IMPORT);
            // Row -1 marks an error that applies to the whole file rather than to one line.
            errors.add(-1, message, null, ErrorClassification.ERROR);
            return false;
        }
        return true;
    }
    
    /** Makes sure that the version header has a version number we can
      * parse. */
    public boolean validateFileFormatVersion() {
        // The message is formatted up front, even when the version turns out to be valid.
        String error = errors.formatMessage(LogMessages.INVALID_IMPORT_JOB_VERSION);
        ImportFileReader.VersionNumber versionNumber = file.getVersionNumber();
        long row = file.getVersionHeaderLineNumber();
        
        // Null covers both a header line that did not match and a version string that is not
        // recognised.
        if (versionNumber == null) {
            errors.add(row, error, null, ErrorClassification.ERROR);
            return false;
        }
        
        switch (versionNumber) {
          case VERSION_1_1:
          case VERSION_1_2:
            return true;
          default:
            errors.add(row, error, null, ErrorClassification.ERROR);
            return false;
        }
    }
    
}
