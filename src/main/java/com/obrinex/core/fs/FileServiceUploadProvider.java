/*
 * Uploads a local file into a record's binary column through FileApiService, taking schema, record
 * id, display name and file type from the file record entity. It runs synchronously and lets any
 * exception from the service reach the caller.
 */
package com.obrinex.core.fs;

import com.obrinex.core.entity.Entity;
import com.obrinex.core.service.FileApiService;

import org.apache.commons.lang.StringUtils;

class FileServiceUploadProvider implements FileUploadProvider {

    @Override
    public void upload(FileUploadData uploadData) throws Exception {
        Entity fileEntity = uploadData.getFileRecord();
        Entity typeReferenceEntity = fileEntity.getEntity("Type");
        // The file type id is the primary value of the "Type" reference. It is null when the
        // record has no Type.
        String fileTypeId = typeReferenceEntity == null ? null : typeReferenceEntity.getPrimaryValue();
        FileApiService fileService = new FileApiService();

        final String fileRecordId = fileEntity.getPrimaryValue();
        final String dataValueStoreColumnName = uploadData.getBinaryColumnName();
        final String fileDisplayValue = fileEntity.getPrimaryDisplayValue();
        // The record's display value names the uploaded file; when it is null or empty the record
        // id is used, so a record with id 42 and no display value uploads as 42.
        final String fileName = StringUtils.isEmpty(fileDisplayValue)? fileRecordId : fileDisplayValue;

        fileService.uploadFile(
                fileEntity.getSchemaName(),
                dataValueStoreColumnName,
                fileRecordId,
                fileName,
                fileTypeId,
                uploadData.getFilePath(),
                uploadData.getRequestId()
        );
    }
}
