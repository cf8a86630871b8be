package com.landeto.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the stand-in back end (see StubServer): the CSA document store. Replaces the CSA
 * operations GetXML (config, catalog, about, legal, availabletlds, PushNotificationMapping,
 * PushNotificationNamespaces, iris), TldProductInfoEx and DataCache (GetCountryList).
 *
 * The documents are the app's own bundled defaults, src/main/assets/xml/[locale/]File.xml,
 * looked up with the same locale fallback as persist/BaseLocalStore. Each served document
 * carries on its root an MD5 attribute: the MD5 (lower-case hex) of the file with that
 * attribute's value left empty. The config document carries the same values under its *MD5
 * keys, which is what mgr/CSADocManager compares with the MD5 of the copy it holds, so the app
 * refetches a document when its copy's MD5 differs. A bundled file whose MD5 is empty is thus
 * always fetched at first start; stamp() writes the values into the files, so that bundled
 * copies match what the server serves and are not fetched again.
 */
final class Documents {

    /** A document: how the app asks for it, its file, and the config key holding its MD5. */
    record Doc(String type, String file, String md5Key) {
    }

    static final Doc CONFIG = new Doc("config", "Config.xml", null);
    static final Doc TLD_PRODUCT_INFO = new Doc("TldProductInfo", "TldProductInfo.xml", "TldProductInfoMD5");
    static final Doc COUNTRY = new Doc("country", "Country.xml", "CountryMD5");

    /** Everything GetXML serves by xmlType, and the two documents of other operations. */
    static final List<Doc> ALL = List.of(
            CONFIG,
            new Doc("catalog", "Catalog.xml", "CatalogMD5"),
            new Doc("about", "About.xml", "AboutMD5"),
            new Doc("legal", "Legal.xml", "LegalMD5"),
            new Doc("availabletlds", "AvailableTlds.xml", "AvailableTldsMD5"),
            new Doc("PushNotificationMapping", "PushNotificationMapping.xml", "PushNotificationMappingMD5"),
            new Doc("PushNotificationNamespaces", "PushNotificationNamespaces.xml", "PushNotificationNamespacesMD5"),
            new Doc("iris", "Iris.xml", "IrisMD5"),
            TLD_PRODUCT_INFO,
            COUNTRY);

    private static final Pattern ROOT_TAG = Pattern.compile("<([A-Za-z_][\\w.-]*)[^>]*>");
    private static final Pattern MD5_ATTR = Pattern.compile("\\sMD5=\"([^\"]*)\"");

    private final Path xmlDir;

    /** @param assetsDir the app's assets folder, holding xml/ */
    Documents(Path assetsDir) {
        this.xmlDir = assetsDir.resolve("xml");
    }

    void register(SoapEndpoint csa) {
        csa.on("GetXML", call -> {
            String type = call.params("GetXMLParams").get("xmlType");
            for (Doc d : ALL) {
                if (d != TLD_PRODUCT_INFO && d != COUNTRY && d.type().equalsIgnoreCase(type)) {
                    return SoapEndpoint.Answer.of(serve(d, call.locale()));
                }
            }
            return SoapEndpoint.Answer.error(-1, "Unknown document", "There is no document of type '" + type + "'.");
        });
        csa.on("TldProductInfoEx", call -> SoapEndpoint.Answer.of(serve(TLD_PRODUCT_INFO, call.locale())));
        csa.on("DataCache", call -> {
            Map<String, String> method = call.params("Method");
            if ("GetCountryList".equalsIgnoreCase(method.get("Name"))) {
                return SoapEndpoint.Answer.of(serve(COUNTRY, call.locale()));
            }
            return SoapEndpoint.Answer.error(-1, "Unknown data", "DataCache has no method '" + method.get("Name") + "'.");
        });
    }

    /** The document as served: MD5 on the root (and in config's *MD5 keys), no prolog or comments, no blank runs between tags. */
    String serve(Doc doc, String locale) throws IOException {
        String text = read(doc, locale);
        if (doc == CONFIG) {
            text = withMd5Keys(text, locale);
        }
        text = withRootMd5(text, md5(text));
        return text.replaceAll("<\\?xml[^>]*\\?>", "")
                .replaceAll("(?s)<!--.*?-->", "")
                .replaceAll(">\\s+<", "><")
                .trim();
    }

    /** A value of the (default-locale) config document, unescaped; null if the key is absent. */
    String configValue(String key) {
        try {
            Matcher m = Pattern.compile("<ConfigElement\\s+name=\"" + Pattern.quote(key) + "\"[^>]*>(.*?)</ConfigElement>",
                    Pattern.DOTALL).matcher(read(CONFIG, ""));
            return m.find() ? Xml.unescape(m.group(1).trim()) : null;
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the config document", e);
        }
    }

