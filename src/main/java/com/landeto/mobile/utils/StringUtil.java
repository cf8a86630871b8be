package com.landeto.mobile.utils;

import android.text.Html;

import com.landeto.mobile.Validator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * General String manipulation methods.
 */
@SuppressWarnings("HardcodedFileSeparator")
public class StringUtil {

    /**
     * GD double ampersand.
     */
    public static final String GD_DOUBLE_AMP = "&amp;amp;";

    /**
     * Local ampersand.
     */
    public static final String LOCAL_AMP_SYMBOL = "amp;";

    /**
     * The response open tag.
     */
    public static final String RESPONSE_OPEN_TAG = "<ResponseXml>";

    /**
     * The response close tag.
     */
    public static final String RESPONSE_CLOSE_TAG = "</ResponseXml>";

    /**
     * The SOAP close tag.
     */
    public static final String SOAP_CLOSE_TAG = "</soap:Envelope>";

    /**
     * In Java source "\\\\n" is the regex \\n. It matches a backslash followed by 'n', not a
     * newline character.
     */
    private static Pattern literalNewLinePattern =
            Pattern.compile("\\\\n");

    /**
     * Matches '&', one or more ASCII letters, then ';'. Numeric references such as "&#233;" never
     * match, so they are decoded only where Html.fromHtml runs.
     */
    private static Pattern PATTERN_HTML_ENCODED =
            Pattern.compile("&[A-Za-z]+;");

    /**
     * Built once at class load. Keys are the full entity text, so "&eacute;" maps to 'é'. "&amp;",
     * "&lt;", "&gt;" and "&quot;" have no entry, so the entity scan in unescapeHTML leaves them as
     * they are.
     */
    private static final HashMap<String, Character> HTML_DECODE_MAP =
            createHtmlDecodeMap();

    private static final Map<String, String> HTML_ESCAPE_CODE_MAP =
            createHtmlEscapeCodeMap();

    /**
     * Locks down instantiation (static utils).
     */
    private StringUtil() {
    }

