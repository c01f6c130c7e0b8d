// Stand-in part of the test CRM server: the in-memory store that takes the place of the server's
// database. It holds users, workplaces, records per schema, system settings, profiles, features,
// approvals, files and per-workplace metadata. Tests fill it through the public methods below; the
// server reads and changes it while it answers the app.
package crmserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Store {

    public static final String PRIMARY_COLUMN = "Id";
    static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
    private static final Pattern DATE_PATTERN = Pattern.compile(
            "(\\d{4}-\\d{2}-\\d{2})(?:[T ](\\d{2}:\\d{2})(:\\d{2})?(\\.\\d{1,9})?)?\\s*(Z|[+-]\\d{2}:?\\d{2})?");

    /** A user that can sign in. The public fields other than login and password are what getUserInfo answers. */
    public static final class User {
        final String login;
        String password;
        public String userId = UUID.randomUUID().toString();
        public String contactId = UUID.randomUUID().toString();
        public String contactName;
        public String accountId = "";
        public String accountName = "";
        public String cultureName = "en-US";
        public String workplaceCode = "";
        public int utcOffset = 0;
        public String dateTimeFormat = "MM/dd/yyyy h:mm a";
        public String dateFormat = "MM/dd/yyyy";
        public String timeFormat = "h:mm a";
        public String shortMonthDayFormat = "MMMM d";
        public String shortYearMonthFormat = "MMMM yyyy";

        User(String login, String password) {
            this.login = login;
            this.password = password;
            this.contactName = login;
        }
    }

    /** An approval stage; state is "Pending", "Approved" or "Rejected". */
    public static final class Approval {
        public String state = "Pending";
        public String comment;
    }

    /** A stored file; columnName and typeId are what the last upload named. */
    public static final class StoredFile {
        public String name;
        public byte[] data = new byte[0];
        public String columnName;
        public String typeId;
    }

    /** The metadata of one workplace, served zipped by MobileMetadataService. */
    public static final class Metadata {
        String manifest = "{}";
        String packageManifests;
        final Map<String, String> models = new TreeMap<>();
        final Map<String, String> sourceCodes = new TreeMap<>();

        /** The _manifest.json content. */
        public synchronized Metadata setManifest(String json) {
            manifest = json;
            return this;
        }

        /** The package_manifests.json content. */
        public synchronized Metadata setPackageManifests(String json) {
            packageManifests = json;
            return this;
        }

        /** The model file content as the app reads it from metadata/&lt;name&gt;. */
        public synchronized Metadata putModel(String name, String json) {
            models.put(name, json);
            return this;
        }

        /** A file the app reads from src/&lt;name&gt;. */
        public synchronized Metadata putSourceCode(String name, String text) {
            sourceCodes.put(name, text);
            return this;
        }

        /** The "checksuminfo" content: MD5 of the manifest and of each model and source. */
        synchronized Map<String, Object> checksumInfo() {
            Map<String, Object> result = new LinkedHashMap<>();
            StringBuilder total = new StringBuilder(md5(manifest));
            result.put("Manifest", md5(manifest));
            result.put("Models", checksums(models, total));
            result.put("SourceCodes", checksums(sourceCodes, total));
            result.put("TotalChecksum", md5(total.toString()));
            return result;
        }

        private static List<Object> checksums(Map<String, String> items, StringBuilder total) {
            List<Object> result = new ArrayList<>();
            for (Map.Entry<String, String> item : items.entrySet()) {
                String checksum = md5(item.getValue());
                total.append(item.getKey()).append(checksum);
                result.add(pair(item.getKey(), checksum));
            }
            return result;
        }
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final List<Map<String, Object>> workplaces = new ArrayList<>();
    private final Map<String, Map<String, Map<String, Object>>> records = new LinkedHashMap<>();
    private final Map<String, String> lookups = new LinkedHashMap<>();
    private final Map<String, String> displayColumns = new LinkedHashMap<>();
    final Map<String, Object> sysSettings = new LinkedHashMap<>();
    final Map<String, String> profiles = new LinkedHashMap<>();
    final Map<String, Integer> features = new LinkedHashMap<>();
    private final Map<String, Approval> approvals = new LinkedHashMap<>();
    private final Map<String, StoredFile> files = new LinkedHashMap<>();
    private final Map<String, Metadata> metadata = new LinkedHashMap<>();

    /** Adds a user that can sign in, and a Contact record for it (Id = contactId, Name = contactName). */
    public synchronized User addUser(String login, String password) {
        User user = new User(login, password);
        users.put(login.toLowerCase(), user);
        Map<String, Object> contact = new LinkedHashMap<>();
        contact.put(PRIMARY_COLUMN, user.contactId);
        contact.put("Name", user.contactName);
        putRecord("Contact", contact);
        return user;
    }

    synchronized User findUser(String login, String password) {
        User user = login == null ? null : users.get(login.toLowerCase());
        return user != null && user.password.equals(password) ? user : null;
    }

    /** Adds a workplace that getWorkplaces lists; returns its id. */
    public synchronized String addWorkplace(String code, String name) {
        Map<String, Object> workplace = new LinkedHashMap<>();
        workplace.put("Id", UUID.randomUUID().toString());
        workplace.put("Name", name);
        workplace.put("Code", code);
        workplaces.add(workplace);
        return (String) workplace.get("Id");
    }

    synchronized List<Map<String, Object>> getWorkplaces() {
        return new ArrayList<>(workplaces);
    }

    /**
     * Puts (or replaces) a record. Lookup columns hold the referenced id; dates may be given as
     * Date or ISO text (kept as UTC). Returns the record id, generated when "Id" is missing.
     */
    public synchronized String putRecord(String schema, Map<String, Object> values) {
        Map<String, Object> record = new LinkedHashMap<>();
        values.forEach((column, value) -> record.put(column, normalize(value)));
        record.putIfAbsent(PRIMARY_COLUMN, UUID.randomUUID().toString());
        String id = String.valueOf(record.get(PRIMARY_COLUMN));
        table(schema).put(id.toLowerCase(), record);
        return id;
    }

    /** A copy of the record, or null. */
    public synchronized Map<String, Object> getRecord(String schema, String id) {
        Map<String, Object> record = findRecord(schema, id);
        return record == null ? null : new LinkedHashMap<>(record);
    }

    /** Copies of all records of the schema, in insertion order. */
    public synchronized List<Map<String, Object>> getRecords(String schema) {
        List<Map<String, Object>> result = new ArrayList<>();
        table(schema).values().forEach(record -> result.add(new LinkedHashMap<>(record)));
        return result;
    }

    /**
     * Declares that schema.column refers to refSchema, so selects answer it as a lookup. A column
     * the app writes as a lookup is declared by itself, referring to the schema of its own name.
     */
    public synchronized void setLookup(String schema, String column, String refSchema) {
        lookups.put(schema + "." + column, refSchema);
    }

    /** Sets the column whose value is a lookup's displayValue; "Name" by default. */
    public synchronized void setDisplayColumn(String schema, String column) {
        displayColumns.put(schema, column);
    }

    Map<String, Map<String, Object>> table(String schema) {
        return records.computeIfAbsent(schema, key -> new LinkedHashMap<>());
    }

    Map<String, Object> findRecord(String schema, Object id) {
        return id == null || schema == null ? null : table(schema).get(String.valueOf(id).toLowerCase());
    }

    /** The given schema first, then every other schema that has records. */
    List<String> schemaNames(String first) {
        List<String> result = new ArrayList<>(List.of(first));
        records.keySet().stream().filter(name -> !name.equals(first)).forEach(result::add);
        return result;
    }

    String getLookupSchema(String schema, String column) {
        return lookups.get(schema + "." + column);
    }

    void markLookup(String schema, String column) {
        lookups.putIfAbsent(schema + "." + column, column);
    }

    String getDisplayColumn(String schema) {
        return displayColumns.getOrDefault(schema, "Name");
    }

    public synchronized void setSysSetting(String code, Object value) {
        sysSettings.put(code, normalize(value));
    }

    /** Sets the profile text that QueryProfile answers for the key. */
    public synchronized void setProfile(String key, String json) {
        profiles.put(key, json);
    }

    /** Sets a feature state (1 is enabled). */
    public synchronized void setFeature(String code, int state) {
        features.put(code, state);
    }

    /** Adds a pending approval for the record of the schema. */
    public synchronized Approval addApproval(String schema, String id) {
        Approval approval = new Approval();
        approvals.put(schema + "/" + id.toLowerCase(), approval);
        return approval;
    }

    public synchronized Approval getApproval(String schema, String id) {
        return id == null ? null : approvals.get(schema + "/" + id.toLowerCase());
    }

    /** Puts file content under the schema (as the app names it in GetFile) and the record id. */
    public synchronized StoredFile putFile(String schema, String id, String name, byte[] data) {
        StoredFile file = files.computeIfAbsent(schema + "/" + id.toLowerCase(), key -> new StoredFile());
        file.name = name != null ? name : file.name;
        file.data = data.clone();
        return file;
    }

    public synchronized StoredFile getFile(String schema, String id) {
        return id == null ? null : files.get(schema + "/" + id.toLowerCase());
    }

    /** The metadata of the workplace (by code), created empty on first use. */
    public synchronized Metadata metadata(String workplaceCode) {
        return metadata.computeIfAbsent(workplaceCode, key -> new Metadata());
    }

    synchronized Metadata findMetadata(String workplaceCode) {
        return metadata.get(workplaceCode);
    }

    static Map<String, Object> pair(Object key, Object value) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("Key", key);
        result.put("Value", value);
        return result;
    }

    /** Dates become "yyyy-MM-ddTHH:mm:ss.SSS" in UTC, so they compare as text; ints become Long. */
    static Object normalize(Object value) {
        if (value instanceof Date) {
            return DATE_FORMAT.format(LocalDateTime.ofInstant(((Date) value).toInstant(), ZoneOffset.UTC));
        }
        if (value instanceof Integer || value instanceof Short) {
            return ((Number) value).longValue();
        }
        return value instanceof String ? normalizeDate((String) value) : value;
    }

    static String normalizeDate(String text) {
        Matcher m = DATE_PATTERN.matcher(text);
        if (!m.matches()) {
            return text;
        }
        LocalDateTime local = LocalDateTime.parse(m.group(1) + "T" + (m.group(2) == null ? "00:00" : m.group(2))
                + (m.group(3) == null ? ":00" : m.group(3)) + (m.group(4) == null ? "" : m.group(4)));
        String zone = m.group(5);
        if (zone != null && !"Z".equals(zone)) {
            zone = zone.length() == 5 ? zone.substring(0, 3) + ":" + zone.substring(3) : zone;
            local = OffsetDateTime.of(local, ZoneOffset.of(zone)).withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime();
        }
        return DATE_FORMAT.format(local);
    }

    static boolean isDate(Object value) {
        return value instanceof String && DATE_PATTERN.matcher((String) value).matches();
    }

    static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
