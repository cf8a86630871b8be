/*
 * Parses a copy-file response into a CopyFileResult. When a file element opens, its id and error
 * attributes go into a new CopiedFile on the result; when it closes, the text gathered since its
 * start by BaseOFFHandler becomes the file name. A later file element replaces the earlier one, so
 * only the last is kept.
 */
package com.landeto.mobile.android.off.sax;

import com.landeto.mobile.android.off.response.CopyFileResult;
import com.landeto.mobile.utils.StringUtil;
import com.landeto.mobile.utils.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CopyFileHandler extends OFFResultHandler<CopyFileResult> {

    @Override
    protected CopyFileResult createResultObj() {
        return new CopyFileResult();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);

        if (elementMatches("file", localName, qName)) {
            resultObj.copied = new CopiedFile();
            resultObj.copied.id = Utils.xml().getOptionalAttribute(attributes, "id");
            resultObj.copied.errorDisplay = Utils.xml().getOptionalAttribute(attributes, "error_display");
            resultObj.copied.errorDetails = Utils.xml().getOptionalAttribute(attributes, "error_details");

            if (StringUtil.isBlank(resultObj.copied.id)) {
                resultObj.copied.succeeded = false;
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Runs first so error_details elements still fill the result's OFFError.
        super.endElement(uri, localName, qName);

        if (elementMatches("file", localName, qName)) {
            resultObj.copied.name = getCurrentChars();
        }
    }
}
