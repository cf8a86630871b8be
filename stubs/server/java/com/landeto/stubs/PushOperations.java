package com.landeto.stubs;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the stand-in back end (see StubServer): the shop's push registration service behind
 * CSA. Replaces CSA's PushNotificationAdd (a device's GCM registration id, sent once the push
 * service has registered the app), PushNotificationUpdate (sent after sign-in: the registration
 * now belongs to the signed-in shopper) and ShopperPushNotificationOptIn / OptOut (the shopper's
 * subscriptions, by the subscribeId of a PushNamespace in the PushNotificationNamespaces
 * document). Registrations are kept in memory, like the revoked tokens of Shoppers.
 *
 * PushNotificationAdd/Update answer a plain Result (the app ignores it). The opt-in/out answers
 * are raw elements, read as a stream by sax/PushSubscribeHandler: ResultCode (-100 without a
 * signed-in shopper, else 0) and PushResultCode (0 done, 1 unknown registration or another
 * shopper's, 2 unknown subscribeId).
 */
final class PushOperations {

    private static final Pattern SUBSCRIBE_ID = Pattern.compile("<PushNamespace\\s[^>]*\\bsubscribeId=\"([^\"]+)\"");

    /** A device's registration: the customer number it belongs to ("" before sign-in) and its subscriptions. */
    private record Registration(String customer, Set<String> subscriptions) {
    }

    private final Shoppers shoppers;
    private final Documents documents;
    private final Map<String, Registration> registrations = new ConcurrentHashMap<>();

    PushOperations(Shoppers shoppers, Documents documents) {
        this.shoppers = shoppers;
        this.documents = documents;
    }

    void register(SoapEndpoint csa) {
        csa.on("PushNotificationAdd", call -> {
            String id = call.params("PushNotificationAddParameters").get("RegistrationId");
            if (id == null || id.isBlank()) {
                return SoapEndpoint.Answer.error(-1, "Push", "RegistrationId is missing.");
            }
            Shoppers.Shopper s = shoppers.session(call.memAuthToken(), call.shopperToken());
            registrations.put(id, new Registration(s == null ? "" : s.customer(), ConcurrentHashMap.newKeySet()));
            StubServer.log("push registration " + id + " added" + (s == null ? "" : " for shopper " + s.customer()));
            return SoapEndpoint.Answer.ok("registration " + id + " added");
        });
        csa.on("PushNotificationUpdate", call -> {
            Shoppers.Shopper s = shoppers.session(call.memAuthToken(), call.shopperToken());
            if (s == null) {
                return SoapEndpoint.Answer.notSignedIn();
            }
            String id = call.params("PushNotificationUpdateParameters").get("RegistrationId");
            Registration r = id == null ? null : registrations.get(id);
            if (r == null) {
                return SoapEndpoint.Answer.error(-1, "Push", "Unknown registration " + id + ".");
            }
            registrations.put(id, new Registration(s.customer(), r.customer().equals(s.customer())
                    ? r.subscriptions() : ConcurrentHashMap.newKeySet()));
            StubServer.log("push registration " + id + " now belongs to shopper " + s.customer());
            return SoapEndpoint.Answer.ok("registration " + id + " updated");
        });
        csa.on("ShopperPushNotificationOptIn", call -> subscription(call, "ShopperPushNotificationOptInParameters", true));
        csa.on("ShopperPushNotificationOptOut", call -> subscription(call, "ShopperPushNotificationOptOutParameters", false));
    }

    /** Adds (optIn) or removes the subscription of the signed-in shopper's registration. */
    private SoapEndpoint.Answer subscription(SoapEndpoint.Call call, String element, boolean optIn) throws IOException {
        Shoppers.Shopper s = shoppers.session(call.memAuthToken(), call.shopperToken());
        if (s == null) {
            return result(-100, -1);
        }
        Map<String, String> p = call.params(element);
        Registration r = registrations.get(p.getOrDefault("RegistrationId", ""));
        if (r == null || !r.customer().equals(s.customer())) {
            return result(0, 1);
        }
        String sub = p.getOrDefault("SubscribeId", "");
        if (!subscribeIds(call.locale()).contains(sub)) {
            return result(0, 2);
        }
        if (optIn) {
            r.subscriptions().add(sub);
        } else {
            r.subscriptions().remove(sub);
        }
        StubServer.log("push registration " + p.get("RegistrationId") + " of shopper " + s.customer()
                + (optIn ? " subscribed to " : " unsubscribed from ") + sub + (p.containsKey("OptInEmail") ? " for " + p.get("OptInEmail") : ""));
        return result(0, 0);
    }

    private Set<String> subscribeIds(String locale) throws IOException {
        Set<String> ids = new HashSet<>();
        for (Documents.Doc d : Documents.ALL) {
            if (d.type().equals("PushNotificationNamespaces")) {
                Matcher m = SUBSCRIBE_ID.matcher(documents.serve(d, locale));
                while (m.find()) {
                    ids.add(m.group(1));
                }
            }
        }
        return ids;
    }

    private static SoapEndpoint.Answer result(int resultCode, int pushResultCode) {
        return SoapEndpoint.Answer.raw("<PushResult>" + Xml.element("ResultCode", String.valueOf(resultCode))
                + Xml.element("PushResultCode", String.valueOf(pushResultCode)) + "</PushResult>");
    }

    /** The customer number a registration id belongs to ("" before sign-in); null if it is not held. */
    String owner(String registrationId) {
        Registration r = registrations.get(registrationId);
        return r == null ? null : r.customer();
    }

    /** The subscribeIds a registration id is opted in to; null if it is not held. */
    Set<String> subscriptions(String registrationId) {
        Registration r = registrations.get(registrationId);
        return r == null ? null : r.subscriptions();
    }
}
