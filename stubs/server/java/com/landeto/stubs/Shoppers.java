package com.landeto.stubs;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Part of the stand-in back end (see StubServer): the shopper accounts and the tokens issued
 * for them. Replaces the shop's customer database and its session/token service.
 *
 * Accounts come from data/shoppers (format described at the top of that file), read again
 * whenever the file changes. Tokens are signed with an HMAC of the secret (system property
 * stubs.secret), so they stay valid across restarts of the stand-in; a token names the
 * customer number it was issued for and is accepted only while that customer is still in the
 * file. Sign-out revokes tokens (in memory).
 */
final class Shoppers {

    record Domain(String name, LocalDate expires, boolean autoRenew) {
    }

    record Product(String key, String kind, String name, String description, LocalDate expires, boolean billingFailed) {
    }

    record BasketItem(String description, BigDecimal price) {
    }

    record Promo(String key, String name, String description, String url) {
    }

    record Shopper(String login, String password, String customer, String name, String twoStepCode, String phone,
                   boolean locked, List<Domain> domains, List<Product> products, List<BasketItem> basket, List<Promo> promos) {

        boolean twoStep() {
            return twoStepCode != null;
        }
    }

    /** Token kinds, the first part of every token. */
    static final String MEM_AUTH = "M", SHOPPER = "S", MOBILE = "T", ASP_SESSION = "A", TWO_STEP = "2";

    private final Path file;
    private final byte[] secret;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> revoked = ConcurrentHashMap.newKeySet();
    /** Basket items added since start (BasketAdd), by customer number or anonymous shopper token. */
    private final Map<String, List<BasketItem>> added = new ConcurrentHashMap<>();

    private FileTime loadedAt;
    private Map<String, Shopper> byLogin = Map.of();

    Shoppers(Path file, String secret) {
        this.file = file;
        this.secret = secret.getBytes(StandardCharsets.UTF_8);
    }

    /** The shopper with this login name (case-insensitive) or customer number; null if none. */
    synchronized Shopper find(String loginOrCustomer) {
        if (loginOrCustomer == null) {
            return null;
        }
        String key = loginOrCustomer.trim().toLowerCase();
        for (Shopper s : all()) {
            if (s.login().toLowerCase().equals(key) || s.customer().equals(key)) {
                return s;
            }
        }
        return null;
    }

    /** All shoppers of the file, reloaded when it changed. */
    synchronized List<Shopper> all() {
        try {
            FileTime modified = Files.getLastModifiedTime(file);
            if (!modified.equals(loadedAt)) {
                byLogin = parse(Files.readAllLines(file, StandardCharsets.UTF_8));
                loadedAt = modified;
                StubServer.log("loaded " + byLogin.size() + " shoppers from " + file);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + file, e);
        }
        return new ArrayList<>(byLogin.values());
    }

    /** The shopper's basket: the items of the file, then those added since start. */
    List<BasketItem> basket(Shopper s) {
        List<BasketItem> all = new ArrayList<>(s.basket());
        all.addAll(added(s.customer()));
        return all;
    }

    /** The items added to the basket of a customer number or anonymous shopper token. */
    List<BasketItem> added(String owner) {
        return List.copyOf(added.getOrDefault(owner, List.of()));
    }

    void addToBasket(String owner, List<BasketItem> items) {
        added.computeIfAbsent(owner, k -> new CopyOnWriteArrayList<>()).addAll(items);
    }

    // ---- tokens ----

    /**
     * Issues a token: kind.customer.issuedSeconds(base 36).nonce.signature. The shopper token
     * (kind S) is the same at every sign-in: kind.customer.signature. Only letters, digits
     * and dots, so it travels unescaped in cookies and in the SOAP AuthHeader.
     */
    String issue(String kind, Shopper s) {
        String body = SHOPPER.equals(kind)
                ? kind + "." + s.customer()
                : kind + "." + s.customer() + "." + Long.toString(Instant.now().getEpochSecond(), 36) + "."
                        + HexFormat.of().formatHex(randomBytes(4));
        return body + "." + sign(body);
    }

    /**
     * The shopper a token of this kind was issued for, if it is signed by us, not revoked, not
     * older than maxAgeSeconds (0: any age) and its customer is still in the file; else null.
     */
    Shopper verify(String kind, String token, long maxAgeSeconds) {
        if (token == null || revoked.contains(token)) {
            return null;
        }
        int cut = token.lastIndexOf('.');
        if (cut < 0) {
            return null;
        }
        String body = token.substring(0, cut);
        if (!MessageDigest.isEqual(sign(body).getBytes(StandardCharsets.US_ASCII),
                token.substring(cut + 1).getBytes(StandardCharsets.US_ASCII))) {
            return null;
        }
        String[] parts = body.split("\\.");
        if (parts.length < 2 || !parts[0].equals(kind)) {
            return null;
        }
        if (maxAgeSeconds > 0 && (parts.length < 3 || issuedAt(token) + maxAgeSeconds < Instant.now().getEpochSecond())) {
            return null;
        }
        for (Shopper s : all()) {
            if (s.customer().equals(parts[1])) {
                return s;
            }
        }
        return null;
    }

    /** When a (non-shopper) token was issued, in epoch seconds. */
    static long issuedAt(String token) {
        return Long.parseLong(token.split("\\.")[2], 36);
    }

