package com.landeto.stubs;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in back end (see StubServer): the CSA operations about the signed-in
 * shopper, answered from that shopper's block in data/shoppers. Replaces CSA's GetMirageData,
 * Alerts, BasketSummaryGet, MarketingShopperOptIn and CreateShopperAgreement, and
 * GetSupportPhoneNumber (from data/support-phones).
 *
 * The shopper is the one of the MemAuthToken in the SOAP AuthHeader (see Shoppers.session);
 * without a valid one these operations answer a DisplayError with ResultCode -100.
 */
final class ShopperOperations {

    private static final String IMAGES = "https://img.vendor.example/products/";
    private static final DateTimeFormatter ALERT_DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy");
    /** Items expiring this close (days) make an alert "major". */
    private static final int MAJOR_WITHIN_DAYS = 7;

    private final Shoppers shoppers;
    private final Documents documents;
    private final Path supportPhones;

    ShopperOperations(Shoppers shoppers, Documents documents, Path dataDir) {
        this.shoppers = shoppers;
        this.documents = documents;
        this.supportPhones = dataDir.resolve("support-phones");
    }

    void register(SoapEndpoint csa) {
        csa.on("GetMirageData", call -> signedIn(call, this::mirage));
        csa.on("Alerts", call -> signedIn(call, s -> alerts(s, call.params("AlertsParameters").get("daysUntilExpiration"))));
        csa.on("BasketSummaryGet", call -> signedIn(call, this::basket));
        csa.on("MarketingShopperOptIn", call -> signedIn(call, s -> optIn(s, call.params("MarketingShopperOptInParameters"))));
        csa.on("CreateShopperAgreement", call -> signedIn(call, s -> agreement(s, call.params("CreateShopperAgreementParameters"))));
        csa.on("GetSupportPhoneNumber", call -> {
            String[] found = supportPhone(call.locale());
            return SoapEndpoint.Answer.of("<SupportPhoneNumbers>"
                    + Xml.tag("SupportPhoneNumber", "source", found[1], "number", found[0]) + "</SupportPhoneNumbers>");
        });
    }

    private interface ForShopper {
        SoapEndpoint.Answer answer(Shoppers.Shopper s) throws Exception;
    }

    private SoapEndpoint.Answer signedIn(SoapEndpoint.Call call, ForShopper op) throws Exception {
        Shoppers.Shopper s = shoppers.session(call.memAuthToken(), call.shopperToken());
        if (s == null) {
            return SoapEndpoint.Answer.notSignedIn();
        }
        return op.answer(s);
    }

    /**
     * Home page items (sax/MirageHandler): one for the shopper's domains, one per product, then
     * the offers the shopper may close. Orders are distinct, since the app keeps them in a set
     * sorted by order.
     */
    private SoapEndpoint.Answer mirage(Shoppers.Shopper s) {
        String mya = documents.configValue("MYAURL");
        StringBuilder b = new StringBuilder("<MirageData>");
        int order = 1;
        if (!s.domains().isEmpty()) {
            Shoppers.Domain next = s.domains().stream().min((a, c) -> a.expires().compareTo(c.expires())).get();
            int n = s.domains().size();
            b.append(Xml.open("MirageObject", "order", String.valueOf(order++), "type", "Web", "packageName", "",
                    "productKey", "domains-" + s.customer(), "productName", "Domains",
                    "description", n + (n == 1 ? " domain" : " domains") + ", next renewal " + next.expires().format(ALERT_DATE),
                    "imageUrl", IMAGES + "domains.png", "managementUrl", mya + "domains",
                    "forceAdd", "false", "showsCloseButton", "false", "daysUntilReshown", "0"))
                    .append(Xml.tag("Parameter", "key", "count", "value", String.valueOf(n)))
                    .append(Xml.tag("Parameter", "key", "nextExpiration", "value", next.expires().toString()))
                    .append("</MirageObject>");
        }
        for (Shoppers.Product p : s.products()) {
            b.append(Xml.open("MirageObject", "order", String.valueOf(order++), "type", "Web", "packageName", "",
                    "productKey", p.key(), "productName", p.name(), "description", p.description(),
                    "imageUrl", IMAGES + p.kind() + ".png", "managementUrl", mya + "products/" + p.key(),
                    "forceAdd", "false", "showsCloseButton", "false", "daysUntilReshown", "0"))
                    .append(Xml.tag("Parameter", "key", "expires", "value", p.expires().toString()))
                    .append("</MirageObject>");
        }
        order = Math.max(order, 100);
        for (Shoppers.Promo p : s.promos()) {
            b.append(Xml.open("MirageObject", "order", String.valueOf(order++), "type", "Web", "packageName", "",
                    "productKey", p.key(), "productName", p.name(), "description", p.description(),
                    "imageUrl", IMAGES + "offer.png", "managementUrl", p.url(),
                    "forceAdd", "true", "showsCloseButton", "true", "daysUntilReshown", "7"))
                    .append("</MirageObject>");
        }
        return SoapEndpoint.Answer.of(b.append("</MirageData>").toString());
    }

