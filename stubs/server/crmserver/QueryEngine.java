// Stand-in part of the test CRM server: the data service query runner. It reads the select,
// insert, update, delete and batch JSON that the app's DataService builders write (columns,
// expressions, filter groups, compare / is-null / between / in / exists filters, macros, date
// parts, aggregations, sub-queries, paging and order) and runs it against the records in the Store.
package crmserver;

import static crmserver.Json.obj;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.IsoFields;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class QueryEngine {

    /** A data service error; the server answers it as a 500 with responseStatus. */
    static final class QueryException extends Exception {
        private static final long serialVersionUID = 1L;
        final String errorCode;

        QueryException(String errorCode, String message) {
            super(message);
            this.errorCode = errorCode;
        }
    }

    /** A record of a schema that expressions are evaluated on. */
    private record Row(String schema, Map<String, Object> record) {
    }

    /** The half-open span [from, to) that a date macro stands for. */
    private record Range(String from, String to) {
        Range(LocalDateTime from, LocalDateTime to) {
            this(Store.DATE_FORMAT.format(from), Store.DATE_FORMAT.format(to));
        }
    }

    private final Store store;
    private final Store.User user;

    QueryEngine(Store store, Store.User user) {
        this.store = store;
        this.user = user;
    }

    /** method is the DataService method name: SelectQuery, InsertQuery, UpdateQuery, DeleteQuery or BatchQuery. */
    Map<String, Object> execute(String method, Map<String, Object> query) throws QueryException {
        synchronized (store) {
            try {
                String schema = (String) query.get("rootSchemaName");
                switch (method) {
                    case "SelectQuery": return select(schema, query);
                    case "InsertQuery": return insert(schema, query);
                    case "UpdateQuery": return update(schema, query);
                    case "DeleteQuery": return delete(schema, query);
                    case "BatchQuery": return batch(query);
                    default: throw new QueryException("ArgumentException", "Unknown method " + method);
                }
            } catch (RuntimeException e) {
                throw new QueryException("ArgumentException", "Invalid query: " + e);
            }
        }
    }

    static Map<String, Object> errorBody(QueryException e) {
        return obj("responseStatus", obj("ErrorCode", e.errorCode, "Message", e.getMessage(), "Errors", new ArrayList<>()),
                "rowsAffected", -1, "success", false);
    }

    // ---- queries ----

    /** Items carry "__type" ending in the query kind; each result is in "queryResults", in order. */
    private Map<String, Object> batch(Map<String, Object> query) {
        List<Object> results = new ArrayList<>();
        for (Object item : list(query.get("items"))) {
            String type = String.valueOf(map(item).get("__type"));
            try {
                results.add(execute(type.substring(type.lastIndexOf('.') + 1), map(item)));
            } catch (QueryException e) {
                results.add(errorBody(e));
            }
        }
        return obj("queryResults", results, "success", true);
    }

    private Map<String, Object> select(String schema, Map<String, Object> query) {
        List<Row> rows = find(schema, query.get("filters"));
        Map<String, Object> columns = map(map(query.get("columns")).get("items"));
        List<Object> result = new ArrayList<>();
        if (columns.values().stream().anyMatch(column -> isAggregation(expression(column)))) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (Map.Entry<String, Object> column : columns.entrySet()) {
                Map<String, Object> expression = expression(column.getValue());
                List<Object> values = new ArrayList<>();
                for (Row item : rows) {
                    values.add(evaluate(isAggregation(expression) ? map(expression.get("functionArgument")) : expression, item));
                }
                putValue(row, column.getKey(), isAggregation(expression)
                        ? aggregate(number(expression.get("aggregationType"), 1).intValue(), values)
                        : values.isEmpty() ? null : values.get(0), null, null);
            }
            result.add(row);
        } else {
            sort(rows, columns);
            Set<String> seen = new LinkedHashSet<>();
            for (Row row : rows) {
                Map<String, Object> resultRow = columns.isEmpty() ? allColumns(row) : resultRow(columns, row);
                if (!Boolean.TRUE.equals(query.get("isDistinct")) || seen.add(Json.write(resultRow))) {
                    result.add(resultRow);
                }
            }
            int offset = Math.min(result.size(), Math.max(0, number(query.get("rowsOffset"), 0).intValue()));
            int count = number(query.get("rowCount"), -1).intValue();
            result = new ArrayList<>(result.subList(offset, count < 0 ? result.size() : Math.min(result.size(), offset + count)));
        }
        return obj("rowsAffected", -1, "success", true, "rows", result, "notFoundColumns", new ArrayList<>());
    }

    /** A taken Id fails with the SQL error text the app reads as a primary key conflict. */
    private Map<String, Object> insert(String schema, Map<String, Object> query) throws QueryException {
        Map<String, Object> record = new LinkedHashMap<>();
        applyValues(schema, record, query);
        record.putIfAbsent(Store.PRIMARY_COLUMN, UUID.randomUUID().toString());
        Object id = record.get(Store.PRIMARY_COLUMN);
        if (store.findRecord(schema, id) != null) {
            throw new QueryException("SqlException", "Violation of PRIMARY KEY constraint 'PK" + schema
                    + "Id'. Cannot insert duplicate key in object '" + schema + "'. The duplicate key value is (" + id + ").");
        }
        record.putIfAbsent("CreatedOn", now());
        record.putIfAbsent("ModifiedOn", record.get("CreatedOn"));
        store.putRecord(schema, record);
        return obj("id", id, "rowsAffected", 1, "success", true);
    }

    private Map<String, Object> update(String schema, Map<String, Object> query) {
        List<Row> rows = find(schema, query.get("filters"));
        for (Row row : rows) {
            Object id = row.record().get(Store.PRIMARY_COLUMN);
            row.record().put("ModifiedOn", now());
            applyValues(schema, row.record(), query);
            String newId = String.valueOf(row.record().get(Store.PRIMARY_COLUMN));
            if (!newId.equalsIgnoreCase(String.valueOf(id))) {
                store.table(schema).remove(String.valueOf(id).toLowerCase());
                store.table(schema).put(newId.toLowerCase(), row.record());
            }
        }
        return obj("rowsAffected", rows.size(), "success", true);
    }

    private Map<String, Object> delete(String schema, Map<String, Object> query) {
        List<Row> rows = find(schema, query.get("filters"));
        rows.forEach(row -> store.table(schema).remove(String.valueOf(row.record().get(Store.PRIMARY_COLUMN)).toLowerCase()));
        return obj("rowsAffected", rows.size(), "success", true);
    }

    /** Values of "columnValues.items"; a value sent as a lookup marks the column as one. */
    private void applyValues(String schema, Map<String, Object> record, Map<String, Object> query) {
        Row row = new Row(schema, new LinkedHashMap<>(record));
        for (Map.Entry<String, Object> item : map(map(query.get("columnValues")).get("items")).entrySet()) {
            int type = number(map(map(item.getValue()).get("parameter")).get("dataValueType"), -1).intValue();
            if (type == 10 || type == 16) {
                store.markLookup(schema, item.getKey());
            }
            record.put(item.getKey(), evaluate(map(item.getValue()), row));
        }
    }

    private List<Row> find(String schema, Object filters) {
        List<Row> result = new ArrayList<>();
        for (Map<String, Object> record : store.table(schema).values()) {
            Row row = new Row(schema, record);
            if (filters == null || matches(map(filters), row)) {
                result.add(row);
            }
        }
        return result;
    }

    // ---- columns ----

    private static Map<String, Object> expression(Object column) {
        return map(map(column).get("expression"));
    }

    private static boolean isAggregation(Map<String, Object> expression) {
        return number(expression.get("expressionType"), 0).intValue() == 1
                && number(expression.get("functionType"), 0).intValue() == 2;
    }

    private Map<String, Object> resultRow(Map<String, Object> columns, Row row) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> column : columns.entrySet()) {
            if (Boolean.FALSE.equals(map(column.getValue()).get("isVisible"))) {
                continue;
            }
            Map<String, Object> expression = expression(column.getValue());
            String path = (String) expression.get("columnPath");
            List<Row> owners = number(expression.get("expressionType"), -1).intValue() == 0 ? resolve(row, path) : List.of();
            putValue(result, column.getKey(), evaluate(expression, row), owners.isEmpty() ? null : owners.get(0).schema(),
                    owners.isEmpty() ? null : lastSegment(path));
        }
        return result;
    }

    private Map<String, Object> allColumns(Row row) {
        Map<String, Object> result = new LinkedHashMap<>();
        row.record().forEach((column, value) -> putValue(result, column, value, row.schema(), column));
        return result;
    }

    /** Lookup columns go out as {value, displayValue} ("" when empty); other null values are left out. */
    private void putValue(Map<String, Object> row, String key, Object value, String schema, String column) {
        if (schema != null && store.getLookupSchema(schema, column) != null) {
            Row referenced = referenced(schema, column, value);
            Object display = referenced == null ? null : referenced.record().get(store.getDisplayColumn(referenced.schema()));
            row.put(key, value == null ? "" : obj("value", value, "displayValue", display == null ? "" : display));
        } else if (value != null) {
            row.put(key, value);
        }
    }

    /** Orders by the columns with orderDirection 1 (asc) or 2 (desc), by orderPosition; nulls first. */
    private void sort(List<Row> rows, Map<String, Object> columns) {
        List<Map<String, Object>> order = new ArrayList<>();
        for (Object column : columns.values()) {
            int direction = number(map(column).get("orderDirection"), 0).intValue();
            if (direction == 1 || direction == 2) {
                order.add(map(column));
            }
        }
        order.sort(Comparator.comparingInt(column -> number(column.get("orderPosition"), 0).intValue()));
        rows.sort((a, b) -> {
            for (Map<String, Object> column : order) {
                Object x = evaluate(expression(column), a);
                Object y = evaluate(expression(column), b);
                int result = x == null ? (y == null ? 0 : -1) : (y == null ? 1 : compare(x, y));
                if (result != 0) {
                    return number(column.get("orderDirection"), 1).intValue() == 2 ? -result : result;
                }
            }
            return 0;
        });
    }

    // ---- column paths ----

    /** Splits "A.[B:C:D].E" at the dots outside brackets; a path ending in a join ends with Id. */
    private static List<String> segments(String path) {
        List<String> result = new ArrayList<>(List.of(path.split("\\.(?![^\\[]*\\])")));
        if (result.get(result.size() - 1).startsWith("[")) {
            result.add(Store.PRIMARY_COLUMN);
        }
        return result;
    }

    private static String lastSegment(String path) {
        List<String> segments = segments(path);
        return segments.get(segments.size() - 1);
    }

    /**
     * The records that own the last column of the path: lookups are followed forward, and
     * "[Schema:Column:MasterColumn]" joins back to the records of Schema whose Column holds this
     * record's MasterColumn (Id by default).
     */
    private List<Row> resolve(Row start, String path) {
        List<String> segments = segments(path);
        List<Row> rows = Collections.singletonList(start);
        for (String segment : segments.subList(0, segments.size() - 1)) {
            List<Row> next = new ArrayList<>();
            for (Row row : rows) {
                if (segment.startsWith("[")) {
                    String[] parts = segment.substring(1, segment.length() - 1).split(":");
                    Object master = row.record().get(parts.length > 2 ? parts[2] : Store.PRIMARY_COLUMN);
                    for (Map<String, Object> record : store.table(parts[0]).values()) {
                        if (equal(record.get(parts[1]), master)) {
                            next.add(new Row(parts[0], record));
                        }
                    }
                } else {
                    Row referenced = referenced(row.schema(), segment, row.record().get(segment));
                    if (referenced != null) {
                        next.add(referenced);
                    }
                }
            }
            rows = next;
        }
        return rows;
    }

    /**
     * The record a lookup refers to: in the declared schema (else the one named like the column),
     * else, as the app sends no referenced schema, in whichever schema holds the id.
     */
    private Row referenced(String schema, String column, Object id) {
        if (id == null) {
            return null;
        }
        String lookupSchema = store.getLookupSchema(schema, column);
        for (String candidate : store.schemaNames(lookupSchema == null ? column : lookupSchema)) {
            if (store.findRecord(candidate, id) != null) {
                return new Row(candidate, store.findRecord(candidate, id));
            }
        }
        return null;
    }

    // ---- expressions ----

    private Object evaluate(Map<String, Object> expression, Row row) {
        switch (number(expression.get("expressionType"), -1).intValue()) {
            case 0: {
                String path = (String) expression.get("columnPath");
                List<Row> owners = resolve(row, path);
                return owners.isEmpty() ? null : owners.get(0).record().get(lastSegment(path));
            }
            case 1:
                return function(expression, row);
            case 2:
                return parameter(map(expression.get("parameter")));
            case 3: {
                String path = (String) expression.get("columnPath");
                List<Object> values = new ArrayList<>();
                for (Row owner : resolve(row, path)) {
                    if (expression.get("subFilters") == null || matches(map(expression.get("subFilters")), owner)) {
                        values.add(owner.record().get(lastSegment(path)));
                    }
                }
                int aggregation = number(expression.get("aggregationType"), 0).intValue();
                return aggregation != 0 ? aggregate(aggregation, values) : values.isEmpty() ? null : values.get(0);
            }
            default:
                throw new IllegalArgumentException("Unsupported expression " + Json.write(expression));
        }
    }

    /** Date parameters come as text with the quotes inside ("\"2024-01-31T10:00:00.000\""). */
    private static Object parameter(Map<String, Object> parameter) {
        Object value = parameter.get("value");
        value = value instanceof Map ? ((Map<?, ?>) value).get("value") : value;
        if (value instanceof String) {
            String text = (String) value;
            boolean quoted = text.length() > 1 && text.startsWith("\"") && text.endsWith("\"");
            return Store.normalizeDate(quoted ? text.substring(1, text.length() - 1) : text);
        }
        return Store.normalize(value);
    }

    private Object function(Map<String, Object> expression, Row row) {
        Map<String, Object> argument = map(expression.get("functionArgument"));
        Object value = argument.isEmpty() ? null : evaluate(argument, row);
        switch (number(expression.get("functionType"), 0).intValue()) {
            case 1:
                return macros(number(expression.get("macrosType"), 0).intValue(), number(value, 0).intValue());
            case 3:
                return datePart(number(expression.get("datePartType"), 0).intValue(), value);
            case 4:
                return value == null ? null : (long) String.valueOf(value).length();
            default:
                throw new IllegalArgumentException("Unsupported function " + Json.write(expression));
        }
    }

    /** COUNT(1), SUM(2), AVG(3), MIN(4), MAX(5) over the non-null values. */
    private static Object aggregate(int type, List<Object> values) {
        List<Object> present = new ArrayList<>(values);
        present.removeIf(value -> value == null);
        if (type == 1 || present.isEmpty()) {
            return type == 1 ? (Object) (long) present.size() : null;
        }
        if (type == 4 || type == 5) {
            Comparator<Object> order = QueryEngine::compare;
            return type == 4 ? Collections.min(present, order) : Collections.max(present, order);
        }
        double sum = present.stream().mapToDouble(value -> number(value, 0).doubleValue()).sum();
        return type == 3 ? sum / present.size() : sum;
    }

    /** User macros give ids; date macros give the span they cover, in UTC. */
    private Object macros(int type, int n) {
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        LocalDateTime day = now.toLocalDate().atStartOfDay();
        LocalDateTime hour = now.withMinute(0).withSecond(0).withNano(0);
        LocalDateTime week = day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        LocalDateTime month = day.withDayOfMonth(1);
        LocalDateTime year = day.withDayOfYear(1);
        switch (type) {
            case 1: return user.userId;
            case 2: return user.contactId;
            case 3: case 4: case 5: return new Range(day.plusDays(type - 4), day.plusDays(type - 3));
            case 6: case 7: case 8: return new Range(week.plusWeeks(type - 7), week.plusWeeks(type - 6));
            case 9: case 10: case 11: return new Range(month.plusMonths(type - 10), month.plusMonths(type - 9));
            case 18: case 19: return new Range(year.plusYears(type - 19), year.plusYears(type - 18));
            case 23: return new Range(year.plusYears(1), year.plusYears(2));
            case 20: case 21: case 22: return new Range(hour.plusHours(type - 21), hour.plusHours(type - 20));
            case 24: return new Range(day, day.plusDays(n + 1L));
            case 25: return new Range(day.minusDays(n), day.plusDays(1));
            case 26: return new Range(now, now.plusHours(n));
            case 27: return new Range(now.minusHours(n), now);
            default: throw new IllegalArgumentException("Unsupported macros " + type);
        }
    }

    private static Object datePart(int part, Object value) {
        if (!Store.isDate(value)) {
            return null;
        }
        LocalDateTime date = LocalDateTime.parse(Store.normalizeDate((String) value));
        int[] parts = {0, date.getDayOfMonth(), date.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR), date.getMonthValue(),
                date.getYear(), date.getDayOfWeek().getValue() % 7 + 1, date.getHour(), date.getHour() * 60 + date.getMinute()};
        if (part < 1 || part >= parts.length) {
            throw new IllegalArgumentException("Unsupported date part " + part);
        }
        return (long) parts[part];
    }

    // ---- filters ----

    /** Filter types: 1 compare, 2 is null, 3 between, 4 in, 5 exists, 6 group. Disabled filters are skipped. */
    private boolean matches(Map<String, Object> filter, Row row) {
        if (Boolean.FALSE.equals(filter.get("isEnabled"))) {
            return true;
        }
        int comparison = number(filter.get("comparisonType"), 3).intValue();
        Map<String, Object> left = map(filter.get("leftExpression"));
        switch (number(filter.get("filterType"), 6).intValue()) {
            case 6: {
                boolean or = number(filter.get("logicalOperation"), 0).intValue() == 1;
                boolean seen = false;
                for (Object item : map(filter.get("items")).values()) {
                    if (item == null || Boolean.FALSE.equals(map(item).get("isEnabled"))) {
                        continue;
                    }
                    seen = true;
                    if (matches(map(item), row) == or) {
                        return or;
                    }
                }
                return !seen || !or;
            }
            case 1: {
                Object value = evaluate(left, row);
                Object right = evaluate(map(filter.get("rightExpression")), row);
                if (Boolean.TRUE.equals(filter.get("trimDateTimeParameterToDate"))) {
                    value = dateOnly(value);
                    right = dateOnly(right);
                }
                return compare(comparison, value, right);
            }
            case 2:
                return (evaluate(left, row) == null) == !Boolean.FALSE.equals(filter.get("isNull"));
            case 3: {
                Object value = evaluate(left, row);
                Object low = evaluate(map(filter.get("rightLessExpression")), row);
                Object high = evaluate(map(filter.get("rightGreaterExpression")), row);
                return value != null && low != null && high != null && compare(value, low) >= 0 && compare(value, high) <= 0;
            }
            case 4: {
                Object value = evaluate(left, row);
                boolean found = false;
                for (Object right : list(filter.get("rightExpressions"))) {
                    found |= equal(value, evaluate(map(right), row));
                }
                return value != null && (comparison == 4) != found;
            }
            case 5: {
                boolean exists = false;
                for (Row owner : resolve(row, (String) left.get("columnPath"))) {
                    exists |= filter.get("subFilters") == null || matches(map(filter.get("subFilters")), owner);
                }
                return (comparison == 16) != exists;
            }
            default:
                throw new IllegalArgumentException("Unsupported filter " + Json.write(filter));
        }
    }

    private static Object dateOnly(Object value) {
        return Store.isDate(value) ? Store.normalizeDate(((String) value).substring(0, 10)) : value;
    }

    /** Comparison types 3..14 (equal .. not end with); a date macro compares with its span. */
    private static boolean compare(int comparison, Object left, Object right) {
        if (left == null || right == null) {
            return false;
        }
        if (right instanceof Range) {
            boolean afterStart = compare(left, ((Range) right).from()) >= 0;
            boolean beforeEnd = compare(left, ((Range) right).to()) < 0;
            boolean[] results = {afterStart && beforeEnd, !(afterStart && beforeEnd), !afterStart, beforeEnd,
                    !beforeEnd, afterStart};
            if (comparison < 3 || comparison > 8) {
                throw new IllegalArgumentException("Unsupported macros comparison " + comparison);
            }
            return results[comparison - 3];
        }
        int order = compare(left, right);
        String l = String.valueOf(left).toLowerCase();
        String r = String.valueOf(right).toLowerCase();
        switch (comparison) {
            case 3: return order == 0;
            case 4: return order != 0;
            case 5: return order < 0;
            case 6: return order <= 0;
            case 7: return order > 0;
            case 8: return order >= 0;
            case 9: case 10: return l.startsWith(r) == (comparison == 9);
            case 11: case 12: return l.contains(r) == (comparison == 11);
            case 13: case 14: return l.endsWith(r) == (comparison == 13);
            default: throw new IllegalArgumentException("Unsupported comparison " + comparison);
        }
    }

    private static boolean equal(Object a, Object b) {
        return a != null && b != null && compare(a, b) == 0;
    }

    /** Numbers by value, booleans as 0/1 against numbers, text without case (like the database). */
    private static int compare(Object a, Object b) {
        boolean numeric = (a instanceof Number || a instanceof Boolean) && (b instanceof Number || b instanceof Boolean);
        return numeric ? Double.compare(number(a, 0).doubleValue(), number(b, 0).doubleValue())
                : String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
    }

    // ---- JSON access ----

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object value) {
        return value instanceof List ? (List<Object>) value : new ArrayList<>();
    }

    static Number number(Object value, long fallback) {
        if (value instanceof Number || value instanceof Boolean) {
            return value instanceof Boolean ? ((Boolean) value ? 1L : 0L) : (Number) value;
        }
        try {
            return value == null ? fallback : Double.valueOf(String.valueOf(value));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String now() {
        return Store.DATE_FORMAT.format(LocalDateTime.now(ZoneOffset.UTC));
    }
}
