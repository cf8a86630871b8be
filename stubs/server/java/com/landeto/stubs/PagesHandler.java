package com.landeto.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Part of the stand-in back end (see StubServer): the web pages and images on the service
 * hosts. Replaces the shop's web sites as far as the app's web views and image loader
 * (core/img/ImageUtils) need them: any GET of a .png/.jpg path gets a generated picture
 * (a banner shape under /banners/ and /marketing/, a square icon elsewhere), any other GET a
 * small HTML page naming the address and its query parameters (the tracking parameters the
 * app adds included). Other methods get 404, so services not stood in yet are not mistaken
 * for pages.
 */
final class PagesHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            if (!method.equalsIgnoreCase("GET") && !method.equalsIgnoreCase("HEAD")) {
                SoapEndpoint.send(ex, 404, "text/plain; charset=utf-8", "Nothing stands in for " + method + " " + host + path + "\n");
                return;
            }
            String lower = path.toLowerCase();
            if (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
                boolean wide = lower.contains("/banners/") || lower.contains("/marketing/");
                byte[] png = picture(path, wide ? 640 : 96, wide ? 200 : 96);
                ex.getResponseHeaders().set("Content-Type", "image/png");
                ex.sendResponseHeaders(200, method.equalsIgnoreCase("HEAD") ? -1 : png.length);
                if (!method.equalsIgnoreCase("HEAD")) {
                    try (OutputStream out = ex.getResponseBody()) {
                        out.write(png);
                    }
                }
                return;
            }
            Map<String, String> query = new TreeMap<>(SignInHandler.form(ex.getRequestURI().getRawQuery()));
            StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                    + "<meta name=\"viewport\" content=\"width=device-width\"><title>")
                    .append(Xml.escape(host + path)).append("</title></head><body><h1>")
                    .append(Xml.escape(host)).append("</h1><p>Stand-in page for <code>")
                    .append(Xml.escape(path)).append("</code></p>");
            if (!query.isEmpty()) {
                html.append("<ul>");
                query.forEach((k, v) -> html.append("<li>").append(Xml.escape(k)).append(" = ").append(Xml.escape(v)).append("</li>"));
                html.append("</ul>");
            }
            SoapEndpoint.send(ex, 200, "text/html; charset=utf-8", html.append("</body></html>").toString());
        } finally {
            ex.close();
        }
    }

    /** A picture whose colour comes from the path, so each image looks different but stays the same. */
    private static byte[] picture(String path, int width, int height) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        float hue = (path.hashCode() & 0xffff) / 65536f;
        g.setColor(Color.getHSBColor(hue, 0.55f, 0.85f));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.getHSBColor(hue, 0.65f, 0.55f));
        g.fillRect(0, height * 3 / 4, width, height / 4);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
