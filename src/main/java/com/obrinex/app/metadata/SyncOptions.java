/*
 * Holds sync settings: page size and count values, skip-token and batch-export flags, and three
 * import lists that start null. The class declares no setters, so the defaults stand unless the
 * fields are set by other means.
 */
package com.obrinex.app.metadata;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class SyncOptions {

	/**
	 * These initial values are the defaults, and each getter returns the stored value as it is.
	 */
	private int ImportPageSize = 1000;

	private int PagesInImportTransaction = 5;
	private int AsyncImportEntitiesCount = 5;
	
    private boolean UseSkipToken = true;
    private boolean UseBatchExport = true;
    
    /**
     * Kept null until assigned; the list getters turn null into an empty list.
     */
    private ArrayList<ModelDataImportConfig> ModelDataImportConfig = null;
    private ArrayList<String> SysLookupsImportConfig = null;
    private ArrayList<String> SysSettingsImportConfig = null;

	public int getImportPageSize() {
		return ImportPageSize;
	}
	
	public int getPagesInImportTransaction() {
		return PagesInImportTransaction;
	}
	
	public boolean isUseSkipToken() {
		return UseSkipToken;
	}
	
	public boolean isUseBatchExport() {
		return UseBatchExport;
	}

	/**
	 * Each list getter returns a copy, so changes by callers never reach the stored list. A list
	 * the manifest omits gives an empty list.
	 */
	public List<ModelDataImportConfig> getModelDataImportConfig() {
		return ModelDataImportConfig != null ? new ArrayList<>(ModelDataImportConfig) : new ArrayList<>();
	}

	public int getAsyncImportEntitiesCount() {
		return AsyncImportEntitiesCount;
	}

	public List<String> getSysLookupsImportConfig() {
		return SysLookupsImportConfig != null ? new ArrayList<>(SysLookupsImportConfig) : new ArrayList<>();
	}

	public List<String> getSysSettingsImportConfig() {
		return SysSettingsImportConfig != null ? new ArrayList<>(SysSettingsImportConfig) : new ArrayList<>();
	}
}
