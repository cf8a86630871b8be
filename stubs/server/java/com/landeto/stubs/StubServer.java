package com.landeto.stubs;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The stand-in back end: a small working replacement for the servers the app talks to, which
 * cannot be reached here. It replaces
 * <ul>
 * <li>the CSA SOAP service, https://api.vendor.example/csa/service.asmx (GDAndroidConstants
 * GD_MOBILE_WS_URL, namespace #ServiceAggregator): documents (Documents), shopper operations
 * (ShopperOperations), push registrations (PushOperations), marketing, tracking and "email us"
 * (MarketingOperations), domain search, WHOIS and basket (DomainOperations), email plans and
 * credits (EmailSetupOperations);</li>
 * <li>the shopper sign-in service at the config's 2FactorURL (SignInHandler);</li>
 * <li>the Online File Folder service and its CSA operations (FileFolders);</li>
 * <li>the mail (MSA) SOAP service, https://mail-api.vendor.example/msa/service.asmx (namespace
 * #MailServiceAggregator), and its web mail client, answered from the MailStore (MailService);
 * sending, drafts, attachments, the address book and the calendar page (MailComposeService);</li>
 * <li>the web pages and images on the service hosts (PagesHandler).</li>
 * </ul>
 * It listens on 127.0.0.1, HTTPS and HTTP, the same handlers on both; the service host names
 * (stubs/server/hosts.txt) resolve to it through the JVM hosts file. Later services (mail,
 * Online File Folder, domain search) are added as more SoapEndpoint operations (constructor)
 * or contexts (routes).
 *
 * System properties: stubs.keystore, stubs.keystore.password (PKCS12 key whose SAN holds the
 * host names; needed unless HTTPS is off), stubs.https.port (443), stubs.http.port (80) - a
 * port of 0 takes a free one, "off" disables it -, stubs.bind (127.0.0.1), stubs.data
 * (stubs/server/data), stubs.files (the file folders' directory; default target/stubs/file-folders
 * next to stubs/ of the data folder), stubs.assets (the app's assets folder; default: src/main/assets next to
 * stubs/ of the data folder), stubs.secret (token signing key), stubs.quiet (no request log).
 *
 * Run: java com.landeto.stubs.StubServer [-stamp-md5]; tests call StubServer.start().
 */
public final class StubServer {

    /** The path of the CSA service on every host that serves it. */
    static final String CSA_PATH = "/csa/service.asmx";

    /** The path of the mail service (GDMailConstants.EMAIL_WS_URL). */
    static final String MSA_PATH = "/msa/service.asmx";

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    /** System property holding "httpsPort,httpPort" while a stand-in listens in this JVM. */
    private static final String RUNNING = "stubs.running";

    private static StubServer running;

    private final Path dataDir;
    private final Path assetsDir;
    private final Documents documents;
    private final Shoppers shoppers;
    private final ShopperOperations shopperOperations;
    private final PushOperations pushOperations;
    private final MarketingOperations marketing;
    private final DomainOperations domainOperations;
    private final SignInHandler signIn;
    private final FileFolders files;
    private final SoapEndpoint csa = new SoapEndpoint("CSA");
    private final MailStore mailStore;
    private final MailService mail;
    private final MailComposeService compose;
    private final SoapEndpoint msa = new SoapEndpoint("MSA");
    private final PagesHandler pages = new PagesHandler();
    private final ExecutorService executor;
    private HttpsServer https;
    private HttpServer http;
    private int httpsPort = -1;
    private int httpPort = -1;

    /**
     * Starts the stand-in once per JVM and returns it; later calls return the running one. The
     * lock and the marker are JVM-wide (system properties), so a copy of this class in another
     * class loader (a Robolectric sandbox, say) finds the server already listening.
     */
    public static StubServer start() {
        synchronized (System.getProperties()) {
            if (running == null) {
                String ports = System.getProperty(RUNNING);
                if (ports != null) {
                    running = new StubServer(ports);
                } else {
                    try {
                        StubServer s = new StubServer();
                        s.listen();
                        System.setProperty(RUNNING, s.httpsPort + "," + s.httpPort);
                        running = s;
                    } catch (IOException | GeneralSecurityException e) {
                        throw new IllegalStateException("stand-in server did not start: " + e, e);
                    }
                }
            }
            return running;
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 0 && args[0].equals("-stamp-md5")) {
            Documents.stamp(assetsDir(dataDir()));
            return;
        }
        start();
        Thread.currentThread().join();
    }

