/*
 * Marker interface shared by single filters and filter groups, which lets groups nest inside
 * groups.
 */
package com.obrinex.core.data.query;

public interface QueryFilter {
}
