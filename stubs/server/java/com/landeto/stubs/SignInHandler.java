package com.landeto.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the stand-in back end (see StubServer): the shopper sign-in service at the config's
 * 2FactorURL, which core/ShopperLoginMgr posts forms to, as ?servicemethod=login,
 * twofactorlogin, resendauthtoken or logout. Replaces the shop's sign-in service.
 *
 * login (username, password, spkey): 201 signed in, with the cookies MemAuthId1 (the app's
 * "signed in" token, sent back as MemAuthToken in CSA calls), ShopperId1 (ShopperToken),
 * MobileToken1 and ASP.NET_SessionId; 206 when the shopper has two-step verification, with a
 * LoginResponse body and a TwoStepSession cookie; 403 wrong name, password or spkey; 419 locked
 * (by the data file, or after 5 wrong passwords in a row).
 * twofactorlogin (authToken, spkey, TwoStepSession cookie): 201 with the cookies above; 403
 * wrong code; 420 no, expired (10 minutes) or used-up (3 wrong codes) two-step session.
 * resendauthtoken (spkey, TwoStepSession cookie): 201 with a ResendResponse body and a fresh
 * TwoStepSession cookie; 420 as above. The code "sent by SMS" goes to the log.
 * logout (spkey, fulllogout): 200; revokes the session tokens in the request's cookies and
 * clears them, and ShopperId1 too when fulllogout=1.
 */
final class SignInHandler implements HttpHandler {

    static final int MAX_PASSWORD_FAILURES = 5;
    static final int TWO_STEP_MINUTES = 10;
    static final int MAX_CODE_TRIES = 3;

    private static final String TWO_STEP_COOKIE = "TwoStepSession";
    private static final String EXPIRED = "; Expires=Thu, 01 Jan 1970 00:00:00 GMT";

    private final Shoppers shoppers;
    private final Documents documents;
    private final ShopperOperations operations;
    private final Map<String, Integer> passwordFailures = new ConcurrentHashMap<>();
    private final Set<String> lockedOut = ConcurrentHashMap.newKeySet();
    private final Map<String, Integer> codeFailures = new ConcurrentHashMap<>();

