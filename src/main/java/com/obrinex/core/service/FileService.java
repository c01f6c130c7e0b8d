/*
 * Downloads one stored file to a local path. The URL is built from a schema UId and a file id. The
 * request is a DownloadRequest bound to the destination path, with the base class default headers.
 * The shared RequestManager then runs it with the caller's tag and handler.
 */
package com.obrinex.core.service;

import com.obrinex.core.net.DownloadRequest;
import com.obrinex.core.net.RequestHandler;
import com.obrinex.core.net.RequestManager;

import java.net.URL;

public class FileService extends Service {

    /**
     * Builds "GetFile/<schema UId>/<id>". For example, schema UId "a1" and id "42" give
     * "GetFile/a1/42". Both values are joined as given, without escaping.
     */
    private String getDownloadMethodPath(String schemaUId, String fileId) {
        return "GetFile/" + schemaUId + '/' + fileId;
    }

    @Override
    protected String getUrlPath() {
        // The path ends in '/', so createUrl can append the method path directly, giving
        // rest/FileService/GetFile/<schema UId>/<id> after the server URL.
        return "rest/FileService/";
    }

    public void downloadFile(String fileId, String schemaUId, String destinationFilePath,
                             String requestTag, RequestHandler handler) {
        try {
            URL url = createUrl(getDownloadMethodPath(schemaUId, fileId));
            DownloadRequest request = new DownloadRequest(url, destinationFilePath);
            setDefaultHeaders(request);
            RequestManager.getInstance().get(request, handler, requestTag);
        } catch (Exception e) {
            // Any exception raised while building or queuing the request goes to the handler, not
            // the caller. This includes the IllegalStateException from createUrl.
            handler.onFailure(e);
        }
    }

}
