/*
 * Builds every file-system path used for logs, downloads and downloaded app structure, starting
 * from the configured root directory. Each revision's data sits under AppStructure in a rev_<n>
 * directory holding the manifest, checksum info, revision info, package manifests, a metadata
 * directory with one file per entity, and a source directory. Each path is recomputed from the
 * current root on every call, so a changed root takes effect immediately.
 */
package com.obrinex.app;

import com.obrinex.core.ApplicationContext;
import com.obrinex.core.fs.FSUtils;

public class SystemPaths {
	
	private static final String REVISION_DIRECTORY_NAME_PREFIX = "rev_";
	private static final String DIR_NAME_DOWNLOADS = "Downloads";
	private static final String DIR_NAME_APPLICATION_STRUCTURE = "AppStructure";
	private static final String FILE_NAME_REVISION_INFO = "revision_info.json";
	private static final String FILE_NAME_CHECKSUM_INFO = "checksuminfo";
	private static final String DIR_NAME_METADATA = "metadata";
	private static final String DIR_NAME_SOURCE_CODE = "src";
	private static final String FILE_NAME_APP_MANIFEST = "_manifest.json";
	private static final String DIR_NAME_LOG = "Logs";
	private static final String FILE_NAME_PACKAGE_MANIFESTS = "package_manifests.json";
	
	private SystemPaths() {
		// Throwing here means that even reflective construction fails, so the class is only used
		// through its static methods.
		throw new IllegalStateException("This utility class can't be instantiated");
	}
	
	private static String getRootPath() {
		return ApplicationContext.getApplicationConfiguration().getRootDirectoryPath();
	}
	
	public static String getLogDirectoryPath() {
		return FSUtils.combinePath(getRootPath(), DIR_NAME_LOG);
	}
	
	public static String getDownloadDirectoryPath() {
		return FSUtils.combinePath(getRootPath(), DIR_NAME_DOWNLOADS);
	}
	
	public static String getAppStructurePath() {
		return FSUtils.combinePath(getRootPath(), DIR_NAME_APPLICATION_STRUCTURE);
	}
	
	/**
	 * Revision 12 maps to a directory named rev_12 under the AppStructure path. Negative numbers
	 * are not rejected, so -1 gives rev_-1.
	 */
	public static String getRevisionPath(int revision) {
		return FSUtils.combinePath(getAppStructurePath(), REVISION_DIRECTORY_NAME_PREFIX + revision);
	}
	
	public static String getRevisionInfoFilePath(int revision) {
		return FSUtils.combinePath(getRevisionPath(revision), FILE_NAME_REVISION_INFO);
	}
	
	public static String getChecksumInfoFilePath(int revision) {
		return FSUtils.combinePath(getRevisionPath(revision), FILE_NAME_CHECKSUM_INFO);
	}
	
	public static String getMetadataDirectoryPath(int revision) {
		return FSUtils.combinePath(getRevisionPath(revision), DIR_NAME_METADATA);
	}
	
	public static String getSourceCodeDirectoryPath(int revision) {
		return FSUtils.combinePath(getRevisionPath(revision), DIR_NAME_SOURCE_CODE);
	}
	
	/**
	 * The entity name is used as the file name as-is with no extension added, which matches
	 * readAllEntities keying entities by file name.
	 */
	public static String getMetadataDirectoryModelPath(int revision, String entityName) {
		return FSUtils.combinePath(getMetadataDirectoryPath(revision), entityName);
	}
	
	public static String getManifestFilePath(int revision) {
		return FSUtils.combinePath(getRevisionPath(revision), FILE_NAME_APP_MANIFEST);
	}
	
	public static String getPackageManifestsFilePath(int revision) {
		return FSUtils.combinePath(getRevisionPath(revision), FILE_NAME_PACKAGE_MANIFESTS);
	}
}
