package com.obrinex.core.service;

import com.obrinex.core.net.DownloadRequest;
import com.obrinex.core.net.RequestHandler;
import com.obrinex.core.net.RequestManager;

import java.net.URL;

public class FileService extends Service {

    /**
     * Builds "GetFile/<schema>/<id>". For example, schema "Contact" and id "42" give
     * "GetFile/Contact/42". Both values are joined as given, without escaping.
     */
    private String getDownloadMethodPath(String entitySchemaName, String fileId) {
        return "GetFile/" + entitySchemaName + '/' + fileId;
    }

    @Override
    protected String getUrlPath() {
        return "rest/FileService/";
    }

    public void downloadFile(String fileId, String entitySchemaName, String destinationFilePath,
                             String requestTag, RequestHandler handler) {
        // Errors from building the URL or queuing the request go to handler.onFailure and are not
        // thrown to the caller.
        try {
            URL url = createUrl(getDownloadMethodPath(entitySchemaName, fileId));
            DownloadRequest request = new DownloadRequest(url, destinationFilePath);
            setDefaultHeaders(request);
            RequestManager.getInstance().get(request, handler, requestTag);
        } catch (Exception e) {
            handler.onFailure(e);
        }
    }

}