    SignInHandler(Shoppers shoppers, Documents documents, ShopperOperations operations) {
        this.shoppers = shoppers;
        this.documents = documents;
        this.operations = operations;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                SoapEndpoint.send(ex, 405, "text/plain; charset=utf-8", "The sign-in service takes form POSTs.\n");
                return;
            }
            String method = form(ex.getRequestURI().getRawQuery()).getOrDefault("servicemethod", "");
            Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Map<String, String> cookies = cookies(ex);
            int status;
            if (!String.valueOf(documents.configValue("SPKEYAuth")).equals(form.get("spkey"))) {
                status = reply(ex, 403, "<LoginResponse error=\"unknown spkey\"/>");
            } else {
                switch (method) {
                    case "login": status = login(ex, form.get("username"), form.get("password")); break;
                    case "twofactorlogin": status = twoStepLogin(ex, cookies.get(TWO_STEP_COOKIE), form.get("authToken")); break;
                    case "resendauthtoken": status = resend(ex, cookies.get(TWO_STEP_COOKIE)); break;
                    case "logout": status = logout(ex, cookies, "1".equals(form.get("fulllogout"))); break;
                    default: status = reply(ex, 400, "<LoginResponse error=\"unknown servicemethod\"/>");
                }
            }
            StubServer.log("sign-in " + method + (form.containsKey("username") ? " " + form.get("username") : "") + " -> " + status);
        } finally {
            ex.close();
        }
    }

    private int login(HttpExchange ex, String username, String password) throws IOException {
        Shoppers.Shopper s = shoppers.find(username);
        if (s != null && (s.locked() || lockedOut.contains(s.customer()))) {
            return reply(ex, 419, "<LoginResponse error=\"account locked\"/>");
        }
        if (s == null || !s.password().equals(password)) {
            if (s != null && passwordFailures.merge(s.customer(), 1, Integer::sum) >= MAX_PASSWORD_FAILURES) {
                lockedOut.add(s.customer());
                return reply(ex, 419, "<LoginResponse error=\"account locked\"/>");
            }
            return reply(ex, 403, "<LoginResponse error=\"wrong login name or password\"/>");
        }
        passwordFailures.remove(s.customer());
        if (s.twoStep()) {
            String session = shoppers.issue(Shoppers.TWO_STEP, s);
            setCookie(ex, TWO_STEP_COOKIE + "=" + session + "; Path=/; HttpOnly");
            StubServer.log("sign-in: SMS to " + s.phone() + " for " + s.login() + ": code " + s.twoStepCode());
            return reply(ex, 206, Xml.tag("LoginResponse", "maskedSmsPhone", mask(s.phone()),
                    "supportPhone", operations.supportNumber(""), "minutesUntilTokenExpiration", String.valueOf(TWO_STEP_MINUTES)));
        }
        signIn(ex, s);
        return reply(ex, 201, Xml.tag("LoginResponse", "customerNumber", s.customer()));
    }

    private int twoStepLogin(HttpExchange ex, String session, String code) throws IOException {
        Shoppers.Shopper s = shoppers.verify(Shoppers.TWO_STEP, session, TWO_STEP_MINUTES * 60L);
        if (s == null) {
            return reply(ex, 420, "<LoginResponse error=\"two-step session expired\"/>");
        }
        if (!s.twoStepCode().equals(code == null ? "" : code.trim())) {
            if (codeFailures.merge(session, 1, Integer::sum) >= MAX_CODE_TRIES) {
                shoppers.revoke(session);
                codeFailures.remove(session);
            }
            return reply(ex, 403, "<LoginResponse error=\"wrong code\"/>");
        }
        shoppers.revoke(session);
        codeFailures.remove(session);
        setCookie(ex, TWO_STEP_COOKIE + "=; Path=/" + EXPIRED);
        signIn(ex, s);
        return reply(ex, 201, Xml.tag("LoginResponse", "customerNumber", s.customer()));
    }

    private int resend(HttpExchange ex, String session) throws IOException {
        Shoppers.Shopper s = shoppers.verify(Shoppers.TWO_STEP, session, TWO_STEP_MINUTES * 60L);
        if (s == null) {
            return reply(ex, 420, "<LoginResponse error=\"two-step session expired\"/>");
        }
        shoppers.revoke(session);
        codeFailures.remove(session);
        setCookie(ex, TWO_STEP_COOKIE + "=" + shoppers.issue(Shoppers.TWO_STEP, s) + "; Path=/; HttpOnly");
        StubServer.log("sign-in: SMS again to " + s.phone() + " for " + s.login() + ": code " + s.twoStepCode());
        return reply(ex, 201, Xml.tag("ResendResponse", "maskedSmsPhone", mask(s.phone()),
                "minutesUntilTokenExpiration", String.valueOf(TWO_STEP_MINUTES)));
    }

    private int logout(HttpExchange ex, Map<String, String> cookies, boolean full) throws IOException {
        // cleared with the same Domain they were set with
        for (String name : new String[] {"MemAuthId1", "MobileToken1", "ASP.NET_SessionId", TWO_STEP_COOKIE}) {
            shoppers.revoke(cookies.get(name));
            boolean hostOnly = name.equals("ASP.NET_SessionId") || name.equals(TWO_STEP_COOKIE);
            setCookie(ex, name + "=" + (hostOnly ? "" : domain()) + "; Path=/" + EXPIRED);
        }
        if (full) {
            setCookie(ex, "ShopperId1=" + domain() + "; Path=/" + EXPIRED);
        }
        return reply(ex, 200, "<LogoutResponse/>");
    }

    /** The session cookies CookieMonster reads (production names: no dev/test prefix). */
    private void signIn(HttpExchange ex, Shoppers.Shopper s) {
        String attrs = domain() + "; Path=/";
        setCookie(ex, "MemAuthId1=" + shoppers.issue(Shoppers.MEM_AUTH, s) + attrs + "; HttpOnly");
        setCookie(ex, "ShopperId1=" + shoppers.issue(Shoppers.SHOPPER, s) + attrs);
        setCookie(ex, "MobileToken1=" + shoppers.issue(Shoppers.MOBILE, s) + attrs);
        setCookie(ex, "ASP.NET_SessionId=" + shoppers.issue(Shoppers.ASP_SESSION, s) + "; Path=/; HttpOnly");
    }

    private String domain() {
        String d = documents.configValue("CookieDomain");
        return d == null || d.isBlank() ? "" : "; Domain=" + d;
    }

    /** "+1 480 555 0142" gives "(***) ***-0142". */
    static String mask(String phone) {
        String digits = phone == null ? "" : phone.replaceAll("\\D", "");
        return "(***) ***-" + (digits.length() >= 4 ? digits.substring(digits.length() - 4) : digits);
    }

    private static void setCookie(HttpExchange ex, String cookie) {
        ex.getResponseHeaders().add("Set-Cookie", cookie);
    }

    private static int reply(HttpExchange ex, int status, String xml) throws IOException {
        SoapEndpoint.send(ex, status, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + xml);
        return status;
    }

    /** application/x-www-form-urlencoded (also a query string) into a map. */
    static Map<String, String> form(String encoded) {
        Map<String, String> out = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return out;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static Map<String, String> cookies(HttpExchange ex) {
        Map<String, String> out = new HashMap<>();
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", java.util.List.of())) {
            for (String c : header.split(";")) {
                int eq = c.indexOf('=');
                if (eq > 0) {
                    out.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim().replace("\"", ""));
                }
            }
        }
        return out;
    }
}
