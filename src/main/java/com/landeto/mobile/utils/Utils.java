/*
 * Static helpers for XML parsing and building, attribute reading, text and date formatting, URL
 * encoding, task launching, logging and reading HTTP bodies. XML work goes through the inner
 * XMLUtils object, which is reached via xml(). Each parseViaSAX overload turns its input into the
 * next one down: a String is cleaned and encoded to UTF-8 bytes, the bytes are decoded as a UTF-8
 * character stream, and that stream is parsed into the caller's DefaultHandler. Handlers can then
 * read attribute values through the attribute helpers, which fall back to defaults when a value is
 * blank or missing.
 */
package com.landeto.mobile.utils;

import android.os.AsyncTask;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.util.Log;
import android.widget.EditText;

import com.landeto.mobile.android.GDAndroidConstants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Utils
{
    /**
     * Pattern "Z" formats the default zone's offset as a sign and four digits, such as -0700;
     * datetimeWireFormat appends it to the wire date.
     */
    public static SimpleDateFormat timezoneFormat = new SimpleDateFormat("Z");

    /**
     * Static fields are set up in source order, so instance already exists when the static block
     * below uses it.
     */
    private static Utils instance = new Utils();

    private XMLUtils xml;

    static
    {
        // XMLUtils is an inner, non-static class, so it must be created through an enclosing Utils
        // instance.
        instance.xml = instance.new XMLUtils();
    }

    public static Utils getInstance()
    {
        return instance;
    }

    public static XMLUtils xml()
    {
        return instance.xml;
    }

    public class XMLUtils
    {
        private final static String CDATA_BEGIN = "<![CDATA[";

        private final static String CDATA_END = "]]>";

        public String fixLocalAmpSymbols(String currentText)
        {
            return (StringUtil.fixLocalAmpSymbols(currentText));
        }

        public String cleanNakedAmpInXML(String xml)
        {
            // Escapes each ampersand that does not begin a known entity or a numeric reference.
            // For example, "a & b &amp; c &#38;" becomes "a &amp; b &amp; c &#38;", while "&copy;"
            // becomes "&amp;copy;".
            return (xml == null ? null : xml.replaceAll(
                    "&(?!(?:amp|lt|gt|quot|apos|#[0-9]+|#[xX][0-9a-fA-F]+);)", "&amp;"));
        }

        public void parseViaSAX(final String responseXML, final DefaultHandler handler)
                throws UnsupportedEncodingException, ParserConfigurationException, SAXException,
                IOException
        {
            // Cleans the text before encoding it as UTF-8, which matches the charset the stream
            // overload uses to decode it.
            final String cleanXML = StringUtil.cleanupXML(responseXML);
            final byte[] cleanedBytes = cleanXML.getBytes("UTF-8");
            final ByteArrayInputStream in = new ByteArrayInputStream(cleanedBytes);
            parseViaSAX(in, handler);
            try
            {
                // The reader overload has already closed this stream through its reader on a
                // normal return, and closing a ByteArrayInputStream has no effect anyway.
                in.close();

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * @param in
         * @param xmlDefaultHandler
         * @throws FactoryConfigurationError
         * @throws SAXException
         * @throws ParserConfigurationException
         * @throws IOException
         */
        public void parseViaSAX(final InputStream in, final DefaultHandler xmlDefaultHandler)
                throws FactoryConfigurationError, ParserConfigurationException, SAXException,
                IOException
        {
            // Decodes as UTF-8 whatever the document's prolog declares, because a SAX InputSource
            // that carries a character stream takes the characters as given.
            InputStreamReader inStreamReader = new InputStreamReader(in, "UTF-8");
            parseViaSAX(inStreamReader, xmlDefaultHandler);
        }

        /**
         * @param in
         * @param xmlDefaultHandler
         * @throws FactoryConfigurationError
         * @throws SAXException
         * @throws ParserConfigurationException
         * @throws IOException
         */
        public void parseViaSAX(final InputStreamReader in,
                final DefaultHandler xmlDefaultHandler) throws ParserConfigurationException,
                SAXException, IOException
        {
            // A new factory and parser are made on every call, so nothing is shared between
            // parses.
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true); // handlers read localName, as Android's parser gives it
            SAXParser saxParser = factory.newSAXParser();
            InputSource inputSource = new InputSource(in);
            saxParser.parse(inputSource, xmlDefaultHandler);
            // Closing the reader also closes the wrapped stream, so the caller gives up that
            // stream; this line runs only if parse returns normally.
            in.close();
        }

        /**
         * Parses the attribute as a boolean. If it does not parse as true, the String value
         * "yes" (in any case) is also taken as true. Returns defaultValue when the attribute
         * is blank or missing.
         */
        public boolean getBooleanAttribute(Attributes attributes, String attributeName,
                final boolean defaultValue)
        {
            // Examples: "TRUE" and "Yes" give true, "1" or "no" give false, and a missing or blank
            // attribute gives defaultValue. Any non-blank value that is neither true nor yes gives
            // false, not the default.
            boolean boolie = defaultValue;
            String boolString = getOptionalAttribute(attributes, attributeName);
            if (StringUtil.isNotBlank(boolString))
            {
                boolie = Boolean.parseBoolean(boolString);
                if (!boolie && boolString.toLowerCase().compareTo("yes") == 0)
                {
                    boolie = true;
                }
            }
            return boolie;
        }

        /**
         * shortcut, pattern for returning a default value when desired
         */
        public int getIntegerAttribute(Attributes attributes, String attribute, int defaultVal)
        {
            int ret = defaultVal;
            // The value has already been entity-decoded by getOptionalAttribute, so "12" gives 12,
            // while "abc" is logged and defaultVal is kept.
            final String value = getOptionalAttribute(attributes, attribute);
            if (StringUtil.isNotBlank(value))
            {
                try
                {
                    ret = Integer.parseInt(value);
                }
                catch (NumberFormatException e)
                {
                    Log.e("gd", "  no int: " + attribute + ":" + value);
                }
            }
            return ret;
        }

        /**
         * shortcut, pattern for returning a default value when desired
         */
        public long getLongAttribute(Attributes attributes, String attribute, long defaultVal)
        {
            long ret = defaultVal;
            final String value = getOptionalAttribute(attributes, attribute);

            if (StringUtil.isNotBlank(value))
            {
                try
                {
                    // An out-of-range number such as one with 25 digits also throws
                    // NumberFormatException, so defaultVal is returned.
                    ret = Long.parseLong(value);
                }
                catch (NumberFormatException e)
                {
                    Log.e("gd", "  no long: " + attribute + ":" + value);
                }
            }
            return ret;

        }

        /**
         * Convenience method to retrieve an attribute.
         * 
         * @param oCurrentNode Current XML node.
         * @param sAttributeName Name of the attribute to retrieve.
         * @return Empty string if the attribute does not exist.
         */
        public String getOptionalAttribute(Node oCurrentNode, String sAttributeName)
        {
            String sRetVal = "";
            // Node.getAttributes returns null for nodes that are not elements, so oCurrentNode
            // must be an element.
            if (oCurrentNode.getAttributes().getNamedItem(sAttributeName) != null)
            {
                sRetVal = oCurrentNode.getAttributes().getNamedItem(sAttributeName).getNodeValue();
            }
            return sRetVal;
        }

        /**
         * getOptionalAttribute version for SAX parsing
         */
        public String getOptionalAttribute(final Attributes attrs, String sAttributeName)
        {
            // SAX returns null for an attribute that is not present; together with blank values,
            // this ends as "".
            String sRetVal = attrs.getValue(sAttributeName);
            if (StringUtil.isNotBlank(sRetVal))
            {
                // Html.fromHtml reads the text as HTML, turning entity references into characters
                // and dropping markup, and the plain-text result is returned.
                sRetVal = Html.fromHtml(StringUtil.fixLocalAmpSymbols(sRetVal)).toString();
            }
            else
            {
                sRetVal = "";
            }
            return sRetVal;
        }

        public String getElementValue(String sSource, String sStartTag, String sEndTag)
        {
            String sResult = "";
            // Uses only the first start tag and the first end tag after it, with no handling of
            // nesting. For example, with "<a>" and "</a>" on "<a>x</a>": iStart becomes 0+3=3,
            // iEnd becomes 4, and the result is "x". If either tag is missing, the result is "".
            int iStart = sSource.indexOf(sStartTag);

            if (iStart != -1)
            {
                iStart = iStart + sStartTag.length();

                int iEnd = sSource.indexOf(sEndTag, iStart);

                if (iEnd != -1)
                {
                    sResult = sSource.substring(iStart, iEnd);
                }
            }

            return sResult;
        }

        public String attr(final String name, final String value)
        {
            // Builds `name="value" ` with a trailing space, so several calls can be joined
            // straight into an element's attribute list. The value is inserted without escaping,
            // and null becomes an empty value.
            return name + "=\"" + (value == null ? "" : value) + "\" ";
        }

        public String attr(final String name, final int num)
        {
            return attr(name, Integer.toString(num));
        }

        public Object attr(final String name, final Object obj)
        {
            // attr(name, null) resolves to the String overload, the most specific match, and gives
            // `name="" `.
            return obj == null ? attr(name, null) : attr(name, obj.toString());
        }

        /**
         * return all the members of ATTS as string for debugging
         */
        public String attString(final Attributes atts)
        {
            // Each attribute appears as " (index)[qName][localName]type: value", for example "
            // (0)[id][id]CDATA: 7".
            final StringBuilder sb = new StringBuilder();
            final int attLength = atts.getLength();
            for (int i = 0; i < attLength; ++i)
            {
                sb.append(" (");
                sb.append(i);
                sb.append(")[");
                sb.append(atts.getQName(i));
                sb.append("][");
                sb.append(atts.getLocalName(i));
                sb.append("]");
                sb.append(atts.getType(i));
                sb.append(": ");
                sb.append(atts.getValue(i));
            }
            return (sb.toString());
        }

        public String cdata(final String text)
        {
            return (CDATA_BEGIN + text + CDATA_END);
        }
    }

    /**
     * A null EditText gives null, while an EditText with no Editable gives "".
     */
    public static String getTextFromEditText(EditText editText)
    {
        String text = null;
        if (editText != null)
        {
            Editable textEditable = editText.getText();

            if (textEditable != null)
            {
                text = textEditable.toString();
            }
            else
                text = "";
        }
        return text;
    }

    public static String datetimeWireFormat(Date date)
    {
        // Produces "/Date(millis offset)/"; for example, 1000 ms after the epoch with a default
        // zone of UTC+1 gives /Date(1000+0100)/.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.setTimeZone(TimeZone.getTimeZone("MST"));
        long millis = cal.getTimeInMillis();
        return "/Date(" + millis + timezoneFormat.format(date) + ")/";
    }

    /**
     * Attempts to execute an AsynyTask in parallel with other tasks. If the SDK = VERSION_CODES.HONEYCOMB or greater,
     * it will be executed with a thread pool executor (ICS = 14, HC = 11). If not, it will execute with a task queue.
     * 
     * @param asyncTask
     */
    public static void executeTaskInParallel(AsyncTask asyncTask)
    {
        // executeOnExecutor exists from API 11 onward, so older devices use plain execute, and its
        // ordering is whatever that platform level provides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // The cast passes a null varargs array itself, not an array holding one null element.
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[])null);
        }
        else
        {
            asyncTask.execute((Object[])null);
        }
    }

    public static String urlEncode(final String in)
    {
        String out = null;
        try
        {
            // Uses form encoding, so a space becomes "+" and "a&b" becomes "a%26b".
            out = URLEncoder.encode(in, "UTF-8");
        }
        catch (java.io.UnsupportedEncodingException e)
        {
            // The one-argument encode uses the platform's default charset.
            out = URLEncoder.encode(in);
        }
        return (out);
    }

    public static Date timestampMST()
    {
        return Calendar.getInstance(TimeZone.getTimeZone("GMT-7")).getTime();
    }
    
    private static String caller(final int depth)
    {
        // elems[0] is this method and elems[1] is log, so depth 0 reports the frame three below
        // this one. A stack too shallow for depth+3 throws ArrayIndexOutOfBoundsException.
        final Exception e = new Exception();
        final StackTraceElement[] elems = e.getStackTrace();
        final StackTraceElement element = elems[depth + 3];
        return ("[caller: " + element.getClassName() + "." + element.getMethodName() + "]");
    }

    public static void log(final String message)
    {
        // A null message makes StringBuilder throw. Because caller() adds its own brackets, the
        // output looks like "msg  [[caller: C.m]] Thread[...]".
        final StringBuilder builder = new StringBuilder(message);
        builder.append("  [");
        builder.append(caller(0));
        builder.append("] ");
        builder.append(Thread.currentThread());
        // QA builds send the line to QAModeUtil instead of the Android verbose log.
        if (GDAndroidConstants.QA_MODE)
        {
            QAModeUtil.log(builder.toString());
        }
        else
        {
            Log.v("gd", builder.toString());
        }
    }

    public static String getStringFromHttpEntity(HttpEntity httpEntity) throws IOException
    {
        if(httpEntity != null)
        {
            StringBuilder responseTxt = new StringBuilder();
            InputStream instream = httpEntity.getContent();
            // Reads the charset from the entity's Content-Type header; when none is given, the
            // reader falls back to the platform default charset.
            String charset = EntityUtils.getContentCharSet(httpEntity);
            InputStreamReader reader = charset == null ? new InputStreamReader(instream)
                    : new InputStreamReader(instream, charset);
            // 2^14 gives a buffer of 16384 characters; reading continues until read returns -1, so
            // bodies of any length are collected.
            char[] tmp = new char[(int) Math.pow(2, 14)];//16k 
            int len=0;
            while ((len = reader.read(tmp)) != -1){
                responseTxt.append(tmp, 0, len);
            }
            return responseTxt.toString();
        }
        // A null entity gives null rather than an empty string.
        return null;
    }
}
