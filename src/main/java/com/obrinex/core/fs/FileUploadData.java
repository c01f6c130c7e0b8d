/*
 * Immutable description of one upload: the file record entity, the column that stores its binary
 * data, the local file path and an optional request id. Values are collected in the nested
 * Builder, through its three-argument constructor or chained setters, and build copies them into
 * final fields. Nothing is checked, so any of them may be null.
 */
package com.obrinex.core.fs;

import com.obrinex.core.entity.Entity;

public class FileUploadData {
    /**
     * Each setter returns the builder itself so calls can be chained; one builder can build
     * several instances, each taking the values set at that moment.
     */
    public static class Builder {
        private Entity fileRecord;
        private String binaryColumnName;
        private String filePath;
        private String requestId;

        public Builder() {
        }

        public Builder(Entity fileRecord, String binaryColumnName, String filePath) {
            this.fileRecord = fileRecord;
            this.binaryColumnName = binaryColumnName;
            this.filePath = filePath;
        }

        public Builder setBinaryColumnName(String binaryColumnName) {
            this.binaryColumnName = binaryColumnName;
            return this;
        }

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setFilePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public Builder setFileRecord(Entity fileRecord) {
            this.fileRecord = fileRecord;
            return this;
        }

        public FileUploadData build() {
            return new FileUploadData(this);
        }
    }

    private final Entity fileRecord;
    private final String binaryColumnName;
    private final String filePath;
    private final String requestId;

    /**
     * Reachable only through Builder.build; the entity reference is shared with the builder, not
     * copied.
     */
    private FileUploadData(Builder builder) {
        fileRecord = builder.fileRecord;
        binaryColumnName = builder.binaryColumnName;
        filePath = builder.filePath;
        requestId = builder.requestId;
    }

    public Entity getFileRecord() {
        return fileRecord;
    }

    public String getBinaryColumnName() {
        return binaryColumnName;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getRequestId() {
        return requestId;
    }
}
