package com.obrinex.core.service;

/**
 * Custom exception for handling files upload issues.<br/>
 */
public class FileLoadException extends Exception {

    /**
     * Exception error code. {@link FileLoadExceptionCode}
     */
    private FileLoadExceptionCode code;

    /**
     * File path where error occurred.
     */
    private String filePath;

    public FileLoadException(FileLoadExceptionCode code, String filePath) {
        this.code = code;
        this.filePath = filePath;
    }

    /**
     * With a null path this reads "Unable to load file (Code: FILE_NOT_FOUND; File path: null)".
     */
    @Override
    public String getMessage() {
        return "Unable to load file (Code: " + getCode().toString() + "; File path: " + filePath + ")";
    }

    public FileLoadExceptionCode getCode() {
        return code;
    }
}
