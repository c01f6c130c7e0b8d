/*
 * Reads and writes the single row of local mobile application settings, which has a fixed Id. Each
 * static getter calls getValue for one column. getValue runs load, which builds a new local
 * QueryExecutor, selects from SysMobileApplicationSettings filtered by that Id and takes the first
 * row. Instances from getInstance carry the same Id, so save writes to that row.
 */
package com.obrinex.app.entity;

import com.obrinex.core.data.DataQueryException;
import com.obrinex.core.data.DataSourceType;
import com.obrinex.core.data.QueryExecutor;
import com.obrinex.core.data.query.QueryCompareFilter;
import com.obrinex.core.data.query.SelectQuery;
import com.obrinex.core.data.query.UpdateQuery;
import com.obrinex.core.entity.Entity;
import com.obrinex.core.util.Logger;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entity for storing application settings
 */
public class ApplicationSettingsEntity extends Entity {

    /**
     * Primary key of the settings row, shared by the select filter in load and by the instances
     * built in getInstance.
     */
    private static final String RECORD_ID = "f4ea9657-d5f9-459c-8c06-61b824e79d31";

    public ApplicationSettingsEntity() {
        super(new ApplicationSettingsEntitySchema());
    }

    public static ApplicationSettingsEntity getInstance() {
        ApplicationSettingsEntity instance = new ApplicationSettingsEntity();
        instance.setPrimaryValue(RECORD_ID);
        return instance;
    }

    public static Integer getRevision() {
        return getValue("ApplicationRevision");
    }

    public static Integer getNewRevision() {
        return getValue("NewApplicationRevision");
    }

    public static String getServerUrl() {
        return getValue("ServerUrl");
    }

    public static String getWorkspaceId() {
        return getValue("WorkspaceId");
    }

    public static String getAuthScheme() {
        return getValue("AuthScheme");
    }

    /**
     * Unlike the other getters, any failure here is logged and returned as null, including a
     * failed load.
     */
    public static Date getLastSyncDate() {
        try {
            return getValue("LastSyncDate");
        } catch (Exception e) {
            Logger.getInstance().error(e);
            return null;
        }
    }

    public static String getWorkplaceCode() {
        return getValue("WorkplaceCode");
    }

    public static String getUserId() {
        return getValue("UserId");
    }

    public static String getContactId() {
        return getValue("ContactId");
    }

    public static String getContactName() {
        return getValue("ContactName");
    }

    public static String getAccountId() {
        return getValue("AccountId");
    }

    public static String getCultureName() {
        return getValue("CultureName");
    }

    /**
     * Returns null when the stored text is null, empty or not valid JSON, so callers check for
     * null instead of catching a parse error.
     */
    public static JSONObject getProductInfo() {
        String json = getValue("ProductInfo");
        if (StringUtils.isEmpty(json)) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Selects the given column and any extra ones from the settings row. A failed query and a
     * missing row both throw IllegalStateException. With no extra columns the query message reads,
     * for example, "Can't get properties [ServerUrl,]", because joining an empty array yields an
     * empty string.
     */
    public static Entity load(String column, String... columns) {
        QueryExecutor queryExecutor = new QueryExecutor(DataSourceType.LOCAL, new SystemEntitySchemaManager());
        SelectQuery select = new SelectQuery("SysMobileApplicationSettings");
        select.addColumn(column);
        for (String item : columns) {
            select.addColumn(item);
        }
        QueryCompareFilter filter = new QueryCompareFilter("Id", RECORD_ID);
        select.addFilter(filter);
        List<Entity> collection;
        try {
            collection = queryExecutor.executeSelect(select);
        } catch (final Exception e) {
            throw new IllegalStateException("Can't get properties ["
                    + column + "," + StringUtils.join(columns, ",") + "]");
        }
        if (collection.isEmpty()) {
            throw new IllegalStateException("Application settings are empty");
        }
        return collection.get(0);
    }

    /**
     * Builds the update from this instance and runs it on the local source, so the instance's
     * primary value must be the settings row Id, as getInstance sets it.
     */
    public void save() throws DataQueryException {
        UpdateQuery update = createUpdateQuery();
        QueryExecutor queryExecutor = new QueryExecutor(DataSourceType.LOCAL, new SystemEntitySchemaManager());
        queryExecutor.executeUpdate(update);
    }

    /**
     * The cast is unchecked, so T is not verified here. A mismatch shows up as a
     * ClassCastException where the caller assigns the value; getRevision works only if the row
     * holds an Integer.
     */
    @SuppressWarnings("unchecked")
    private static <T> T getValue(String columnName) {
        Entity app = load(columnName);
        Object result = app.get(columnName);
        if (result == null) {
            return null;
        }
        return (T) result;
    }
}
