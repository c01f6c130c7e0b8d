/*
 * Holds the metadata checksum data sent to the metadata service: a manifest, a total checksum, and
 * maps of models and source codes to string values. Every field is marked as a data member for
 * serialization. MobileMetadataService serializes an instance as the body of a Load request.
 * Setters store the given references, so the maps are shared with the caller.
 */
package com.obrinex.core.service;

import java.util.Map;

@DataContract
public class MetadataChecksumInfo {

    @DataMember
    private String Manifest;
    @DataMember
    private String TotalChecksum;
    @DataMember
    private Map<String, String> Models;
    @DataMember
    private Map<String, String> SourceCodes;

    public String getTotalChecksum() {
        return TotalChecksum;
    }

    public void setTotalChecksum(String totalChecksum) {
        this.TotalChecksum = totalChecksum;
    }

    public String getManifest() {
        return Manifest;
    }

    public void setManifest(String manifest) {
        Manifest = manifest;
    }

    public Map<String, String> getModels() {
        return Models;
    }

    public void setModels(Map<String, String> models) {
        Models = models;
    }

    public Map<String, String> getSourceCodes() {
        return SourceCodes;
    }

    public void setSourceCodes(Map<String, String> sourceCodes) {
        SourceCodes = sourceCodes;
    }
}
