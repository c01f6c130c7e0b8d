/*
 * Gives access to one revision's downloaded application metadata, which is kept as files under
 * that revision's directory: the manifest, the checksum info and one JSON file per entity.
 * Instances come only from getInstanceForRevision, which keeps a few of them in a static cache
 * keyed by revision number. The manifest and checksum info are parsed lazily on first use and then
 * kept, while entity files are read from disk on each call. The working revision prefers a pending
 * new revision over the current one.
 */
package com.obrinex.app;

import android.util.SparseArray;

import com.obrinex.app.entity.ApplicationSettingsEntity;
import com.obrinex.app.entity.MetadataEntitySchemaManager;
import com.obrinex.app.metadata.InvalidMetadataException;
import com.obrinex.app.metadata.Manifest;
import com.obrinex.app.metadata.MetadataDeserializer;
import com.obrinex.app.metadata.ModelDataImportConfig;
import com.obrinex.core.entity.EntitySchemaManager;
import com.obrinex.core.fs.FSUtils;
import com.obrinex.core.service.DataContractSerializer;
import com.obrinex.core.service.MetadataChecksumInfo;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationMetadata {

	private static final int MAX_CACHE_SIZE = 3;
	private static SparseArray<ApplicationMetadata> cache = new SparseArray<>();
	
	/**
	 * Removes entries at index 0 until the cache is below the limit. SparseArray keeps its keys
	 * sorted, so the entry removed is the lowest revision number, not the oldest one inserted. For
	 * example, with revisions 5, 7 and 9 cached, adding 10 first evicts 5 and then appends 10,
	 * leaving 7, 9 and 10.
	 */
	private static void tryClearInvalidCache() {
		if (cache.size() >= MAX_CACHE_SIZE) {
			cache.removeAt(0);
			tryClearInvalidCache();
		}
	}
	
	private static void addToCache(int revision, ApplicationMetadata instance) {
		tryClearInvalidCache();
		cache.append(revision, instance);
	}
	
	private EntitySchemaManager entitySchemaManager = null;
	
	/**
	 * Separate locks let manifest loading and checksum loading proceed independently. manifestLock
	 * also guards building the import config map, and it is reentrant, so getManifest can be
	 * called inside it.
	 */
	private final Object checksumLock = new Object();
	private final Object manifestLock = new Object();
	
	private final int revision;
	private Manifest manifest = null;
	private MetadataChecksumInfo checksumInfo = null;
	private Map<String, ModelDataImportConfig> modelDataImportConfigCache = null;
	
		
	private ApplicationMetadata(int revision) {
		this.revision = revision;
	}
	
	private Reader readManifest() throws IOException {
		return FSUtils.getReader(SystemPaths.getManifestFilePath(this.revision));
	}
	
	private String getEntityFilePath(String entityName) {
		return SystemPaths.getMetadataDirectoryModelPath(revision, entityName);
	}
	
	/**
	 * Copies the field into a local once so the returned value stays consistent. A read failure
	 * becomes InvalidMetadataException, and the reader is closed whether or not parsing succeeds.
	 */
	public Manifest getManifest() throws InvalidMetadataException {
		Manifest manifest = this.manifest;
		if (manifest == null) {
			synchronized (manifestLock) {
				Reader reader;
				try {
					reader = readManifest();
				} catch (Exception e) {
					throw new InvalidMetadataException("Unable to read manifest", e);
				}
				try {
					this.manifest = manifest = MetadataDeserializer.deserializeManifest(reader);
				} finally {
					IOUtils.closeQuietly(reader);
				}
			}
		}
		return manifest;
	}
	
	/**
	 * Any IOException raised inside the try is reported as a read failure, and any other exception
	 * is reported as a parse failure.
	 */
	public MetadataChecksumInfo getMetadataChecksumInfo() throws InvalidMetadataException {
		MetadataChecksumInfo checksumInfo = this.checksumInfo;
		if (checksumInfo == null) {
			synchronized (checksumLock) {
				String filePath = SystemPaths.getChecksumInfoFilePath(revision);
				try {
					checksumInfo = new DataContractSerializer<>(MetadataChecksumInfo.class).deserialize(FSUtils.readFile(filePath));
					this.checksumInfo = checksumInfo;
				} catch (IOException e) {
					throw new InvalidMetadataException("Unable to read checksum info file", e);
				} catch (Exception e) {
					throw new InvalidMetadataException("Unable to parse checksum info file content", e);
				}
			}
		}
		return checksumInfo;
	}
	
	/**
	 * Builds a name-to-config map from the manifest's sync options on first use and answers from
	 * it afterwards. An unknown name returns null, and when names repeat, the later list entry
	 * wins.
	 */
	public ModelDataImportConfig getModelDataImportConfig(String name) throws InvalidMetadataException {
		Map<String, ModelDataImportConfig> map = this.modelDataImportConfigCache;
		if (map == null) {
			synchronized (manifestLock) {
				List<ModelDataImportConfig> list = this.getManifest().getSyncOptions().getModelDataImportConfig();
				map = new HashMap<>();
				for (ModelDataImportConfig config : list) {
					map.put(config.getName(), config);
				}
				this.modelDataImportConfigCache = map;
			}
		}
		return map.get(name);
	}
	
	public JSONObject readEntity(String entityName) throws InvalidMetadataException {
		try {
			String content = FSUtils.readFile(getEntityFilePath(entityName));
			return new JSONObject(content);
		} catch (IOException e) {
			throw new InvalidMetadataException("Unable to read " + entityName + " metadata", e);
		} catch (JSONException e) {
			throw new InvalidMetadataException("Unable to parse " + entityName + " metadata", e);
		}
	}
	
	public boolean hasEntity(String entityName) {
		return FSUtils.exists(getEntityFilePath(entityName));
	}
	
	/**
	 * Parses every file in the revision's metadata directory whose name is not in filter, keyed by
	 * file name, so filter must not be null. A missing directory yields an empty map, because
	 * File.list returns null in that case.
	 */
	public Map<String, JSONObject> readAllEntities(Set<String> filter) throws IOException, JSONException {
		final String path = SystemPaths.getMetadataDirectoryPath(revision);
		final File dir = new File(path);
		final String[] fileNames = dir.list();
		final Map<String, JSONObject> result = new HashMap<>();
		if (fileNames != null) {
			for (String fileName : fileNames) {
				if (!filter.contains(fileName)) {
					String json = FSUtils.readFile(FSUtils.combinePath(path, fileName));
					result.put(fileName, new JSONObject(json));
				}
			}
		}
		return result;
	}
	
	public EntitySchemaManager getEntitySchemaManager() {
		if (entitySchemaManager == null) {
			entitySchemaManager = new MetadataEntitySchemaManager(this);
		}
		return entitySchemaManager;
	}
	
	public int getRevision() {
		return revision;
	}
	
	public static Integer getWorkingRevision() {
		final Integer newRevision = ApplicationSettingsEntity.getNewRevision();
		if (newRevision != null) {
			return newRevision;
		}
		return ApplicationSettingsEntity.getRevision();
	}
	
	public static ApplicationMetadata getInstanceForCurrentRevision() {
		Integer workingRevision = getWorkingRevision();
		return (workingRevision == null) ? null : getInstanceForRevision(workingRevision);
	}
	
	/**
	 * Synchronized so that concurrent callers asking for the same revision share one instance.
	 * After an instance is evicted, a later lookup creates a fresh one whose lazily loaded state
	 * is empty.
	 */
	public static synchronized ApplicationMetadata getInstanceForRevision(int revision) {
		ApplicationMetadata instance = cache.get(revision);
		if (instance == null) {
			instance = new ApplicationMetadata(revision);
			addToCache(revision, instance);
		}
		return instance;
	}
	
	/**
	 * Checks only that the metadata directory exists, not what it contains.
	 */
	public static boolean exists(int revision) {
		String path = SystemPaths.getMetadataDirectoryPath(revision);
		final File dir = new File(path);
		return dir.exists();
	}
	
	public static synchronized void clearCache() {
		cache.clear();
	}
}