    /** Renewal alerts (sax/AlertsHandler): domains and products expiring within the days asked, and failed billing. */
    private SoapEndpoint.Answer alerts(Shoppers.Shopper s, String daysParam) {
        int days;
        try {
            days = Integer.parseInt(daysParam.trim());
        } catch (RuntimeException e) {
            days = Integer.parseInt(documents.configValue("AlertThreshold"));
        }
        LocalDate today = LocalDate.now();
        LocalDate until = today.plusDays(days);
        List<Shoppers.Domain> domains = new ArrayList<>();
        for (Shoppers.Domain d : s.domains()) {
            if (!d.expires().isBefore(today) && !d.expires().isAfter(until)) {
                domains.add(d);
            }
        }
        List<Shoppers.Product> products = new ArrayList<>();
        List<Shoppers.Product> failed = new ArrayList<>();
        for (Shoppers.Product p : s.products()) {
            if (p.billingFailed()) {
                failed.add(p);
            } else if (!p.expires().isBefore(today) && !p.expires().isAfter(until)) {
                products.add(p);
            }
        }
        String renewals = documents.configValue("RenewalsURL");
        StringBuilder b = new StringBuilder("<AlertData>")
                .append(Xml.tag("AlertSummary", "count", String.valueOf(domains.size() + products.size() + failed.size())));
        if (!domains.isEmpty()) {
            LocalDate first = domains.stream().map(Shoppers.Domain::expires).min(LocalDate::compareTo).get();
            b.append(Xml.open("ExpiringDomains", "actionbuttontext", "Renew Now", "actionurl", renewals,
                    "description", count(domains.size(), "domain") + " within " + days + " days", "severity", severity(today, first)));
            for (Shoppers.Domain d : domains) {
                b.append(Xml.tag("ExpiringDomain", "expirationdate", d.expires().format(ALERT_DATE), "name", d.name()));
            }
            b.append("</ExpiringDomains>");
        }
        if (!products.isEmpty()) {
            LocalDate first = products.stream().map(Shoppers.Product::expires).min(LocalDate::compareTo).get();
            b.append(Xml.open("ExpiringProducts", "actionbuttontext", "Renew Now", "actionurl", renewals,
                    "description", count(products.size(), "product") + " within " + days + " days", "severity", severity(today, first)));
            appendProducts(b, products);
            b.append("</ExpiringProducts>");
        }
        if (!failed.isEmpty()) {
            b.append(Xml.open("ProductsFailedBilling", "actionbuttontext", "Update Payment",
                    "actionurl", documents.configValue("MYAURL") + "billing",
                    "description", (failed.size() == 1 ? "1 product" : failed.size() + " products") + " could not be billed",
                    "severity", "major"));
            appendProducts(b, failed);
            b.append("</ProductsFailedBilling>");
        }
        return SoapEndpoint.Answer.of(b.append("</AlertData>").toString());
    }

