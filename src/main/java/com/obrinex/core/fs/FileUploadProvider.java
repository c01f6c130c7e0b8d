/*
 * Uploads a file described by FileUploadData, throwing on failure.
 */
package com.obrinex.core.fs;

public interface FileUploadProvider {
    void upload(FileUploadData fileUploadData) throws Exception;
}
