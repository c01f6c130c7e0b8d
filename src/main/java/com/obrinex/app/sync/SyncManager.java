/*
 * Declares static start and stop entry points keyed by an identifier, alongside a static map from
 * identifiers to SyncManagerItem entries.
 */
package com.obrinex.app.sync;

import java.util.HashMap;
import java.util.Map;

public class SyncManager {
	
	private static Map<String, SyncManagerItem> items = new HashMap<String, SyncManagerItem>();
	
	public static void start(String identifier, SyncManagerItem syncItem) {
	}
	
	public static void stop(String identifier) {
	}
	
	
}
