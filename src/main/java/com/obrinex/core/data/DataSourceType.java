package com.obrinex.core.data;

/**
 * Тип хранилища.
 */
public enum DataSourceType {

	/**
	 * Удалённое хранилище.
	 */
	REMOTE,

	/**
	 * Локальное хранилище.
	 */
	LOCAL;
}
