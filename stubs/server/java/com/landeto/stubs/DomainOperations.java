package com.landeto.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the stand-in back end (see StubServer): the domain registry and the domain shop.
 * Replaces CSA's WhoIs, BulkDomainSearchEx, DomainSearchSpin (single search with similar
 * names), ShopperCreate (an empty, anonymous shopper) and BasketAdd, and the shop's web
 * domain search page (/domains/search, the config's DPPSingleSearchSubmitURL).
 *
 * Answers are computed from data/domains (taken names with registrant and dates, the price
 * of each extension sold, premium names, the words similar names are made with); a name of
 * an extension sold is free unless listed as taken. BasketAdd puts each free domain, and the
 * products chosen with it (priced from the TldProductInfo document), in the basket of the
 * signed-in shopper, which BasketSummaryGet then counts, or of the anonymous shopper of the
 * ShopperCreate token sent. Added items and anonymous shoppers live in memory.
 */
final class DomainOperations {

    record Registration(String registrant, LocalDate created, LocalDate expires) {
    }

    record Price(BigDecimal yearly, BigDecimal firstYear) {
    }

    record Premium(BigDecimal price, String vendor, String commission) {
    }

    /** The contents of data/domains. */
    record Registry(Map<String, Registration> taken, Map<String, Price> prices, Map<String, Premium> premiums, List<String> spins) {
    }

    private static final Pattern DOMAIN = Pattern.compile("[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9-]+)*");
    private static final String PRICE_MESSAGE = "Prices are for the first year of registration.";
    private static final String ICANN_MESSAGE = "An ICANN fee of $0.18 a year is added to .com, .net, .org and .info domains.";

    private final Path file;
    private final Shoppers shoppers;
    private final Documents documents;
    private final Set<String> anonymousShoppers = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();

    DomainOperations(Shoppers shoppers, Documents documents, Path dataDir) {
        this.shoppers = shoppers;
        this.documents = documents;
        this.file = dataDir.resolve("domains");
    }

    void register(SoapEndpoint csa) {
        csa.on("WhoIs", call -> whois(call.params("WhoIsSearchParameters").get("DomainName")));
        csa.on("BulkDomainSearchEx", call -> bulkSearch(call.requestXml()));
        csa.on("DomainSearchSpin", call -> spinSearch(call.params("DomainSearchSpinParameters").get("DomainName"), call.locale()));
        csa.on("ShopperCreate", call -> createShopper());
        csa.on("BasketAdd", this::basketAdd);
    }

    /**
     * The registry's record of a taken name, as the WHOIS text that the app reads between the escaped
     * TYPE1TEXT tags and shows as it comes: the values escaped twice, as the rest of the answer is once
     * more, and the fields apart by real br elements.
     */
    private SoapEndpoint.Answer whois(String asked) throws IOException {
        String name = clean(asked);
        Registration r = registry().taken().get(name);
        if (r == null) {
            return SoapEndpoint.Answer.error(-1, "WHOIS", "No match for " + name + ": the domain is not registered.");
        }
        String text = String.join("<br/>",
                "Domain Name: " + Xml.escape(Xml.escape(name.toUpperCase())),
                "Registrant: " + Xml.escape(Xml.escape(r.registrant())),
                "Created: " + r.created(),
                "Expires: " + r.expires(),
                "Status: " + (r.expires().isBefore(LocalDate.now()) ? "expired, pending renewal" : "active"));
        return SoapEndpoint.Answer.raw(Xml.escape("<WhoIsResult><TYPE1TEXT>") + text + Xml.escape("</TYPE1TEXT></WhoIsResult>"));
    }

    /**
     * Bulk search (sax/BulkDomainSearchHandler): each name with an extension as typed, each
     * other name with every extension asked; Domain when free, UnAvailDomain when taken or not sold.
     */
    private SoapEndpoint.Answer bulkSearch(String request) throws IOException {
        Registry reg = registry();
        Set<String> tlds = new LinkedHashSet<>();
        for (String t : texts(request, "Tld")) {
            tlds.add(clean(t));
        }
        StringBuilder b = new StringBuilder("<BulkDomainSearch>");
        for (String t : tlds) {
            if (reg.prices().containsKey(t)) {
                b.append(Xml.tag("Tld", "name", t));
            }
        }
        for (Map<String, String> domain : elements(request, "Domain")) {
            String name = clean(domain.get("name"));
            List<String> candidates = new ArrayList<>();
            if (name.contains(".")) {
                candidates.add(name);
            } else {
                tlds.forEach(t -> candidates.add(name + "." + t));
            }
            for (String c : candidates) {
                String[] p = split(c);
                b.append(free(reg, c) ? Xml.tag("Domain", offer(reg, c)) : Xml.tag("UnAvailDomain", "sld", p[0], "tld", p[1]));
            }
        }
        return SoapEndpoint.Answer.of(b.append("</BulkDomainSearch>").toString());
    }

    /**
     * Single search (core/dpp/sax/DomainSearchSpinHandler): the TldProductInfo document, then the
     * name searched (".com" when typed without extension) with the same name in the other
     * extensions, the premium names and the similar names made with the spin words.
     */
    private SoapEndpoint.Answer spinSearch(String asked, String locale) throws IOException {
        Registry reg = registry();
        String name = clean(asked);
        if (!DOMAIN.matcher(name).matches()) {
            return SoapEndpoint.Answer.error(-1, "Domain Search", asked + " is not a domain name.");
        }
        if (!name.contains(".")) {
            name = name + ".com";
        }
        String[] searched = split(name);
        if (!reg.prices().containsKey(searched[1])) {
            return SoapEndpoint.Answer.error(-1, "Domain Search", "Domains ending in ." + searched[1] + " are not sold here.");
        }
        List<String> available = new ArrayList<>(), unavailable = new ArrayList<>(),
                premium = new ArrayList<>(), similar = new ArrayList<>();
        List<String> sameName = new ArrayList<>(List.of(name));
        reg.prices().keySet().stream().filter(t -> !t.equals(searched[1])).forEach(t -> sameName.add(searched[0] + "." + t));
        for (String d : sameName) {
            (free(reg, d) ? available : unavailable).add(d);
        }
        for (String d : reg.premiums().keySet()) {
            if (!d.equals(name) && split(d)[0].contains(searched[0])) {
                premium.add(d);
            }
        }
        for (String word : reg.spins()) {
            String d = (word.endsWith("-") ? word.substring(0, word.length() - 1) + searched[0]
                    : searched[0] + word.substring(1)) + "." + searched[1];
            if (free(reg, d) && !reg.premiums().containsKey(d)) {
                similar.add(d);
            }
        }
        StringBuilder b = new StringBuilder("<DomainSearchSpin>").append(documents.serve(Documents.TLD_PRODUCT_INFO, locale))
                .append(Xml.open("Domain", "sld", searched[0], "tld", searched[1], "priceMessage", PRICE_MESSAGE, "icannMessage", ICANN_MESSAGE));
        appendList(b, reg, "<Available>", available, "</Available>");
        appendList(b, reg, Xml.open("Premium", "default_display_count", "2"), premium, "</Premium>");
        appendList(b, reg, Xml.open("Additional", "default_display_count", "4"), similar, "</Additional>");
        appendList(b, reg, "<Unavailable>", unavailable, "</Unavailable>");
        return SoapEndpoint.Answer.of(b.append("</Domain></DomainSearchSpin>").toString());
    }

    private static void appendList(StringBuilder b, Registry reg, String open, List<String> names, String close) {
        if (!names.isEmpty()) {
            b.append(open);
            for (String d : names) {
                String[] p = split(d);
                b.append(free(reg, d) ? Xml.tag("DomainInfo", offer(reg, d)) : Xml.tag("DomainInfo", "sld", p[0], "tld", p[1]));
            }
            b.append(close);
        }
    }

    /**
     * The web search page (config DPPSingleSearchSubmitURL, /domains/search?domain=..): the name
     * typed, with ".com" when typed without extension, and the same name in the other extensions,
     * each free with its price or taken.
     */
    void searchPage(HttpExchange ex) throws IOException {
        try {
            Registry reg = registry();
            String name = clean(SignInHandler.form(ex.getRequestURI().getRawQuery()).get("domain"));
            StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Domain search</title>"
                    + "</head><body><h1>Domain search</h1>");
            if (!DOMAIN.matcher(name).matches()) {
                html.append("<p>Please enter a domain name.</p>");
            } else {
                String[] searched = split(name.contains(".") ? name : name + ".com");
                List<String> names = new ArrayList<>(List.of(searched[0] + "." + searched[1]));
                reg.prices().keySet().stream().filter(t -> !t.equals(searched[1])).forEach(t -> names.add(searched[0] + "." + t));
                html.append("<ul>");
                for (String d : names) {
                    html.append("<li>").append(Xml.escape(d)).append(free(reg, d)
                            ? " is available: " + offer(reg, d)[7] + " for the first year" : " is taken").append("</li>");
                }
                html.append("</ul>");
            }
            SoapEndpoint.send(ex, 200, "text/html; charset=utf-8", html.append("</body></html>").toString());
        } finally {
            ex.close();
        }
    }

    /** An empty shopper: its token is then accepted by BasketAdd in place of a sign-in. */
    private SoapEndpoint.Answer createShopper() {
        byte[] nonce = new byte[8];
        random.nextBytes(nonce);
        String id = HexFormat.of().formatHex(nonce);
        String token = "E." + id;
        anonymousShoppers.add(token);
        StubServer.log("anonymous shopper " + id + " created");
        return SoapEndpoint.Answer.of("<ShopperData>" + Xml.element("ShopperID", "anon-" + id)
                + Xml.element("ShopperToken", token) + "</ShopperData>");
    }

    /**
     * Adds the domains of the request (Domain@name @length, with Product@id @pf_id children) to the
     * basket: the registration at the price list's price, each product at its TldProductInfo price.
     * A taken or unsold name, or one already in the basket, refuses the whole request.
     */
    private SoapEndpoint.Answer basketAdd(SoapEndpoint.Call call) throws IOException {
        Shoppers.Shopper s = shoppers.session(call.memAuthToken(), call.shopperToken());
        String owner = s != null ? s.customer() : anonymousShoppers.contains(call.shopperToken()) ? call.shopperToken() : null;
        if (owner == null) {
            return SoapEndpoint.Answer.notSignedIn();
        }
        Registry reg = registry();
        List<Shoppers.BasketItem> inBasket = s != null ? shoppers.basket(s) : shoppers.added(owner);
        String products = documents.serve(Documents.TLD_PRODUCT_INFO, call.locale());
        List<Shoppers.BasketItem> items = new ArrayList<>();
        Matcher m = Pattern.compile("<Domain\\s[^>]*?(/>|>(.*?)</Domain>)", Pattern.DOTALL).matcher(call.requestXml());
        while (m.find()) {
            Map<String, String> a = Xml.attrs(m.group(), "Domain");
            String name = clean(a.get("name"));
            int years = Integer.parseInt(a.getOrDefault("length", "1").trim());
            if (!free(reg, name)) {
                return SoapEndpoint.Answer.error(-1, "Add to Cart", name + " is not available for registration.");
            }
            String registration = "Domain registration: " + name + ", " + years + (years == 1 ? " year" : " years");
            for (Shoppers.BasketItem i : inBasket) {
                if (i.description().startsWith("Domain registration: " + name + ",")) {
                    return SoapEndpoint.Answer.error(-1, "Add to Cart", name + " is already in your cart (duplicate).");
                }
            }
            items.add(new Shoppers.BasketItem(registration, registrationPrice(reg, name, years)));
            for (Map<String, String> p : elements(m.group(2) == null ? "" : m.group(2), "Product")) {
                Shoppers.BasketItem product = product(products, p.get("id"), p.get("pf_id"), name);
                if (product == null) {
                    return SoapEndpoint.Answer.error(-1, "Add to Cart", "There is no product " + p.get("id") + " with price " + p.get("pf_id") + ".");
                }
                items.add(product);
            }
        }
        if (items.isEmpty()) {
            return SoapEndpoint.Answer.error(-1, "Add to Cart", "There was no domain to add.");
        }
        shoppers.addToBasket(owner, items);
        StubServer.log("basket of " + (s != null ? s.customer() + " (" + s.login() + ")" : "anonymous shopper") + ": added " + items);
        return SoapEndpoint.Answer.ok(items.size() + " items added to the cart");
    }

    /** A product of the TldProductInfo document, at the price of its Duration with this pf_id; null if none. */
    private static Shoppers.BasketItem product(String doc, String id, String pfId, String domain) {
        Matcher m = Pattern.compile("<Product\\s[^>]*>(.*?)</Product>", Pattern.DOTALL).matcher(doc);
        while (m.find()) {
            Map<String, String> product = Xml.attrs(m.group(), "Product");
            if (product.get("id").equals(id)) {
                for (Map<String, String> d : elements(m.group(1), "Duration")) {
                    if (d.get("pf_id").equals(pfId)) {
                        return new Shoppers.BasketItem(product.get("name") + ": " + domain + ", " + d.get("length"), money(d.get("price")));
                    }
                }
            }
        }
        return null;
    }

    private static boolean free(Registry reg, String name) {
        return reg.prices().containsKey(split(name)[1]) && !reg.taken().containsKey(name);
    }

    /** Attributes of a free name (sld, tld, prices; vendor and price of a premium name). */
    private static String[] offer(Registry reg, String name) {
        String[] p = split(name);
        Premium premium = reg.premiums().get(name);
        if (premium != null) {
            String price = premium.price().toPlainString();
            return new String[] {"sld", p[0], "tld", p[1], "icann", "1", "display_price", "$" + price, "orig_price", "$" + price,
                    "vendor_id", premium.vendor(), "commission", premium.commission(), "price", price};
        }
        Price price = reg.prices().get(p[1]);
        BigDecimal first = price.firstYear() != null ? price.firstYear() : price.yearly();
        return new String[] {"sld", p[0], "tld", p[1], "icann", "1", "display_price", "$" + first.toPlainString(),
                "orig_price", "$" + price.yearly().toPlainString()};
    }

    private static BigDecimal registrationPrice(Registry reg, String name, int years) {
        Premium premium = reg.premiums().get(name);
        if (premium != null) {
            return premium.price();
        }
        Price price = reg.prices().get(split(name)[1]);
        return years == 1 && price.firstYear() != null ? price.firstYear() : price.yearly().multiply(BigDecimal.valueOf(years));
    }

    /** {second-level name, extension}; the extension is empty when there is none. */
    private static String[] split(String name) {
        int dot = name.indexOf('.');
        return dot < 0 ? new String[] {name, ""} : new String[] {name.substring(0, dot), name.substring(dot + 1)};
    }

    private static String clean(String name) {
        return name == null ? "" : name.trim().toLowerCase().replace(" ", "").replaceFirst("^www\\.", "");
    }

    private static BigDecimal money(String price) {
        return new BigDecimal(price.replace("$", "").trim());
    }

    /** Inner texts of every element with this name. */
    private static List<String> texts(String xml, String name) {
        List<String> out = new ArrayList<>();
        Matcher m = Pattern.compile("<" + name + "(?:\\s[^>]*)?>(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        while (m.find()) {
            out.add(Xml.unescape(m.group(1)));
        }
        return out;
    }

    /** Attributes of every start tag with this name. */
    private static List<Map<String, String>> elements(String xml, String name) {
        List<Map<String, String>> out = new ArrayList<>();
        Matcher m = Pattern.compile("<" + name + "(?=[\\s/>])[^>]*>").matcher(xml);
        while (m.find()) {
            out.add(Xml.attrs(m.group(), name));
        }
        return out;
    }

    /** data/domains, read at every request. */
    Registry registry() throws IOException {
        Map<String, Registration> taken = new LinkedHashMap<>();
        Map<String, Price> prices = new LinkedHashMap<>();
        Map<String, Premium> premiums = new LinkedHashMap<>();
        List<String> spins = new ArrayList<>();
        int n = 0;
        for (String raw : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            n++;
            String line = raw.strip();
            int colon = line.indexOf(':');
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (colon < 0) {
                throw new IllegalArgumentException(file + " line " + n + ": expected '<key>: <value>': " + raw);
            }
            String key = line.substring(0, colon).strip();
            String[] f = line.substring(colon + 1).strip().split("\\s*\\|\\s*");
            switch (key) {
                case "taken" -> taken.put(f[0].toLowerCase(), new Registration(f[1], date(f[2]), date(f[3])));
                case "price" -> prices.put(f[0].toLowerCase(), new Price(new BigDecimal(f[1]), f.length > 2 ? new BigDecimal(f[2]) : null));
                case "premium" -> premiums.put(f[0].toLowerCase(), new Premium(new BigDecimal(f[1]), f[2], f[3]));
                case "spin" -> spins.addAll(List.of(f[0].split("\\s+")));
                default -> throw new IllegalArgumentException(file + " line " + n + ": unknown key '" + key + "'");
            }
        }
        return new Registry(taken, prices, premiums, spins);
    }

    private static LocalDate date(String v) {
        return v.matches("[+-]\\d+") ? LocalDate.now().plusDays(Long.parseLong(v)) : LocalDate.parse(v);
    }
}
