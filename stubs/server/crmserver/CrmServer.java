// Stand-in for the CRM server the app talks to over HTTP + JSON (the real server cannot be had
// here). It listens on 127.0.0.1 and answers only the calls the app makes: sign-in, the data
// service, the mobile data / code / metadata services, files, features, approvals and logout.
// Data lives in its own in-memory Store. Sign-in is a plain stand-in (users and passwords from the
// Store, session cookies). It grants no licence: checkLicense always refuses.
//
// The HTTP layer is a small one on a ServerSocket rather than com.sun.net.httpserver, because
// that server rewrites header names ("Set-cookie", "Content-type") and the app looks up
// "Set-Cookie" and "Content-Type" by exact name.
package crmserver;

import static crmserver.Json.obj;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class CrmServer {

    static final String AUTH_COOKIE = ".ASPXAUTH";
    static final String CSRF_COOKIE = "BPMCSRF";
    /** The version the server reports; it is the one for which the app asks checkLicense. */
    static final int[] PRODUCT_VERSION = {7, 16, 0, 0};

    private static final String JSON = "application/json; charset=utf-8";

    private static final class Request {
        String method;
        String path;
        final Map<String, String> query = new LinkedHashMap<>();
        final Map<String, String> headers = new LinkedHashMap<>();
        final Map<String, String> cookies = new LinkedHashMap<>();
        byte[] body = new byte[0];

        String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    private static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final List<String> headers = new ArrayList<>();

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(int status, Object value) {
            return new Reply(status, JSON, Json.write(value).getBytes(StandardCharsets.UTF_8));
        }

        static Reply raw(String contentType, String text) {
            return new Reply(200, contentType, text.getBytes(StandardCharsets.UTF_8));
        }

        static Reply error(int status, String code, String message) {
            return json(status, QueryEngine.errorBody(new QueryEngine.QueryException(code, message)));
        }
    }

    private record Session(Store.User user, String csrf) {
    }

    private final Store store = new Store();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private ServerSocket serverSocket;
    private ExecutorService workers;

    public Store getStore() {
        return store;
    }

    /** Starts listening on 127.0.0.1; port 0 takes any free port. */
    public synchronized CrmServer start(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        workers = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "crmserver");
            thread.setDaemon(true);
            return thread;
        });
        ServerSocket listening = serverSocket;
        workers.execute(() -> {
            while (!listening.isClosed()) {
                try {
                    Socket socket = listening.accept();
                    try {
                        workers.execute(() -> serve(socket));
                    } catch (RejectedExecutionException e) {
                        socket.close(); // taken after stop()
                    }
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        return this;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** The server URL as the app keeps it: "http://127.0.0.1:&lt;port&gt;/", with the trailing slash. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public synchronized void stop() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ignored) {
        }
        if (workers != null) {
            workers.shutdownNow();
        }
    }

    /** Arguments: [port [login password]]. Prints the URL and serves until the process ends. */
    public static void main(String[] args) throws Exception {
        CrmServer server = new CrmServer();
        if (args.length >= 3) {
            server.getStore().addUser(args[1], args[2]);
        }
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.getUrl());
        new CountDownLatch(1).await();
    }

    // ---- HTTP ----

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(60000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            Request request = read(in);
            if (request == null) {
                return;
            }
            Reply reply;
            try {
                reply = route(request);
            } catch (Exception e) {
                reply = Reply.error(500, "Exception", String.valueOf(e));
            }
            byte[] body = reply.body;
            // As a real server does, the reply is gzipped when the request accepts gzip.
            if (request.headers.getOrDefault("accept-encoding", "").contains("gzip")) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                    out.write(body);
                }
                body = zipped.toByteArray();
                reply.headers.add("Content-Encoding: gzip");
            }
            // Every status other than 200 gets the reason phrase "Error" here, where a standard
            // HTTP server sends the phrase for that status (for example "Not Found" or
            // "Unauthorized"); HTTP clients are expected to ignore the phrase.
            StringBuilder head = new StringBuilder("HTTP/1.1 " + reply.status + (reply.status == 200 ? " OK" : " Error"));
            head.append("\r\nContent-Type: ").append(reply.contentType);
            head.append("\r\nContent-Length: ").append(body.length);
            reply.headers.forEach(header -> head.append("\r\n").append(header));
            s.getOutputStream().write((head + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            s.getOutputStream().write(body);
            s.getOutputStream().flush();
        } catch (IOException | RuntimeException ignored) {
            // a broken request or connection ends only this exchange
        }
    }

    /**
     * Reads one request per connection and takes the body only as Content-Length bytes, so a
     * chunked request body is not read here, unlike a standard HTTP/1.1 server, which must accept
     * chunked transfer coding.
     */
    private static Request read(InputStream in) throws IOException {
        String line = readLine(in);
        if (line.isEmpty()) {
            return null;
        }
        Request request = new Request();
        String[] parts = line.split(" ");
        request.method = parts[0];
        String target = parts.length > 1 ? parts[1] : "/";
        int question = target.indexOf('?');
        request.path = decode(question < 0 ? target : target.substring(0, question), false);
        if (question >= 0) {
            for (String pair : target.substring(question + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (!pair.isEmpty()) {
                    request.query.put(decode(eq < 0 ? pair : pair.substring(0, eq), true),
                            eq < 0 ? "" : decode(pair.substring(eq + 1), true));
                }
            }
        }
        while (!(line = readLine(in)).isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                request.headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
        }
        for (String cookie : request.headers.getOrDefault("cookie", "").split(";")) {
            int eq = cookie.indexOf('=');
            if (eq > 0) {
                request.cookies.put(cookie.substring(0, eq).trim(), cookie.substring(eq + 1).trim());
            }
        }
        // The app always sends a fixed Content-Length (its bodies are byte arrays or files).
        request.body = in.readNBytes(Integer.parseInt(request.headers.getOrDefault("content-length", "0")));
        return request;
    }

    private static String decode(String text, boolean form) {
        return URLDecoder.decode(form ? text : text.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return c == -1 && line.size() == 0 ? "" : line.toString(StandardCharsets.UTF_8);
    }

    // ---- routes ----

    private Reply route(Request request) throws Exception {
        // A workspace number may lead the path ("/0/DataService/..."); AuthService has none.
        String path = request.path.replaceFirst("^/+", "").replaceFirst("^\\d+/", "");
        String[] parts = path.split("/");
        boolean post = "POST".equals(request.method);
        if (path.equals("ServiceModel/AuthService.svc/Login") && post) {
            return login(Json.parseObject(request.bodyText()));
        }
        // The code service without a function is the address check the app makes before sign-in.
        if (path.equals("Mobile/Services/MobileCodeService.ashx") && !request.query.containsKey("functionName")) {
            return Reply.raw("text/plain; charset=utf-8", "");
        }
        // Every other call needs the session cookie, and a POST the BPMCSRF header of that session.
        Session session = sessions.get(request.cookies.getOrDefault(AUTH_COOKIE, ""));
        if (session == null || post && !session.csrf().equals(request.headers.get(CSRF_COOKIE.toLowerCase()))) {
            return Reply.error(401, "UnauthorizedException", "Authentication required");
        }
        String function = request.query.getOrDefault("functionName", "");
        if (path.startsWith("DataService/json/SyncReply/") && parts.length == 4 && post) {
            return dataService(parts[3], Json.parseObject(request.bodyText()), session);
        } else if (path.equals("Mobile/Services/MobileDataService.ashx")) {
            return mobileData(function, session.user());
        } else if (path.equals("Mobile/Services/MobileCodeService.ashx") && function.equals("getSystemInfo")) {
            return Reply.json(200, obj("ProductInfo", obj("Version", obj("Major", PRODUCT_VERSION[0],
                    "Minor", PRODUCT_VERSION[1], "Build", PRODUCT_VERSION[2], "Revision", PRODUCT_VERSION[3]))));
        } else if (path.startsWith("ServiceModel/MobileMetadataService.svc/") && parts.length == 5) {
            return metadata(parts[2], parts[3], parts[4], request);
        } else if (path.startsWith("rest/FileService/GetFile/") && parts.length == 5) {
            Store.StoredFile file = store.getFile(parts[3], parts[4]);
            if (file == null) {
                return Reply.error(404, "FileNotFoundException", "File not found");
            }
            return new Reply(200, "application/octet-stream", file.data.clone());
        } else if (path.equals("rest/FileApiService/Upload") && post) {
            return upload(request);
        } else if (path.equals("rest/FeatureService/GetFeatureStates") && post) {
            List<Object> states = new ArrayList<>();
            synchronized (store) {
                store.features.forEach((code, state) -> states.add(Store.pair(code, state)));
            }
            return Reply.json(200, obj("GetFeatureStatesResult", states));
        } else if (path.equals("rest/FeatureService/GetFeatureState") && post) {
            Object code = Json.parseObject(request.bodyText()).get("code");
            synchronized (store) {
                return Reply.json(200, obj("FeatureState", store.features.getOrDefault(String.valueOf(code), 0)));
            }
        } else if (path.matches("rest/ApprovalService/(Approve|Reject)") && post) {
            return approval(parts[2], QueryEngine.map(Json.parseObject(request.bodyText()).get("request")));
        } else if (path.matches("rest/MainMenuService/Logout|Services/ProfileService.asmx/Logout") && post) {
            sessions.values().remove(session);
            return Reply.json(200, obj("success", true));
        }
        return Reply.error(404, "NotFound", "No such service: " + request.method + " " + request.path);
    }

    /** Code 0 with session cookies for a user the store holds; Code 1 otherwise. */
    private Reply login(Map<String, Object> body) {
        Store.User user = store.findUser((String) body.get("UserName"), String.valueOf(body.get("UserPassword")));
        if (user == null) {
            return Reply.json(200, obj("Code", 1, "Message", "Invalid user name or password"));
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        Session session = new Session(user, UUID.randomUUID().toString().replace("-", ""));
        sessions.put(token, session);
        Reply reply = Reply.json(200, obj("Code", 0, "Message", ""));
        reply.headers.add("Set-Cookie: " + AUTH_COOKIE + "=" + token + "; path=/; HttpOnly");
        reply.headers.add("Set-Cookie: " + CSRF_COOKIE + "=" + session.csrf() + "; path=/");
        reply.headers.add("Set-Cookie: UserName=" + URLEncoder.encode(user.login, StandardCharsets.UTF_8) + "; path=/");
        return reply;
    }

    private Reply dataService(String method, Map<String, Object> body, Session session) {
        if (method.equals("QueryProfile")) {
            synchronized (store) {
                return Reply.raw(JSON, store.profiles.getOrDefault(String.valueOf(body.get("key")), "{}"));
            }
        }
        if (method.equals("QuerySysSettings")) {
            Map<String, Object> values = obj();
            List<Object> notFound = new ArrayList<>();
            synchronized (store) {
                for (Object name : QueryEngine.list(body.get("sysSettingsNameCollection"))) {
                    if (store.sysSettings.containsKey(String.valueOf(name))) {
                        values.put(String.valueOf(name), obj("value", store.sysSettings.get(String.valueOf(name))));
                    } else {
                        notFound.add(name);
                    }
                }
            }
            return Reply.json(200, obj("success", true, "values", values, "notFoundSettings", notFound));
        }
        try {
            return Reply.json(200, new QueryEngine(store, session.user()).execute(method, body));
        } catch (QueryEngine.QueryException e) {
            return Reply.json(500, QueryEngine.errorBody(e));
        }
    }

    private Reply mobileData(String function, Store.User user) throws IllegalAccessException {
        switch (function) {
            case "getCurrentTimeInUTC":
                return Reply.raw("text/plain; charset=utf-8",
                        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(LocalDateTime.now(ZoneOffset.UTC)));
            case "getUserInfo":
                Map<String, Object> info = obj();
                for (Field field : Store.User.class.getFields()) {
                    info.put(field.getName(), field.get(user));
                }
                return Reply.json(200, info);
            case "getWorkplaces":
                return Reply.json(200, store.getWorkplaces());
            case "checkLicense":
                // No licence is ever granted.
                return Reply.json(200, obj("result", false, "message", "No licence is available for " + user.login));
            default:
                return Reply.error(404, "NotFound", "Unknown function " + function);
        }
    }

    /** HasChanges/&lt;workplace&gt;/&lt;total checksum&gt; (GET) and Load/&lt;workplace&gt;/&lt;culture&gt; (POST). */
    private Reply metadata(String operation, String workplaceCode, String argument, Request request)
            throws IOException {
        Store.Metadata metadata = store.findMetadata(workplaceCode);
        if (metadata == null) {
            return Reply.error(404, "NotFound", "No metadata for workplace " + workplaceCode);
        }
        synchronized (metadata) {
            Map<String, Object> checksumInfo = metadata.checksumInfo();
            if (operation.equals("HasChanges") && "GET".equals(request.method)) {
                return Reply.raw(JSON, String.valueOf(!argument.equals(checksumInfo.get("TotalChecksum"))));
            } else if (!operation.equals("Load") || !"POST".equals(request.method)) {
                return Reply.error(404, "NotFound", "Unknown metadata operation " + operation);
            }
            // With the app's checksums in the body only a changed manifest, models and sources are sent.
            Map<String, Object> known = Json.parseObject(request.bodyText());
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                if (!checksumInfo.get("Manifest").equals(known.get("Manifest"))) {
                    addEntry(out, "_manifest.json", metadata.manifest);
                }
                addEntry(out, "checksuminfo", Json.write(checksumInfo));
                if (metadata.packageManifests != null) {
                    addEntry(out, "package_manifests.json", metadata.packageManifests);
                }
                addChanged(out, "metadata/", metadata.models, known.get("Models"));
                addChanged(out, "src/", metadata.sourceCodes, known.get("SourceCodes"));
            }
            return new Reply(200, "application/octet-stream", zip.toByteArray());
        }
    }

    private static void addChanged(ZipOutputStream out, String folder, Map<String, String> items, Object known)
            throws IOException {
        Map<String, Object> knownChecksums = obj();
        QueryEngine.list(known).forEach(pair -> knownChecksums.put(
                String.valueOf(QueryEngine.map(pair).get("Key")), QueryEngine.map(pair).get("Value")));
        for (Map.Entry<String, String> item : items.entrySet()) {
            if (!Store.md5(item.getValue()).equals(knownChecksums.get(item.getKey()))) {
                addEntry(out, folder + item.getKey(), item.getValue());
            }
        }
    }

    private static void addEntry(ZipOutputStream out, String name, String content) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        out.write(content.getBytes(StandardCharsets.UTF_8));
        out.closeEntry();
    }

    /** Upload?totalFileLength=..&amp;fileId=..&amp;columnName=..&amp;fileName=..&amp;entitySchemaName=..&amp;fileTypeId=.. */
    private Reply upload(Request request) {
        Map<String, String> query = request.query;
        String fileId = query.get("fileId");
        String schema = query.get("entitySchemaName");
        if (fileId == null || schema == null) {
            return Reply.error(400, "ArgumentException", "fileId and entitySchemaName are required");
        }
        // The app sends the whole file in one request (Content-Range "bytes 0-(n-1)/n").
        Store.StoredFile file = store.putFile(schema, fileId, query.get("fileName"), request.body);
        file.columnName = query.get("columnName");
        file.typeId = query.get("fileTypeId");
        return Reply.json(200, obj("success", true, "fileId", fileId));
    }

    /** Approve / Reject a pending approval; the result is false when none is pending. */
    private Reply approval(String operation, Map<String, Object> request) {
        boolean done = false;
        synchronized (store) {
            Store.Approval approval = store.getApproval(String.valueOf(request.get("schemaName")), (String) request.get("id"));
            if (approval != null && approval.state.equals("Pending")) {
                approval.state = operation.equals("Approve") ? "Approved" : "Rejected";
                for (Object pair : QueryEngine.list(request.get("additionalColumnValues"))) {
                    if ("Comment".equals(QueryEngine.map(pair).get("Key"))) {
                        approval.comment = String.valueOf(QueryEngine.map(pair).get("Value"));
                    }
                }
                done = true;
            }
        }
        return Reply.json(200, obj(operation + "Result", done));
    }
}
