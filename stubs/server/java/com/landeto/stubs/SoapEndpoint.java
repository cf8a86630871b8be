package com.landeto.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * Part of the stand-in back end (see StubServer): the SOAP front of a service, standing in for
 * the ASMX endpoints the app posts to (ws/WSClient, HttpRequestor), e.g. the CSA service at
 * /csa/service.asmx. Operations register under their action name; a request is dispatched on
 * the SOAPAction header's last segment ("#ServiceAggregator/GetXML" gives GetXML), or, without
 * that header, on the first element inside soap:Body.
 *
 * Answers follow the app's canonical read path (backend.md section 0.2): the payload, XML-escaped,
 * inside exactly one ResponseXml element, nothing after it but closing tags. Operations the app
 * reads as a stream get the payload as raw elements instead. Unknown actions get a SOAP fault.
 */
final class SoapEndpoint implements HttpHandler {

    /** One SOAP operation. */
    interface Operation {
        Answer handle(Call call) throws Exception;
    }

    /**
     * What an operation gets: the action, the raw contents of RequestXml, the tokens of the
     * AuthHeader (null when absent), the app's locale (Accept-Language) and the whole envelope.
     */
    record Call(String action, String requestXml, String shopperToken, String memAuthToken, String locale, String envelope) {

        /** Attributes of the first element with this name inside RequestXml; empty if absent. */
        Map<String, String> params(String element) {
            Map<String, String> a = Xml.attrs(requestXml, element);
            return a == null ? Map.of() : a;
        }
    }

    /** What an operation answers: a payload, escaped into ResponseXml unless raw. */
    record Answer(String payload, boolean raw) {
        static Answer of(String payload) {
            return new Answer(payload, false);
        }

        static Answer raw(String payload) {
            return new Answer(payload, true);
        }

        /** The generic error the app reads with sax/ResponseErrorHandler, with a ResultCode. */
        static Answer error(int resultCode, String title, String message) {
            return of("<Result>" + Xml.element("ResultCode", String.valueOf(resultCode)) + "<DisplayError>"
                    + Xml.element("ErrorTitle", title) + Xml.element("ErrorMSG", message) + "</DisplayError></Result>");
        }

        /** The error of a shopper operation called without a valid sign-in (ResultCode -100). */
        static Answer notSignedIn() {
            return error(-100, "Please sign in", "Your session has expired or you are not signed in.");
        }

        /** A plain success with ResultCode 0 and a note. */
        static Answer ok(String note) {
            return of("<Result>" + Xml.element("ResultCode", "0") + Xml.element("Message", note) + "</Result>");
        }
    }

    private final String name;
    private final Map<String, Operation> operations = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    SoapEndpoint(String name) {
        this.name = name;
    }

    /** Registers an operation under its action name. */
    SoapEndpoint on(String action, Operation operation) {
        operations.put(action, operation);
        return this;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                send(ex, 405, "text/plain; charset=utf-8", name + " takes SOAP POSTs. Operations: " + operations.keySet() + "\n");
                return;
            }
            String envelope = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String action = actionOf(ex.getRequestHeaders().getFirst("SOAPAction"), envelope);
            Operation op = action == null ? null : operations.get(action);
            if (op == null) {
                StubServer.log(name + " " + action + " -> unknown operation");
                send(ex, 500, "text/xml; charset=utf-8", fault("soap:Client", "Unknown operation: " + action));
                return;
            }
            String header = Xml.text(envelope, "AuthHeader");
            String locale = ex.getRequestHeaders().getFirst("Accept-Language");
            Call call = new Call(action, Xml.text(envelope, "RequestXml"), token(header, "ShopperToken"),
                    token(header, "MemAuthToken"), locale == null ? "" : locale.trim(), envelope);
            Answer answer;
            try {
                answer = op.handle(call);
            } catch (Exception e) {
                StubServer.log(name + " " + action + " failed: " + e);
                send(ex, 500, "text/xml; charset=utf-8", fault("soap:Server", action + " failed: " + e.getMessage()));
                return;
            }
            StubServer.log(name + " " + action + " -> " + summary(answer.payload()));
            send(ex, 200, "text/xml; charset=utf-8", envelope(action, answer));
        } finally {
            ex.close();
        }
    }

    /** The action name: last segment of SOAPAction (quotes allowed), else the first child of Body. */
    static String actionOf(String soapAction, String envelope) {
        if (soapAction != null) {
            String a = soapAction.trim().replace("\"", "");
            a = a.substring(a.lastIndexOf('/') + 1);
            if (!a.isEmpty()) {
                return a.matches("[\\w.-]+") ? a : null;
            }
        }
        return Xml.firstChild(envelope, "Body");
    }

    private static String token(String authHeader, String element) {
        String t = Xml.value(authHeader, element);
        return t == null || t.isEmpty() ? null : t;
    }

    /** The response envelope. No whitespace anywhere after the payload (backend.md 0.2). */
    static String envelope(String action, Answer answer) {
        String body = answer.raw() ? answer.payload() : Xml.escape(answer.payload());
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<" + action + "Response><" + action + "Result><ResponseXml>" + body + "</ResponseXml></"
                + action + "Result></" + action + "Response></soap:Body></soap:Envelope>";
    }

    private static String fault(String code, String message) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault>"
                + Xml.element("faultcode", code) + Xml.element("faultstring", message)
                + "</soap:Fault></soap:Body></soap:Envelope>";
    }

    private static String summary(String payload) {
        String s = payload.length() > 100 ? payload.substring(0, 100) + "..." : payload;
        return s.replaceAll("\\s+", " ");
    }

    static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] bytes = "HEAD".equalsIgnoreCase(ex.getRequestMethod()) ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
