package com.landeto.mobile.android.off.sax;

import android.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An XML handler for the response to the setOffAccount web service call.
 * It only decodes the return code.
 */
public class SetOFFAccountHandler extends DefaultHandler {
  /** True if the call succeeded. */
  public boolean mSuccess;

  /** Holds the text of the current element as characters are parsed. */
  private StringBuilder mTextBuilder = new StringBuilder();

  /* (non-Javadoc)
   * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String,
   * java.lang.String, java.lang.String, org.xml.sax.Attributes)
   */
  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes)
      throws SAXException {
    // Clear text builder at the start of every element.
    mTextBuilder.setLength(0);
  }

  /* (non-Javadoc)
   * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
   */
  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    // Save text content of current element.
    mTextBuilder.append(ch, start, length);
  }

  /* (non-Javadoc)
   * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, 
   * java.lang.String, java.lang.String)
   */
  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    // The builder is cleared only when an element starts. This is the text since the most recent
    // start tag, so it belongs to the element now closing only when that element has no child
    // elements.
    String text = mTextBuilder.toString();

    // Matches on localName only. qName is not consulted.
    if (localName.equals("ResultCode")) {
      // -1 means that text which does not parse is never taken as success.
      int resultCode = -1;
      try {
        // The text is not trimmed, so surrounding whitespace makes the parse fail.
        resultCode = Integer.parseInt(text);
      } catch (NumberFormatException e) {
        Log.e("gd", "Unexpected result code: " + text);
      }

      // Only a code of 0 sets success. A later nonzero code never sets mSuccess back to false.
      if (resultCode == 0) {
        mSuccess = true;
      }
    }
  }
}
