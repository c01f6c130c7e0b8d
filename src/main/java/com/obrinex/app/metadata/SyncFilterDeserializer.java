/*
 * Turns JSON filter descriptions into query filter objects. deserialize is the entry point: it
 * fills in a missing modelName from the caller, then sends group descriptions to
 * convertGroupFilter, which recurses into each subfilter, and other descriptions to
 * convertSingleFilter. A single filter becomes an EXISTS, IN, IS NULL or compare filter.
 * Right-hand values are typed by the filter column's data type, found by walking the lookup path
 * through the schema manager. Macro values become either server-side macro functions or concrete
 * values computed at call time.
 */
package com.obrinex.app.metadata;

import com.obrinex.app.SystemSettings;
import com.obrinex.app.entity.ApplicationSettingsEntity;
import com.obrinex.core.UserInfo;
import com.obrinex.core.data.ColumnUtils;
import com.obrinex.core.data.DataValueType;
import com.obrinex.core.data.query.BaseQueryFilter;
import com.obrinex.core.data.query.QueryColumnExpression;
import com.obrinex.core.data.query.QueryCompareFilter;
import com.obrinex.core.data.query.QueryComparisonType;
import com.obrinex.core.data.query.QueryDatePartType;
import com.obrinex.core.data.query.QueryExistsFilter;
import com.obrinex.core.data.query.QueryExpression;
import com.obrinex.core.data.query.QueryFilter;
import com.obrinex.core.data.query.QueryFilterGroup;
import com.obrinex.core.data.query.QueryFunctionExpression;
import com.obrinex.core.data.query.QueryFunctionType;
import com.obrinex.core.data.query.QueryInFilter;
import com.obrinex.core.data.query.QueryIsNullFilter;
import com.obrinex.core.data.query.QueryLogicalOperatorType;
import com.obrinex.core.data.query.QueryMacrosType;
import com.obrinex.core.data.query.QueryParameter;
import com.obrinex.core.data.query.QueryParameterExpression;
import com.obrinex.core.entity.EntitySchema;
import com.obrinex.core.entity.EntitySchemaManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only deserialize is public, and every other method is a step it reaches; the only instance state
 * is the schema manager.
 */
final class SyncFilterDeserializer {

	/**
	 * Resolves schemas by name, both to find the primary column for exists filters and to walk
	 * lookup chains when typing parameter values.
	 */
	private EntitySchemaManager entitySchemaManager;

	SyncFilterDeserializer(EntitySchemaManager entitySchemaManager) {
		this.entitySchemaManager = entitySchemaManager;
	}

	/**
	 * Builds an AND or OR group from the recursively deserialized subfilters. When isNot is set,
	 * it builds a NOT EXISTS filter instead, and accepts a negated group only when it wraps
	 * exactly one Any subfilter; any other negated shape throws.
	 */
	private QueryFilter convertGroupFilter(JSONObject filterOptions) throws JSONException {
		boolean isNot = filterOptions.optBoolean("isNot");
		JSONArray subFilters = filterOptions.optJSONArray("subfilters");
		if (isNot) {
			// Example:
			// {modelName: "Call", isNot: true, logicalOperation: "Terrasoft.m_GroupLogicalOperations.And",
			// subfilters: [{modelName: "Call", operation: "Terrasoft.FilterOperations.Any",
			// assocProperty: "AccountId", property: "Contact.OwnerId",
			// masterColumnName: "Id"}]}
			if (subFilters == null || subFilters.length() != 1) {
				throw new UnsupportedOperationException("isNot not supported for group filters");
			}
			JSONObject subFilter = subFilters.optJSONObject(0);
			if (!"Terrasoft.FilterOperations.Any".equals(subFilter.optString("operation"))) {
				throw new UnsupportedOperationException("isNot not supported for group filters");
			}
			return createNotExistsFilter(subFilter);
		}
		String rootSchemaName = filterOptions.optString("modelName");
		// LinkedHashMap keeps subfilters in their JSON order, and each key carries the source
		// index, so a null subfilter leaves a gap: index 1 yielding null gives item0 and item2.
		Map<String, QueryFilter> queryFilters = new LinkedHashMap<>();
		for (int i = 0; i < subFilters.length(); i++) {
			// Subfilters that omit modelName inherit the group's model through deserialize.
			QueryFilter subFilter = deserialize(subFilters.optJSONObject(i), rootSchemaName);
			if (subFilter != null) {
				queryFilters.put("item" + i, subFilter);
			}
		}
		// Any logicalOperation other than the Or value, including a missing one, gives AND.
		QueryLogicalOperatorType logicalOperatorType =
				("Terrasoft.FilterLogicalOperations.Or".equals(filterOptions.optString("logicalOperation"))) ?
						QueryLogicalOperatorType.OR : QueryLogicalOperatorType.AND;
		QueryFilterGroup queryFilterGroup = new QueryFilterGroup();
		queryFilterGroup.setLogicalOperation(logicalOperatorType);
		queryFilterGroup.setRootSchemaName(rootSchemaName);
		queryFilterGroup.setItems(queryFilters);
		return queryFilterGroup;
	}

