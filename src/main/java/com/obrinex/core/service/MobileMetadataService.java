/*
 * Talks to the metadata service. hasChanges GETs HasChanges/<package>/<manifest> and reads the
 * body as a boolean. Load POSTs to Load/<package>/<manifest> using a DownloadRequest bound to
 * filePath, optionally with serialized checksum info as the body.
 */
package com.obrinex.core.service;

import com.obrinex.core.net.DownloadRequest;
import com.obrinex.core.net.Request;
import com.obrinex.core.util.StreamUtils;

import java.net.URL;

public class MobileMetadataService extends Service {

    @Override
    protected String getUrlPath() {
        return "ServiceModel/MobileMetadataService.svc/";
    }

    public boolean hasChanges(String package_, String manifest) throws Exception {
        URL url = createUrl("HasChanges/" + package_ + '/' + manifest);
        // The request is built directly, so none of the default headers from setDefaultHeaders are
        // set on it.
        return get(new Request(url)).getBodyAsBoolean();
    }

    public void Load(String package_, String manifest, String filePath, MetadataChecksumInfo checksumInfo)
            throws Exception {
        URL url = createUrl("Load/" + package_ + '/' + manifest);
        Request request = new DownloadRequest(url, filePath);
        request.setContentType("application/json");
        // A null checksumInfo posts with no body. Otherwise DataContractSerializer turns it into
        // the JSON body.
        if (checksumInfo != null) {
            request.setBody(StreamUtils.toInputStream(new DataContractSerializer(MetadataChecksumInfo.class)
                    .serialize(checksumInfo)));
        }
        post(request);

    }
}
