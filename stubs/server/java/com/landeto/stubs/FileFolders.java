package com.landeto.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Part of the stand-in back end (see StubServer): the Online File Folder service. Replaces
 * <ul>
 * <li>its REST API (off/OFFRestClient): POST {OFF_WS_URL or pod}/rest_api.php?page_action=...
 * with a form (multipart for upload_file), answering the XML the off/sax handlers read, and the
 * GET of the download URL it hands out;</li>
 * <li>the CSA operations GetOffAccounts and SetOffAccount (the signed-in shopper's file folder
 * plans), registered on the CSA SoapEndpoint.</li>
 * </ul>
 * Accounts and plans come from data/file-folders. Each account's folders and files are real
 * ones under a directory this service owns (stubs.files, default target/stubs/file-folders),
 * copied at start from data/file-folder-homes/&lt;login&gt;/: one directory per account, its
 * home folder. Folder and file ids are handed out as they are seen and follow renames and moves.
 * Other stand-ins may add accounts with createAccount and read a home folder with home; the mail
 * stand-in (MailComposeService) finds a mailbox's linked account with linkedAccount, userNum, idOf
 * and pathOf.
 */
public final class FileFolders implements HttpHandler {

    /** The REST path on the service hosts. */
    static final String PATH = "/rest_api.php";
    /** The pod host login sends the app to; without a scheme, so the app adds https://. */
    static final String POD = "pod1.files.vendor.example";

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault());
    private static final long DEFAULT_QUOTA = 1L << 30;

    private record Account(String login, String password, long quota) {
    }

    /** A shopper's file folder plan; user is the file folder login once set up, email the linked address. */
    private record Plan(String shopper, String accountUid, String productName, String user, String email) {
    }

    private final Shoppers shoppers;
    private final Path root;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final List<Plan> plans = new ArrayList<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Path> paths = new HashMap<>();
    private final Map<String, String[]> downloads = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long nextId = 1000;

    FileFolders(Path dataDir, Path root, Shoppers shoppers) throws IOException {
        this.shoppers = shoppers;
        this.root = root.toAbsolutePath().normalize();
        for (String line : Files.readAllLines(dataDir.resolve("file-folders"), StandardCharsets.UTF_8)) {
            String l = line.strip();
            if (l.startsWith("account:")) {
                String[] p = fields(l, 2);
                accounts.put(p[0].toLowerCase(), new Account(p[0], p[1], p.length > 2 ? Long.parseLong(p[2]) : DEFAULT_QUOTA));
            } else if (l.startsWith("plan:")) {
                String[] p = fields(l, 3);
                plans.add(new Plan(p[0], p[1], p[2], p.length > 3 ? p[3] : "", p.length > 4 ? p[4] : ""));
            }
        }
        deleteTree(this.root);
        Path seed = dataDir.resolve("file-folder-homes");
        for (Account a : accounts.values()) {
            Files.createDirectories(home(a.login()));
            if (Files.isDirectory(seed.resolve(a.login()))) {
                copyTree(seed.resolve(a.login()), home(a.login()));
            }
        }
        StubServer.log("file folders: " + accounts.size() + " accounts, " + plans.size() + " plans, homes under " + this.root);
    }

    private static String[] fields(String line, int atLeast) {
        String[] p = line.substring(line.indexOf(':') + 1).split("\\|", -1);
        for (int i = 0; i < p.length; i++) {
            p[i] = p[i].strip();
        }
        if (p.length < atLeast) {
            throw new IllegalStateException("data/file-folders: too few fields in '" + line + "'");
        }
        return p;
    }

    // ---- the API for other stand-ins and tests ----

    /** Adds a file folder account with an empty home folder, or sets the password of an existing one. */
    public synchronized void createAccount(String login, String password) {
        Account old = accounts.get(login.toLowerCase());
        accounts.put(login.toLowerCase(), new Account(old != null ? old.login() : login, password, old != null ? old.quota() : DEFAULT_QUOTA));
        try {
            Files.createDirectories(home(login));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        StubServer.log("file folders: account " + login + (old == null ? " created" : " password set"));
    }

    /** The directory that is the account's home folder. */
    public Path home(String login) {
        return root.resolve(login.toLowerCase());
    }

    /** The login of the account whose plan is linked to this email address; null if none. */
    public synchronized String linkedAccount(String email) {
        for (Plan p : plans) {
            if (!p.user().isEmpty() && p.email().equalsIgnoreCase(email)) {
                return p.user();
            }
        }
        return null;
    }

    /** The account's number (its place among the accounts, from 1); -1 if none. */
    public synchronized int userNum(String login) {
        return login == null ? -1 : new ArrayList<>(accounts.keySet()).indexOf(login.toLowerCase()) + 1;
    }

    /** The id the service gives a folder or file (the same as the REST API's). */
    public synchronized String idOf(Path p) {
        return id(p);
    }

    /** The folder or file with this id inside the account's home folder; null if none. */
    public synchronized Path pathOf(String login, String id) {
        Path p = id == null ? null : paths.get(id.strip());
        return p != null && p.startsWith(home(login)) && Files.exists(p) ? p : null;
    }

    // ---- CSA operations ----

    void register(SoapEndpoint csa) {
        csa.on("GetOffAccounts", call -> {
            Shoppers.Shopper s = shoppers.session(call.memAuthToken(), call.shopperToken());
            if (s == null) {
                return SoapEndpoint.Answer.notSignedIn();
            }
            StringBuilder b = new StringBuilder("<OffAccounts>");
            synchronized (this) {
                for (Plan p : plans) {
                    if (p.shopper().equalsIgnoreCase(s.login())) {
                        b.append(Xml.tag("OffAccount", "UserId", p.user(), "AccountUid", p.accountUid(), "ProductName", p.productName(), "Email", p.email()));
                    }
                }
            }
            return SoapEndpoint.Answer.of(b.append("</OffAccounts>").toString());
        });
        csa.on("SetOffAccount", call -> {
            Shoppers.Shopper s = shoppers.session(call.memAuthToken(), call.shopperToken());
            if (s == null) {
                return SoapEndpoint.Answer.notSignedIn();
            }
            Map<String, String> p = call.params("SetOffAccountParameters");
            String uid = p.getOrDefault("accountUid", "");
            String user = p.getOrDefault("username", "").strip();
            String password = p.getOrDefault("password", "");
            synchronized (this) {
                int i = 0;
                while (i < plans.size() && !(plans.get(i).shopper().equalsIgnoreCase(s.login()) && plans.get(i).accountUid().equals(uid))) {
                    i++;
                }
                if (i == plans.size()) {
                    return SoapEndpoint.Answer.error(-1, "File folder", "No file folder plan " + uid + " for this shopper.");
                }
                Plan plan = plans.get(i);
                if (user.isEmpty() || password.isEmpty()) {
                    return SoapEndpoint.Answer.error(-1, "File folder", "A user name and a password are required.");
                }
                if (accounts.containsKey(user.toLowerCase()) && !user.equalsIgnoreCase(plan.user())) {
                    return SoapEndpoint.Answer.error(-2, "File folder", "The user name " + user + " is taken.");
                }
                createAccount(user, password);
                // an account linked to a mailbox takes the email address as its user name (ECCSetOFFPlanActivity)
                plans.set(i, new Plan(plan.shopper(), plan.accountUid(), plan.productName(), user, user.contains("@") ? user : plan.email()));
            }
            return SoapEndpoint.Answer.ok("File folder plan " + uid + " set up for " + user);
        });
    }

    // ---- REST ----

    /** An answer that is not 200, carrying the error elements the app reads. */
    private static final class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            String action = query.getOrDefault("page_action", "");
            if ("GET".equalsIgnoreCase(ex.getRequestMethod()) && action.equals("download")) {
                download(ex, query.get("key"));
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Map<String, String> form = new HashMap<>();
            List<byte[]> uploads = new ArrayList<>();
            List<String> names = new ArrayList<>();
            if (type.startsWith("multipart/form-data")) {
                multipart(body, type, form, names, uploads);
            } else {
                form = form(new String(body, StandardCharsets.ISO_8859_1));
            }
            String answer;
            try {
                answer = answer(action, form, names, uploads);
            } catch (Failure f) {
                StubServer.log("file folders " + action + " -> " + f.status + " " + f.getMessage());
                SoapEndpoint.send(ex, f.status, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>"
                        + Xml.element("error_details", f.getMessage()) + Xml.element("display_messsage", f.getMessage()) + "</response>");
                return;
            }
            StubServer.log("file folders " + action + " -> 200");
            SoapEndpoint.send(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + answer + "</response>");
        } finally {
            ex.close();
        }
    }

    private synchronized String answer(String action, Map<String, String> f, List<String> names, List<byte[]> uploads) throws Failure, IOException {
        if (action.equals("login")) {
            Account a = accounts.get(f.getOrDefault("user_name", "").strip().toLowerCase());
            if (a == null || !a.password().equals(f.get("password"))) {
                throw new Failure(401, "The user name or password is incorrect.");
            }
            String token = HexFormat.of().formatHex(randomBytes());
            sessions.put(token, a.login().toLowerCase());
            long used;
            try (Stream<Path> all = Files.walk(home(a.login()))) {
                used = all.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
            }
            return Xml.element("auth_token", token) + Xml.element("account_type", "standard")
                    + Xml.element("quota_bytes", String.valueOf(a.quota())) + Xml.element("used_bytes", String.valueOf(used))
                    + Xml.element("pod_domain", POD) + Xml.element("home_folder_id", id(home(a.login())))
                    + Xml.element("reseller_id", "1") + Xml.element("last_update", DATE.format(Instant.now()));
        }
        String login = sessions.get(f.getOrDefault("auth_token", ""));
        if (login == null) {
            throw new Failure(401, "Your session has expired. Please log in again.");
        }
        switch (action) {
            case "logout":
                sessions.remove(f.get("auth_token"));
                return "";
            case "get_folder_contents": {
                Path folder = find(login, f.get("folder_id"), true);
                String listType = f.getOrDefault("list_type", "both");
                StringBuilder b = new StringBuilder();
                List<Path> children;
                try (Stream<Path> list = Files.list(folder)) {
                    children = list.sorted(Comparator.comparing((Path p) -> !Files.isDirectory(p))
                            .thenComparing(p -> p.getFileName().toString().toLowerCase())).toList();
                }
                for (Path p : children) {
                    boolean dir = Files.isDirectory(p);
                    if (listType.equals(dir ? "file" : "folder")) {
                        continue;
                    }
                    String modified = DATE.format(Files.getLastModifiedTime(p).toInstant());
                    b.append(dir
                            ? Xml.tag("object", "type", "folder", "id", id(p), "parent_folder_id", id(folder), "name", name(p), "modified_date", modified)
                            : Xml.tag("object", "type", "file", "id", id(p), "parent_folder_id", id(folder), "name", name(p), "modified_date", modified,
                                    "size", String.valueOf(Files.size(p))));
                }
                return b.toString();
            }
            case "create_folder": {
                Path dest = find(login, f.get("destination_folder_id"), true);
                Path made = dest.resolve(newName(f.get("folder_name")));
                if (Files.exists(made)) {
                    throw new Failure(409, "A file or folder named " + name(made) + " already exists here.");
                }
                Files.createDirectory(made);
                return Xml.open("folder", "id", id(made)) + Xml.escape(name(made)) + "</folder>";
            }
            case "rename_file":
            case "rename_folder": {
                boolean folder = action.equals("rename_folder");
                Path from = find(login, f.get(folder ? "folder_id" : "file_id"), folder);
                Path to = from.resolveSibling(newName(f.get("new_name")));
                if (!to.equals(from) && Files.exists(to)) {
                    throw new Failure(409, "A file or folder named " + name(to) + " already exists here.");
                }
                move(from, to);
                String tag = folder ? "folder" : "file";
                return Xml.open(tag, "id", id(to)) + Xml.escape(name(to)) + "</" + tag + ">";
            }
            case "delete_file":
            case "delete_folder": {
                boolean folder = action.equals("delete_folder");
                Path gone = find(login, f.get(folder ? "folder_id" : "file_id"), folder);
                if (gone.equals(home(login))) {
                    throw new Failure(403, "The home folder cannot be deleted.");
                }
                deleteTree(gone);
                return "";
            }
            case "move_file":
            case "copy_file":
            case "move_folder":
            case "copy_folder": {
                boolean folder = action.endsWith("folder");
                Path from = find(login, f.get(folder ? "source_folder_id" : "file_id"), folder);
                Path dest = find(login, f.get("destination_folder_id"), true);
                if (from.equals(home(login)) || dest.startsWith(from)) {
                    throw new Failure(409, "A folder cannot be put inside itself.");
                }
                Path to = target(dest, name(from), f.get("overwrite_option"));
                if (action.startsWith("move")) {
                    move(from, to);
                } else {
                    copyTree(from, to);
                }
                // the handlers read <file> for copy_folder too (CopyFolderHandler)
                String tag = action.equals("move_folder") ? "folder" : "file";
                return Xml.open(tag, "id", id(to)) + Xml.escape(name(to)) + "</" + tag + ">";
            }
            case "upload_file": {
                Path dest = find(login, f.get("folder_id"), true);
                StringBuilder b = new StringBuilder();
                for (int i = 0; i < uploads.size(); i++) {
                    String n = Path.of(names.get(i).replace('\\', '/')).getFileName().toString();
                    try {
                        Path to = target(dest, n, f.get("overwrite_option"));
                        Files.write(to, uploads.get(i));
                        b.append(Xml.open("file", "id", id(to))).append(Xml.escape(name(to))).append("</file>");
                    } catch (Failure e) {
                        b.append(Xml.open("file", "error_display", e.getMessage(), "error_details", "exists")).append(Xml.escape(n)).append("</file>");
                    }
                }
                return b.toString();
            }
            case "get_download_url": {
                Path file = find(login, f.get("file_id"), false);
                String key = HexFormat.of().formatHex(randomBytes());
                downloads.put(key, new String[] {login, id(file)});
                return Xml.element("download_url", "https://" + POD + PATH + "?page_action=download&key=" + key);
            }
            default:
                throw new Failure(400, "Not a valid request: " + action);
        }
    }

    private void download(HttpExchange ex, String key) throws IOException {
        Path file;
        synchronized (this) {
            String[] d = key == null ? null : downloads.get(key);
            file = d == null ? null : paths.get(d[1]);
            if (file == null || !file.startsWith(home(d[0])) || !Files.isRegularFile(file)) {
                SoapEndpoint.send(ex, 404, "text/plain; charset=utf-8", "No such download\n");
                return;
            }
        }
        byte[] bytes = Files.readAllBytes(file);
        StubServer.log("file folders download " + name(file) + " (" + bytes.length + " bytes)");
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- folders and files ----

    /** The folder (or file) with this id inside the account's home folder. */
    private Path find(String login, String id, boolean folder) throws Failure {
        Path p = id == null ? null : paths.get(id.strip());
        if (p == null || !p.startsWith(home(login)) || !Files.exists(p) || Files.isDirectory(p) != folder) {
            throw new Failure(404, "The " + (folder ? "folder" : "file") + " does not exist.");
        }
        return p;
    }

    private String id(Path p) {
        for (Map.Entry<String, Path> e : paths.entrySet()) {
            if (e.getValue().equals(p)) {
                return e.getKey();
            }
        }
        String id = String.valueOf(nextId++);
        paths.put(id, p);
        return id;
    }

    /** Moves a file or folder; the ids of it and of all inside it follow. */
    private void move(Path from, Path to) throws IOException {
        Files.move(from, to);
        for (Map.Entry<String, Path> e : paths.entrySet()) {
            if (e.getValue().startsWith(from)) {
                e.setValue(to.resolve(from.relativize(e.getValue())));
            }
        }
    }

    /** Where a file or folder named n goes in dest: fail (the default) refuses a taken name, unique numbers it. */
    private static Path target(Path dest, String n, String overwrite) throws Failure {
        Path to = dest.resolve(n);
        if (Files.exists(to) && !"unique".equals(overwrite)) {
            throw new Failure(409, "A file or folder named " + n + " already exists here.");
        }
        int dot = n.lastIndexOf('.') > 0 ? n.lastIndexOf('.') : n.length();
        for (int i = 1; Files.exists(to); i++) {
            to = dest.resolve(n.substring(0, dot) + " (" + i + ")" + n.substring(dot));
        }
        return to;
    }

    private static String newName(String n) throws Failure {
        if (n == null || n.isBlank() || n.contains("/") || n.contains("\\") || n.strip().matches("\\.+")) {
            throw new Failure(400, "Please enter a valid name.");
        }
        return n;
    }

    private static String name(Path p) {
        return p.getFileName().toString();
    }

    private static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> all = Files.walk(from)) {
            for (Path p : (Iterable<Path>) all::iterator) {
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(t);
                } else {
                    Files.copy(p, t, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
    }

    private static void deleteTree(Path p) throws IOException {
        if (Files.exists(p)) {
            try (Stream<Path> all = Files.walk(p)) {
                for (Path q : all.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(q);
                }
            }
        }
    }

    // ---- request bodies ----

    /** A urlencoded form, ISO-8859-1 as the app's UrlEncodedFormEntity sends it; a name without "=" has an empty value. */
    private static Map<String, String> form(String encoded) {
        Map<String, String> out = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                out.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.ISO_8859_1),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1));
            }
        }
        return out;
    }

    /** A multipart/form-data body: text parts go to the form, file parts (with a filename) to names and files. */
    private static void multipart(byte[] body, String type, Map<String, String> form, List<String> names, List<byte[]> files) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!bm.find()) {
            return;
        }
        byte[] all = new byte[body.length + 2];
        all[0] = '\r';
        all[1] = '\n';
        System.arraycopy(body, 0, all, 2, body.length);
        byte[] delim = ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(all, delim, 0);
        while (at >= 0 && at + delim.length + 2 <= all.length && all[at + delim.length] != '-') {
            int start = at + delim.length + 2;
            int headersEnd = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(all, delim, headersEnd + 4);
            if (headersEnd < 0 || next < 0) {
                return;
            }
            String headers = new String(all, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(headers);
            Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            byte[] data = java.util.Arrays.copyOfRange(all, headersEnd + 4, next);
            if (filename.find()) {
                names.add(filename.group(1));
                files.add(data);
            } else if (name.find()) {
                form.put(name.group(1), new String(data, StandardCharsets.UTF_8));
            }
            at = next;
        }
    }

    private static int indexOf(byte[] in, byte[] what, int from) {
        for (int i = Math.max(from, 0); i <= in.length - what.length; i++) {
            int j = 0;
            while (j < what.length && in[i + j] == what[j]) {
                j++;
            }
            if (j == what.length) {
                return i;
            }
        }
        return -1;
    }

    private byte[] randomBytes() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return b;
    }
}