    /** The document's MD5: lower-case hex MD5 of its text with the root's MD5 value empty. */
    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest(withRootMd5(text, "").getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The file for a locale: xml/{locale}/F, then xml/{language}/F, then xml/F, as BaseLocalStore looks. */
    Path resolve(Doc doc, String locale) {
        String loc = locale == null ? "" : locale.replaceAll("[^A-Za-z0-9_-]", "");
        List<Path> tries = new ArrayList<>();
        if (!loc.isEmpty()) {
            tries.add(xmlDir.resolve(loc).resolve(doc.file()));
            if (loc.length() > 3) {
                tries.add(xmlDir.resolve(loc.substring(0, 2)).resolve(doc.file()));
            }
        }
        tries.add(xmlDir.resolve(doc.file()));
        for (Path p : tries) {
            if (Files.isRegularFile(p)) {
                return p;
            }
        }
        return tries.get(tries.size() - 1);
    }

    private String read(Doc doc, String locale) throws IOException {
        return Files.readString(resolve(doc, locale), StandardCharsets.UTF_8);
    }

    /** Fills each *MD5 key of the config text with the MD5 of that document (same locale). */
    private String withMd5Keys(String config, String locale) throws IOException {
        for (Doc d : ALL) {
            if (d.md5Key() != null) {
                String md5 = md5(read(d, locale));
                Matcher m = Pattern.compile("(<ConfigElement\\s+name=\"" + Pattern.quote(d.md5Key()) + "\"[^>]*>)(.*?)(</ConfigElement>)",
                        Pattern.DOTALL).matcher(config);
                config = m.find() ? m.replaceFirst("$1" + md5 + "$3") : config;
            }
        }
        return config;
    }

    /** Sets the MD5 attribute of the root element (adding it if missing). */
    static String withRootMd5(String text, String md5) {
        Matcher root = rootTag(text);
        if (root == null) {
            return text;
        }
        String tag = root.group();
        Matcher attr = MD5_ATTR.matcher(tag);
        String newTag = attr.find()
                ? tag.substring(0, attr.start(1)) + md5 + tag.substring(attr.end(1))
                : "<" + root.group(1) + " MD5=\"" + md5 + "\"" + tag.substring(1 + root.group(1).length());
        return text.substring(0, root.start()) + newTag + text.substring(root.end());
    }

    /** The MD5 attribute value on the root element; null if none. */
    static String rootMd5(String text) {
        Matcher root = rootTag(text);
        Matcher attr = root == null ? null : MD5_ATTR.matcher(root.group());
        return attr != null && attr.find() ? attr.group(1) : null;
    }

    /** The root element's start tag, found after the prolog, comments and blanks; null if none. */
    private static Matcher rootTag(String text) {
        int i = 0;
        while (true) {
            while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
                i++;
            }
            if (text.startsWith("<?", i) && text.indexOf("?>", i) > 0) {
                i = text.indexOf("?>", i) + 2;
            } else if (text.startsWith("<!--", i) && text.indexOf("-->", i) > 0) {
                i = text.indexOf("-->", i) + 3;
            } else {
                break;
            }
        }
        Matcher root = ROOT_TAG.matcher(text);
        return root.find(i) && root.start() == i ? root : null;
    }

    /**
     * Writes the MD5 values into the files (every locale folder): each document's root MD5, then
     * config's *MD5 keys and root MD5. Documents' MD5 values do not depend on their own stamp.
     */
    static void stamp(Path assetsDir) throws IOException {
        Documents docs = new Documents(assetsDir);
        List<Path> dirs = new ArrayList<>();
        dirs.add(docs.xmlDir);
        try (var list = Files.list(docs.xmlDir)) {
            list.filter(Files::isDirectory).forEach(dirs::add);
        }
        for (Path dir : dirs) {
            String locale = dir.equals(docs.xmlDir) ? "" : dir.getFileName().toString();
            for (Doc d : ALL) {
                Path file = dir.resolve(d.file());
                if (d != CONFIG && Files.isRegularFile(file)) {
                    String text = Files.readString(file, StandardCharsets.UTF_8);
                    Files.writeString(file, withRootMd5(text, md5(text)), StandardCharsets.UTF_8);
                }
            }
            Path config = dir.resolve(CONFIG.file());
            if (Files.isRegularFile(config)) {
                String text = docs.withMd5Keys(Files.readString(config, StandardCharsets.UTF_8), locale);
                Files.writeString(config, withRootMd5(text, md5(text)), StandardCharsets.UTF_8);
            }
            StubServer.log("stamped MD5 values in " + dir);
        }
    }

    /**
     * Files stamped with an MD5 that is not the one served. (They still work: the app just
     * fetches them again. An empty MD5 is not reported: it is how a bundled file asks the app to
     * fetch the document at first start.)
     */
    List<String> staleStamps() throws IOException {
        List<String> stale = new ArrayList<>();
        for (Doc d : ALL) {
            Path p = resolve(d, "");
            if (!Files.isRegularFile(p)) {
                stale.add(d.file() + " (missing)");
                continue;
            }
            String stamped = rootMd5(Files.readString(p, StandardCharsets.UTF_8));
            if (stamped != null && !stamped.isEmpty() && !stamped.equals(rootMd5(serve(d, "")))) {
                stale.add(d.file());
            }
        }
        return stale;
    }
}
