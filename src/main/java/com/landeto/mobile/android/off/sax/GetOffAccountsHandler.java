package com.landeto.mobile.android.off.sax;

import com.landeto.mobile.android.off.UserOFFAccount;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GetOffAccountsHandler extends DefaultHandler {

    /**
     * Builder used to accumulate the text contents of an element (the stuff
     * between the XMl tags). The contents are reset at the start of each
     * element
     */
    private StringBuilder mTextBuilder = new StringBuilder();

    /**
     * One entry per OffAccount element, in document order; the list is never cleared, so a reused
     * handler appends.
     */
    public ArrayList<UserOFFAccount> mOffAccounts = new ArrayList<UserOFFAccount>();

    /**
     * Compares the local name exactly and case-sensitively; without namespace processing SAX may
     * pass an empty local name.
     */
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

        mTextBuilder.setLength(0); // contract indicating we should reset the
                                   // builder

        if (localName.equals("OffAccount")) {
            final UserOFFAccount offAccount = new UserOFFAccount();
            parseOffAccountAttributes(offAccount, attributes);
            mOffAccounts.add(offAccount);
        }
    }

    public void characters(char ch[], int start, int length) throws SAXException {
        // dilligently accumulate the contents of the element, and wait for the
        // element to end before proessing it
        mTextBuilder.append(ch, start, length);
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {

        mTextBuilder.toString();

    }

    /**
     * Populate the key fields of the OffAccount object, based on its attributes
     */
    private static void parseOffAccountAttributes(UserOFFAccount offAccount, Attributes attributes) {
        // A null account or null attributes leaves the object untouched; a missing attribute gives
        // null from getValue.
        if (offAccount != null && attributes != null) {
            offAccount.mUserId = attributes.getValue("UserId");
            offAccount.mAccountUid = attributes.getValue("AccountUid");
            offAccount.mProductName = attributes.getValue("ProductName");
            offAccount.mEmail = attributes.getValue("Email");
        }
    }

}
