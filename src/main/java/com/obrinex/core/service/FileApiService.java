/*
 * Uploads a whole local file in one octet-stream request. The file's size, id, column, name,
 * schema and type id go into the Upload query string, and a Content-Range header covers every
 * byte. The request goes through RequestManager.post with the caller's dispatcher id, and the
 * Response is returned unchanged.
 */
package com.obrinex.core.service;

import com.obrinex.core.net.RequestManager;
import com.obrinex.core.net.Response;
import com.obrinex.core.net.UploadRequest;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;

/**
 * "FileApiService" web service bean.<br/>
 */
public class FileApiService extends Service {

    @Override
    protected String getDefaultContentType() {
        return "application/octet-stream";
    }

    public Response uploadFile(String schemaName, String columnName, String recordId, String fileName, String fileTypeId,
                               String filePath, String dispatcherId) throws Exception {
        if (filePath == null) {
            // A null path is reported with the same FILE_NOT_FOUND code, and the message shows the
            // path as null.
            throw new FileLoadException(FileLoadExceptionCode.FILE_NOT_FOUND, filePath);
        }

        // Provide file size determination
        File file = new File(filePath);
        // File.length returns 0 for a missing file as well as for an empty one, so both cases
        // raise FILE_NOT_FOUND below.
        long contentLength = file.length();

        if (contentLength == 0) {
            throw new FileLoadException(FileLoadExceptionCode.FILE_NOT_FOUND, filePath);
        }

        URL url = getUploadRequestUrl(contentLength, recordId, columnName, fileName, fileTypeId, schemaName);
        UploadRequest request = new UploadRequest(url, file);
        setDefaultHeaders(request);
        // For a 1000-byte file this yields bytes 0-999/1000; the zero-length check above keeps the
        // end index from becoming -1.
        request.setHeader("Content-Range", String.format("bytes 0-%s/%s", (contentLength - 1), contentLength));

        return RequestManager.getInstance().post(request, dispatcherId);
    }

    /**
     * Returns url for upload request.
     *
     * @param totalFileLength file size in bytes.
     * @param recordId        file record id.
     * @param columnName      column name.
     * @param fileName        file name.
     * @param fileTypeId      file type id.
     * @param schemaName      object schema name.
     * @return request url.
     */
    private URL getUploadRequestUrl(long totalFileLength, String recordId, String columnName, String fileName,
                                    String fileTypeId, String schemaName) throws MalformedURLException, UnsupportedEncodingException {
        // Optional parameters are appended only when non-null, in a fixed order, and only fileName
        // is URL-encoded, using the platform default charset. Example: length 42 with recordId abc
        // and nothing else gives Upload?totalFileLength=42&fileId=abc.
        String methodName = "Upload?totalFileLength=" + totalFileLength;

        if (recordId != null) {
            methodName += "&fileId=" + recordId;
        }

        if (columnName != null) {
            methodName += "&columnName=" + columnName;
        }

        if (fileName != null) {
            methodName += "&fileName=" + URLEncoder.encode(fileName, Charset.defaultCharset().name());
        }

        if (schemaName != null) {
            methodName += "&entitySchemaName=" + schemaName;
        }

        if (fileTypeId != null) {
            methodName += "&fileTypeId=" + fileTypeId;
        }

        return createUrl(methodName);
    }

    @Override
    protected String getUrlPath() {
        return "rest/FileApiService/";
    }
}