	/**
	 * Picks the filter shape. Any becomes EXISTS, and In or NotIn become an IN filter with one
	 * typed parameter per array element. Everything else goes through createSimpleFilter, with the
	 * property column as the left side unless a left side was already set.
	 */
	private QueryFilter convertSingleFilter(JSONObject filterOptions) throws JSONException {
		if ("Terrasoft.FilterOperations.Any".equals(filterOptions.optString("operation"))) {
			// Example: {modelName: "Call", operation: "Terrasoft.FilterOperations.Any", assocProperty: "AccountId",
			// property: "Contact.OwnerId", masterColumnName: "Id"}
			return createExistsFilter(filterOptions);
		}
		QueryColumnExpression leftExpression = new QueryColumnExpression(filterOptions.optString("property"));
		String funcType = filterOptions.optString("funcType");
		// funcArgs wins over value whenever the funcArgs key is present.
		Object val = filterOptions.opt("funcArgs");
		if (val == null) {
			val = filterOptions.opt("value");
		}
		// In with isNot, or NotIn alone, maps to NOT_EQUAL through getComparisonType; NotIn with
		// isNot maps back to EQUAL.
		if ("Terrasoft.FilterFunctions.In".equals(funcType) || "Terrasoft.FilterFunctions.NotIn".equals(funcType)) {
			// Example: {modelName: "Call", property: "Result", funcType: "Terrasoft.FilterFunctions.In",
			// funcArgs: [15, 16, 2]}
			List<QueryParameterExpression> rightExpression = getRightExpressions(filterOptions, (JSONArray) val);
			// An empty argument array produces no filter at all; the group and exists builders
			// drop such a null result.
			if (rightExpression.size() > 0) {
				QueryInFilter queryInFilter = new QueryInFilter();
				queryInFilter.setRightExpressions(rightExpression);
				queryInFilter.setComparisonType(getComparisonType(filterOptions));
				queryInFilter.setLeftExpression(leftExpression);
				return queryInFilter;
			}
			return null;
		} else {
			BaseQueryFilter queryFilter = createSimpleFilter(filterOptions, val);
			// Date-part filters already carry a function on the left, so the plain column is set
			// only when no left side was assigned, as with IS NULL filters.
			if (queryFilter != null && queryFilter.getLeftExpression() == null) {
				queryFilter.setLeftExpression(leftExpression);
			}
			return queryFilter;
		}
	}

