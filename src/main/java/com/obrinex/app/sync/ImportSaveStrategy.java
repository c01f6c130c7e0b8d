package com.obrinex.app.sync;

/**
 * Defines import save strategies
 *
 */
public enum ImportSaveStrategy {

	/**
	 * Default save strategy
	 */
	DEFAULT,

	/**
	 * Insert or ignore lookup strategy
	 */
	INSERT_OR_IGNORE_LOOKUPS,

	/**
	 * Insert or update lookup strategy
	 */
	INSERT_OR_UPDATE_LOOKUPS
}
