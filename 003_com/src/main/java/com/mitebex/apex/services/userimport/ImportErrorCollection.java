package com.mitebex.apex.services.userimport;

import com.mitebex.apex.model.dataimport.ErrorClassification;
import com.mitebex.apex.model.dataimport.ImportError;
import com.mitebex.apex.model.dataimport.ImportJob;
import com.mitebex.foundation.log.LogMessages;
import com.mitebex.foundation.log.LogProxy;

import java.util.List;

/**
 * All errors generated during an import job are funneled through this
 * container.
 */
class ImportErrorCollection {
    
    private ImportJob job;
    /**
     * This is the caller's list. add appends to it directly, and getErrors returns the same
     * instance.
     */
    private List<ImportError> errors;
    private final LogProxy LOGGER;
    
    
    ImportErrorCollection(ImportJob job, List<ImportError> errors, LogProxy logger) {
        this.job = job;
        this.errors = errors;
        LOGGER = logger;
    }
    
    /**
     * Adds a new error to this container.
     * 
     * @param lineNumber the line on which the error occurred
     * @param message the error message
     * @param fieldName the field in which the error occurred
     * @param classification the severity of the error
     */
    void add(long lineNumber, String message, String fieldName, ErrorClassification classification) {
        // Errors are never merged or deduplicated, so the same row and field can appear more than
        // once.
        ImportError err = buildError(lineNumber, message, fieldName, classification);
        errors.add(err);
    }
    
    /**
     * Formats an import-specific message from the log message facade (with
     * parameter substitution) and returns it as a String.
     */
    String formatMessage(LogMessages logRef, Object... params) {
        // The message text and parameter substitution come entirely from LogProxy.logString.
        return LOGGER.logString(logRef, params);
    }
    
    /**
     * The number of errors currently held by this container. 
     */
    int getErrorCount() {
        return errors.size();
    }
    
    List<ImportError> getErrors() {
        return errors;
    }
        
    /**
     * Indicates whether this collection has any errors.
     */
    boolean hasErrors() {
        return !errors.isEmpty();
    }
       
    
    /**
     * Constructs a new import error from detailed data.
     * 
     * @param row the line on which the error occurred
     * @param errorMessage the error message
     * @param fieldName the field in which the error occurred
     * @param classification the severity of the error
     */
    private ImportError buildError(long row, String errorMessage,
    		String fieldName, ErrorClassification classification) {
        ImportError importError = new ImportError();

        importError.setRow(row);
        importError.setError(errorMessage);
        importError.setFieldName(fieldName);
        importError.setParent(job);
        // Copies the job's state at the moment the error is built, so each error records the stage
        // in which it occurred.
        importError.setState(job.getState());
        importError.setClassification(classification);

        return importError;
    }

}
