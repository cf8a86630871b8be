package com.landeto.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the stand-in back end (see StubServer): the CSA operations of marketing, tracking and
 * the "email us" form. Replaces CSA's GetFastballBanners (offers from data/fastball-banners),
 * FastballLogImpressions, CiTracking, BatchTracking (the batch CI-code upload) and IrisSet (the
 * support request of the "email us" form, checked against the iris document's products).
 *
 * Everything these operations accept is recorded (received()), so a test sees it arrive; the
 * log shows it too.
 */
final class MarketingOperations {

    private static final String BANNERS = "https://img.vendor.example/banners/";
    private static final Pattern EVENT = Pattern.compile("<(?:[\\w.-]+:)?eventInfo\\s[^>]*>");
    private static final Pattern TRACKING = Pattern.compile("<(?:[\\w.-]+:)?TrackingData\\s[^>]*>");
    private static final Pattern ENTRY = Pattern.compile("<Entry>\\s*([^<]*?)\\s*<Answer>(.*?)</Answer>\\s*</Entry>", Pattern.DOTALL);
    private static final Pattern PRODUCT = Pattern.compile("<Product\\b[^>]*>([^<]*)</Product>");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    /** One accepted request: its operation and what it carried. */
    record Received(String action, Map<String, String> values) {
    }

    /** One offer of data/fastball-banners. */
    record Offer(String id, String name, String order, String ciCode, String discount, String caption, String page) {
    }

    private final Shoppers shoppers;
    private final Documents documents;
    private final Path bannersFile;
    private final List<Received> received = new CopyOnWriteArrayList<>();

    MarketingOperations(Shoppers shoppers, Documents documents, Path dataDir) {
        this.shoppers = shoppers;
        this.documents = documents;
        this.bannersFile = dataDir.resolve("fastball-banners");
    }

    void register(SoapEndpoint csa) {
        csa.on("GetFastballBanners", call -> banners(call.params("GetFastballBannersParameters").get("Resolution")));
        csa.on("FastballLogImpressions", this::impressions);
        csa.on("CiTracking", call -> ciTracking(call.params("CiTrackingParameters").get("CiCode")));
        csa.on("BatchTracking", this::batchTracking);
        csa.on("IrisSet", this::irisSet);
    }

    /** What the operations accepted so far, oldest first, of one operation. */
    List<Received> received(String action) {
        List<Received> out = new ArrayList<>();
        for (Received r : received) {
            if (r.action().equalsIgnoreCase(action)) {
                out.add(r);
            }
        }
        return out;
    }

    private void record(String action, Map<String, String> values) {
        received.add(new Received(action, values));
        StubServer.log(action + " received " + values);
    }

    /** The banner gallery (sax/FastballBannerHandler): every offer, pictures of the asked resolution. */
    private SoapEndpoint.Answer banners(String resolution) throws IOException {
        if (resolution == null || !resolution.matches("high|low")) {
            return SoapEndpoint.Answer.error(-1, "Banners", "Unknown resolution " + resolution + " (high or low).");
        }
        StringBuilder b = new StringBuilder("<BannerGallery>");
        for (Offer o : offers()) {
            b.append(Xml.open("BannerAd", "name", o.name(), "imgURL", BANNERS + resolution + "/" + o.name() + ".png",
                    "caption", o.caption(), "nsCICode", o.ciCode(), "fbOfferId", o.id(), "fbOrderDiscount", "",
                    "fbDiscount", o.discount(), "order", o.order()))
                    .append(Xml.open("View", "type", "Web")).append(Xml.open("Detail", "name", "url")).append(Xml.escape(o.page()))
                    .append("</Detail></View></BannerAd>");
        }
        return SoapEndpoint.Answer.of(b.append("</BannerGallery>").toString());
    }

    /** The impression and click log: every event of a known offer is recorded. */
    private SoapEndpoint.Answer impressions(SoapEndpoint.Call call) throws IOException {
        String session = Xml.value(call.requestXml(), "MobileSessionUID");
        if (session == null || session.isEmpty()) {
            return SoapEndpoint.Answer.error(-1, "Fastball", "MobileSessionUID is missing.");
        }
        List<String> known = new ArrayList<>();
        for (Offer o : offers()) {
            known.add(o.id());
        }
        int n = 0;
        Matcher m = EVENT.matcher(call.requestXml());
        while (m.find()) {
            Map<String, String> e = Xml.attrs(m.group(), "eventInfo");
            String type = e.getOrDefault("eventType", "");
            if (known.contains(e.get("eventOfferID")) && type.matches("(?i)impression|click")) {
                Map<String, String> values = new LinkedHashMap<>();
                values.put("session", session);
                values.put("offer", e.get("eventOfferID"));
                values.put("type", type);
                values.put("date", e.getOrDefault("eventDate", ""));
                record("FastballLogImpressions", values);
                n++;
            }
        }
        return SoapEndpoint.Answer.ok(n + " events logged");
    }

    private SoapEndpoint.Answer ciTracking(String ciCode) {
        if (ciCode == null || !ciCode.trim().matches("\\d+")) {
            return SoapEndpoint.Answer.error(-1, "Tracking", "CiCode is missing or not a number.");
        }
        record("CiTracking", Map.of("ciCode", ciCode.trim()));
        return SoapEndpoint.Answer.ok("CI code " + ciCode.trim() + " tracked");
    }

    /** The batch upload (android/sax/BatchTrackingHandler): a success element once every entry is taken. */
    private SoapEndpoint.Answer batchTracking(SoapEndpoint.Call call) {
        List<Map<String, String>> entries = new ArrayList<>();
        Matcher m = TRACKING.matcher(call.requestXml());
        while (m.find()) {
            Map<String, String> e = Xml.attrs(m.group(), "TrackingData");
            String ci = e.getOrDefault("nsCICode", "").trim();
            if (!ci.matches("\\d+") || e.getOrDefault("date", "").isBlank()) {
                return SoapEndpoint.Answer.error(-1, "Tracking", "An entry has no CI code or date: " + e);
            }
            entries.add(Map.of("ciCode", ci, "date", e.get("date")));
        }
        if (entries.isEmpty()) {
            return SoapEndpoint.Answer.error(-1, "Tracking", "No tracking data.");
        }
        for (Map<String, String> e : entries) {
            record("BatchTracking", e);
        }
        return SoapEndpoint.Answer.of("<BatchTrackingResult>" + Xml.element("count", String.valueOf(entries.size()))
                + "<success/></BatchTrackingResult>");
    }

    /**
     * The "email us" form. Question and a product of the iris document are needed; a shopper who
     * is not signed in also gives first and last name and a valid e-mail address. Errors come back
     * as the DisplayError the app shows.
     */
    private SoapEndpoint.Answer irisSet(SoapEndpoint.Call call) throws IOException {
        Map<String, String> entries = new LinkedHashMap<>();
        Matcher m = ENTRY.matcher(call.requestXml() == null ? "" : call.requestXml());
        while (m.find()) {
            String answer = m.group(2).trim();
            answer = answer.startsWith("<![CDATA[") && answer.endsWith("]]>")
                    ? answer.substring(9, answer.length() - 3) : Xml.unescape(answer);
            entries.put(m.group(1), answer.trim());
        }
        Shoppers.Shopper s = shoppers.session(call.memAuthToken(), call.shopperToken());
        List<String> needed = new ArrayList<>(List.of("Question", "Product"));
        if (s == null) {
            needed.addAll(0, List.of("First Name", "Last Name", "Email Address"));
        }
        for (String field : needed) {
            if (entries.getOrDefault(field, "").isEmpty()) {
                return SoapEndpoint.Answer.error(-1, "Email Us", field + " is required.");
            }
        }
        String email = entries.get("Email Address");
        if (email != null && !EMAIL.matcher(email).matches()) {
            return SoapEndpoint.Answer.error(-1, "Email Us", email + " is not a valid e-mail address.");
        }
        List<String> products = new ArrayList<>();
        Documents.Doc iris = Documents.ALL.stream().filter(d -> d.type().equals("iris")).findFirst().get();
        Matcher p = PRODUCT.matcher(documents.serve(iris, call.locale()));
        while (p.find()) {
            products.add(Xml.unescape(p.group(1).trim()));
        }
        if (!products.contains(entries.get("Product"))) {
            return SoapEndpoint.Answer.error(-1, "Email Us", "Unknown product " + entries.get("Product") + ".");
        }
        if (s != null) {
            entries.put("Customer #", s.customer());
        }
        record("IrisSet", entries);
        int ticket = received("IrisSet").size();
        return SoapEndpoint.Answer.of("<IrisSetResult>" + Xml.element("Result", "Success")
                + Xml.element("Ticket", String.valueOf(1000 + ticket)) + "</IrisSetResult>");
    }

    private List<Offer> offers() throws IOException {
        List<Offer> out = new ArrayList<>();
        for (String line : Files.readAllLines(bannersFile, StandardCharsets.UTF_8)) {
            String[] p = line.split("\\|", -1);
            if (!line.strip().startsWith("#") && p.length == 7) {
                out.add(new Offer(p[0].strip(), p[1].strip(), p[2].strip(), p[3].strip(), p[4].strip(), p[5].strip(), p[6].strip()));
            }
        }
        return out;
    }
}
