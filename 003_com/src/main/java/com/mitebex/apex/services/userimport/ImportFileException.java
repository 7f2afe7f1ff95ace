package com.mitebex.apex.services.userimport;

/**
 * Marks the exceptions raised while reading or writing the files of a user import.
 */
public interface ImportFileException {
}
