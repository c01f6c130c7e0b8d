/*
 * Holds the parameters of one file download: which record of which schema to fetch, where to save
 * it, and an optional request id and column name.
 */
package com.obrinex.core.fs;

import org.apache.commons.lang.StringUtils;

public class FileDownloadData {
    private String schemaUId;
    private String recordId;
    private String destinationPath;
    private String requestId;
    private String fileColumnName;

    /**
     * Throws IllegalStateException when any of the three required values is null or empty, so
     * every instance has them; requestId and fileColumnName stay null with this constructor.
     */
    public FileDownloadData(String schemaUId, String recordId, String destinationPath) {
        if (StringUtils.isEmpty(schemaUId) || StringUtils.isEmpty(recordId) || StringUtils.isEmpty(destinationPath)){
            throw new IllegalStateException("File download data parameters must be not empty");
        }

        this.schemaUId = schemaUId;
        this.recordId = recordId;
        this.destinationPath = destinationPath;
    }

    /**
     * The two extra values are not checked and may be null.
     */
    public FileDownloadData(String schemaUId, String recordId, String destinationPath, String requestId, String fileColumnName) {
        this(schemaUId, recordId, destinationPath);
        this.requestId = requestId;
        this.fileColumnName = fileColumnName;
    }

    public String getDestinationPath() {
        return destinationPath;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getFileColumnName() {
        return fileColumnName;
    }

    public String getSchemaUId() {
        return schemaUId;
    }

    public String getRecordId() {
        return recordId;
    }
}
