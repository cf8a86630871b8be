/*
 * Turns a folder listing into a FolderContentsResult. Each object element is read from its
 * attributes alone, at element start, into a FileObject or FolderObject chosen by its type
 * attribute, and appended in document order. Objects of any other type yield null and are dropped.
 * Shared fields are filled by populateAbstractStuff before the type-specific ones.
 */
package com.landeto.mobile.android.off.sax;

import com.landeto.mobile.android.off.AbstractFolderObject;
import com.landeto.mobile.android.off.FileObject;
import com.landeto.mobile.android.off.FolderObject;
import com.landeto.mobile.android.off.OFF;
import com.landeto.mobile.android.off.OFFRestApi;
import com.landeto.mobile.android.off.response.FolderContentsResult;
import com.landeto.mobile.utils.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * deal w/ the response from the 'get_folder_contents' command
 */
public class FolderContentsHandler extends OFFResultHandler<FolderContentsResult> {

    @Override
    protected FolderContentsResult createResultObj() {
        return new FolderContentsResult();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

        super.startElement(uri, localName, qName, attributes);

        if (elementMatches("object", localName, qName)) {
            AbstractFolderObject afob = parseFolderObject(attributes);
            // Null means the type was neither file nor folder, so nothing is added.
            if (afob != null) {
                resultObj.add(afob);
            }
        }
    }

    /**
     * return an instance of an OFFFolderObject (either a FileObject or a
     * FolderObject) based on the the input attribute text, or null for any
     * other type
     */
    private AbstractFolderObject parseFolderObject(Attributes atts) {
        AbstractFolderObject afob = null;

        // Comparing from the enum constant with equals lets a null type fall through both
        // branches, leaving afob null.
        final OFFRestApi.FolderObjectType type = OFFRestApi.FolderObjectType.getViaType(Utils.xml().getOptionalAttribute(atts, "type"));
        if (OFFRestApi.FolderObjectType.file.equals(type)) {
            FileObject fileObj = new FileObject();
            afob = fileObj;
            // afob and fileObj are the same instance, so shared and file-specific fields end up on
            // one object.
            populateAbstractStuff(atts, afob);

            fileObj.accessDate = OFF.extractDate(Utils.xml().getOptionalAttribute(atts, "access_date"));
            // The last argument of each helper call is the default it is given, here false for
            // is_encrypted and 0L for size.
            fileObj.encrypted = Utils.xml().getBooleanAttribute(atts, "is_encrypted", false);
            fileObj.size = Utils.xml().getLongAttribute(atts, "size", 0L);
            fileObj.md5 = Utils.xml().getOptionalAttribute(atts, "md5");

        } else if (OFFRestApi.FolderObjectType.folder.equals(type)) {
            FolderObject folderObj = new FolderObject();
            afob = folderObj;
            // Same pattern as the file branch: shared fields first through afob, then folder-only
            // fields on folderObj.
            populateAbstractStuff(atts, afob);

            folderObj.lastSyncDate = OFF.extractDate(Utils.xml().getOptionalAttribute(atts, "last_sync_date"));
            folderObj.lastBackupDate = OFF.extractDate(Utils.xml().getOptionalAttribute(atts, "last_backup_date"));
            // A used_count default of 0 is passed to the helper.
            folderObj.usedCount = Utils.xml().getIntegerAttribute(atts, "used_count", 0);
            folderObj.permission = Utils.xml().getOptionalAttribute(atts, "permission");
            folderObj.publicHash = Utils.xml().getOptionalAttribute(atts, "public_hash");
        }

        return afob;
    }

    /**
     * populate the core details of any kind of AbstractFolderObject
     */
    private void populateAbstractStuff(Attributes atts, AbstractFolderObject fob) {
        // The four shared fields come only from attributes; modified_date text is turned into a
        // date by OFF.extractDate.
        fob.id = Utils.xml().getOptionalAttribute(atts, "id");
        fob.parentFolderID = Utils.xml().getOptionalAttribute(atts, "parent_folder_id");
        fob.name = Utils.xml().getOptionalAttribute(atts, "name");
        fob.modifiedDate = OFF.extractDate(Utils.xml().getOptionalAttribute(atts, "modified_date"));
    }

}