    void revoke(String token) {
        if (token != null && !token.isEmpty()) {
            revoked.add(token);
        }
    }

    /**
     * The signed-in shopper of a CSA call: the MemAuthToken must be valid, and a ShopperToken, when
     * sent too, must be this shopper's. Null when there is no such shopper.
     */
    Shopper session(String memAuthToken, String shopperToken) {
        Shopper s = verify(MEM_AUTH, memAuthToken, 0);
        if (s == null) {
            return null;
        }
        if (shopperToken != null) {
            Shopper byShopperToken = verify(SHOPPER, shopperToken, 0);
            if (byShopperToken == null || !byShopperToken.customer().equals(s.customer())) {
                return null;
            }
        }
        return s;
    }

    private String sign(String body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret, "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(body.getBytes(StandardCharsets.UTF_8))).substring(0, 24);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    // ---- the data file ----

    private static Map<String, Shopper> parse(List<String> lines) {
        Map<String, Shopper> out = new LinkedHashMap<>();
        String login = null;
        Map<String, List<String>> fields = null;
        int n = 0;
        for (String raw : lines) {
            n++;
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (!Character.isWhitespace(raw.charAt(0)) && line.startsWith("shopper ")) {
                if (login != null) {
                    out.put(login.toLowerCase(), build(login, fields));
                }
                login = line.substring("shopper ".length()).strip();
                fields = new LinkedHashMap<>();
                continue;
            }
            int colon = line.indexOf(':');
            if (login == null || colon < 0) {
                throw new IllegalArgumentException("shoppers line " + n + ": expected 'shopper <login>' or 'key: value': " + raw);
            }
            fields.computeIfAbsent(line.substring(0, colon).strip(), k -> new ArrayList<>()).add(line.substring(colon + 1).strip());
        }
        if (login != null) {
            out.put(login.toLowerCase(), build(login, fields));
        }
        return out;
    }

    private static Shopper build(String login, Map<String, List<String>> f) {
        String password = one(f, "password", login);
        String customer = one(f, "customer", login);
        if (password == null || customer == null || !customer.matches("\\d+")) {
            throw new IllegalArgumentException("shopper " + login + ": needs a password and a numeric customer number");
        }
        String twoStep = f.containsKey("two-step") ? one(f, "two-step", login) : "off";
        String code = null, phone = null;
        if (twoStep.startsWith("sms ")) {
            String[] p = twoStep.substring(4).strip().split("\\s+", 2);
            code = p[0];
            phone = p.length > 1 ? p[1] : "";
        } else if (!twoStep.equals("off")) {
            throw new IllegalArgumentException("shopper " + login + ": two-step is 'off' or 'sms <code> <phone>'");
        }
        List<Domain> domains = new ArrayList<>();
        for (String v : f.getOrDefault("domain", List.of())) {
            String[] p = split(v, 2, login);
            domains.add(new Domain(p[0], date(p[1], login), p.length > 2 && p[2].equalsIgnoreCase("auto-renew")));
        }
        List<Product> products = new ArrayList<>();
        for (String v : f.getOrDefault("product", List.of())) {
            String[] p = split(v, 5, login);
            products.add(new Product(p[0], p[1], p[2], p[3], date(p[4], login), p.length > 5 && p[5].equalsIgnoreCase("billing failed")));
        }
        List<BasketItem> basket = new ArrayList<>();
        for (String v : f.getOrDefault("basket", List.of())) {
            String[] p = split(v, 2, login);
            basket.add(new BasketItem(p[0], new BigDecimal(p[1])));
        }
        List<Promo> promos = new ArrayList<>();
        for (String v : f.getOrDefault("promo", List.of())) {
            String[] p = split(v, 4, login);
            promos.add(new Promo(p[0], p[1], p[2], p[3]));
        }
        String name = f.containsKey("name") ? one(f, "name", login) : login;
        boolean locked = "locked".equalsIgnoreCase(f.containsKey("status") ? one(f, "status", login) : "active");
        return new Shopper(login, password, customer, name, code, phone, locked,
                List.copyOf(domains), List.copyOf(products), List.copyOf(basket), List.copyOf(promos));
    }

    private static String one(Map<String, List<String>> f, String key, String login) {
        List<String> v = f.get(key);
        if (v != null && v.size() > 1) {
            throw new IllegalArgumentException("shopper " + login + ": '" + key + "' given twice");
        }
        return v == null ? null : v.get(0);
    }

    private static String[] split(String value, int atLeast, String login) {
        String[] p = value.split("\\|");
        for (int i = 0; i < p.length; i++) {
            p[i] = p[i].strip();
        }
        if (p.length < atLeast) {
            throw new IllegalArgumentException("shopper " + login + ": too few '|' fields in: " + value);
        }
        return p;
    }

    /** "expires 2026-01-31", "expires +12" or "expires -3" (days from today). */
    private static LocalDate date(String field, String login) {
        String v = field.replaceFirst("^expires\\s+", "");
        if (v.matches("[+-]\\d+")) {
            return LocalDate.now().plusDays(Long.parseLong(v));
        }
        try {
            return LocalDate.parse(v);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("shopper " + login + ": bad date '" + field + "'");
        }
    }
}
