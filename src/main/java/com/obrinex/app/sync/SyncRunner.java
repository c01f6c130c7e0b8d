package com.obrinex.app.sync;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

public class SyncRunner {
	
	private static Map<String, SyncAdapter> items = new HashMap<String, SyncAdapter>();
	
	/**
	 * Runs the specified sync in the calling thread
	 * @param key		identifier or null for generating uuid
	 * @param adapter	{@link SyncAdapter}
	 * @throws SynchronizationException if adapter failed to sync
	 */
	public static void run(String key, SyncAdapter adapter) throws SynchronizationException {
		synchronized (SyncRunner.class) {
			// A null or empty key gets a random UUID, so such runs never collide.
			if (key == null || StringUtils.isEmpty(key)) {
				key = UUID.randomUUID().toString();
			}
			// Keys only need to be unique among runs in progress. A key is freed when its run
			// ends, whether it succeeds or fails, unless a stop freed it and a new run holds it.
			if (items.containsKey(key)) {
				throw new IllegalStateException("Synchronization with key \"" + key + "\" has already been ran");
			}
			items.put(key, adapter);			
		}
		
		// This runs outside the class lock, so stop() can reach the adapter while it synchronizes.
		try {
			adapter.synchronize();	
		}
		catch (Throwable ex) {
			synchronized (SyncRunner.class) {
				if (items.get(key) == adapter) {
					items.remove(key);
				}
			}
			throw ex;
		}
		
		synchronized (SyncRunner.class) {
			if (items.get(key) == adapter) {
				items.remove(key);
			}
		}
	}
	
	/**
	 * Stops the specified sync
	 * @param key 	identifier
	 */
	public static synchronized void stop(String key) {
		SyncAdapter item = items.get(key);
		if (item != null) {
			item.stop();
			items.remove(key);
		}
	}
}
