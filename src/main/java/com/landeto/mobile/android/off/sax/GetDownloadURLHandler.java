/*
 * Captures the text of the download_url element and, when parsing ends, stamps the result with the
 * current local time.
 */
package com.landeto.mobile.android.off.sax;

import com.landeto.mobile.android.off.response.GetDownloadURLResult;

import java.util.Calendar;

import org.xml.sax.SAXException;

/**
 * capture the response from the 'get_download_url' command
 */
public class GetDownloadURLHandler extends OFFResultHandler<GetDownloadURLResult> {

    @Override
    protected GetDownloadURLResult createResultObj() {
        return new GetDownloadURLResult();
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Runs first so error elements still reach the result's OFFError.
        super.endElement(uri, localName, qName);

        if (elementMatches("download_url", localName, qName)) {
            resultObj.downloadURL = getCurrentChars();
        }

    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
        // Set in endDocument, so the time reflects when the whole response finished parsing.
        resultObj.responseDate = Calendar.getInstance().getTime();
    }

}
