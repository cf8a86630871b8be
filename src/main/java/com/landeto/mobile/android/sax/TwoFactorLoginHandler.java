package com.landeto.mobile.android.sax;

import com.landeto.mobile.android.TwoFactorLogin;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the LoginResponse and ResendResponse of the two-factor login calls.
 * When successful, the result is stored in mLoginResult.
 */
public class TwoFactorLoginHandler extends DefaultHandler
{
    /**
     * Called when the parser encounters a new tag.
     *
     * @param uri the uri
     * @param localName the local name
     * @param qName the q name
     * @param attributes the attributes
     * @throws SAXException
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        // Reset the text builder
        mTextBuilder.setLength(0);

        // localName is compared case-sensitively. Each response element starts a fresh result,
        // replacing any earlier one.
        if (localName.equals("LoginResponse"))
        {
            mLoginResult = new TwoFactorLogin.LoginResult();
            // getValue returns null for an absent attribute, so these fields may be null.
            mLoginResult.mMaskedSmsPhone = attributes.getValue("maskedSmsPhone");
            mLoginResult.mSupportPhone = attributes.getValue("supportPhone");
            mLoginResult.mMinutesUntilTokenExpiration = attributes.getValue("minutesUntilTokenExpiration");
        }
        else if (localName.equals("ResendResponse"))
        {
            // A resend response does not set mSupportPhone.
            mLoginResult = new TwoFactorLogin.LoginResult();
            mLoginResult.mMaskedSmsPhone = attributes.getValue("maskedSmsPhone");
            mLoginResult.mMinutesUntilTokenExpiration = attributes.getValue("minutesUntilTokenExpiration");
        }
    }

    /**
     * Called when the parser encounters character data.
     *
     * @param ch the ch
     * @param start the start
     * @param length the length
     * @throws SAXException
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        // Append the characters to the text builder
        mTextBuilder.append(ch, start, length);
    }

    // Member variables
    public TwoFactorLogin.LoginResult mLoginResult;
    private StringBuilder mTextBuilder = new StringBuilder();
}