    /**
     * Map HTML symbol names to their characters.
     *
     * @return the hash map
     */
    private static HashMap<String, Character> createHtmlDecodeMap() {
        // Used only as the source for the reversed map below and dropped when the method returns.
        HashMap<Character, String> HTML_ENCODE_MAP =
                new HashMap<Character, String>();
        HashMap<String, Character> DECODED_MAP =
                new HashMap<String, Character>();
        HTML_ENCODE_MAP.put(new Character('Œ'), "&OElig;"); /* ==&#338; U+0152 capital ligature OE */
        HTML_ENCODE_MAP.put(new Character('œ'), "&oelig;"); /* ==&#339; U+0153 small ligature oe */
        HTML_ENCODE_MAP.put(new Character('Š'), "&Scaron;"); /* ==&#352; U+0160 capital letter S with caron */
        HTML_ENCODE_MAP.put(new Character('š'), "&scaron;"); /* ==&#353; U+0161 small letter s with caron */
        HTML_ENCODE_MAP.put(new Character('Ÿ'), "&Yuml;"); /* ==&#376; U+0178 capital letter Y with diaeresis */
        HTML_ENCODE_MAP.put(new Character('ˆ'), "&circ;"); /* ==&#710; U+02C6 modifier letter circumflex accent */
        HTML_ENCODE_MAP.put(new Character('˜'), "&tilde;"); /* ==&#732; U+02DC small tilde */
        HTML_ENCODE_MAP.put(new Character('\u2002'), "&ensp;"); /* ==&#8194; U+2002 en space */
        HTML_ENCODE_MAP.put(new Character('\u2003'), "&emsp;"); /* ==&#8195; U+2003 em space */
        HTML_ENCODE_MAP.put(new Character('\u2009'), "&thinsp;"); /* ==&#8201; U+2009 thin space */
        HTML_ENCODE_MAP.put(new Character('\u200c'), "&zwnj;"); /* ==&#8204; U+200C zero width non-joiner */
        HTML_ENCODE_MAP.put(new Character('\u200d'), "&zwj;"); /* ==&#8205; U+200D zero width joiner */
        HTML_ENCODE_MAP.put(new Character('\u200e'), "&lrm;"); /* ==&#8206; U+200E left-to-right mark */
        HTML_ENCODE_MAP.put(new Character('\u200f'), "&rlm;"); /* ==&#8207; U+200F right-to-left mark */
        HTML_ENCODE_MAP.put(new Character('–'), "&ndash;"); /* ==&#8211; U+2013 en dash */
        HTML_ENCODE_MAP.put(new Character('—'), "&mdash;"); /* ==&#8212; U+2014 em dash */
        HTML_ENCODE_MAP.put(new Character('‘'), "&lsquo;"); /* ==&#8216; U+2018 left single quotation mark */
        HTML_ENCODE_MAP.put(new Character('’'), "&rsquo;"); /* ==&#8217; U+2019 right single quotation mark */
        HTML_ENCODE_MAP.put(new Character('‚'), "&sbquo;"); /* ==&#8218; U+201A single low-9 quotation mark */
        HTML_ENCODE_MAP.put(new Character('“'), "&ldquo;"); /* ==&#8220; U+201C left double quotation mark */
        HTML_ENCODE_MAP.put(new Character('”'), "&rdquo;"); /* ==&#8221; U+201D right double quotation mark */
        HTML_ENCODE_MAP.put(new Character('„'), "&bdquo;"); /* ==&#8222; U+201E double low-9 quotation mark */
        HTML_ENCODE_MAP.put(new Character('†'), "&dagger;"); /* ==&#8224; U+2020 dagger */
        HTML_ENCODE_MAP.put(new Character('‡'), "&Dagger;"); /* ==&#8225; U+2021 double dagger */
        HTML_ENCODE_MAP.put(new Character('‰'), "&permil;"); /* ==&#8240; U+2030 per mille sign */
        HTML_ENCODE_MAP.put(new Character('‹'), "&lsaquo;"); /* ==&#8249; U+2039 single left-pointing angle quotation mark */
        HTML_ENCODE_MAP.put(new Character('›'), "&rsaquo;"); /* ==&#8250; U+203A single right-pointing angle quotation mark */
        HTML_ENCODE_MAP.put(new Character('€'), "&euro;"); /* ==&#8364; U+20AC euro sign */
        HTML_ENCODE_MAP.put(new Character('\u00a0'), "&nbsp;"); /* no-break space = non-breaking space, U+00A0 ISOnum */
        HTML_ENCODE_MAP.put(new Character('¡'), "&iexcl;"); /* ==&#161; U+00A1 inverted exclamation mark, U+00A1 ISOnum */
        HTML_ENCODE_MAP.put(new Character('¢'), "&cent;"); /* ==&#162; U+00A2 cent sign, U+00A2 ISOnum */
        HTML_ENCODE_MAP.put(new Character('£'), "&pound;"); /* ==&#163; U+00A3 pound sign, U+00A3 ISOnum */
        HTML_ENCODE_MAP.put(new Character('¤'), "&curren;"); /* ==&#164; U+00A4 currency sign, U+00A4 ISOnum */
        HTML_ENCODE_MAP.put(new Character('¥'), "&yen;"); /* ==&#165; U+00A5 yen sign = yuan sign, U+00A5 ISOnum */
        HTML_ENCODE_MAP.put(new Character('¦'), "&brvbar;"); /* broken bar = broken vertical bar, U+00A6 ISOnum */
        HTML_ENCODE_MAP.put(new Character('§'), "&sect;"); /* ==&#167; U+00A7 section sign, U+00A7 ISOnum */
        HTML_ENCODE_MAP.put(new Character('¨'), "&uml;"); /* diaeresis = spacing diaeresis, U+00A8 ISOdia */
        HTML_ENCODE_MAP.put(new Character('©'), "&copy;"); /* ==&#169; U+00A9 copyright sign, U+00A9 ISOnum */
        HTML_ENCODE_MAP.put(new Character('ª'), "&ordf;"); /* ==&#170; U+00AA feminine ordinal indicator, U+00AA ISOnum */
        HTML_ENCODE_MAP.put(new Character('«'), "&laquo;"); /* ==&#171; U+00AB left-pointing double angle quotation mark = left pointing guillemet, U+00AB ISOnum */
        HTML_ENCODE_MAP.put(new Character('¬'), "&not;"); /* ==&#172; U+00AC not sign, U+00AC ISOnum */
        HTML_ENCODE_MAP.put(new Character('\u00ad'), "&shy;"); /* ==&#173; U+00AD soft hyphen = discretionary hyphen, U+00AD ISOnum */
        HTML_ENCODE_MAP.put(new Character('®'), "&reg;"); /* ==&#174; U+00AE registered sign = registered trade mark sign, U+00AE ISOnum */
        HTML_ENCODE_MAP.put(new Character('¯'), "&macr;"); /* macron = spacing macron = overline = APL overbar, U+00AF ISOdia */
        HTML_ENCODE_MAP.put(new Character('°'), "&deg;"); /* ==&#176; U+00B0 degree sign, U+00B0 ISOnum */
        HTML_ENCODE_MAP.put(new Character('±'), "&plusmn;"); /* ==&#177; U+00B1 plus-minus sign = plus-or-minus sign, U+00B1 ISOnum */
        HTML_ENCODE_MAP.put(new Character('²'), "&sup2;"); /* ==&#178; U+00B2 superscript two = superscript digit two = squared, U+00B2 ISOnum */
        HTML_ENCODE_MAP.put(new Character('³'), "&sup3;"); /* ==&#179; U+00B3 superscript three = superscript digit three = cubed, U+00B3 ISOnum */
        HTML_ENCODE_MAP.put(new Character('´'), "&acute;"); /* acute accent = spacing acute, U+00B4 ISOdia */
        HTML_ENCODE_MAP.put(new Character('µ'), "&micro;"); /* ==&#181; U+00B5 micro sign, U+00B5 ISOnum */
        HTML_ENCODE_MAP.put(new Character('¶'), "&para;"); /* pilcrow sign = paragraph sign, U+00B6 ISOnum */
        HTML_ENCODE_MAP.put(new Character('·'), "&middot;"); /* middle dot = Georgian comma = Greek middle dot, U+00B7 ISOnum */
        HTML_ENCODE_MAP.put(new Character('¸'), "&cedil;"); /* cedilla = spacing cedilla, U+00B8 ISOdia */
        HTML_ENCODE_MAP.put(new Character('¹'), "&sup1;"); /* ==&#185; U+00B9 superscript one = superscript digit one, U+00B9 ISOnum */
        HTML_ENCODE_MAP.put(new Character('º'), "&ordm;"); /* ==&#186; U+00BA masculine ordinal indicator, U+00BA ISOnum */
        HTML_ENCODE_MAP.put(new Character('»'), "&raquo;"); /* ==&#187; U+00BB right-pointing double angle quotation mark = right pointing guillemet, U+00BB ISOnum */
        HTML_ENCODE_MAP.put(new Character('¼'), "&frac14;"); /* fraction one quarter, U+00BC ISOnum */
        HTML_ENCODE_MAP.put(new Character('½'), "&frac12;"); /* fraction one half, U+00BD ISOnum */
        HTML_ENCODE_MAP.put(new Character('¾'), "&frac34;"); /* fraction three quarters, U+00BE ISOnum */
        HTML_ENCODE_MAP.put(new Character('¿'), "&iquest;"); /* ==&#191; U+00BF inverted question mark = turned question mark, U+00BF ISOnum */
        HTML_ENCODE_MAP.put(new Character('À'), "&Agrave;"); /* ==&#192; U+00C0 latin capital letter A with grave = latin capital letter A grave, U+00C0 ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('Á'), "&Aacute;"); /* ==&#193; U+00C1 latin capital letter A with acute, U+00C1 ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('Â'), "&Acirc;"); /* ==&#194; U+00C2 latin capital letter A with circumflex, U+00C2 ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('Ã'), "&Atilde;"); /* ==&#195; U+00C3 latin capital letter A with tilde, U+00C3 ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('Ä'), "&Auml;"); /* ==&#196; U+00C4 latin capital letter A with diaeresis, U+00C4 ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('Å'), "&Aring;"); /* ==&#197; U+00C5 latin capital letter A with ring above = latin capital letter A ring, U+00C5 ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('Æ'), "&AElig;"); /* ==&#198; U+00C6 latin capital letter AE = latin capital ligature AE, U+00C6 ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('Ç'), "&Ccedil;"); /* ==&#199; U+00C7 latin capital letter C with cedilla, U+00C7 ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('È'), "&Egrave;"); /* ==&#200; U+00C8 latin capital letter E with grave, U+00C8 ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('É'), "&Eacute;"); /* ==&#201; U+00C9 latin capital letter E with acute, U+00C9 ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('Ê'), "&Ecirc;"); /* ==&#202; U+00CA latin capital letter E with circumflex, U+00CA ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('Ë'), "&Euml;"); /* ==&#203; U+00CB latin capital letter E with diaeresis, U+00CB ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('Ì'), "&Igrave;"); /* ==&#204; U+00CC latin capital letter I with grave, U+00CC ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('Í'), "&Iacute;"); /* ==&#205; U+00CD latin capital letter I with acute, U+00CD ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('Î'), "&Icirc;"); /* ==&#206; U+00CE latin capital letter I with circumflex, U+00CE ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('Ï'), "&Iuml;"); /* ==&#207; U+00CF latin capital letter I with diaeresis, U+00CF ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('Ð'), "&ETH;"); /* ==&#208; U+00D0 latin capital letter ETH, U+00D0 ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('Ñ'), "&Ntilde;"); /* ==&#209; U+00D1 latin capital letter N with tilde, U+00D1 ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('Ò'), "&Ograve;"); /* ==&#210; U+00D2 latin capital letter O with grave, U+00D2 ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('Ó'), "&Oacute;"); /* ==&#211; U+00D3 latin capital letter O with acute, U+00D3 ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('Ô'), "&Ocirc;"); /* ==&#212; U+00D4 latin capital letter O with circumflex, U+00D4 ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('Õ'), "&Otilde;"); /* ==&#213; U+00D5 latin capital letter O with tilde, U+00D5 ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('Ö'), "&Ouml;"); /* ==&#214; U+00D6 latin capital letter O with diaeresis, U+00D6 ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('×'), "&times;"); /* multiplication sign, U+00D7 ISOnum */
        HTML_ENCODE_MAP.put(new Character('Ø'), "&Oslash;"); /* ==&#216; U+00D8 latin capital letter O with stroke = latin capital letter O slash, U+00D8 ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('Ù'), "&Ugrave;"); /* ==&#217; U+00D9 latin capital letter U with grave, U+00D9 ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('Ú'), "&Uacute;"); /* ==&#218; U+00DA latin capital letter U with acute, U+00DA ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('Û'), "&Ucirc;"); /* ==&#219; U+00DB latin capital letter U with circumflex, U+00DB ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('Ü'), "&Uuml;"); /* ==&#220; U+00DC latin capital letter U with diaeresis, U+00DC ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('Ý'), "&Yacute;"); /* ==&#221; U+00DD latin capital letter Y with acute, U+00DD ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('Þ'), "&THORN;"); /* ==&#222; U+00DE latin capital letter THORN, U+00DE ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('ß'), "&szlig;"); /* ==&#223; U+00DF latin small letter sharp s = ess-zed, U+00DF ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('à'), "&agrave;"); /* ==&#224; U+00E0 latin small letter a with grave = latin small letter a grave, U+00E0 ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('á'), "&aacute;"); /* ==&#225; U+00E1 latin small letter a with acute, U+00E1 ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('â'), "&acirc;"); /* ==&#226; U+00E2 latin small letter a with circumflex, U+00E2 ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('ã'), "&atilde;"); /* ==&#227; U+00E3 latin small letter a with tilde, U+00E3 ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('ä'), "&auml;"); /* ==&#228; U+00E4 latin small letter a with diaeresis, U+00E4 ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('å'), "&aring;"); /* ==&#229; U+00E5 latin small letter a with ring above = latin small letter a ring, U+00E5 ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('æ'), "&aelig;"); /* ==&#230; U+00E6 latin small letter ae = latin small ligature ae, U+00E6 ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('ç'), "&ccedil;"); /* ==&#231; U+00E7 latin small letter c with cedilla, U+00E7 ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('è'), "&egrave;"); /* ==&#232; U+00E8 latin small letter e with grave, U+00E8 ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('é'), "&eacute;"); /* ==&#233; U+00E9 latin small letter e with acute, U+00E9 ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('ê'), "&ecirc;"); /* ==&#234; U+00EA latin small letter e with circumflex, U+00EA ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('ë'), "&euml;"); /* ==&#235; U+00EB latin small letter e with diaeresis, U+00EB ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('ì'), "&igrave;"); /* ==&#236; U+00EC latin small letter i with grave, U+00EC ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('í'), "&iacute;"); /* ==&#237; U+00ED latin small letter i with acute, U+00ED ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('î'), "&icirc;"); /* ==&#238; U+00EE latin small letter i with circumflex, U+00EE ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('ï'), "&iuml;"); /* ==&#239; U+00EF latin small letter i with diaeresis, U+00EF ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('ð'), "&eth;"); /* ==&#240; U+00F0 latin small letter eth, U+00F0 ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('ñ'), "&ntilde;"); /* ==&#241; U+00F1 latin small letter n with tilde, U+00F1 ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('ò'), "&ograve;"); /* ==&#242; U+00F2 latin small letter o with grave, U+00F2 ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('ó'), "&oacute;"); /* ==&#243; U+00F3 latin small letter o with acute, U+00F3 ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('ô'), "&ocirc;"); /* ==&#244; U+00F4 latin small letter o with circumflex, U+00F4 ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('õ'), "&otilde;"); /* ==&#245; U+00F5 latin small letter o with tilde, U+00F5 ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('ö'), "&ouml;"); /* ==&#246; U+00F6 latin small letter o with diaeresis, U+00F6 ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('÷'), "&divide;"); /* division sign, U+00F7 ISOnum */
        HTML_ENCODE_MAP.put(new Character('ø'), "&oslash;"); /* ==&#248; U+00F8 latin small letter o with stroke, = latin small letter o slash, U+00F8 ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('ù'), "&ugrave;"); /* ==&#249; U+00F9 latin small letter u with grave, U+00F9 ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('ú'), "&uacute;"); /* ==&#250; U+00FA latin small letter u with acute, U+00FA ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('û'), "&ucirc;"); /* ==&#251; U+00FB latin small letter u with circumflex, U+00FB ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('ü'), "&uuml;"); /* ==&#252; U+00FC latin small letter u with diaeresis, U+00FC ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('ý'), "&yacute;"); /* ==&#253; U+00FD latin small letter y with acute, U+00FD ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('þ'), "&thorn;"); /* ==&#254; U+00FE latin small letter thorn, U+00FE ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('ÿ'), "&yuml;"); /* ==&#255; U+00FF latin small letter y with diaeresis, U+00FF ISOlat1 */
        HTML_ENCODE_MAP.put(new Character('ƒ'), "&fnof;"); /* ==&#402; U+0192 latin small f with hook = function = florin, U+0192 ISOtech */
        HTML_ENCODE_MAP.put(new Character('Α'), "&Alpha;"); /* ==&#913; U+0391 greek capital letter alpha */
        HTML_ENCODE_MAP.put(new Character('Β'), "&Beta;"); /* ==&#914; U+0392 greek capital letter beta */
        HTML_ENCODE_MAP.put(new Character('Γ'), "&Gamma;"); /* ==&#915; U+0393 greek capital letter gamma, U+0393 ISOgrk3 */
        HTML_ENCODE_MAP.put(new Character('Δ'), "&Delta;"); /* ==&#916; U+0394 greek capital letter delta, U+0394 ISOgrk3 */
        HTML_ENCODE_MAP.put(new Character('Ε'), "&Epsilon;"); /* ==&#917; U+0395 greek capital letter epsilon */
        HTML_ENCODE_MAP.put(new Character('Ζ'), "&Zeta;"); /* ==&#918; U+0396 greek capital letter zeta */
        HTML_ENCODE_MAP.put(new Character('Η'), "&Eta;"); /* ==&#919; U+0397 greek capital letter eta */
        HTML_ENCODE_MAP.put(new Character('Θ'), "&Theta;"); /* ==&#920; U+0398 greek capital letter theta, U+0398 ISOgrk3 */
        HTML_ENCODE_MAP.put(new Character('Ι'), "&Iota;"); /* ==&#921; U+0399 greek capital letter iota */
        HTML_ENCODE_MAP.put(new Character('Κ'), "&Kappa;"); /* ==&#922; U+039A greek capital letter kappa */
        HTML_ENCODE_MAP.put(new Character('Λ'), "&Lambda;"); /* ==&#923; U+039B greek capital letter lambda, U+039B ISOgrk3 */
        HTML_ENCODE_MAP.put(new Character('Μ'), "&Mu;"); /* ==&#924; U+039C greek capital letter mu */
        HTML_ENCODE_MAP.put(new Character('Ν'), "&Nu;"); /* ==&#925; U+039D greek capital letter nu */
        HTML_ENCODE_MAP.put(new Character('Ξ'), "&Xi;"); /* ==&#926; U+039E greek capital letter xi, U+039E ISOgrk3 */
        HTML_ENCODE_MAP.put(new Character('Ο'), "&Omicron;"); /* ==&#927; U+039F greek capital letter omicron */
        HTML_ENCODE_MAP.put(new Character('Π'), "&Pi;"); /* ==&#928; U+03A0 greek capital letter pi, U+03A0 ISOgrk3 */
        HTML_ENCODE_MAP.put(new Character('Ρ'), "&Rho;"); /* ==&#929; U+03A1 greek capital letter rho */
        /* there is no Sigmaf, and no U+03A2 character either */
        HTML_ENCODE_MAP.put(new Character('Σ'), "&Sigma;"); /* ==&#931; U+03A3 greek capital letter sigma, U+03A3 ISOgrk3 */
        HTML_ENCODE_MAP.put(new Character('Τ'), "&Tau;"); /* ==&#932; U+03A4 greek capital letter tau */
        HTML_ENCODE_MAP.put(new Character('Υ'), "&Upsilon;"); /* ==&#933; U+03A5 greek capital letter upsilon, U+03A5 ISOgrk3 */
        HTML_ENCODE_MAP.put(new Character('Φ'), "&Phi;"); /* ==&#934; U+03A6 greek capital letter phi, U+03A6 ISOgrk3 */
        HTML_ENCODE_MAP.put(new Character('Χ'), "&Chi;"); /* ==&#935; U+03A7 greek capital letter chi */
        HTML_ENCODE_MAP.put(new Character('Ψ'), "&Psi;"); /* ==&#936; U+03A8 greek capital letter psi, U+03A8 ISOgrk3 */
        HTML_ENCODE_MAP.put(new Character('Ω'), "&Omega;"); /* ==&#937; U+03A9 greek capital letter omega, U+03A9 ISOgrk3 */
        HTML_ENCODE_MAP.put(new Character('α'), "&alpha;"); /* ==&#945; U+03B1 greek small letter alpha, U+03B1 ISOgrk3 */
        HTML_ENCODE_MAP.put(new Character('β'), "&beta;"); /* ==&#946; U+03B2 greek small letter beta, U+03B2 ISOgrk3 */
        HTML_ENCODE_MAP.put(new Character('γ'), "&gamma;"); /* ==&#947; U+03B3 greek small letter gamma, U+03B3 ISOgrk3 */
        HTML_ENCODE_MAP.put(new Character('δ'), "&delta;"); /* ==&#948; U+03B4 greek small letter delta, U+03B4 ISOgrk3 */
        HTML_ENCODE_MAP.put(new Character('ε'), "&epsilon;"); /* ==&#949; U+03B5 greek small letter epsilon, U+03B5 ISOgrk3 */
        HTML_ENCODE_MAP.put(new Character('ζ'), "&zeta;"); /* ==&#950; U+03B6 greek small letter zeta, U+03B6 ISOgrk3 */
        HTML_ENCODE_MAP.put(new Character('η'), "&eta;"); /* ==&#951; U+03B7 greek small letter eta, U+03B7 ISOgrk3 */
        HTML_ENCODE_MAP.put(new Character('θ'), "&theta;"); /* ==&#952; U+03B8 greek small letter theta, U+03B8 ISOgrk3 */
        HTML_ENCODE_MAP.put(new Character('ι'), "&iota;"); /* ==&#953; U+03B9 greek small letter iota, U+03B9 ISOgrk3 */
        HTML_ENCODE_MAP.put(new Character('κ'), "&kappa;"); /* ==&#954; U+03BA greek small letter kappa, U+03BA ISOgrk3 */
        HTML_ENCODE_MAP.put(new Character('λ'), "&lambda;"); /* ==&#955; U+03BB greek small letter lambda, U+03BB ISOgrk3 */
        HTML_ENCODE_MAP.put(new Character('μ'), "&mu;"); /* ==&#956; U+03BC greek small letter mu, U+03BC ISOgrk3 */
        HTML_ENCODE_MAP.put(new Character('ν'), "&nu;"); /* ==&#957; U+03BD greek small letter nu, U+03BD ISOgrk3 */
        HTML_ENCODE_MAP.put(new Character('ξ'), "&xi;"); /* ==&#958; U+03BE greek small letter xi, U+03BE ISOgrk3 */
        HTML_ENCODE_MAP.put(new Character('ο'), "&omicron;"); /* ==&#959; U+03BF greek small letter omicron, U+03BF NEW */
        HTML_ENCODE_MAP.put(new Character('π'), "&pi;"); /* ==&#960; U+03C0 greek small letter pi, U+03C0 ISOgrk3 */
        HTML_ENCODE_MAP.put(new Character('ρ'), "&rho;"); /* ==&#961; U+03C1 greek small letter rho, U+03C1 ISOgrk3 */
        HTML_ENCODE_MAP.put(new Character('ς'), "&sigmaf;"); /* ==&#962; U+03C2 greek small letter final sigma, U+03C2 ISOgrk3 */
        HTML_ENCODE_MAP.put(new Character('σ'), "&sigma;"); /* ==&#963; U+03C3 greek small letter sigma, U+03C3 ISOgrk3 */
        HTML_ENCODE_MAP.put(new Character('τ'), "&tau;"); /* ==&#964; U+03C4 greek small letter tau, U+03C4 ISOgrk3 */
        HTML_ENCODE_MAP.put(new Character('υ'), "&upsilon;"); /* ==&#965; U+03C5 greek small letter upsilon, U+03C5 ISOgrk3 */
        HTML_ENCODE_MAP.put(new Character('φ'), "&phi;"); /* ==&#966; U+03C6 greek small letter phi, U+03C6 ISOgrk3 */
        HTML_ENCODE_MAP.put(new Character('χ'), "&chi;"); /* ==&#967; U+03C7 greek small letter chi, U+03C7 ISOgrk3 */
        HTML_ENCODE_MAP.put(new Character('ψ'), "&psi;"); /* ==&#968; U+03C8 greek small letter psi, U+03C8 ISOgrk3 */
        HTML_ENCODE_MAP.put(new Character('ω'), "&omega;"); /* ==&#969; U+03C9 greek small letter omega, U+03C9 ISOgrk3 */
        HTML_ENCODE_MAP.put(new Character('ϑ'), "&thetasym;"); /* ==&#977; U+03D1 greek small letter theta symbol, U+03D1 NEW */
        HTML_ENCODE_MAP.put(new Character('ϒ'), "&upsih;"); /* ==&#978; U+03D2 greek upsilon with hook symbol, U+03D2 NEW */
        HTML_ENCODE_MAP.put(new Character('ϖ'), "&piv;"); /* ==&#982; U+03D6 greek pi symbol, U+03D6 ISOgrk3 */
        HTML_ENCODE_MAP.put(new Character('•'), "&bull;"); /* ==&#8226; U+2022 bullet = black small circle, U+2022 ISOpub  */
        HTML_ENCODE_MAP.put(new Character('…'), "&hellip;"); /* horizontal ellipsis = three dot leader, U+2026 ISOpub  */
        HTML_ENCODE_MAP.put(new Character('′'), "&prime;"); /* ==&#8242; U+2032 prime = minutes = feet, U+2032 ISOtech */
        HTML_ENCODE_MAP.put(new Character('″'), "&Prime;"); /* ==&#8243; U+2033 double prime = seconds = inches, U+2033 ISOtech */
        HTML_ENCODE_MAP.put(new Character('‾'), "&oline;"); /* overline = spacing overscore, U+203E NEW */
        HTML_ENCODE_MAP.put(new Character('⁄'), "&frasl;"); /* ==&#8260; U+2044 fraction slash, U+2044 NEW */
        HTML_ENCODE_MAP.put(new Character('℘'), "&weierp;"); /* ==&#8472; U+2118 script capital P = power set = Weierstrass p, U+2118 ISOamso */
        HTML_ENCODE_MAP.put(new Character('ℑ'), "&image;"); /* blackletter capital I = imaginary part, U+2111 ISOamso */
        HTML_ENCODE_MAP.put(new Character('ℜ'), "&real;"); /* blackletter capital R = real part symbol, U+211C ISOamso */
        HTML_ENCODE_MAP.put(new Character('™'), "&trade;"); /* ==&#8482; U+2122 trade mark sign, U+2122 ISOnum */
        HTML_ENCODE_MAP.put(new Character('ℵ'), "&alefsym;"); /* alef symbol = first transfinite cardinal, U+2135 NEW */
        HTML_ENCODE_MAP.put(new Character('←'), "&larr;"); /* leftwards arrow, U+2190 ISOnum */
        HTML_ENCODE_MAP.put(new Character('↑'), "&uarr;"); /* upwards arrow, U+2191 ISOnum*/
        HTML_ENCODE_MAP.put(new Character('→'), "&rarr;"); /* rightwards arrow, U+2192 ISOnum */
        HTML_ENCODE_MAP.put(new Character('↓'), "&darr;"); /* downwards arrow, U+2193 ISOnum */
        HTML_ENCODE_MAP.put(new Character('↔'), "&harr;"); /* left right arrow, U+2194 ISOamsa */
        HTML_ENCODE_MAP.put(new Character('↵'), "&crarr;"); /* downwards arrow with corner leftwards = carriage return, U+21B5 NEW */
        HTML_ENCODE_MAP.put(new Character('⇐'), "&lArr;"); /* leftwards double arrow, U+21D0 ISOtech */
        HTML_ENCODE_MAP.put(new Character('⇑'), "&uArr;"); /* upwards double arrow, U+21D1 ISOamsa */
        HTML_ENCODE_MAP.put(new Character('⇒'), "&rArr;"); /* rightwards double arrow, U+21D2 ISOtech */
        HTML_ENCODE_MAP.put(new Character('⇓'), "&dArr;"); /* downwards double arrow, U+21D3 ISOamsa */
        HTML_ENCODE_MAP.put(new Character('⇔'), "&hArr;"); /* left right double arrow, U+21D4 ISOamsa */
        HTML_ENCODE_MAP.put(new Character('∀'), "&forall;"); /* for all, U+2200 ISOtech */
        HTML_ENCODE_MAP.put(new Character('∂'), "&part;"); /* partial differential, U+2202 ISOtech  */
        HTML_ENCODE_MAP.put(new Character('∃'), "&exist;"); /* there exists, U+2203 ISOtech */
        HTML_ENCODE_MAP.put(new Character('∅'), "&empty;"); /* empty set = null set = diameter, U+2205 ISOamso */
        HTML_ENCODE_MAP.put(new Character('∇'), "&nabla;"); /* nabla = backward difference, U+2207 ISOtech */
        HTML_ENCODE_MAP.put(new Character('∈'), "&isin;"); /* element of, U+2208 ISOtech */
        HTML_ENCODE_MAP.put(new Character('∉'), "&notin;"); /* not an element of, U+2209 ISOtech */
        HTML_ENCODE_MAP.put(new Character('∋'), "&ni;"); /* contains as member, U+220B ISOtech */
        HTML_ENCODE_MAP.put(new Character('∏'), "&prod;"); /* n-ary product = product sign, U+220F ISOamsb */
        /* prod is NOT the same character as U+03A0 'greek capital letter pi' though the same glyph might be used for both */
        HTML_ENCODE_MAP.put(new Character('∑'), "&sum;"); /* n-ary sumation, U+2211 ISOamsb */
        /* sum is NOT the same character as U+03A3 'greek capital letter sigma' though the same glyph might be used for both */
        HTML_ENCODE_MAP.put(new Character('−'), "&minus;"); /* minus sign, U+2212 ISOtech */
        HTML_ENCODE_MAP.put(new Character('∗'), "&lowast;"); /* asterisk operator, U+2217 ISOtech */
        HTML_ENCODE_MAP.put(new Character('√'), "&radic;"); /* square root = radical sign, U+221A ISOtech */
        HTML_ENCODE_MAP.put(new Character('∝'), "&prop;"); /* proportional to, U+221D ISOtech */
        HTML_ENCODE_MAP.put(new Character('∞'), "&infin;"); /* infinity, U+221E ISOtech */
        HTML_ENCODE_MAP.put(new Character('∠'), "&ang;"); /* angle, U+2220 ISOamso */
        HTML_ENCODE_MAP.put(new Character('∧'), "&and;"); /* logical and = wedge, U+2227 ISOtech */
        HTML_ENCODE_MAP.put(new Character('∨'), "&or;"); /* logical or = vee, U+2228 ISOtech */
        HTML_ENCODE_MAP.put(new Character('∩'), "&cap;"); /* intersection = cap, U+2229 ISOtech */
        HTML_ENCODE_MAP.put(new Character('∪'), "&cup;"); /* union = cup, U+222A ISOtech */
        HTML_ENCODE_MAP.put(new Character('∫'), "&int;"); /* integral, U+222B ISOtech */
        HTML_ENCODE_MAP.put(new Character('∴'), "&there4;"); /* therefore, U+2234 ISOtech */
        HTML_ENCODE_MAP.put(new Character('∼'), "&sim;"); /* tilde operator = varies with = similar to, U+223C ISOtech * * tilde ‘, U+02DC ISOdia is NOT thesame character as U+223C ‘tilde operator’ */
        HTML_ENCODE_MAP.put(new Character('≅'), "&cong;"); /* approximately equal to, U+2245 ISOtech */
        HTML_ENCODE_MAP.put(new Character('≈'), "&asymp;"); /* almost equal to = asymptotic to, U+2248 ISOamsr */
        HTML_ENCODE_MAP.put(new Character('≠'), "&ne;"); /* not equal to, U+2260 ISOtech */
        HTML_ENCODE_MAP.put(new Character('≡'), "&equiv;"); /* identical to, U+2261 ISOtech */
        HTML_ENCODE_MAP.put(new Character('≤'), "&le;"); /* less-than or equal to, U+2264 ISOtech */
        HTML_ENCODE_MAP.put(new Character('≥'), "&ge;"); /* greater-than or equal to, U+2265 ISOtech */
        HTML_ENCODE_MAP.put(new Character('⊂'), "&sub;"); /* subset of, U+2282 ISOtech */
        HTML_ENCODE_MAP.put(new Character('⊃'), "&sup;"); /* superset of, U+2283 ISOtech */
        /* nsup, ‘not a superset of, U+2285’ is not covered by the Symbol font encoding and is not included. */
        HTML_ENCODE_MAP.put(new Character('⊄'), "&nsub;"); /* not a subset of, U+2284 ISOamsn */
        HTML_ENCODE_MAP.put(new Character('⊆'), "&sube;"); /* subset of or equal to, U+2286 ISOtech */
        HTML_ENCODE_MAP.put(new Character('⊇'), "&supe;"); /* superset of or equal to, U+2287 ISOtech */
        HTML_ENCODE_MAP.put(new Character('⊕'), "&oplus;"); /* circled plus = direct sum, U+2295 ISOamsb */
        HTML_ENCODE_MAP.put(new Character('⊗'), "&otimes;"); /* circled times = vector product, U+2297 ISOamsb */
        HTML_ENCODE_MAP.put(new Character('⊥'), "&perp;"); /* up tack = orthogonal to = perpendicular, U+22A5 ISOtech */
        HTML_ENCODE_MAP.put(new Character('⋅'), "&sdot;"); /* dot operator, U+22C5 ISOamsb  */
        /*  ‘sdot’ is NOT the same character as U+00B7 ‘middle dot’ */
        HTML_ENCODE_MAP.put(new Character('⌈'), "&lceil;"); /* left ceiling = apl upstile, U+2308 ISOamsc  */
        HTML_ENCODE_MAP.put(new Character('⌉'), "&rceil;"); /* right ceiling, U+2309 ISOamsc  */
        HTML_ENCODE_MAP.put(new Character('⌊'), "&lfloor;"); /* left floor = apl downstile, U+230A ISOamsc  */
        HTML_ENCODE_MAP.put(new Character('⌋'), "&rfloor;"); /* right floor, U+230B ISOamsc */
        HTML_ENCODE_MAP.put(new Character('〈'), "&lang;"); /* left-pointing angle bracket = bra, U+2329 ISOtech * * lang is NOT the same character as U+003C ‘less than’* or U+2039 ‘single left-pointing angle quotation mark’ */
        HTML_ENCODE_MAP.put(new Character('〉'), "&rang;"); /* right-pointing angle bracket = ket, U+232A ISOtech * * rang is NOT the same character as U+003E ‘greater than’* or U+203A ‘single right-pointing angle quotation mark’ */
        HTML_ENCODE_MAP.put(new Character('◊'), "&loz;"); /* lozenge, U+25CA ISOpub */
        HTML_ENCODE_MAP.put(new Character('♠'), "&spades;"); /* black spade suit, U+2660 ISOpub */
        /* black here seems to mean filled as opposed to hollow */
        HTML_ENCODE_MAP.put(new Character('♣'), "&clubs;"); /* black club suit = shamrock, U+2663 ISOpub */
        HTML_ENCODE_MAP.put(new Character('♥'), "&hearts;"); /* black heart suit = valentine, U+2665 ISOpub */
        HTML_ENCODE_MAP.put(new Character('♦'), "&diams;"); /* black diamond suit, U+2666 ISOpub */
        // A name reached from two characters would keep only the one iterated last, in HashMap
        // order. The decode map can therefore be no larger than this one.
        Set<Map.Entry<Character, String>> entrySet = HTML_ENCODE_MAP.entrySet();
        Iterator<Map.Entry<Character, String>> iter = entrySet.iterator();
        while (iter.hasNext()) {
            Map.Entry<Character, String> entry = iter.next();
            //Reverse the Encoded mapping to be the decoded mapping.
            DECODED_MAP.put(entry.getValue(), entry.getKey());
        }
        return DECODED_MAP;
    }

