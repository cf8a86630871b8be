/*
 * Parses an upload response into an UploadFileResult, with one UploadedFile for each file element.
 * startElement creates a new UploadedFile from the element's optional attributes and keeps it in
 * currentUp. The matching endElement sets its name from the element text and appends it to the
 * result. This means currentUp carries state from a file element's start to its end.
 */
package com.landeto.mobile.android.off.sax;

import com.landeto.mobile.android.off.response.UploadFileResult;
import com.landeto.mobile.android.off.response.UploadedFile;
import com.landeto.mobile.utils.StringUtil;
import com.landeto.mobile.utils.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The Class UploadFileHandler.
 */
public class UploadFileHandler extends OFFResultHandler<UploadFileResult> {

  /** The current upload. */
  private UploadedFile currentUp = null;

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.landeto.mobile.android.off.sax.OFFResultHandler#createResultObj()
   */
  @Override
  protected UploadFileResult createResultObj() {
    return new UploadFileResult();
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.landeto.mobile.android.off.sax.OFFResultHandler#endElement(java.lang
   * .String, java.lang.String, java.lang.String)
   */
  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    super.endElement(uri, localName, qName);
    if (elementMatches("file", localName, qName)) {
      // The name comes from the element text, which is only complete at the closing tag, so the
      // entry is added to the result here rather than at the start.
      currentUp.name = getCurrentChars();
      resultObj.addUploaded(currentUp);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.landeto.mobile.android.off.sax.OFFResultHandler#startElement(java.
   * lang .String, java.lang.String, java.lang.String,
   * org.xml.sax.Attributes)
   */
  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes)
      throws SAXException {
    super.startElement(uri, localName, qName, attributes);
    if (elementMatches("file", localName, qName)) {
      currentUp = new UploadedFile();
      currentUp.id = Utils.xml().getOptionalAttribute(attributes, "id");
      currentUp.errorDisplay = Utils.xml().getOptionalAttribute(attributes,
          "error_display");
      currentUp.errorDetails = Utils.xml().getOptionalAttribute(attributes,
          "error_details");
      // id, error_display, & error_details are optional attributes;
      // if ID is not present the upload failed
      if (StringUtil.isBlank(currentUp.id)) {
        // A missing or blank id marks the upload as failed. When an id is present, succeeded keeps
        // whatever value a new UploadedFile starts with.
        currentUp.succeeded = false;
      }
    }
  }
}
