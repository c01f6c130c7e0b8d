package com.obrinex.core.data;

import com.obrinex.app.SystemSettings;
import com.obrinex.core.ApplicationContext;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Настройки функциональности приложения.
 */
public abstract class Features {

	private static volatile Map<String, Integer> items;

	/**
	 * Возвращает все доступные настройки функциональности приложения.
	 * @return {@link Map коллекцию} всех доступных настроек.
	 */
	private Map<String, Integer> getItems() {
		// Loads the items lazily, once. The second check under the lock keeps loadItems from
		// running twice, and the local holds a single read of the field.
		Map<String, Integer> localCache = items;
		if (localCache == null) {
			synchronized (Features.class) {
				localCache = items;
				if (localCache == null) {
					items = localCache = loadItems();
				}
			}
		}
		return localCache;
	}

	/**
	 * Returns a copy, so changes to it do not reach the cache.
	 */
	public Map<String, Integer> getAll() {
		return new HashMap<>(getItems());
	}

	public abstract void add(Map<String, Integer> features) throws Exception;

	protected abstract Map<String, Integer> loadItems();

	public abstract void removeAll() throws Exception;

	public abstract void remove(Set<String> names) throws Exception;

	/**
	 * Очищает кэш настроек.
	 * <p>
	 * <b>Внимание!</b>
	 * Метод предназначен для внутреннего использования.
	 */
	public static synchronized void clearCache() {
		// Locks the same monitor as the lazy load, so clearing cannot interleave with loading. The
		// next read reloads.
		items = null;
	}

	/**
	 * Возвращает дефолтную реализацию класса {@link Features}.
	 * @return Дефолтную реализацию класса {@link Features}.
	 */
	public static Features getInstance() {
		return ApplicationContext.getPackageDependencies().getFeatures();
	}

	/**
	 * Включена ли функциональность.
	 * @param name  имя функциональности.
	 * @return Включена ли функциональность.
	 */
	public static boolean isEnabled(String name) {
		Integer code = getInstance().getItems().get(name);
		// Only code 1 means enabled. A missing name or any other code gives false.
		return code == null ? false : code == 1;
	}


	/**
	 * Включен ли гибридный режим.
	 * @return Включен ли гибридный режим.
	 */
	public static boolean isHybridMode() throws DataQueryException {
		return isEnabled("UseMobileHybridMode") && SystemSettings.isOnlineMode();
	}
}