    /**
     * Map HTML characters and URL encoding.
     *
     * @return map from HTML to URL encoding
     */
    private static Map<String, String> createHtmlEscapeCodeMap() {
        // Each key is a single reserved or markup character, mapped to its percent-encoded form
        // with uppercase hex digits.
        Map<String, String> map = new HashMap<String, String>();
        map.put(";", "%3B");
        map.put("/", "%2F");
        map.put("?", "%3F");
        map.put(":", "%3A");
        map.put("@", "%40");
        map.put("&", "%26");
        map.put("=", "%3D");
        map.put("+", "%2B");
        map.put("$", "%24");
        map.put(",", "%2C");
        map.put("[", "%5B");
        map.put("]", "%5D");
        map.put("#", "%23");
        map.put("!", "%21");
        map.put("'", "%27");
        map.put("(", "%28");
        map.put(")", "%29");
        map.put("*", "%2A");
        map.put("\"", "%22");
        map.put("<", "%3C");
        map.put(">", "%3E");
        return map;
    }

    /**
     * Replace HTML and character codes with characters.
     *
     * @param string the string to unescape
     * @return the unescaped string
     */
    public static String unescapeHTML(final String string) {
        StringBuilder source = new StringBuilder(string);
        final int openTagIndex = source.indexOf(RESPONSE_OPEN_TAG);
        int closeEnvelopeIndex = source.indexOf(SOAP_CLOSE_TAG);
        final int closeTagIndex = source.indexOf(RESPONSE_CLOSE_TAG);
        StringBuilder finalXml;
        // Html.fromHtml runs on the payload only when all three markers are present. Otherwise the
        // whole string gets just the named-entity scan below. The split uses the first occurrence
        // of each marker and assumes they come in the order open tag, close tag, envelope close.
        if (openTagIndex != -1 && closeTagIndex != -1 && closeEnvelopeIndex != -1) {
            closeEnvelopeIndex += SOAP_CLOSE_TAG.length();
            String xmlHeader = source.substring(0, openTagIndex + RESPONSE_OPEN_TAG.length());
            final String xmlFooter = source.substring(closeTagIndex, closeEnvelopeIndex);
            // The later range is deleted first so that openTagIndex, which lies before it, still
            // marks the same place for the second delete. Swapping the two deletes would shift the
            // header bounds.
            source.delete(closeTagIndex, closeEnvelopeIndex);
            source.delete(0, openTagIndex + RESPONSE_OPEN_TAG.length());
            // Html.fromHtml decodes entities and drops markup, and toString keeps only the text.
            // Applying it just to the payload keeps the SOAP envelope's own tags away from it.
            final String finished = Html.fromHtml(source.toString()).toString();
            finalXml = new StringBuilder(finished);
            finalXml.insert(0, xmlHeader);
            finalXml.append(xmlFooter);
        } else {
            finalXml = source;
        }

        StringBuilder builder = new StringBuilder(finalXml.toString());

        int matchIndex = 0;

        // Matcher.find(int) resets the matcher before searching, so each call sees the builder's
        // current contents and length after the previous replace.
        final Matcher matcher = PATTERN_HTML_ENCODED.matcher(builder);
        String escaped;
        String replace;
        Character character;
        while (matcher.find(matchIndex)) {
            escaped = matcher.group();
            // The lookup is by the whole entity including '&' and ';', and it is case-sensitive,
            // so "&Eacute;" and "&eacute;" give different letters.
            character = HTML_DECODE_MAP.get(escaped);
            replace = character != null ? character.toString() : escaped;
            builder.replace(matcher.start(), matcher.end(), replace);
            // The search resumes just past the inserted text, so a decoded character is never
            // scanned again. An unknown entity is left as it is and skipped over rather than
            // matched forever. Example: "&eacute;&x;" becomes "é&x;", the next search starts at 1,
            // and "&x;" ends at 5.
            matchIndex = matcher.start() + replace.length();
        }

        return builder.toString();
    }

