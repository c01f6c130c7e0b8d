package com.obrinex.core.data;

import com.obrinex.core.entity.EntitySchema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ColumnUtils {

    private static final String LOOKUP_PATH_SEPARATOR = ".";
    /**
     * String.split takes a regex, where a bare "." matches any character. The character class
     * makes the dot literal.
     */
    private static final String LOOKUP_PATH_SEPARATOR_REGEX = "[" + LOOKUP_PATH_SEPARATOR + "]";
    private static final String RELATED_COLUMN_SUFFIX = "Id";

    /**
     * Checks whether column is sub-column of lookup column:
     * <p>
     * for example: Contact has lookup column Account which is lookup column too.
     * So Contact.Account.Owner is sub-column of column 'Account'.
     *
     * @param path path to column. Can contain one or more levels of lookup columns
     * @return true if column is sub-column. False otherwise
     */
    public static boolean isLookupSubColumn(final String path) {
        // Any dot marks a sub-column: "Account.Owner" is true, "Account" is false.
        return path.contains(LOOKUP_PATH_SEPARATOR);
    }

    /**
     * Splits column path by columns
     * <p>
     * For example:
     * <ul>
     * <li>passed ActiveRows -> [ActiveRows]
     * <li>passed Entity.ActiveRows -> [Entity, ActiveRows]
     * </ul>
     *
     * @param path path to column
     * @return list of columns
     */
    public static List<String> splitLookupPathColumns(final String path) {
        // Copied into an ArrayList because Arrays.asList is fixed-size, and
        // setLookupSubColumnValue consumes this list with remove(0).
        return new ArrayList<>(Arrays.asList(path.split(LOOKUP_PATH_SEPARATOR_REGEX)));
    }

    /**
     * Adds (joins) child column to sub-column path.
     *
     * @param parentPath  sub-column path
     * @param addedColumn column to add
     * @return result path
     */
    public static String joinLookupPathColumns(final String parentPath, final String addedColumn) {
        // "Account" joined with "Owner" gives "Account.Owner".
        return parentPath + LOOKUP_PATH_SEPARATOR + addedColumn;
    }

    /**
     * Gets column name in query with dependent columns.
     * For example: if column is lookup, result query will contain column with "Id" suffix.
     *
     * @param columnName - name of column
     * @return result column name with "Id" suffix
     */
    public static String getRelatedColumnName(final String columnName) {
        // "Account" becomes "AccountId".
        return columnName + RELATED_COLUMN_SUFFIX;
    }

    /**
     * Columns of lookup type are appended with "Id" suffix.
     *
     * @param columnName column name
     * @param schema     column schema in
     * @return if column of lookup type - columnName + "Id" otherwise - columnName
     */
    public static String getTableColumnName(final String columnName, final EntitySchema schema) {
        return schema.isLookupColumn(columnName) ? getRelatedColumnName(columnName) : columnName;
    }


    /**
     * Builds reference column path in form [table:column] or [table:column:alias].
     */
    public static String getTableReferenceColumnPath(final String tableName, final String columnName, final String columnAlias) {
        // ("Contact", "Name", "N") gives "[Contact:Name:N]". A null or empty alias gives
        // "[Contact:Name]".
        String result = tableName + ":" + columnName;
        if (!StringUtils.isEmpty(columnAlias)) {
            result += ':' + columnAlias;
        }
        return '[' + result + ']';
    }


}