	/**
	 * Maps funcType plus isNot to one comparison, falling back to compareType. In seeds Equal and
	 * falls into the NotIn case, so both share the negation logic; NotIn alone leaves compareType
	 * null and picks NotEqual. The text functions ignore compareType entirely.
	 */
	private QueryComparisonType getComparisonType(JSONObject filterOptions) {
		String funcType = filterOptions.optString("funcType");
		boolean isNot = filterOptions.optBoolean("isNot");
		String compareType = null;
		switch (funcType) {
			case "Terrasoft.FilterFunctions.In":
				compareType = "Terrasoft.ComparisonTypes.Equal";
				// fall through
			case "Terrasoft.FilterFunctions.NotIn":
				if (compareType == null) {
					compareType = "Terrasoft.ComparisonTypes.NotEqual";
				}
				return getQueryComparisonType(compareType, isNot);
			case "Terrasoft.FilterFunctions.EndsWith":
				return (isNot) ? QueryComparisonType.NOT_END_WITH : QueryComparisonType.END_WITH;
			case "Terrasoft.FilterFunctions.StartsWith":
				return (isNot) ? QueryComparisonType.NOT_START_WITH : QueryComparisonType.START_WITH;
			case "Terrasoft.FilterFunctions.Like":
			case "Terrasoft.FilterFunctions.SubStringOf":
				return (isNot) ? QueryComparisonType.NOT_CONTAIN : QueryComparisonType.CONTAIN;
			default:
				compareType = filterOptions.optString("compareType");
				return getQueryComparisonType(compareType, isNot);
		}
	}

	/**
	 * Applies isNot by returning the complement, so Greater with isNot becomes LESS_OR_EQUAL. A
	 * missing compareType arrives as an empty string from optString and means Equal; any unknown
	 * string throws.
	 */
	private QueryComparisonType getQueryComparisonType(String compareType, boolean isNot) {
		switch (compareType) {
			case "Terrasoft.ComparisonTypes.Greater":
				return (isNot) ? QueryComparisonType.LESS_OR_EQUAL : QueryComparisonType.GREATER;
			case "Terrasoft.ComparisonTypes.Less":
				return (isNot) ? QueryComparisonType.GREATER_OR_EQUAL : QueryComparisonType.LESS;
			case "Terrasoft.ComparisonTypes.Equal":
			case "":
				return (isNot) ? QueryComparisonType.NOT_EQUAL : QueryComparisonType.EQUAL;
			case "Terrasoft.ComparisonTypes.NotEqual":
				return (isNot) ? QueryComparisonType.EQUAL : QueryComparisonType.NOT_EQUAL;
			case "Terrasoft.ComparisonTypes.GreaterOrEqual":
				return (isNot) ? QueryComparisonType.LESS : QueryComparisonType.GREATER_OR_EQUAL;
			case "Terrasoft.ComparisonTypes.LessOrEqual":
				return (isNot) ? QueryComparisonType.GREATER : QueryComparisonType.LESS_OR_EQUAL;
			default:
				throw new IllegalArgumentException(String.format("Wrong compare type %s", compareType));
		}
	}

	/**
	 * Every IN value gets the filter column's data type, which is resolved once before the loop.
	 */
	private List<QueryParameterExpression> getRightExpressions(JSONObject filterOptions, JSONArray inValues) {
		List<QueryParameterExpression> result = new ArrayList<>();
		DataValueType dataValueType = getDataValueTypeForFilterColumn(filterOptions);
		for (int i = 0; i < inValues.length(); i++) {
			result.add(getParameterExpression(inValues.opt(i), dataValueType));
		}
		return result;
	}

	/**
	 * Resolves the data type of the filter property. For a lookup path split into segments A, B
	 * and C, it starts at modelName's schema and follows A, then B, through each column's
	 * reference schema. It then reads the type of C from the last schema reached. A plain column
	 * is read directly from modelName's schema.
	 */
	private DataValueType getDataValueTypeForFilterColumn(JSONObject filterOptions) {
		String schemaName = filterOptions.optString("modelName");
		String filterColumnName = filterOptions.optString("property");
		EntitySchema filterSchema = entitySchemaManager.get(schemaName);
		if (ColumnUtils.isLookupSubColumn(filterColumnName)) {
			List<String> splittedLookupChain = ColumnUtils.splitLookupPathColumns(filterColumnName);
			// Index of the final segment: every earlier segment is a lookup hop, and the last one
			// is the column whose type is wanted.
			int notLastFilterColumnIndex = splittedLookupChain.size() - 1;
			for (int i = 0; i < notLastFilterColumnIndex; i++) {
				String chainColumnName = splittedLookupChain.get(i);
				String referenceSchemaName = filterSchema.getColumn(chainColumnName).getReferenceSchemaName();
				filterSchema = entitySchemaManager.get(referenceSchemaName);
			}
			String lastFilterColumnName = splittedLookupChain.get(notLastFilterColumnIndex);
			return DataValueType.getByEntitySchemaColumn(filterSchema, lastFilterColumnName);
		}
		return DataValueType.getByEntitySchemaColumn(filterSchema, filterColumnName);
	}