    /**
     * Replace Characters with HTML and URL encoding.
     *
     * @param string the string to escape
     * @return the escaped string
     */
    public static String escapeHTML(final String string) {
        String temp = null;
        // A null string returns null, and an empty string comes back empty.
        if (string != null) {
            temp = string;
            // HashMap iteration order is unspecified, but it does not change the result. No
            // replacement contains any key (only '%' and hex digits), so one substitution cannot
            // feed another. '%' itself passes through unchanged.
            for (String character: HTML_ESCAPE_CODE_MAP.keySet()) {
                temp = temp.replace(character, HTML_ESCAPE_CODE_MAP.get(character));
            }
        }
        return temp;
    }

    /**
     * Get the HTML code token starting at the offset specified and
     * ending at the next ';' (i.e. the token between an '&' and ';').
     *
     * @param data the html as a StringBuilder.
     * @param iStart the starting index of the token.
     * @return the token.
     */
    public static final String getEscapeToken(StringBuilder data, int iStart) {
        StringBuffer sToken = new StringBuffer();
        // The token includes the character at iStart (normally the '&') and the closing ';'. For
        // data "a&amp;b" with iStart 1 the result is "&amp;". If data has ';' at iStart the result
        // is just ";". If no ';' follows, charAt throws StringIndexOutOfBoundsException.
        char curChar = data.charAt(iStart);
        while (curChar != ';') {
            sToken.append(curChar);
            curChar = data.charAt(++iStart);
        }

        sToken.append(';');
        return sToken.toString();
    }

