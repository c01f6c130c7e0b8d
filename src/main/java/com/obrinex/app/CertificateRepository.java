/*
 * Lists the certificate files with .p12 or .pfx extensions found in a configured directory.
 */
package com.obrinex.app;

import java.io.File;
import java.io.FilenameFilter;

public class CertificateRepository {
	
    private String certificateDirPath;

    public CertificateRepository(String certificatePath) {
        certificateDirPath = certificatePath;
    }

    public String[] getFileList() {

        String path = certificateDirPath;
        if (certificateDirPath.contains("file://")) {
            path = certificateDirPath.substring(7);
        }

        File directory = new File(path);

        return directory.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".p12") || name.endsWith(".pfx");
            }
        });

    }
}