	/**
	 * Normalizes the value first. A null value becomes an IS NOT NULL filter under NOT_EQUAL, or
	 * an unchanged IS NULL filter under EQUAL, and any other comparison on null throws. Otherwise
	 * it builds a compare filter whose right side is a date-part integer, a macro expression or a
	 * typed parameter.
	 */
	private BaseQueryFilter createSimpleFilter(JSONObject filterOptions, Object value) {
		String funcType = filterOptions.optString("funcType");
		QueryComparisonType comparisonType = getComparisonType(filterOptions);
		value = getValue(value, funcType);
		if (value == null) {
			QueryIsNullFilter queryIsNullFilter = new QueryIsNullFilter();
			// Under EQUAL the new null filter is returned with its own defaults; only NOT_EQUAL
			// flips it to not-null.
			if (comparisonType == QueryComparisonType.NOT_EQUAL) {
				queryIsNullFilter.setNull(false);
				queryIsNullFilter.setComparisonType(QueryComparisonType.IS_NOT_NULL);
			} else if (comparisonType == QueryComparisonType.EQUAL) {
				// не меняем в queryIsNullFilter ничего
			} else {
				throw new UnsupportedOperationException(
						"For null value only 'equal' or 'not equal' comparison accepted");
			}
			return queryIsNullFilter;
		} else {
			QueryCompareFilter queryCompareFilter = new QueryCompareFilter();
			queryCompareFilter.setComparisonType(comparisonType);
			// Year, Month and Day compare a date part of the column with an integer. So the value
			// is typed INTEGER whatever the column type, and the date-time parameter is trimmed to
			// a date.
			if ("Terrasoft.FilterFunctions.Year".equals(funcType)
					|| "Terrasoft.FilterFunctions.Month".equals(funcType)
					|| "Terrasoft.FilterFunctions.Day".equals(funcType)) {
				queryCompareFilter.setLeftExpression(getLeftExpressionForDatePartFunctions(filterOptions));
				queryCompareFilter.setRightExpression(getParameterExpression(value, DataValueType.INTEGER));
				queryCompareFilter.setTrimDateTimeParameterToDate(true);
			} else {
				// A CurrentDate macro compares against a day rather than an instant, so trimming
				// is switched on before the right side is built.
				if (filterOptions.optBoolean("valueIsMacros") && value.toString().equals(
						"Terrasoft.ValueMacros.CurrentDate")) {
					queryCompareFilter.setTrimDateTimeParameterToDate(true);
				}
				queryCompareFilter.setRightExpression(getRightExpressionByFilter(filterOptions, value));
			}
			return queryCompareFilter;
		}
	}

	/**
	 * Without valueIsMacros, the value is a literal typed by the column. With it, the value names
	 * a macro. User, time, UUID and day-end macros are evaluated here into a typed parameter, and
	 * current user and contact become macro functions. Current date and date-time may become
	 * either, and a system setting is read by the name given in macrosParams.
	 */
	private QueryExpression getRightExpressionByFilter(JSONObject filterOptions, Object value) {
		if (filterOptions.optBoolean("valueIsMacros")) {
			switch (value.toString()) {
				case "Terrasoft.ValueMacros.CurrentUserContactId":
				case "Terrasoft.ValueMacros.CurrentUserAccount":
				case "Terrasoft.ValueMacros.CurrentUserContactName":
				case "Terrasoft.ValueMacros.CurrentTime":
				case "Terrasoft.ValueMacros.GenerateUId":
				case "Terrasoft.ValueMacros.CurrentUserId":
				case "Terrasoft.ValueMacros.CurrentDateEnd":
					JSONObject macrosParams = filterOptions.optJSONObject("macrosParams");
					return getParameterExpressionByFilter(filterOptions,
							evaluateMacrosValue(value.toString(), macrosParams));
				case "Terrasoft.ValueMacros.CurrentUserContact":
					return getMacrosExpression(QueryMacrosType.CURRENT_USER_CONTACT);
				case "Terrasoft.ValueMacros.CurrentUser":
					return getMacrosExpression(QueryMacrosType.CURRENT_USER);
				case "Terrasoft.ValueMacros.CurrentDate":
				case "Terrasoft.ValueMacros.CurrentDateTime":
					return getCurrentDateTimeExpressionByFilter(filterOptions, value);
				case "Terrasoft.ValueMacros.SysSetting":
					String settingsValue;
					// Any failure reading the setting, whatever its cause, is reported as a
					// missing setting.
					try {
						settingsValue = SystemSettings.getValue(filterOptions.optString("macrosParams"));
					} catch (Exception ex) {
						throw new NoSuchElementException("System setting with name: " +
								filterOptions.optString("macrosParams") + " not found ");
					}
					return getParameterExpressionByFilter(filterOptions, settingsValue);
				default:
					throw new IllegalArgumentException(String.format("Wrong macros %s", value));
			}
		}
		return getParameterExpressionByFilter(filterOptions, value);
	}