    /**
     * Replaces literal "\n" sequences with real newline characters.
     *
     * @param s the string to fix.
     * @return the fixed string, or null if s is null.
     */
    public static String cleanOutLiteralNewLineChars(final String s) {
        // The four characters a, backslash, n, b become a, newline, b. A null input returns null
        // rather than throwing.
        return (s == null) ? null : StringUtil.literalNewLinePattern.matcher(s).replaceAll("\n");
    }

    /**
     * Reads the stream with the platform default charset and ends every line, the last included,
     * with "\n". readLine strips "\n", "\r\n" or "\r", so all line endings come out as "\n". An
     * empty stream gives "".
     */
    public static String convertStreamToString(InputStream is) {
        /*
         * To convert the InputStream to String we use the BufferedReader.readLine()
         * method. We iterate until the BufferedReader return null which means
         * there's no more data to read. Each line will appended to a StringBuilder
         * and returned as String.
         */
        BufferedReader reader = new BufferedReader(new InputStreamReader(is),
                                                   1024);
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            // On a read failure the lines read so far are still returned; the exception is only
            // printed.
            e.printStackTrace();
        } finally {
            // The caller's stream is closed in every case, including after a read failure.
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Format number.
     *
     * @param fNum the number.
     * @param iNumDigitsAfterPeriod the number of digits after the period.
     * @return the formated number.
     */
    public static String formatNumber(final float fNum,
            final int iNumDigitsAfterPeriod) {
        String sFormatedNumber = Float.toString(fNum);

        int iStart = sFormatedNumber.indexOf(".");

        // Digits are cut, not rounded: 2.567f with 2 gives "2.56". With 0 the period stays, so
        // "2.5" becomes "2.". Shorter fractions are not padded, so 2.5f with 2 stays "2.5". NaN
        // and Infinity have no '.', and a negative digit count leaves the text unchanged.
        if (iStart != -1 && iNumDigitsAfterPeriod >= 0) {
            // Truncate to the requested number of digits after the period
            if (sFormatedNumber.length() > (iStart + iNumDigitsAfterPeriod + 1)) {
                sFormatedNumber = sFormatedNumber.substring(0, iStart
                        + iNumDigitsAfterPeriod + 1);
            }
        }

        return sFormatedNumber;
    }

    /**
     * Cleanup an XML String for GD services. (Replace &amp;amp;amp; with amp; and
     * unescape HTML)
     *
     * @param xml the xml string.
     * @return the processed string.
     */
    public static String cleanupXML(String xml) {
        // replaceAll takes a regex, but "&amp;amp;" has no metacharacters, so it matches
        // literally. Html.fromHtml undoes one level of escaping. Collapsing to the "amp;" marker
        // first means it sees no '&' there, and fixLocalAmpSymbols later turns the marker into
        // '&'. A null xml throws NullPointerException.
        String cleaned = xml.replaceAll(GD_DOUBLE_AMP, LOCAL_AMP_SYMBOL);

        // unescape all HTML entities
        cleaned = unescapeHTML(cleaned);

        return cleaned;
    }

    /**
     * Replace local "amp;" symbols with '&' and collapse doubled ampersands.
     *
     * @param xml the xml string.
     * @return the processed string.
     */
    public static String fixLocalAmpSymbols(String xml) {
        // Every "amp;" becomes '&', including the tail of a real "&amp;". That yields "&&", which
        // the second replace collapses: "&amp;" → "&&" → "&", and "amp;" → "&". Plain text that
        // happens to contain "amp;" also turns into '&'. The collapse is a single pass, so "&&&&"
        // ends as "&&".
        return xml.replaceAll(LOCAL_AMP_SYMBOL, "&").replaceAll("&&", "&");
    }

    /**
     * Format prices with two decimal places.
     *
     * @param iPrice the price.
     * @return the formatted price.
     */
    public static String getDisplayPrice(int iPrice) {
        // iPrice is in hundredths. Values 0 to 9 gain a leading '0' so the string has at least two
        // digits for the '.' insert below, e.g. 5 → "05".
        String sPrice = (iPrice >= 0 && iPrice < 10) ? "0" + iPrice : "" + iPrice;
        StringBuffer output = new StringBuffer(sPrice);

        // The '.' goes before the last two digits: 1234 → "12.34", and "05" → ".05".
        output.insert(output.length() - 2, '.');
        // Below 100 nothing precedes the '.', so a '0' is put in front: ".05" → "0.05", 42 →
        // "0.42", 0 → "0.00". The offset length - 3 relies on the '.' already being in place.
        if (iPrice < 100) {
            output.insert(output.length() - 3, '0');
        }

        return output.toString();
    }

    /**
     * Format prices with two decimal places (specify divisor).
     *
     * @param iPrice the price.
     * @param iLength the divisor.
     * @return the formatted price.
     */
    public static String getDisplayPrice(int iPrice, final int iLength) {
        // Integer division truncates, and an iLength of 0 throws ArithmeticException. Example:
        // 12345 with 10 gives 1234, shown as "12.34".
        String sPrice = "" + (iPrice / iLength);
        // Padding to three digits keeps a digit before the '.': 50 with 10 gives 5 → "005" →
        // "0.05". Only non-negative quotients are padded.
        while (sPrice.length() < 3 && iPrice / iLength >= 0) {
            sPrice = "0" + sPrice;
        }
        StringBuffer output = new StringBuffer(sPrice);

        output.insert(output.length() - 2, '.');

        return output.toString();
    }

    /**
     * Test a <code>CharSequence</code> for blankness.
     * <p/>
     * Blank means null, empty, or rejected by Validator.validateNotBlank.
     *
     * @param string String to check
     * @return boolean true if <code>CharSequence</code> is blank
     */
    public static boolean isBlank(final CharSequence string) {
        // Null and empty are caught first, so Validator.validateNotBlank is never called with null
        // or an empty sequence.
        return string == null || string.length() == 0 || !Validator.validateNotBlank(string);
    }

    /**
     * Test a <code>CharSequence</code> for non-blankness.
     *
     * @param string <code>CharSequence</code> to check
     * @return boolean true if <code>CharSequence</code> is NOT blank
     */
    public static boolean isNotBlank(final CharSequence string) {
        return !StringUtil.isBlank(string);
    }

    /**
     * Checks that the string is not blank and ends with one of the given extensions.
     *
     * @param url The string url
     * @param extensions The extensions to check for
     * @return whether string contains extension
     */
    public static boolean containsExtension(final String url, final String[] extensions) {
        boolean result = false;

        if (!isBlank(url)) {
            // Only the url is lower-cased, so extensions must be given in lower case to match.
            // "IMG.JPG" matches ".jpg", but nothing matches ".JPG". An empty array gives false. A
            // null array throws only when url is not blank.
            String s = url.toLowerCase();

            for (String ext : extensions) {
                if (s.endsWith(ext)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Obtain the MD5 hash for a string.
     *
     * @param s the String to hash
     * @return the md5 hash
     * @throws java.security.NoSuchAlgorithmException
     */
    public static String md5(final String s) throws NoSuchAlgorithmException {
        return hashOfString(s, "MD5");
    }

    /**
     * Generate a SHA-256 hash for a string.
     *
     * @param s the String to hash
     * @return the sha-256 hash
     * @throws NoSuchAlgorithmException
     */
    public static String sha256(final String s) throws NoSuchAlgorithmException {
        return hashOfString(s, "SHA-256");
    }

    public static String hashOfString(final String s, final String algo)
            throws NoSuchAlgorithmException {
        // An algorithm name the runtime does not provide throws NoSuchAlgorithmException.
        MessageDigest digest = java.security.MessageDigest.getInstance(algo);
        // getBytes() uses the platform default charset (UTF-8 on Android), so the same text gives
        // different bytes, and a different hash, wherever the default differs. A null s throws
        // NullPointerException.
        digest.update(s.getBytes());
        byte[] messageDigest = digest.digest();

        StringBuffer hexString = new StringBuffer();

        for (byte element : messageDigest) {
            // Masking with 0xFF turns the signed byte into 0..255, so byte -1 gives "ff". A single
            // hex digit gets one leading zero (0x0A → "0a"). The output is two lowercase hex
            // characters per byte: 32 for MD5, 64 for SHA-256.
            String h = Integer.toHexString(0xFF & element);
            while (h.length() < 2) {
                h = "0" + h;
            }
            hexString.append(h);
        }

        return hexString.toString();
    }

    /**
     * Reverses a String.
     *
     * @param value The string to reverse
     * @return reversed string
     */
    public static String reverse(final String value) {
        // StringBuilder.reverse keeps surrogate pairs in their original order, so characters
        // outside the Basic Multilingual Plane stay intact. A null value throws
        // NullPointerException.
        return new StringBuilder(value).reverse().toString();
    }

    /**
     * Use this method when you need to check if a @{link String} parameter is passed.
     * Method checks if all given {@link String} are blank.
     * param as {@link String}
     *
     * @param strings receive an array of {@link String} as a vararg argument
     * @return true if all given {@link String} are blank, otherwise false
     */
    public static boolean areBlank(String... strings) {
        // With no arguments the loop never runs and the result is true. A null array throws
        // NullPointerException.
        boolean nonBlankFound = false;
        for (String string : strings) {
            if (isNotBlank(string)) {
                nonBlankFound = true;
                break;
            }
        }
        return !nonBlankFound;
    }

    /**
     * Use this method when you need to check if a @{link String} parameter is passed.
     * Method checks if all given {@link String} are not blank.
     * param as {@link String}
     *
     * @param strings receive an array of {@link String} as a vararg argument
     * @return true if all given {@link String} are not blank, otherwise false
     */
    public static boolean areNotBlank(String... strings) {
        // This is also true with no arguments, so areBlank() and areNotBlank() both return true
        // for an empty call.
        boolean blankFound = false;
        for (String string : strings) {
            if (isBlank(string)) {
                blankFound = true;
                break;
            }
        }
        return !blankFound;
    }
    
    /**
     * Blank strings and single characters are returned unchanged, so "a" stays "a". Otherwise only
     * the first character is upper-cased, using the default locale, and the rest is kept as is:
     * "hello" → "Hello", "hELLO" → "HELLO".
     */
    public static String capitalize(String string) {
        return isBlank(string) || string.length() == 1 ? string : string.substring(0, 1).toUpperCase() + string.substring(1, string.length());
    }
}