    private StubServer() throws IOException {
        dataDir = dataDir();
        assetsDir = assetsDir(dataDir);
        if (!Files.isDirectory(dataDir) || !Files.isDirectory(assetsDir.resolve("xml"))) {
            throw new IllegalStateException("no data folder " + dataDir.toAbsolutePath() + " or documents folder "
                    + assetsDir.resolve("xml").toAbsolutePath() + " (set stubs.data / stubs.assets)");
        }
        documents = new Documents(assetsDir);
        shoppers = new Shoppers(dataDir.resolve("shoppers"), System.getProperty("stubs.secret", "landeto-stand-in-secret"));
        shopperOperations = new ShopperOperations(shoppers, documents, dataDir);
        domainOperations = new DomainOperations(shoppers, documents, dataDir);
        signIn = new SignInHandler(shoppers, documents, shopperOperations);
        pushOperations = new PushOperations(shoppers, documents);
        marketing = new MarketingOperations(shoppers, documents, dataDir);
        String filesDir = System.getProperty("stubs.files");
        files = new FileFolders(dataDir, filesDir != null ? Paths.get(filesDir)
                : dataDir.resolve("../../../target/stubs/file-folders").normalize(), shoppers);
        mailStore = MailStore.load(dataDir.resolve("mailboxes"));
        mail = new MailService(mailStore);
        mail.register(msa);
        compose = new MailComposeService(mailStore, files, dataDir.resolve("mail-contacts"));
        compose.register(msa);

        documents.register(csa);
        shopperOperations.register(csa);
        pushOperations.register(csa);
        marketing.register(csa);
        files.register(csa);
        domainOperations.register(csa);
        new EmailSetupOperations(shoppers, dataDir.resolve("email-setup"), new EmailSetupOperations.Mailboxes() {
            public boolean exists(String address) {
                return mailStore.mailbox(address) != null;
            }

            public void create(String address, String password) {
                mailStore.createMailbox(address, password);
            }
        }).register(csa);

        shoppers.all(); // fail early on a bad data file
        domainOperations.registry();
        List<String> stale = documents.staleStamps();
        if (!stale.isEmpty()) {
            log("bundled documents stamped with an MD5 that is not current (the app will fetch them again; "
                    + "run StubServer -stamp-md5): " + stale);
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubs");
            t.setDaemon(true);
            return t;
        });
    }

    /** The server another class loader started: only its ports. */
    private StubServer(String ports) {
        dataDir = assetsDir = null;
        documents = null;
        shoppers = null;
        shopperOperations = null;
        pushOperations = null;
        marketing = null;
        domainOperations = null;
        signIn = null;
        files = null;
        mailStore = null;
        mail = null;
        compose = null;
        executor = null;
        httpsPort = Integer.parseInt(ports.split(",")[0]);
        httpPort = Integer.parseInt(ports.split(",")[1]);
    }

    private void listen() throws IOException, GeneralSecurityException {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        InetAddress bind = InetAddress.getByName(System.getProperty("stubs.bind", "127.0.0.1"));
        String signInPath = URI.create(documents.configValue("2FactorURL").trim()).getPath();
        String httpsSetting = System.getProperty("stubs.https.port", "443");
        String httpSetting = System.getProperty("stubs.http.port", "80");
        try {
            if (!httpsSetting.equals("off")) {
                SSLContext ssl = sslContext();
                https = HttpsServer.create(new InetSocketAddress(bind, Integer.parseInt(httpsSetting)), 64);
                https.setHttpsConfigurator(new HttpsConfigurator(ssl));
                routes(https, signInPath);
                https.start();
                httpsPort = https.getAddress().getPort();
                log("HTTPS on " + bind.getHostAddress() + ":" + httpsPort);
            }
            if (!httpSetting.equals("off")) {
                http = HttpServer.create(new InetSocketAddress(bind, Integer.parseInt(httpSetting)), 64);
                routes(http, signInPath);
                http.start();
                httpPort = http.getAddress().getPort();
                log("HTTP on " + bind.getHostAddress() + ":" + httpPort);
            }
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            close();
            throw e;
        }
        log("data " + dataDir.toAbsolutePath() + ", documents " + assetsDir.resolve("xml").toAbsolutePath()
                + ", CSA at " + CSA_PATH + ", MSA at " + MSA_PATH + ", sign-in at " + signInPath);
    }

    /** Where requests go, by path on any host. New services get their own context or SoapEndpoint here. */
    private void routes(HttpServer server, String signInPath) {
        server.setExecutor(executor);
        server.createContext(CSA_PATH, csa);
        server.createContext(signInPath, signIn);
        server.createContext(FileFolders.PATH, files);
        server.createContext("/domains/search", domainOperations::searchPage);
        server.createContext(MSA_PATH, msa);
        server.createContext(MailService.WEB_PATH, mail);
        server.createContext(MailComposeService.CALENDAR_PATH, compose);
        server.createContext("/", pages);
    }

    private static SSLContext sslContext() throws IOException, GeneralSecurityException {
        String file = System.getProperty("stubs.keystore");
        if (file == null) {
            throw new IllegalStateException("set stubs.keystore (PKCS12) and stubs.keystore.password, or stubs.https.port=off");
        }
        char[] password = System.getProperty("stubs.keystore.password", "").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(file))) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** Stops listening (when this class loader started it); start() then starts a new one. */
    public static void stop() {
        synchronized (System.getProperties()) {
            if (running != null && running.executor != null) {
                running.close();
                System.clearProperty(RUNNING);
            }
            running = null;
        }
    }

    private void close() {
        if (https != null) {
            https.stop(0);
        }
        if (http != null) {
            http.stop(0);
        }
        executor.shutdownNow();
    }

    /** The customer number holding a push registration id ("" before sign-in), null if not held (PushOperations). */
    public String pushRegistrationOwner(String registrationId) {
        return pushOperations.owner(registrationId);
    }

    /** The subscribeIds a push registration id is opted in to, null if not held (PushOperations). */
    public Set<String> pushSubscriptions(String registrationId) {
        return pushOperations.subscriptions(registrationId);
    }

    /** What the marketing and tracking operations received, of one operation (see MarketingOperations). */
    public List<Map<String, String>> received(String action) {
        List<Map<String, String>> out = new ArrayList<>();
        for (MarketingOperations.Received r : marketing.received(action)) {
            out.add(r.values());
        }
        return out;
    }

    /** The Online File Folder service (null in a class loader that did not start the server). */
    public FileFolders files() {
        return files;
    }

    /** The mail store the mail service answers from (null in a class loader that did not start the server). */
    public MailStore mailStore() {
        return mailStore;
    }

    /** The workspace contacts of a mailbox, "First Last <email>" each (see MailComposeService). */
    public List<String> contacts(String address) {
        return compose.contacts(address);
    }

    /** The HTTPS port in use (-1 when off). */
    public int httpsPort() {
        return httpsPort;
    }

    /** The HTTP port in use (-1 when off). */
    public int httpPort() {
        return httpPort;
    }

    private static Path dataDir() {
        return Paths.get(System.getProperty("stubs.data", "stubs/server/data"));
    }

    private static Path assetsDir(Path dataDir) {
        String p = System.getProperty("stubs.assets");
        return p != null ? Paths.get(p) : dataDir.resolve("../../../src/main/assets").normalize();
    }

    static void log(String message) {
        if (!Boolean.getBoolean("stubs.quiet")) {
            System.err.println("[stubs " + LocalTime.now().format(TIME) + "] " + message);
        }
    }
}
