/*
 * Parses the rename-file response by storing the text of a file element as the result's file name
 * when that element ends. If several file elements appear, the last one read wins.
 */
package com.landeto.mobile.android.off.sax;

import com.landeto.mobile.android.off.RenameFileResult;

import org.xml.sax.SAXException;

/**
 * anaylze the output of the response from the 'rename_file' command
 */
public class RenameFileHandler extends OFFResultHandler<RenameFileResult> {

    @Override
    protected RenameFileResult createResultObj() {
        return new RenameFileResult();
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {

        super.endElement(uri, localName, qName);
        if (elementMatches("file", localName, qName)) {
            resultObj.fileName = getCurrentChars();
        }
    }
}
