package com.landeto.stubs;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the stand-in back end (see StubServer): small, lenient XML helpers.
 *
 * Requests are read with regular expressions, not an XML parser, because the app does not
 * escape attribute values (a password may hold a quote or an ampersand) and prefixes vary.
 * Element names match on their local name, whatever the prefix. Answers are built as text.
 */
final class Xml {

    private Xml() {
    }

    private static final String PREFIX = "(?:[\\w.-]+:)?";

    /** Inner text of the first element with this local name, as sent (not unescaped); null if absent. */
    static String text(String xml, String localName) {
        if (xml == null) {
            return null;
        }
        Matcher m = Pattern.compile("<" + PREFIX + Pattern.quote(localName) + "(?:\\s[^>]*)?>(.*?)</"
                + PREFIX + Pattern.quote(localName) + "\\s*>", Pattern.DOTALL).matcher(xml);
        if (m.find()) {
            return m.group(1);
        }
        // an empty element such as <MemAuthToken/>
        return Pattern.compile("<" + PREFIX + Pattern.quote(localName) + "(?:\\s[^>]*)?/>").matcher(xml).find() ? "" : null;
    }

    /** Text of an element, trimmed and unescaped; null if absent. */
    static String value(String xml, String localName) {
        String t = text(xml, localName);
        return t == null ? null : unescape(t.trim());
    }

    /**
     * Attributes of the first start tag with this local name, values unescaped; null if there is
     * no such tag. A value ends at the quote that is followed by another attribute or by the end
     * of the tag, so unescaped quotes inside a value survive.
     */
    static Map<String, String> attrs(String xml, String localName) {
        if (xml == null) {
            return null;
        }
        Matcher start = Pattern.compile("<" + PREFIX + Pattern.quote(localName) + "(?=[\\s/>])").matcher(xml);
        if (!start.find()) {
            return null;
        }
        Map<String, String> out = new LinkedHashMap<>();
        Pattern name = Pattern.compile("\\s*([\\w:.-]+)\\s*=\\s*([\"'])");
        Pattern valueEnd = Pattern.compile("(?=\\s+[\\w:.-]+\\s*=\\s*[\"']|\\s*/?>)");
        int pos = start.end();
        while (pos < xml.length()) {
            Matcher n = name.matcher(xml).region(pos, xml.length());
            if (!n.lookingAt()) {
                break; // reached "/>" or ">" (or something we cannot read)
            }
            char quote = n.group(2).charAt(0);
            int from = n.end();
            int end = -1;
            for (int q = xml.indexOf(quote, from); q >= 0; q = xml.indexOf(quote, q + 1)) {
                if (valueEnd.matcher(xml).region(q + 1, xml.length()).lookingAt()) {
                    end = q;
                    break;
                }
            }
            if (end < 0) {
                end = xml.indexOf(quote, from);
                if (end < 0) {
                    break;
                }
            }
            String key = n.group(1);
            out.put(key.contains(":") ? key.substring(key.indexOf(':') + 1) : key, unescape(xml.substring(from, end)));
            pos = end + 1;
        }
        return out;
    }

    /** Local name of the first element inside the first element with this local name; null if none. */
    static String firstChild(String xml, String parentLocalName) {
        if (xml == null) {
            return null;
        }
        Matcher m = Pattern.compile("<" + PREFIX + Pattern.quote(parentLocalName) + "(?:\\s[^>]*)?>\\s*<" + PREFIX
                + "([\\w.-]+)").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    /** Escapes text for element content and double-quoted attribute values. */
    static String escape(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    /** Undoes the five XML entities and numeric character references. */
    static String unescape(String s) {
        if (s == null || s.indexOf('&') < 0) {
            return s;
        }
        Matcher m = Pattern.compile("&(amp|lt|gt|quot|apos|#\\d+|#x[0-9a-fA-F]+);").matcher(s);
        StringBuilder b = new StringBuilder();
        while (m.find()) {
            String e = m.group(1);
            String r;
            switch (e) {
                case "amp": r = "&"; break;
                case "lt": r = "<"; break;
                case "gt": r = ">"; break;
                case "quot": r = "\""; break;
                case "apos": r = "'"; break;
                default:
                    int cp = e.startsWith("#x") ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1));
                    r = new String(Character.toChars(cp));
            }
            m.appendReplacement(b, Matcher.quoteReplacement(r));
        }
        m.appendTail(b);
        return b.toString();
    }

    /** An empty element: tag("Basket_Summary", "itemCount", "2", "total", "9.99") gives {@code <Basket_Summary itemCount="2" total="9.99"/>}. */
    static String tag(String name, String... attrs) {
        return open(name, attrs).replaceFirst(">$", "/>");
    }

    /** A start tag with escaped attribute values, given as name/value pairs. */
    static String open(String name, String... attrs) {
        StringBuilder b = new StringBuilder("<").append(name);
        for (int i = 0; i + 1 < attrs.length; i += 2) {
            b.append(' ').append(attrs[i]).append("=\"").append(escape(attrs[i + 1])).append('"');
        }
        return b.append('>').toString();
    }

    /** An element with escaped text content. */
    static String element(String name, String text) {
        return "<" + name + ">" + escape(text) + "</" + name + ">";
    }
}