	/**
	 * With no macrosParams the result is the TODAY macro, for date-time as well. An hour or day
	 * offset becomes a PREVIOUS_N or NEXT_N macro carrying the absolute offset: value -3 with
	 * datePart d gives PREVIOUS_N_DAYS with argument 3. Other date parts are evaluated locally
	 * into a concrete time.
	 */
	private QueryExpression getCurrentDateTimeExpressionByFilter(JSONObject filterOptions, Object macrosName) {
		JSONObject macrosParams = filterOptions.optJSONObject("macrosParams");
		if (macrosParams != null) {
			QueryMacrosType macrosType = getMacrosType(macrosParams);
			if (macrosType != null) {
				return getMacrosExpression(macrosType,
						getParameterExpression(Math.abs(macrosParams.optInt("value")), DataValueType.INTEGER));
			}
			return getParameterExpressionByFilter(filterOptions,
					evaluateMacrosValue(macrosName.toString(), macrosParams));
		}
		return getMacrosExpression(QueryMacrosType.TODAY);
	}

	/**
	 * Shifts the calendar in place by the value in macrosParams, in the unit named by datePart.
	 * Minutes accept only lowercase m, because uppercase M means months. An unknown or missing
	 * datePart leaves the calendar unchanged, and so does a missing value, which optInt reads as
	 * 0.
	 */
	private Calendar dateAdd(Calendar calendar, JSONObject macrosParams) {
		if (macrosParams == null) {
			return calendar;
		}
		int value = macrosParams.optInt("value");
		String datePart = macrosParams.optString("datePart");
		switch (datePart) {
			case "m":
				calendar.add(Calendar.MINUTE, value);
				break;
			case "S":
			case "s":
				calendar.add(Calendar.SECOND, value);
				break;
			case "h":
			case "H":
				calendar.add(Calendar.HOUR, value);
				break;
			case "D":
			case "d":
				calendar.add(Calendar.DATE, value);
				break;
			case "M":
				calendar.add(Calendar.MONTH, value);
				break;
			case "y":
			case "Y":
				calendar.add(Calendar.YEAR, value);
				break;
		}
		return calendar;
	}

