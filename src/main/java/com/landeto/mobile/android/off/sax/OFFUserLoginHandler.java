package com.landeto.mobile.android.off.sax;

import android.util.Log;

import com.landeto.mobile.android.off.response.OFFLoginResult;

import java.net.MalformedURLException;
import java.net.URL;

import org.xml.sax.SAXException;

/**
 * The Class OFFUserLoginHandler.
 */
public class OFFUserLoginHandler extends OFFResultHandler<OFFLoginResult> {

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    super.endElement(uri, localName, qName);
    if (elementMatches("auth_token", localName, qName)) {
      resultObj.authToken = getCurrentChars();
    } else if (elementMatches("account_type", localName, qName)) {
      resultObj.accountType = getCurrentChars();
    } else if (elementMatches("last_update", localName, qName)) {
      // last_update is not used
    } else if (elementMatches("quota_bytes", localName, qName)) {
      String quotaBytesStr = getCurrentChars();
      try {
        // The text is trimmed first, so padded text such as " 1024 " parses to 1024 rather than
        // throwing.
        resultObj.quotaBytes = Long.parseLong(quotaBytesStr.trim());
      } catch (NumberFormatException e) {
        Log.e("gd", "couldn't parse quote_bytes string: " + quotaBytesStr);
      }
    } else if (elementMatches("pod_domain", localName, qName)) {
      try {
        resultObj.podDomain = new URL(getCurrentChars());
      } catch (MalformedURLException e) {
        Log.e("gd", "invalid pod: " + getCurrentChars() + " adding protocol");
        try {
          resultObj.podDomain = new URL("https://" + getCurrentChars());
        } catch (MalformedURLException e1) {
          Log.e("gd", " still invalid: https://" + getCurrentChars());
        }
      }
    } else if (elementMatches("used_bytes", localName, qName)) {
      String usedBytesStr = getCurrentChars();
      try {
        resultObj.usedBytes = Long.parseLong(usedBytesStr.trim());
      } catch (NumberFormatException e) {
        Log.e("gd", "couldn't parse used_bytes string: '" + usedBytesStr + "' " + e);
      }
    } else if (elementMatches("home_folder_id", localName, qName)) {
      resultObj.homeFolderId = getCurrentChars();
    } else if (elementMatches("reseller_id", localName, qName)) {
      resultObj.resellerId = getCurrentChars();
    } else if (elementMatches("word of the day", localName, qName)) {
      resultObj.wordOfTheDay = getCurrentChars();
    }
  }

  @Override
  public OFFLoginResult createResultObj() {
    return new OFFLoginResult();
  }
}
