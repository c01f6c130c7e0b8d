/*
 * Marker interface for all expression kinds; the serializer dispatches on the concrete class.
 */
package com.obrinex.core.data.query;

public interface QueryExpression {
}
