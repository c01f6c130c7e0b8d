package com.obrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obrinex.cordova.ExternalWebView;
import com.obrinex.cordova.ExternalWebViewPage;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Map;

import crmserver.CrmServer;

/** J6-J12: the plug-ins that talk to the CRM server, called through the bridge against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final String ID1 = "11111111-1111-1111-1111-111111111111";
    private static final String ID2 = "22222222-2222-2222-2222-222222222222";
    private Bridge b;
    private CrmServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        b = new Bridge();
        server = ServerSetup.start(b, "Ann", "secret");
        url = server.getUrl();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String ok(String service, String action, Object... args) throws Exception {
        PluginResult r = b.call(service, action, args);
        assertEquals(r.getMessage(), OK, r.getStatus());
        return r.getMessage();
    }

    /** The error an action answered with. */
    private String error(String service, String action, Object... args) throws Exception {
        PluginResult r = b.call(service, action, args);
        assertEquals(r.getMessage(), PluginResult.Status.ERROR.ordinal(), r.getStatus());
        return r.getMessage();
    }

    /** The errorType of the app's error JSON an action answered with. */
    private int errorType(String service, String action, Object... args) throws Exception {
        return new JSONObject(error(service, action, args)).getInt("errorType");
    }

    /** The string payload of an answer. */
    private static String text(String message) throws Exception {
        return new JSONArray("[" + message + "]").getString(0);
    }

    private void sql(String... statements) throws Exception {
        ok("TSDBEnginePlugin", "executeBatchChange", null, new JSONArray(statements));
    }

    /** J6: login uses the credentials the app stores; logout ends the session; a wrong password is an authentication error. */
    @Test
    public void authEngineLogsInWithStoredCredentialsAndOut() throws Exception {
        server.getStore().addUser("Bob", "pw2");
        server.getStore().setSysSetting("SiteName", "CRM");
        ok("TSAuthEnginePlugin", "login");
        assertTrue(CookieManager.getInstance().getCookie(url).contains("UserName=Ann"));
        ok("TSDataServicePlugin", "querySysSetting", "SiteName");
        ok("TSAuthEnginePlugin", "logout");
        assertEquals(6, errorType("TSDataServicePlugin", "querySysSetting", "SiteName"));
        sql("UPDATE SysMobileApplicationSettings SET Login = 'Bob', Password = 'pw2'");
        ok("TSAuthEnginePlugin", "login");
        assertTrue(CookieManager.getInstance().getCookie(url).contains("UserName=Bob"));
        sql("UPDATE SysMobileApplicationSettings SET Password = 'wrong'");
        JSONObject e = new JSONObject(error("TSAuthEnginePlugin", "login"));
        assertEquals(7, e.getInt("errorType"));
        assertEquals("com.obrinex.core.auth.AuthenticationException", e.getString("className"));
    }

    /** J7: the cookie plug-in reads the session cookies the login set, the CSRF token among them, and clears them all. */
    @Test
    public void cookiePluginReadsAndClearsSessionCookies() throws Exception {
        ok("TSAuthEnginePlugin", "login");
        String auth = text(ok("TSCookie", "get", url, ".ASPXAUTH"));
        String csrf = text(ok("TSCookie", "getCSRF", url));
        assertTrue(auth, auth.matches("[0-9a-f]{32}"));
        assertTrue(csrf, csrf.matches("[0-9a-f]{32}") && !csrf.equals(auth));
        assertEquals(csrf, text(ok("TSCookie", "get", url, "BPMCSRF")));
        assertEquals("Ann", text(ok("TSCookie", "get", url, "UserName")));
        // A cookie whose name only ends with the asked name is not it.
        assertEquals("", text(ok("TSCookie", "get", url, "Name")));
        ok("TSCookie", "clearAll");
        assertEquals("", text(ok("TSCookie", "get", url, ".ASPXAUTH")));
        assertEquals("", text(ok("TSCookie", "getCSRF", url)));
        // Without its cookies the app is no longer signed in.
        assertEquals(6, errorType("TSServicesPlugin", "FeatureService_getFeatureState", "UseX"));
    }

    /** J8: system settings come from the server's data service; an unknown one answers null. */
    @Test
    public void dataServiceQueriesSysSettings() throws Exception {
        server.getStore().setSysSetting("SiteName", "Ann's CRM");
        server.getStore().setSysSetting("PageSize", 25);
        ok("TSAuthEnginePlugin", "login");
        assertEquals("Ann's CRM", new JSONObject(ok("TSDataServicePlugin", "querySysSetting", "SiteName")).getString("value"));
        assertEquals(25, new JSONObject(ok("TSDataServicePlugin", "querySysSetting", "PageSize")).getInt("value"));
        PluginResult r = b.call("TSDataServicePlugin", "querySysSetting", "Missing");
        assertEquals(r.getMessage(), OK, r.getStatus());
        assertEquals(PluginResult.MESSAGE_TYPE_NULL, r.getMessageType());
    }

    /** J9: feature states, approvals and the main menu logout through the services plug-in. */
    @Test
    public void servicesPluginCallsFeatureApprovalAndLogoutServices() throws Exception {
        server.getStore().setFeature("UseA", 1);
        server.getStore().setFeature("UseB", 2);
        server.getStore().addApproval("Contact", ID1);
        server.getStore().addApproval("Contact", ID2);
        ok("TSAuthEnginePlugin", "login");
        assertEquals("1", ok("TSServicesPlugin", "FeatureService_getFeatureState", "UseA"));
        assertEquals("2", ok("TSServicesPlugin", "FeatureService_getFeatureState", "UseB"));
        assertEquals("0", ok("TSServicesPlugin", "FeatureService_getFeatureState", "Unknown"));
        assertEquals("true", ok("TSServicesPlugin", "ApprovalService_approve", "Contact", ID1));
        assertEquals("true", ok("TSServicesPlugin", "ApprovalService_reject", "Contact", ID2, "Too high"));
        assertEquals("Approved", server.getStore().getApproval("Contact", ID1).state);
        assertEquals("Rejected", server.getStore().getApproval("Contact", ID2).state);
        assertEquals("Too high", server.getStore().getApproval("Contact", ID2).comment);
        // A stage that is no longer pending is not approved again.
        assertEquals("false", ok("TSServicesPlugin", "ApprovalService_approve", "Contact", ID1));
        ok("TSServicesPlugin", "MainMenuService_logout");
        assertEquals(6, errorType("TSServicesPlugin", "FeatureService_getFeatureState", "UseA"));
    }

    private static JSONObject param(int type, Object value) throws Exception {
        return new JSONObject().put("expressionType", 2).put("parameter", new JSONObject().put("dataValueType", type).put("value", value));
    }

    private static JSONObject byId(String id) throws Exception {
        return new JSONObject().put("items", new JSONObject().put("byId", new JSONObject().put("filterType", 1).put("comparisonType", 3)
                .put("leftExpression", new JSONObject().put("expressionType", 0).put("columnPath", "Id")).put("rightExpression", param(0, id))));
    }

    private static JSONObject values(Object... columnValues) throws Exception {
        JSONObject items = new JSONObject();
        for (int i = 0; i < columnValues.length; i += 2) {
            items.put((String) columnValues[i], columnValues[i + 1] instanceof Integer
                    ? param(4, columnValues[i + 1]) : param(1, columnValues[i + 1]));
        }
        return new JSONObject().put("items", items);
    }

    /** J10: the query executor runs the front end's queries on the server's data service (any data source type but 2). */
    @Test
    public void queryExecutorRunsQueriesOnServer() throws Exception {
        File meta = new File(Environment.getExternalStorageDirectory(), "obrinex/AppStructure/rev_1/metadata/Contact");
        meta.getParentFile().mkdirs();
        Files.write(meta.toPath(), ("{name:'Contact',primaryColumnName:'Id',columns:[{name:'Id',caption:'Id',isRequired:true,type:'guid'},"
                + "{name:'Name',caption:'Name',isRequired:false,type:'string'},{name:'Age',caption:'Age',isRequired:false,type:'number'}]}").getBytes());
        sql("UPDATE SysMobileApplicationSettings SET ApplicationRevision = 1");
        ok("TSAuthEnginePlugin", "login");
        JSONObject insert = new JSONObject().put("rootSchemaName", "Contact");
        assertEquals("[1]", ok("TSQueryExecutorPlugin", "executeInsert", insert.put("columnValues", values("Id", ID1, "Name", "Cy", "Age", 30)), 0));
        assertEquals("[1]", ok("TSQueryExecutorPlugin", "executeInsert", insert.put("columnValues", values("Id", ID2, "Name", "Di", "Age", 41)), 1));
        JSONObject update = new JSONObject().put("rootSchemaName", "Contact").put("filters", byId(ID2)).put("columnValues", values("Age", 42));
        assertEquals("[1]", ok("TSQueryExecutorPlugin", "executeUpdate", update, 0));
        JSONObject select = new JSONObject().put("rootSchemaName", "Contact").put("columns", new JSONArray().put("Name")
                .put(new JSONObject().put("expression", new JSONObject().put("expressionType", 0).put("columnPath", "Age")).put("alias", "Years")
                        .put("orderDirection", 2).put("orderPosition", 0)));
        JSONArray rows = new JSONArray(ok("TSQueryExecutorPlugin", "executeSelect", select, 0)).getJSONObject(0).getJSONArray("rows");
        assertEquals("[{\"Name\":\"Di\",\"Years\":42},{\"Name\":\"Cy\",\"Years\":30},{\"Name\":\"Ann\"}]", rows.toString());
        assertEquals("[1]", ok("TSQueryExecutorPlugin", "executeDelete", new JSONObject().put("rootSchemaName", "Contact").put("filters", byId(ID1)), 0));
        // Updating a record the server does not have is reported as not found.
        JSONObject e = new JSONObject(error("TSQueryExecutorPlugin", "executeUpdate", update.put("filters", byId(ID1)), 0));
        assertEquals("com.obrinex.core.service.ServiceItemNotFoundException", e.getString("className"));
        assertEquals(2, e.getInt("errorType"));
        JSONObject batch = new JSONObject().put("queries", new JSONArray()
                .put(new JSONObject().put("type", 1).put("rootSchemaName", "Contact").put("columnValues", values("Id", ID1, "Name", "Ed")))
                .put(new JSONObject().put("type", 2).put("rootSchemaName", "Contact").put("filters", byId(ID2)).put("columnValues", values("Name", "Flo"))));
        assertEquals("[[1],[1]]", ok("TSQueryExecutorPlugin", "executeBatch", batch, 0));
        assertEquals("Ed", server.getStore().getRecord("Contact", ID1).get("Name"));
        Map<String, Object> flo = server.getStore().getRecord("Contact", ID2);
        assertEquals("Flo", flo.get("Name"));
        assertEquals(42L, flo.get("Age"));
    }

    private ExternalWebView externalWebView() throws Exception {
        java.lang.reflect.Field page = Class.forName("com.obrinex.cordova.plugin.tsexternalloginpage.TSExternalLoginPage").getDeclaredField("page");
        page.setAccessible(true);
        return ((ExternalWebViewPage) page.get(null)).getWebView();
    }

    /** J11: the external login page shows the SSO page, tells the app when it reaches the signed-in address, closes, and logs out. */
    @Test
    public void externalLoginPageOpensClosesAndLogsOut() throws Exception {
        WebView main = (WebView) b.webView.getView();
        String authorized = url + "0/Shell/";
        ok("TSExternalLoginPage", "open", new JSONObject().put("url", url + "sso/login").put("authorizedUrl", authorized));
        Bridge.idle();
        ExternalWebView view = externalWebView();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(url + "sso/login", shadowOf(view).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(url).contains("X-Terrasoft-Mobile=true"));
        WebViewClient client = shadowOf(view).getWebViewClient();
        // A page on the way (the identity provider) is not yet the signed-in address.
        client.shouldOverrideUrlLoading(view, "http://127.0.0.1:1/idp");
        client.onPageStarted(view, "http://127.0.0.1:1/idp", null);
        assertEquals("file:///android_asset/www/index.html", shadowOf(main).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(view, authorized + "#Home");
        client.onPageStarted(view, authorized + "#Home", null);
        assertEquals("javascript:TSExternalLoginPage.onAuthorized();", shadowOf(main).getLastLoadedUrl());
        ok("TSExternalLoginPage", "close");
        Bridge.idle();
        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
        shadowOf(view).getWebViewClient().onPageFinished(view, "about:blank");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Logout of a session that is still signed in at the identity provider.
        String logoutUrl = url + "0/ServiceModel/AuthService.svc/Logout";
        ok("TSExternalLoginPage", "logout", new JSONObject().put("logoutUrl", logoutUrl).put("loginUrl", url + "sso/login")
                .put("authorizedUrl", authorized).put("isAuthorized", false));
        Bridge.idle();
        view = externalWebView();
        assertEquals(url + "sso/login", shadowOf(view).getLastLoadedUrl());
        client = shadowOf(view).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(view, authorized));
        client.onPageFinished(view, logoutUrl);
        // Half a second later with no further page, the app is told the user is signed out.
        for (long end = System.currentTimeMillis() + 5000; !shadowOf(main).getLastLoadedUrl().contains("onUnauthorized")
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            Bridge.idle();
        }
        assertEquals("javascript:TSExternalLoginPage.onUnauthorized();", shadowOf(main).getLastLoadedUrl());
        // Opening without the signed-in address is refused.
        assertTrue(error("TSExternalLoginPage", "open", new JSONObject().put("url", url)).contains("authorizedUrl"));
        // Two closes from the web thread, both queued before the UI thread runs either, close the page once.
        assertTrue(b.callOnWebThread("TSExternalLoginPage", new Object[] {"close"}, new Object[] {"close"}));
        Bridge.idle();
        // A page shown in a dialog again moves into the new dialog.
        ExternalWebViewPage page = new ExternalWebViewPage(b.activity);
        page.showInDialog();
        page.showInDialog();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** J12: a server address is valid when its mobile code service answers without a redirect. */
    @Test
    public void applicationInfoValidatesServerUrl() throws Exception {
        CrmServer other = new CrmServer().start(0);
        try {
            assertEquals(url, text(ok("TSApplicationInfo", "validateUrl", url, "5000")));
            assertEquals(other.getUrl(), text(ok("TSApplicationInfo", "validateUrl", other.getUrl(), "5000")));
            assertEquals("0", error("TSApplicationInfo", "validateUrl", url + "crm/", "5000"));
            other.stop();
            assertEquals("0", error("TSApplicationInfo", "validateUrl", other.getUrl(), "5000"));
        } finally {
            other.stop();
        }
        // A connection the server takes while it stops is closed, not left waiting for the app's whole timeout.
        for (int i = 0; i < 50; i++) {
            CrmServer stopping = new CrmServer().start(0);
            try (Socket socket = new Socket("127.0.0.1", stopping.getPort())) {
                stopping.stop();
                socket.setSoTimeout(2000);
                socket.getOutputStream().write("GET / HTTP/1.1\r\n\r\n".getBytes());
                socket.getInputStream().read();
            } catch (SocketTimeoutException e) {
                throw new AssertionError("connection left open after stop", e);
            } catch (IOException closed) {
                // reset: closed as it should be
            }
        }
    }
}
