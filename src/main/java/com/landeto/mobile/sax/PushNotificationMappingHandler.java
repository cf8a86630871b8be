/*
 * Builds a PushNotificationMapping from its XML. The root element's MD5 attribute is stored, each
 * View element starts a GDView, and each Detail element inside a View adds a named detail from its
 * text. A closed View is passed to mapView. Every start tag clears currentChars, so a Detail's
 * value is the text since the most recent start tag.
 */
package com.landeto.mobile.sax;

import com.landeto.mobile.android.core.GDView;
import com.landeto.mobile.android.core.notifications.PushNotificationMapping;
import com.landeto.mobile.android.sax.CSADocObjectHandler;
import com.landeto.mobile.utils.StringUtil;
import com.landeto.mobile.utils.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses the PushNotificationMapping document: each View (with its Detail
 * elements) is mapped by its "mappingID" detail.
 */
public class PushNotificationMappingHandler extends CSADocObjectHandler<PushNotificationMapping> {

    private static final String PUSH_NOTIFICATION_MAPPING = "PushNotificationMapping";
    private static final String VIEW = "View";
    private static final String DETAIL = "Detail";

    private static final String NAME = "name";

    protected GDView currentView;

    protected String detailName;
    protected StringBuilder currentChars = new StringBuilder(); // for <Detail> elements

    @Override
    public void startDocument() throws SAXException {
        // The mapping object is created at each document start, so a reused handler begins each
        // parse with a new mapping.
        csaObject = new PushNotificationMapping();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        currentChars.setLength(0);

        if (localName.compareTo(PUSH_NOTIFICATION_MAPPING) == 0) {
            csaObject.md5 = attributes.getValue("MD5");
        } else if (localName.compareTo(VIEW) == 0) {
            currentView = new GDView(attributes);
        } else if (localName.compareTo(DETAIL) == 0) {
            detailName = Utils.xml().getOptionalAttribute(attributes, NAME);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (localName.compareTo(DETAIL) == 0) {
            // A Detail without a name attribute, or one outside any View, is dropped.
            if (detailName != null && currentView != null) {
                currentView.addDetail(detailName, StringUtil.fixLocalAmpSymbols(currentChars.toString()));
                // The name is reset so that a later Detail missing its name does not reuse this
                // one.
                detailName = null;
            }
        } else if (localName.compareTo(VIEW) == 0) {
            if (currentView != null) {
                csaObject.mapView(currentView);
            }
            // Once the View is closed, any Detail that follows is dropped by the check above.
            currentView = null;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        currentChars.append(ch, start, length);
    }
}
