/*
 * Builds a PushNotificationNamespaces object from a SAX stream of push-notification settings. A
 * PushNamespaceList element creates the result object and records its MD5 attribute. Each
 * PushCategory element adds a category to that object. PushNamespace and PushSetting elements
 * become items of whichever category was opened most recently, and they are kept only if they pass
 * the valid checks. When the document ends, sortAll orders everything; all decisions are made at
 * start tags, with element names matched ignoring case.
 */
package com.landeto.mobile.sax;

import com.landeto.mobile.android.core.notifications.PushCategory;
import com.landeto.mobile.android.core.notifications.PushCategoryItem;
import com.landeto.mobile.android.core.notifications.PushNamespace;
import com.landeto.mobile.android.core.notifications.PushNotificationNamespaces;
import com.landeto.mobile.android.core.notifications.PushSetting;
import com.landeto.mobile.android.sax.CSADocObjectHandler;
import com.landeto.mobile.utils.StringUtil;
import com.landeto.mobile.utils.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PushNotificationNamespacesHandler extends CSADocObjectHandler<PushNotificationNamespaces> {

    private static final String ELEMENT_PUSH_CATEGORY = "PushCategory";
    private static final String ELEMENT_PUSH_SETTING = "PushSetting";
    private static final String ELEMENT_PUSH_NAMESPACE = "PushNamespace";
    private static final String ELEMENT_PUSH_NAMESPACE_LIST = "PushNamespaceList";

    private static final String ATTRIBUTE_ORDER = "order";
    private static final String ATTRIBUTE_DESC = "description";
    private static final String ATTRIBUTE_NAME = "name";
    private static final String ATTRIBUTE_CATEGORY = "category";
    private static final String ATTRIBUTE_TYPE = "type";
    private static final String ATTRIBUTE_SUBSCRIBE_ID = "subscribeId";
    private static final String ATTRIBUTE_PUSH_TYPE = "pushType";
    private static final String ATTRIBUTE_NAMESPACE = "namespace";

    /**
     * Most recently opened category; it is not cleared at its closing tag, so it stays set until
     * another PushCategory starts.
     */
    private PushCategory currentCategory;

    /**
     * Left empty, so closing tags change nothing and all state is updated in startElement.
     */
    @Override
    public void endElement(final String uri, final String localName, final String qName)
            throws SAXException {
    }

    @Override
    public void startElement(final String uri, final String localName, final String qName,
            final Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        if (ELEMENT_PUSH_CATEGORY.compareToIgnoreCase(localName) == 0) {
            currentCategory = new PushCategory();
            currentCategory.setOrder(Utils.xml().getIntegerAttribute(attributes, ATTRIBUTE_ORDER, 0));
            currentCategory.name = Utils.xml().getOptionalAttribute(attributes, ATTRIBUTE_NAME);
            currentCategory.category = Utils.xml().getOptionalAttribute(attributes, ATTRIBUTE_CATEGORY);
            // The category is added before any of its items arrive, with its order defaulting to 0
            // when the attribute is absent; csaObject comes from an earlier PushNamespaceList tag.
            csaObject.categories.add(currentCategory);
        } else if (ELEMENT_PUSH_NAMESPACE.compareToIgnoreCase(localName) == 0) {
            PushNamespace pushNamespace = new PushNamespace();
            parseCategoryItemAttributes(attributes, pushNamespace);
            pushNamespace.namespace = Utils.xml().getOptionalAttribute(attributes, ATTRIBUTE_NAMESPACE);
            pushNamespace.subscribeId = Utils.xml().getOptionalAttribute(attributes, ATTRIBUTE_SUBSCRIBE_ID);
            pushNamespace.pushType = extractPushType(attributes);
            // Items seen before any PushCategory are dropped, as are items that fail the checks
            // below.
            if ((currentCategory != null) && valid(pushNamespace)) {
                currentCategory.items.add(pushNamespace);
            }
        } else if (ELEMENT_PUSH_SETTING.compareToIgnoreCase(localName) == 0) {
            PushSetting pushSetting = new PushSetting();
            parseCategoryItemAttributes(attributes, pushSetting);
            pushSetting.type = Utils.xml().getOptionalAttribute(attributes, ATTRIBUTE_TYPE);
            if ((currentCategory != null) && valid(pushSetting)) {
                currentCategory.items.add(pushSetting);
            }
        } else if (ELEMENT_PUSH_NAMESPACE_LIST.compareToIgnoreCase(localName) == 0) {
            // A later PushNamespaceList start tag would replace this object along with the
            // categories already collected.
            csaObject = new PushNotificationNamespaces();
            csaObject.md5 = Utils.xml().getOptionalAttribute(attributes, "MD5");
        }
    }

    @Override
    public void endDocument() throws SAXException {
        // Null when the stream held no PushNamespaceList element, in which case nothing is sorted.
        if (csaObject != null) {
            csaObject.sortAll();
        }
    }

    private void parseCategoryItemAttributes(final Attributes attributes,
            final PushCategoryItem categoryItem) {
        categoryItem.setOrder(Utils.xml().getIntegerAttribute(attributes, ATTRIBUTE_ORDER, 0));
        categoryItem.description = Utils.xml().getOptionalAttribute(attributes, ATTRIBUTE_DESC);
    }

    @SuppressWarnings("UnusedParameters")
    private PushNotificationNamespaces.PushType extractPushType(final Attributes attributes) {
        // The attributes are not read; every namespace is treated as a shopper push.
        return PushNotificationNamespaces.PushType.shopper;
    }

    /**
     * A setting needs both a non-blank description and a non-blank type; for example, description
     * "Sales" with type "" is rejected.
     */
    private boolean valid(final PushSetting pushSetting) {
        boolean isValid = false;
        if (validCategoryItem(pushSetting)) {
            isValid = StringUtil.isNotBlank(pushSetting.type);
        }
        return isValid;
    }

    /**
     * A namespace needs a non-blank description and a non-blank subscribeId, while its namespace
     * attribute may be missing.
     */
    private boolean valid(final PushNamespace pushNamespace) {
        boolean isValid = false;
        if (validCategoryItem(pushNamespace)) {
            isValid = StringUtil.isNotBlank(pushNamespace.subscribeId);
        }
        return isValid;
    }

    /**
     * Shared check for both item kinds: the description is the one attribute every item must
     * carry.
     */
    private boolean validCategoryItem(final PushCategoryItem categoryItem) {
        return (categoryItem != null) && StringUtil.isNotBlank(categoryItem.description);
    }

}
