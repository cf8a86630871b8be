package com.landeto.mobile.android.sax;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the results of the GetHandOffURLMobile API call.
 * When successful, the url is stored in mUrl.
 */
public class GetHandOffURLMobileHandler extends DefaultHandler
{
  /**
   * Called when the parser encounters a new tag.
   *
   * @param uri the uri
   * @param localName the local name
   * @param qName the q name
   * @param attributes the attributes
   * @throws SAXException
   */
  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes)
          throws SAXException
  {
      // Reset the text builder
      mTextBuilder.setLength(0);

      // Clearing mUrl at each opening url tag means only the last url element in the response is
      // kept.
      if (localName.equals("url"))
      {
          mUrl = null;
      }
  }

  /**
   * Called when the parser encounters character data.
   *
   * @param ch the ch
   * @param start the start
   * @param length the length
   * @throws SAXException
   */
  @Override
  public void characters(char[] ch, int start, int length) throws SAXException
  {
    // Append the characters to the text builder
    mTextBuilder.append(ch, start, length);
  }

  /**
   * Called when the parser has reached the end of the tag.
   *
   * @param uri the uri
   * @param localName the local name
   * @param qName the q name
   * @throws SAXException
   */
  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException
  {
      // Get the text from the text builder
      String str = mTextBuilder.toString();

      // The buffer holds only text seen since the most recent start tag, so this is the url's own
      // text when it has no child elements.
      if (localName.equals("url"))
      {
          mUrl = str;
      }
  }

  // Member variables
    public String mUrl;
  /**
   * Reset at every start tag. Characters can arrive in several chunks, so the text is complete
   * only at endElement.
   */
  private StringBuilder mTextBuilder = new StringBuilder();
}