    private static void appendProducts(StringBuilder b, List<Shoppers.Product> products) {
        for (Shoppers.Product p : products) {
            b.append(Xml.tag("ExpiringProduct", "expirationdate", p.expires().format(ALERT_DATE),
                    "description", p.description(), "commonname", p.name()));
        }
    }

    private static String count(int n, String what) {
        return n + " " + what + (n == 1 ? " expires" : "s expire");
    }

    private static String severity(LocalDate today, LocalDate first) {
        return ChronoUnit.DAYS.between(today, first) <= MAJOR_WITHIN_DAYS ? "major" : "minor";
    }

    /** The basket (sax/BasketSummaryHandler): item count and total. */
    private SoapEndpoint.Answer basket(Shoppers.Shopper s) {
        BigDecimal total = BigDecimal.ZERO;
        List<Shoppers.BasketItem> basket = shoppers.basket(s);
        for (Shoppers.BasketItem i : basket) {
            total = total.add(i.price());
        }
        return SoapEndpoint.Answer.of(Xml.tag("Basket_Summary", "itemCount", String.valueOf(basket.size()),
                "total", total.setScale(2).toPlainString(), "currency", "USD"));
    }

    /** Marketing e-mail subscription (the app ignores the answer). */
    private SoapEndpoint.Answer optIn(Shoppers.Shopper s, Map<String, String> p) {
        String id = p.get("SubscribeId");
        if (id == null || !id.matches("\\d+")) {
            return SoapEndpoint.Answer.error(-1, "Subscription", "SubscribeId is missing or not a number.");
        }
        remember(s, "subscription " + id);
        return SoapEndpoint.Answer.ok(s.name() + " is subscribed to list " + id);
    }

    /** "Remember me" agreement: type 1 user name, 2 user name and password; app type 3 (the app ignores the answer). */
    private SoapEndpoint.Answer agreement(Shoppers.Shopper s, Map<String, String> p) {
        String type = p.getOrDefault("MobileSaveSecurityAgreementType", "").trim();
        String app = p.getOrDefault("MobileApplicationType", "").trim();
        if (!type.matches("[12]") || !app.matches("[13]")) {
            return SoapEndpoint.Answer.error(-1, "Agreement", "Unknown agreement type " + type + " / application type " + app + ".");
        }
        remember(s, "agreement " + type + " app " + app);
        return SoapEndpoint.Answer.ok(s.name() + " agreed to " + (type.equals("1") ? "saving the user name" : "saving the user name and password"));
    }

    private static void remember(Shoppers.Shopper s, String what) {
        StubServer.log("shopper " + s.customer() + " (" + s.login() + "): " + what);
    }

    /** The support number for a locale (data/support-phones). */
    String supportNumber(String locale) {
        return supportPhone(locale)[0];
    }

    /** {number, source}: the locale's own number, else its language's ("language"), else "*" ("default"). */
    private String[] supportPhone(String locale) {
        Map<String, String> numbers = new HashMap<>();
        try {
            for (String line : Files.readAllLines(supportPhones, StandardCharsets.UTF_8)) {
                String[] p = line.split("\\|");
                if (!line.strip().startsWith("#") && p.length == 2) {
                    numbers.put(p[0].strip().toLowerCase(), p[1].strip());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + supportPhones, e);
        }
        String loc = locale == null ? "" : locale.strip().toLowerCase().replace('_', '-');
        if (numbers.containsKey(loc)) {
            return new String[] {numbers.get(loc), "locale"};
        }
        if (loc.length() >= 2 && numbers.containsKey(loc.substring(0, 2))) {
            return new String[] {numbers.get(loc.substring(0, 2)), "language"};
        }
        return new String[] {numbers.getOrDefault("*", ""), "default"};
    }
}
