/*
 * Parses a move_folder response: a folder element's attributes create a MovedFolder at its start,
 * and the text gathered since that start becomes its name at its end. The moved object and any
 * error from OFFResultHandler both live on resultObj, which the base constructor creates before
 * parsing begins.
 */
package com.landeto.mobile.android.off.sax;

import com.landeto.mobile.android.off.response.MoveFolderResult;
import com.landeto.mobile.android.off.response.MovedFolder;
import com.landeto.mobile.utils.StringUtil;
import com.landeto.mobile.utils.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * analyze the output of the response from the 'move_folder' command
 */
public class MoveFolderHandler extends OFFResultHandler<MoveFolderResult> {

    @Override
    protected MoveFolderResult createResultObj() {
        return new MoveFolderResult();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

        super.startElement(uri, localName, qName, attributes);

        if (elementMatches("folder", localName, qName)) {

            // Replacing moved on each folder element means a response with several folders keeps
            // only the last.
            resultObj.moved = new MovedFolder();
            resultObj.moved.id = Utils.xml().getOptionalAttribute(attributes, "id");
            resultObj.moved.errorDisplay = Utils.xml().getOptionalAttribute(attributes, "error_display");
            resultObj.moved.errorDetails = Utils.xml().getOptionalAttribute(attributes, "error_details");

            if (StringUtil.isBlank(resultObj.moved.id)) {
                resultObj.moved.succeeded = false;
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {

        super.endElement(uri, localName, qName);
        if (elementMatches("folder", localName, qName)) {
            // Child elements reset the buffer when they start, so only text from the last child's
            // start onward is kept.
            resultObj.moved.name = getCurrentChars();
        }
    }
}
