package com.obrinex;

import static org.junit.Assert.assertEquals;

import com.obrinex.app.entity.SystemEntitySchemaManager;
import com.obrinex.core.ApplicationContext;
import com.obrinex.core.data.Features;
import com.obrinex.core.db.DBEngineManager;
import com.obrinex.core.net.WebKitCookieFactory;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;

import java.io.File;
import java.lang.reflect.Field;
import java.net.CookieHandler;

import crmserver.CrmServer;

/**
 * Test helper: a fresh local database and a fresh CRM server stand-in with one user, whose URL and
 * credentials are written into the app's settings table as the web front end writes them.
 */
public final class ServerSetup {

    private ServerSetup() {
    }

    /** Deletes the local database, starts a server with the user and stores its URL, login and password. */
    public static CrmServer start(Bridge b, String login, String password) throws Exception {
        DBEngineManager.destroyAll();
        Features.clearCache();
        // Robolectric gives each test a new CookieManager: the process-wide cookie handler is made
        // anew over it, as at process start.
        Field handler = WebKitCookieFactory.class.getDeclaredField("webKitCookieHandler");
        handler.setAccessible(true);
        handler.set(null, null);
        CookieHandler.setDefault(ApplicationContext.getCookieFactory().getHandler());
        new File("//data/data/" + b.activity.getPackageName() + "/databases/", "BPMonlineDB.db").delete();
        CrmServer server = new CrmServer().start(0);
        server.getStore().addUser(login, password);
        String columns = String.join(", ", new SystemEntitySchemaManager().get("SysMobileApplicationSettings").getColumnNames());
        PluginResult r = b.call("TSDBEnginePlugin", "executeBatchChange", null, new JSONArray()
                .put("CREATE TABLE IF NOT EXISTS SysMobileApplicationSettings (" + columns + ")")
                .put("INSERT INTO SysMobileApplicationSettings (Id, ServerUrl, Login, Password) VALUES ('f4ea9657-d5f9-459c-8c06-61b824e79d31', '"
                        + server.getUrl() + "', '" + login + "', '" + password + "')"));
        assertEquals(r.getMessage(), PluginResult.Status.OK.ordinal(), r.getStatus());
        return server;
    }
}