	/**
	 * Computes a macro's concrete value at call time from the current user info, the stored
	 * contact name, the device clock or a fresh random UUID string. Date macros return a Date
	 * after the macrosParams offset is applied.
	 */
	private Object evaluateMacrosValue(String value, JSONObject macrosParams) {
		switch (value) {
			case "Terrasoft.ValueMacros.CurrentUserContactId":
				return UserInfo.getInstance().getContactId();
			case "Terrasoft.ValueMacros.CurrentUserId":
				return UserInfo.getInstance().getUserId();
			case "Terrasoft.ValueMacros.CurrentUserAccount":
				return UserInfo.getInstance().getAccountId();
			case "Terrasoft.ValueMacros.CurrentUserContactName":
				return ApplicationSettingsEntity.getContactName();
			case "Terrasoft.ValueMacros.CurrentDate": {
				// Start of today in the default time zone before the shift; value 1 with datePart
				// d gives midnight tomorrow.
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				return dateAdd(calendar, macrosParams).getTime();
			}
			case "Terrasoft.ValueMacros.CurrentDateTime":
			case "Terrasoft.ValueMacros.CurrentTime":
				return dateAdd(Calendar.getInstance(), macrosParams).getTime();
			case "Terrasoft.ValueMacros.CurrentDateEnd":
				// Last millisecond of today, so a less-or-equal comparison takes in the whole day.
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.HOUR_OF_DAY, 23);
				calendar.set(Calendar.MINUTE, 59);
				calendar.set(Calendar.SECOND, 59);
				calendar.set(Calendar.MILLISECOND, 999);
				return dateAdd(calendar, macrosParams).getTime();
			case "Terrasoft.ValueMacros.GenerateUId":
				return UUID.randomUUID().toString();
			default:
				throw new UnsupportedOperationException(String.format("Macros %s is not supported", value));
		}
	}

	/**
	 * Only hour and day offsets have macro types; other date parts return null so the caller
	 * evaluates the value locally. A value of 0 counts as NEXT.
	 */
	private QueryMacrosType getMacrosType(JSONObject macrosParams) {
		String datePartType = macrosParams.optString("datePart");
		switch (datePartType) {
			case "h":
			case "H":
				return (macrosParams.optInt("value") < 0) ?
						QueryMacrosType.PREVIOUS_N_HOURS :
						QueryMacrosType.NEXT_N_HOURS;
			case "d":
			case "D":
				return (macrosParams.optInt("value") < 0) ?
						QueryMacrosType.PREVIOUS_N_DAYS :
						QueryMacrosType.NEXT_N_DAYS;
		}
		return null;
	}

	private QueryFunctionExpression getMacrosExpression(QueryMacrosType macrosType) {
		QueryFunctionExpression macrosExpression = new QueryFunctionExpression();
		macrosExpression.setFunctionType(QueryFunctionType.MACROS);
		macrosExpression.setMacrosType(macrosType);
		return macrosExpression;
	}

	/**
	 * A null argument leaves the macro without an argument.
	 */
	private QueryExpression getMacrosExpression(QueryMacrosType macrosType, QueryParameterExpression value) {
		QueryFunctionExpression macrosExpression = getMacrosExpression(macrosType);
		if (value != null) {
			macrosExpression.setFunctionArgument(value);
		}
		return macrosExpression;
	}

	/**
	 * Resolves the column type again on each call, walking the lookup chain each time.
	 */
	private QueryExpression getParameterExpressionByFilter(JSONObject filterOptions, Object value) {
		DataValueType dataValueType = getDataValueTypeForFilterColumn(filterOptions);
		return getParameterExpression(value, dataValueType);
	}

	/**
	 * Any funcType other than Year or Month yields DAY; callers reach this only for Year, Month or
	 * Day.
	 */
	private QueryFunctionExpression getLeftExpressionForDatePartFunctions(JSONObject filterOptions) {
		QueryFunctionExpression queryFunctionExpression = new QueryFunctionExpression();
		String funcType = filterOptions.optString("funcType");
		switch (funcType) {
			case "Terrasoft.FilterFunctions.Year":
				queryFunctionExpression.setDatePartType(QueryDatePartType.YEAR);
				break;
			case "Terrasoft.FilterFunctions.Month":
				queryFunctionExpression.setDatePartType(QueryDatePartType.MONTH);
				break;
			default:
				queryFunctionExpression.setDatePartType(QueryDatePartType.DAY);
				break;
		}
		queryFunctionExpression.setFunctionType(QueryFunctionType.DATE_PART);
		queryFunctionExpression.setFunctionArgument(new QueryColumnExpression(filterOptions.optString("property")));
		return queryFunctionExpression;
	}

	/**
	 * Reduces the raw value to one scalar. Only the first element of an array is used, and an
	 * empty array gives null through opt. JSON null becomes Java null, which leads to an IS NULL
	 * filter. ToUpper uppercases strings only, in the default locale.
	 */
	private Object getValue(Object valArr, String funcType) {
		Object val;
		if (valArr instanceof JSONArray) {
			JSONArray valueArray = (JSONArray) valArr;
			val = valueArray.opt(0);
		} else {
			val = (valArr == JSONObject.NULL) ? null : valArr;
		}
		return ("Terrasoft.FilterFunctions.ToUpper".equals(funcType) && val instanceof String) ?
				val.toString().toUpperCase() : val;
	}

	/**
	 * Builds an EXISTS filter over the detail schema modelName, linked through assocProperty to
	 * the master column. When property is also given, the options are copied, the link keys
	 * removed and the operation forced to a general one. The copy is then deserialized as the
	 * condition inside the exists subquery.
	 */
	private QueryExistsFilter createExistsFilter(JSONObject filterOptions) throws JSONException {
		QueryExistsFilter queryExistsFilter = new QueryExistsFilter();
		String schemaName = filterOptions.optString("modelName");
		String assocProperty = filterOptions.optString("assocProperty");
		String referenceColumnName = filterOptions.optString("masterColumnName");
		String referenceColumnPath =
				ColumnUtils.getTableReferenceColumnPath(schemaName, assocProperty, referenceColumnName);
		EntitySchema entitySchema = entitySchemaManager.get(schemaName);
		String joinedLookupPath = ColumnUtils.joinLookupPathColumns(referenceColumnPath,
				entitySchema.getPrimaryColumnName());
		queryExistsFilter.setLeftExpression(new QueryColumnExpression(joinedLookupPath));
		Map<String, QueryFilter> existsQueryFilters = new LinkedHashMap<>();
		if (!StringUtils.isEmpty(filterOptions.optString("property"))) {
			// The copy goes through the string form, so the edits below leave the caller's object
			// untouched. Without the forced operation, deserialize would see Any again and recurse
			// without end.
			JSONObject copy = new JSONObject(filterOptions.toString());
			copy.remove("assocProperty");
			copy.remove("masterColumnName");
			copy.put("operation", "Terrasoft.FilterOperations.General");
			// A null result, such as an In with no values, leaves the exists filter without
			// subfilters.
			QueryFilter queryFilter = deserialize(copy, schemaName);
			if (queryFilter != null) {
				existsQueryFilters.put("detailedFilter", queryFilter);
				QueryFilterGroup filterGroup = new QueryFilterGroup();
				filterGroup.setItems(existsQueryFilters);
				filterGroup.setRootSchemaName(schemaName);
				queryExistsFilter.setSubFilters(filterGroup);
			}
		}
		return queryExistsFilter;
	}

	/**
	 * Used only for a negated group that wraps a single Any subfilter.
	 */
	private QueryExistsFilter createNotExistsFilter(JSONObject filterOptions) throws JSONException {
		QueryExistsFilter filter = createExistsFilter(filterOptions);
		filter.setComparisonType(QueryComparisonType.NOT_EXISTS);
		return filter;
	}

	/**
	 * For BOOLEAN columns a string counts as true unless it equals false in any case, so "no" or
	 * "0" become true; other values pass through unchanged.
	 */
	private QueryParameterExpression getParameterExpression(Object value, DataValueType dataValueType) {
		Object convertedValue = (dataValueType == DataValueType.BOOLEAN
				&& value instanceof String) ? !((String) value).toLowerCase().equals("false") : value;
		return new QueryParameterExpression(new QueryParameter(convertedValue, dataValueType));
	}

	/**
	 * Entry point and recursion target. A null options object gives null. A missing modelName is
	 * filled in from the caller's model, which writes into the passed JSON object; the type field
	 * then chooses group or single conversion.
	 */
	public QueryFilter deserialize(JSONObject filterOptions, String modelName) throws JSONException {
		if (filterOptions == null) {
			return null;
		}
		if (StringUtils.isEmpty(filterOptions.optString("modelName"))) {
			filterOptions.put("modelName", modelName);
		}
		if (filterOptions.optString("type").equals("Terrasoft.FilterTypes.Group")) {
			return convertGroupFilter(filterOptions);
		}
		return convertSingleFilter(filterOptions);
	}

}
