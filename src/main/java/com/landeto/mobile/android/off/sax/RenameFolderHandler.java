/*
 * Parses the rename-folder response by storing the text of each folder element as the result's
 * folder name when it ends. If several folder elements appear, the last one read wins.
 */
package com.landeto.mobile.android.off.sax;

import com.landeto.mobile.android.off.RenameFolderResult;

import org.xml.sax.SAXException;

/**
 * anaylze the output of the response from the 'rename_folder' command
 */
public class RenameFolderHandler extends OFFResultHandler<RenameFolderResult> {

    @Override
    protected RenameFolderResult createResultObj() {
        return new RenameFolderResult();
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {

        super.endElement(uri, localName, qName);
        if (elementMatches("folder", localName, qName)) {
            resultObj.folderName = getCurrentChars();
        }
    }
}
