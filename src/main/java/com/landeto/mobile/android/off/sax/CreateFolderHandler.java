/*
 * Parses the create-folder response into a CreateFolderResult. Each folder element adds a
 * FolderObject that takes its id from the element's attribute and its parent from the destination
 * folder given to the constructor. The element's text becomes the folder's name when the element
 * closes.
 */
package com.landeto.mobile.android.off.sax;

import com.landeto.mobile.android.off.FolderObject;
import com.landeto.mobile.android.off.response.CreateFolderResult;
import com.landeto.mobile.utils.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * anaylze the output of the response from the 'create_folder' command
 */
public class CreateFolderHandler extends OFFResultHandler<CreateFolderResult> {

    /** the folder the new folders were created in */
    private final String destFolderID;

    private FolderObject currentFolder;

    public CreateFolderHandler(String destFolderID) {
        super();
        this.destFolderID = destFolderID;
    }

    @Override
    protected CreateFolderResult createResultObj() {
        return new CreateFolderResult();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

        super.startElement(uri, localName, qName, attributes);

        if (elementMatches("folder", localName, qName)) {
            currentFolder = new FolderObject();
            currentFolder.id = Utils.xml().getOptionalAttribute(attributes, "id");
            currentFolder.parentFolderID = destFolderID;
            // The folder joins the result as soon as its element starts, and its name is filled in
            // later at the matching end tag.
            resultObj.folders.add(currentFolder);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {

        super.endElement(uri, localName, qName);
        if (elementMatches("folder", localName, qName) && currentFolder != null) {
            currentFolder.name = getCurrentChars();
            // Clearing it keeps a later end tag that has no fresh start from overwriting this
            // folder's name.
            currentFolder = null;
        }
    }
}
