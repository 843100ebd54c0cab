// Stand-in: the hospital server the app logs in to, replaced by a small HTTP server (the JDK's
// com.sun.net.httpserver) on 127.0.0.1 that answers the app's paths under /IwRestAPI/ from the
// tables of its data files (stubs/server/data, see Store for the format and Wire for the JSON the
// app's transport speaks). Nothing is canned: login checks user and password against the IFRUSER
// table, every read is computed from the tables and the request, writes change the tables (in
// memory, until the server stops).
//
// Run:   java -cp <classes> standin.StandInServer [--port 9290] [--data stubs/server/data]
//        (or the system properties standin.port / standin.data, or STANDIN_PORT / STANDIN_DATA)
// Tests: StandInServer s = StandInServer.start(dataDir, 0); ... s.port() ...; s.stop();
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer {

    public static final int DEFAULT_PORT = 9290;
    private static final String WS = "/IwRestAPI/ws/";

    private final Store store;
    private final Services services;
    private final HttpServer http;
    private final ExecutorService pool;
    /** Logged sessions: IwCareIdle token to the user's IFRUSER row. */
    private final Map<String, Map<String, Object>> sessions = new ConcurrentHashMap<String, Map<String, Object>>();

    private StandInServer(Store store, int port) throws IOException {
        this.store = store;
        this.services = new Services(store);
        this.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.pool = Executors.newFixedThreadPool(4);
        http.setExecutor(pool);
        http.createContext("/IwRestAPI/", this::handle);
        store.serveAt("http://127.0.0.1:" + port());
        http.start();
    }

    /** Starts a server on the data of `dataDir` (port 0: any free port). */
    public static StandInServer start(Path dataDir, int port) throws IOException {
        return new StandInServer(Store.load(dataDir), port);
    }

    /** Starts a server with the configured data directory and port. */
    public static StandInServer start() throws IOException {
        return start(dataDir(), configuredPort());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public Store store() {
        return store;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /**
     * standin.data, STANDIN_DATA or stubs/server/data (looked for from the working directory and
     * from where these classes were loaded, upwards).
     */
    public static Path dataDir() {
        String d = System.getProperty("standin.data", System.getenv("STANDIN_DATA"));
        if (d != null) {
            return Paths.get(d);
        }
        List<Path> starts = new ArrayList<Path>();
        starts.add(Paths.get("").toAbsolutePath());
        try {
            starts.add(Paths.get(StandInServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (Exception e) {
            // no code source: the working directory alone
        }
        for (Path start : starts) {
            for (Path p = start; p != null; p = p.getParent()) {
                Path candidate = p.resolve("stubs/server/data");
                if (java.nio.file.Files.isDirectory(candidate)) {
                    return candidate;
                }
            }
        }
        return Paths.get("stubs/server/data");
    }

    /** standin.port, STANDIN_PORT or 9290. */
    public static int configuredPort() {
        String p = System.getProperty("standin.port", System.getenv("STANDIN_PORT"));
        return p != null ? Integer.parseInt(p.trim()) : DEFAULT_PORT;
    }

    public static void main(String[] args) throws IOException {
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) {
                System.setProperty("standin.port", args[i + 1]);
            } else if (args[i].equals("--data")) {
                System.setProperty("standin.data", args[i + 1]);
            }
        }
        StandInServer s = start();
        System.out.println("Stand-in server on http://127.0.0.1:" + s.port() + "/IwRestAPI/ws (data " + dataDir().toAbsolutePath() + ")");
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Wire.Params params = new Wire.Params();
            Wire.fromForm(ex.getRequestURI().getRawQuery(), params);
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            List<Part> parts = new ArrayList<Part>();
            if (type != null && type.startsWith("multipart/form-data")) {
                parts = multipart(body, type, params);
            } else if (body.length > 0) {
                String text = new String(body, StandardCharsets.UTF_8);
                if (text.trim().startsWith("{")) {
                    Wire.fromJson(text, params);
                } else {
                    Wire.fromForm(text, params);
                }
            }
            synchronized (store) {
                route(ex, path, params, parts);
            }
        } catch (Wire.Failure f) {
            send(ex, f.status, "application/json; charset=UTF-8", f.json().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            Wire.Failure f = new Wire.Failure(-500, 500, "Internal error: " + e, "Erro interno do servidor: " + e.getMessage());
            send(ex, 500, "application/json; charset=UTF-8", f.json().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String path, Wire.Params params, List<Part> parts) throws IOException, Wire.Failure {
        if (path.startsWith("/IwRestAPI/resources/")) {
            bytes(ex, "RESOURCES/" + path.substring("/IwRestAPI/resources/".length()));
            return;
        }
        if (!path.startsWith(WS)) {
            throw notFound(path);
        }
        String sub = path.substring(WS.length());
        if (sub.equals("security/iwLogin")) {
            reply(ex, login(params));
            return;
        }
        if (sub.equals("security/spp")) {
            Map<String, Object> p = parameters(params.text("profile"));
            String text = intParam(p, "IwSecPasswordPolicy") + "/" + intParam(p, "IwSecPasswordMinLength") + "/"
                    + intParam(p, "IwSecPasswordExpiration");
            send(ex, 200, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (sub.equals("security/changePassword")) {
            reply(ex, changePassword(params));
            return;
        }
        // stored images are served without a session: the app also hands their URLs to the browser
        if (sub.startsWith("medicalRecord/getImage/")) {
            bytes(ex, "GLBIMAGE/" + sub.substring("medicalRecord/getImage/".length()));
            return;
        }
        Map<String, Object> user = sessions.get(String.valueOf(ex.getRequestHeaders().getFirst("IwCareIdle")));
        // the message table is read without a session too: the texts of a login's own dialogs
        boolean messages = sub.equals("directExecution/execute") && "GetRecord".equals(params.text("_serviceName"))
                && "IFRMESSAGE".equalsIgnoreCase(params.text("TableName"));
        if (user == null && !messages) {
            throw new Wire.Failure(-401, 401, "Session not valid", "Sessão inválida ou expirada. Entre novamente.");
        }
        if (sub.equals("directExecution/execute")) {
            reply(ex, services.execute(required(params, "_projectName"), required(params, "_className"),
                    required(params, "_serviceName"), params, user));
            return;
        }
        if (sub.endsWith("executeZ64")) {
            throw new Wire.Failure(-501, 501, "Zipped input is off on this server (SYS_ZIP_INPUT 0)",
                    "Entrada compactada desativada neste servidor (SYS_ZIP_INPUT 0).");
        }
        if (sub.equals("medicalRecord/evolutions/uploadFiles") || sub.equals("medicalRecord/documents/uploadDocSignedPdf")) {
            reply(ex, upload(sub, params, parts, user));
            return;
        }
        if (sub.startsWith("medicalRecord/documents/getPdfDocument/")) {
            // a document's PDF, or a PDF stored as an image row (a document's IDPDFORIG / IDPDFSIGNED)
            String id = sub.substring("medicalRecord/documents/getPdfDocument/".length());
            bytes(ex, store.files.containsKey("GLBDOCUMENT/" + id) ? "GLBDOCUMENT/" + id : "GLBIMAGE/" + id);
            return;
        }
        if (sub.startsWith("medicalRecord/documents/getSignedPdfDocument/")) {
            String id = sub.substring("medicalRecord/documents/getSignedPdfDocument/".length());
            bytes(ex, store.files.containsKey("GLBDOCUMENTSIGNED/" + id) ? "GLBDOCUMENTSIGNED/" + id : "GLBDOCUMENT/" + id);
            return;
        }
        for (Map.Entry<String, Map<String, Object>> r : store.routes.entrySet()) {
            Map<String, Object> values = match(r.getKey(), sub);
            if (values != null && "pdf".equals(r.getValue().get("op"))) {
                send(ex, 200, "application/pdf", Pdf.of((String) r.getValue().get("title"),
                        services.rowsOf(r.getValue(), params, user, values)));
                return;
            }
            if (values != null) {
                reply(ex, services.run(r.getValue(), params, user, values));
                return;
            }
        }
        throw notFound(path);
    }

    private static Wire.Failure notFound(String path) {
        return new Wire.Failure(-404, 404, "Not found: " + path, "Caminho não disponível neste servidor: " + path);
    }

    private static String required(Wire.Params params, String name) throws Wire.Failure {
        String v = params.text(name);
        if (v == null || v.isEmpty()) {
            throw new Wire.Failure(-400, 400, "Bad request: " + name + " missing", "Requisição inválida: falta " + name);
        }
        return v;
    }

    /** The {X} values of a route pattern that matches the path, or null. */
    private static Map<String, Object> match(String pattern, String path) {
        String[] ps = pattern.split("/");
        String[] xs = path.split("/");
        if (ps.length != xs.length) {
            return null;
        }
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        for (int i = 0; i < ps.length; i++) {
            if (ps[i].startsWith("{") && ps[i].endsWith("}")) {
                values.put(ps[i].substring(1, ps[i].length() - 1).toUpperCase(Locale.ROOT), xs[i].replace('_', '/'));
            } else if (!ps[i].equalsIgnoreCase(xs[i])) {
                return null;
            }
        }
        return values;
    }

    private void reply(HttpExchange ex, Map<String, Query.Rows> sets) throws IOException {
        send(ex, 200, "application/json; charset=UTF-8", Wire.reply(sets).getBytes(StandardCharsets.UTF_8));
    }

    private void bytes(HttpExchange ex, String key) throws IOException, Wire.Failure {
        byte[] data = store.files.get(key.toUpperCase(Locale.ROOT));
        if (data == null) {
            throw notFound(key);
        }
        String id = key.substring(key.indexOf('/') + 1);
        String mime = key.endsWith(".html") ? "text/html; charset=UTF-8" : "application/octet-stream";
        Table images = store.table(key.substring(0, key.indexOf('/')));
        if (images != null && images.column("MIMETYPE") != null) {
            Map<String, Object> row = images.find("ID", id);
            if (row != null && row.get(images.column("MIMETYPE")) != null) {
                mime = row.get(images.column("MIMETYPE")).toString();
            }
        }
        send(ex, 200, mime, data);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ security

    /** The IFRUSER row of a login id on a profile (a row without PROFILE serves every profile). */
    private Map<String, Object> user(String userId, String profile) {
        Table users = store.table("IFRUSER");
        if (users == null || userId == null) {
            return null;
        }
        for (Map<String, Object> row : users.rows) {
            Object id = row.get(users.column("USERID"));
            Object p = users.column("PROFILE") == null ? null : row.get(users.column("PROFILE"));
            if (id != null && id.toString().equalsIgnoreCase(userId.trim())
                    && (p == null || profile == null || p.toString().equalsIgnoreCase(profile))) {
                return row;
            }
        }
        return null;
    }

    private static Object get(Map<String, Object> row, String column) {
        for (Map.Entry<String, Object> e : row.entrySet()) {
            if (e.getKey().equalsIgnoreCase(column)) {
                return e.getValue();
            }
        }
        return null;
    }

    /** The user of a login request, its password checked; failures as the server words them. */
    private Map<String, Object> authenticate(String userId, String password, String profile, boolean allowExpired)
            throws Wire.Failure {
        Map<String, Object> u = user(userId, profile);
        if (u == null) {
            throw new Wire.Failure(1001, 401, "Invalid User", "Invalid User [" + userId + "] para o perfil " + profile + ".");
        }
        Object active = get(u, "ACTIVE");
        if (active != null && "0".equals(Table.Values.text(active))) {
            throw new Wire.Failure(1003, 401, "User disabled", "Usuário desativado.");
        }
        if (password == null || !password.equals(get(u, "PASSWORD"))) {
            throw new Wire.Failure(1002, 401, "Invalid password", "Senha inválida.");
        }
        Object expired = get(u, "PASSWORDEXPIRED");
        if (!allowExpired && expired != null && "1".equals(Table.Values.text(expired))) {
            throw new Wire.Failure(1004, 401, "Password expired", "Senha expirada. É necessário trocar a senha.");
        }
        return u;
    }

    /** The mobile parameters of a profile (IWMOBILEPARAMETER rows NAME, TYPE, VALUE, PROFILE). */
    private Map<String, Object> parameters(String profile) {
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        Table t = store.table("IWMOBILEPARAMETER");
        if (t == null) {
            return out;
        }
        for (Map<String, Object> row : t.rows) {
            Object p = get(row, "PROFILE");
            if (p == null || (profile != null && p.toString().equalsIgnoreCase(profile))) {
                String type = String.valueOf(get(row, "TYPE"));
                out.put(String.valueOf(get(row, "NAME")), Table.Values.convert(type, get(row, "VALUE")));
            }
        }
        return out;
    }

    private static int intParam(Map<String, Object> p, String name) {
        Object v = p.get(name);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    private static final String[] FLAGS = {"isSysAdministrator", "canDoParameterizedSearch", "canDoParameterizedSearch2",
        "canViewContracts", "canDoPrescription", "canDoException", "canDoIntercurrence", "isMatDeliveryCtr",
        "isMatDeliveryMulti", "canSeniorAddPatient", "userPasswBypassEnabled", "myPatientsAutoSearchEnabled"};

    private Map<String, Query.Rows> login(Wire.Params params) throws Wire.Failure {
        String profile = params.text("profile");
        Map<String, Object> u = authenticate(params.text("userId"), params.text("password"), profile, false);
        String token = UUID.randomUUID().toString();
        Map<String, Object> session = new LinkedHashMap<String, Object>(u);
        session.put("PROFILE", profile);
        sessions.put(token, session);
        Map<String, Query.Rows> sets = new LinkedHashMap<String, Query.Rows>();
        sets.put("rsHttpHeaders", Wire.row("IwCareIdle", "String", token));

        Object idPerson = get(u, "IDPERSON");
        Integer agreement = Integer.valueOf(0);
        Table prof = store.table("GLBPROFESSIONAL");
        if (prof != null && idPerson != null) {
            Map<String, Object> p = prof.find("IDPERSON", idPerson);
            Object dsp = p == null ? null : get(p, "MOBILEAGREEMENTDSP");
            if (dsp instanceof Number) {
                agreement = Integer.valueOf(((Number) dsp).intValue());
            }
        }
        List<Object> info = new ArrayList<Object>();
        add(info, "userId", "String", get(u, "USERID"));
        add(info, "userName", "String", get(u, "USERNAME"));
        add(info, "idPerson", "Long", get(u, "IDPERSON"));
        add(info, "idProfessional", "Long", get(u, "IDPROFESSIONAL"));
        add(info, "registryType", "Integer", get(u, "REGISTRYTYPE"));
        add(info, "registryNumber", "String", get(u, "REGISTRYNUMBER"));
        for (String flag : FLAGS) {
            Object v = get(u, flag);
            add(info, flag, "String", v == null ? "0" : ("1".equals(Table.Values.text(v)) || Boolean.TRUE.equals(v) ? "1" : "0"));
        }
        add(info, "digitalSign", "Integer", get(u, "DIGITALSIGN") == null ? Integer.valueOf(0) : get(u, "DIGITALSIGN"));
        add(info, "certificatePin", "Integer", get(u, "CERTIFICATEPIN") == null ? Integer.valueOf(1) : get(u, "CERTIFICATEPIN"));
        add(info, "mobileAgreementDsp", "Integer", agreement);
        sets.put("rsUserInfo", Wire.row(info.toArray()));

        // the user's health providers (IFRUSERHEALTHPROVIDER links) and their departments
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        values.put("USERID", get(u, "USERID"));
        sets.put("rsUserHealthProviders", Query.select(store,
                "SELECT H.ID, H.NAME FROM GLBHEALTHPROVIDER H, IFRUSERHEALTHPROVIDER L "
                        + "WHERE L.IDHEALTHPROVIDER = H.ID AND UPPER(L.USERID) = UPPER(:USERID) ORDER BY H.NAME", values));
        sets.put("rsUserDepartments", Query.select(store,
                "SELECT D.ID, D.NAME, D.IDHEALTHPROVIDER, D.DEPARTMENTTYPE FROM GLBDEPARTMENT D, IFRUSERHEALTHPROVIDER L "
                        + "WHERE L.IDHEALTHPROVIDER = D.IDHEALTHPROVIDER AND UPPER(L.USERID) = UPPER(:USERID) ORDER BY D.NAME", values));

        Map<String, Object> p = parameters(profile);
        if (!p.isEmpty()) {
            List<Object> row = new ArrayList<Object>();
            for (Map.Entry<String, Object> e : p.entrySet()) {
                add(row, e.getKey(), Table.Values.typeOf(e.getValue()), e.getValue());
            }
            sets.put("rsIwParameters", Wire.row(row.toArray()));
        }
        return sets;
    }

    private static void add(List<Object> row, String name, String type, Object value) {
        row.add(name);
        row.add(type);
        row.add(Table.Values.convert(type, value));
    }

    private Map<String, Query.Rows> changePassword(Wire.Params params) throws Wire.Failure {
        String profile = params.text("profile");
        Map<String, Object> u = authenticate(params.text("userId"), params.text("oldPassword"), profile, true);
        String newPassword = params.text("newPassword");
        int minLength = intParam(parameters(profile), "IwSecPasswordMinLength");
        if (newPassword == null || newPassword.length() < Math.max(1, minLength)) {
            throw new Wire.Failure(1005, 400, "Password too short",
                    "A nova senha deve ter pelo menos " + Math.max(1, minLength) + " caracteres.");
        }
        if (newPassword.equals(params.text("oldPassword"))) {
            throw new Wire.Failure(1006, 400, "New password equals the old one", "A nova senha deve ser diferente da atual.");
        }
        Table users = store.table("IFRUSER");
        u.put(users.column("PASSWORD"), newPassword);
        if (users.column("PASSWORDEXPIRED") != null) {
            u.put(users.column("PASSWORDEXPIRED"), Integer.valueOf(0));
        }
        Map<String, Query.Rows> sets = new LinkedHashMap<String, Query.Rows>();
        sets.put("rsResult", Wire.row("STATUS", "String", "OK", "USERID", "String", get(u, "USERID")));
        return sets;
    }

    // ------------------------------------------------------------------ uploads

    /** One part of a multipart body (a file part has a filename). */
    private static final class Part {
        String name;
        String filename;
        String contentType;
        byte[] data;
    }

    /**
     * Splits a multipart body; text parts go into params (URL-decoded: Codename One's MultipartRequest sends its
     * arguments encoded, a space as "+"), file parts are returned.
     */
    private static List<Part> multipart(byte[] body, String contentType, Wire.Params params) {
        List<Part> files = new ArrayList<Part>();
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").trim();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, headerEnd);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] data = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            Part part = new Part();
            for (String h : headers.split("\r\n")) {
                String lower = h.toLowerCase(Locale.ROOT);
                if (lower.startsWith("content-disposition")) {
                    part.name = attribute(h, "name");
                    part.filename = attribute(h, "filename");
                } else if (lower.startsWith("content-type")) {
                    part.contentType = h.substring(h.indexOf(':') + 1).trim();
                }
            }
            part.data = data;
            if (part.filename != null) {
                files.add(part);
            } else if (part.name != null) {
                params.put(part.name, java.net.URLDecoder.decode(new String(data, StandardCharsets.UTF_8), StandardCharsets.UTF_8));
            }
            pos = next;
        }
        return files;
    }

    private static String attribute(String header, String name) {
        int i = header.indexOf(" " + name + "=\"");
        if (i < 0) {
            i = header.indexOf(";" + name + "=\"");
        }
        if (i < 0) {
            return null;
        }
        int s = i + name.length() + 3;
        return header.substring(s, header.indexOf('"', s));
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - what.length; i++) {
            for (int k = 0; k < what.length; k++) {
                if (data[i + k] != what[k]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * Keeps each uploaded file as a GLBIMAGE row (its bytes served by getImage/{id}); a signed PDF
     * also becomes the signed document of its record (GLBDOCUMENT.IDPDFSIGNED). Answers rsBinaryFilesSaved (part name, id)
     * or, for a signed PDF, rsResult (ID).
     */
    private Map<String, Query.Rows> upload(String sub, Wire.Params params, List<Part> parts, Map<String, Object> user)
            throws Wire.Failure {
        if (parts.isEmpty()) {
            throw new Wire.Failure(-400, 400, "No file in the upload", "Nenhum arquivo recebido.");
        }
        Table images = store.tableOrNew("GLBIMAGE");
        Query.Rows saved = new Query.Rows();
        saved.columns.put("NAME", "String");
        saved.columns.put("ID", "Long");
        Long lastId = null;
        for (Part part : parts) {
            List<Wire.Cell> rec = new ArrayList<Wire.Cell>();
            rec.add(new Wire.Cell("_NEWROW", "Integer", Integer.valueOf(1)));
            rec.add(new Wire.Cell("NAME", "String", part.filename != null ? part.filename : part.name));
            rec.add(new Wire.Cell("PARTNAME", "String", part.name));
            // the name the user gave the file: FILENAME when sent, else its part's name ("data_" + name)
            rec.add(new Wire.Cell("FILENAME", "String", params.text("FILENAME") != null ? params.text("FILENAME")
                    : part.name == null ? null : part.name.replaceFirst("^data_", "")));
            rec.add(new Wire.Cell("MIMETYPE", "String", part.contentType));
            rec.add(new Wire.Cell("IDREFERENCE", "Long", Table.Values.convert("Long", params.text("IDREFERENCE") != null ? params.text("IDREFERENCE") : params.text("ID"))));
            rec.add(new Wire.Cell("REFERENCETYPE", "Integer", Table.Values.convert("Integer", params.text("REFERENCETYPE"))));
            rec.add(new Wire.Cell("IDPERSONPATIENT", "Long", Table.Values.convert("Long", params.text("IDPERSONPATIENT"))));
            rec.add(new Wire.Cell("IDUSER", "String", params.text("IDUSER") != null ? params.text("IDUSER") : get(user, "USERID")));
            rec.add(new Wire.Cell("DATEREG", "Date", new Date()));
            List<List<Wire.Cell>> recs = new ArrayList<List<Wire.Cell>>();
            recs.add(rec);
            Query.Rows written = Services.update(images, recs);
            Long id = (Long) written.rows.get(0).get(images.column("ID"));
            store.files.put("GLBIMAGE/" + id, part.data);
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            row.put("NAME", part.name);
            row.put("ID", id);
            saved.rows.add(row);
            lastId = id;
            if (sub.endsWith("uploadDocSignedPdf") && params.text("ID") != null) {
                store.files.put("GLBDOCUMENTSIGNED/" + params.text("ID"), part.data);
                Table docs = store.table("GLBDOCUMENT");
                Map<String, Object> doc = docs == null ? null : docs.find("ID", params.text("ID"));
                if (doc != null) {
                    doc.put(docs.ensureColumn("IDPDFSIGNED", "Long"), id);
                }
            }
        }
        Map<String, Query.Rows> sets = new LinkedHashMap<String, Query.Rows>();
        if (sub.endsWith("uploadDocSignedPdf")) {
            sets.put("rsResult", Wire.row("ID", "Long", lastId));
        } else {
            sets.put("rsBinaryFilesSaved", saved);
        }
        return sets;
    }
}
