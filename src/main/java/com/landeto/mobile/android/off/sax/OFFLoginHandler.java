/*
 * Builds an OFFLoginResult from a login response by copying each known element's text into a field
 * when that element closes. startDocument creates a fresh result on every parse, so a reused
 * handler carries nothing over. Numeric fields are parsed from trimmed text, and string fields
 * keep the text as received.
 */
package com.landeto.mobile.android.off.sax;

import android.util.Log;

import com.landeto.mobile.android.off.response.OFFLoginResult;

import org.xml.sax.SAXException;

/**
 * handle parsing the relevant response fields representing a GoDaddy login
 * response.
 */
public class OFFLoginHandler extends OFFHandler {

    public OFFLoginResult loginResult;

    @Override
    public void startDocument() throws SAXException {
        // loginResult stays null until the parse starts, so read it only after parsing.
        loginResult = new OFFLoginResult();
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {

        if (elementMatches("auth_token", localName, qName)) {
            // currentChars is copied untrimmed, so surrounding whitespace in the element stays in
            // the token.
            loginResult.authToken = currentChars;
        }

        else if (elementMatches("account_type", localName, qName)) {
            loginResult.accountType = currentChars;
        }

        else if (elementMatches("last_update", localName, qName)) {
            // TODO: parse this entity into a proper date field
        }

        else if (elementMatches("quota_bytes", localName, qName)) {
            try {
                // trim drops whitespace around the number, e.g. " 1024\n" parses to 1024; on bad
                // text the error is logged and the field keeps 0 from the fresh result.
                loginResult.quotaBytes = Long.parseLong(currentChars.trim());
            } catch (NumberFormatException e) {
                Log.e("gd", "couldn't parse quote_bytes string: '" + currentChars + "'" + e);
            }
        }

        else if (elementMatches("used_bytes", localName, qName)) {
            try {
                // Same handling as quota_bytes: trimmed text is parsed, and a failure leaves 0 and
                // logs the text.
                loginResult.usedBytes = Long.parseLong(currentChars.trim());
            } catch (NumberFormatException e) {
                Log.e("gd", "couldn't parse used_bytes string: '" + currentChars + "' " + e);
            }
        }

        else if (elementMatches("home_folder_id", localName, qName)) {
            // Kept as raw element text, like the other string fields.
            loginResult.homeFolderId = currentChars;
        }

        else if (elementMatches("reseller_id", localName, qName)) {
            loginResult.resellerId = currentChars;
        }

        else if (elementMatches("word of the day", localName, qName)) {
            loginResult.wordOfTheDay = currentChars;
        }
    }
}
