/*
 * SAX callbacks that turn an email-plan response into three public lists, which the caller reads
 * after parsing. Plans come from EmailPlanInfo attributes, credit records from EmailCreditInfo
 * attributes, and names from AvailableDomainName text. An AvailableEmailDomain element is attached
 * to the most recent credit record, so the order of credit and domain elements matters. Numeric
 * attributes go through a lenient parser that yields 0 instead of failing the parse.
 */
package com.landeto.mobile.android.ecc.sax;

import android.util.Log;

import com.landeto.mobile.android.ecc.core.ECCAvailableEmailDomain;
import com.landeto.mobile.android.ecc.core.ECCEmailCreditInfo;
import com.landeto.mobile.android.ecc.core.ECCEmailPlan;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * ECCEmailPlanHandler is a class extending the DefaultHandler class. It contains callbacks that
 * parses email plan information from the response.
 * 
 */
public class ECCEmailPlanHandler extends DefaultHandler {
	/**
	 * Text since the latest start tag; SAX may split one text node over several characters calls,
	 * so text is appended here and read in endElement.
	 */
	private StringBuilder mTextBuilder = new StringBuilder();
	public ArrayList<ECCEmailPlan> mEmailPlanList;
	public ArrayList<ECCEmailCreditInfo> mEmailCreditInfoList;
	public ArrayList<ECCAvailableEmailDomain> mAvailableDomainList;
	
	public ECCEmailPlanHandler() {
		mEmailPlanList = new ArrayList<ECCEmailPlan>();
		mEmailCreditInfoList = new ArrayList<ECCEmailCreditInfo>();
		mAvailableDomainList = new ArrayList<ECCAvailableEmailDomain>();		
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Clearing at every start tag means a leaf element's end tag sees only its own text.
		mTextBuilder.setLength(0);
		
		if (localName.equals("EmailPlanInfo")) {
			ECCEmailPlan emailPlan = new ECCEmailPlan();
			parseEmailPlanAttributes(emailPlan, attributes);
			mEmailPlanList.add(emailPlan);
		}
		else if (localName.equals("EmailCreditInfo")) {
			ECCEmailCreditInfo creditInfo = new ECCEmailCreditInfo();
			parseEmailCreditInfoAttributes(creditInfo, attributes);
			mEmailCreditInfoList.add(creditInfo);
		}
		else if (localName.equals("AvailableEmailDomain")) {
			ECCAvailableEmailDomain availableDomain = new ECCAvailableEmailDomain();
			parseAvailableEmailDomain(availableDomain, attributes);
			
			// A domain with no preceding EmailCreditInfo is dropped; otherwise it joins the last
			// credit record seen, e.g. credit A, domain x, credit B, domain y gives A {x} and B
			// {y}.
			if (!mEmailCreditInfoList.isEmpty())
				mEmailCreditInfoList.get(mEmailCreditInfoList.size() - 1).mAvailableDomainList.add(availableDomain);
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		mTextBuilder.append(ch, start, length);
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String value = mTextBuilder.toString();
		// These handler-level entries carry only a name; their parent resource fields stay unset.
		if (localName.equals("AvailableDomainName")) {
			ECCAvailableEmailDomain availableDomain = new ECCAvailableEmailDomain();
			availableDomain.mDomainName = value;
			mAvailableDomainList.add(availableDomain);
		}
	}

	private static void parseEmailPlanAttributes(ECCEmailPlan emailPlan, Attributes attributes) {
		if (emailPlan == null) {
			return;
		}
		
		emailPlan.mAccountGUID = attributes.getValue("AccountUID");
		emailPlan.mStatus = attributes.getValue("Status");
		emailPlan.mPlanName = attributes.getValue("PlanName");
		emailPlan.mDescription = attributes.getValue("Description");
		
		Date expirationDate = null;
		try {
			// The pattern has no zone, so the time is read in the device's default time zone; a
			// missing or unparseable value leaves the expiry date null.
			final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			final String expireDate = attributes.getValue("ExpireDate");
			if (expireDate != null)
				expirationDate = formatter.parse(expireDate);
		}
		catch(ParseException e) {
			e.printStackTrace();
		}
		emailPlan.mExpireDate = expirationDate;
		
		emailPlan.mSpaceUsed = attributes.getValue("SpaceUsed");
		emailPlan.mSpaceRemaining = attributes.getValue("SpaceRemaining");
		emailPlan.mAddressesUsed = parseInt(attributes.getValue("AddressesUsed"), "AddressesUsed");
		emailPlan.mAddressesRemaining = parseInt(attributes.getValue("AddressesRemaining"), "AddressesRemaining");
		// Derived, not read: 3 used and 7 remaining gives 10, and an unparseable part counts as 0.
		emailPlan.mAddressCount = emailPlan.mAddressesUsed + emailPlan.mAddressesRemaining;
		emailPlan.mMaxSize = attributes.getValue("MaxSize");
		emailPlan.mAdditionalDiskSpace = attributes.getValue("AdditionalDiskSpace");
		
		// convert the space remaining in KB to its equivalent in MB
		int spaceRemainingInKBInt = parseInt(attributes.getValue("SpaceRemainingInKB"), "SpaceRemainingInKB");
		// Whole megabytes rounded down, e.g. 5000 / 1024.0 = 4.88 gives 4; a missing or bad value
		// gives 0.
		emailPlan.mSpaceInMB = (int) Math.floor(spaceRemainingInKBInt / 1024.0);
	}
	
	private static void parseEmailCreditInfoAttributes(ECCEmailCreditInfo creditInfo, Attributes attributes) {
		if (creditInfo == null) {
			return;
		}
		
		creditInfo.mDisplayGroupID = parseInt(attributes.getValue("DisplayGroupId"), "DisplayGroupId");
		creditInfo.mChildUnifiedProductID = parseInt(attributes.getValue("ChildUnifiedProductId"), 
				"ChildUnifiedProductId");
		creditInfo.mCreditType = attributes.getValue("CreditType");
		creditInfo.mParentDisplayGroupId = parseInt(attributes.getValue("ParentDisplayGroupId"), 
				"ParentDisplayGroupId");
		creditInfo.mAvailableCredits = parseInt(attributes.getValue("AvailableCredits"), "AvailableCredits");
		creditInfo.mParentDisplayGroup = attributes.getValue("ParentDisplayGroup");
		creditInfo.mDisplayGroup = attributes.getValue("DisplayGroup");
		creditInfo.mDescription = attributes.getValue("Description");
	}
	
	private void parseAvailableEmailDomain(ECCAvailableEmailDomain availableDomain, Attributes attributes) {
		if (availableDomain == null) {
			return;
		}
		
		availableDomain.mParentResourceID = attributes.getValue("ParentResourceId");
		availableDomain.mDomainName = attributes.getValue("DomainName");
		availableDomain.mParentResourceType = attributes.getValue("ParentResourceType");
	}
	
	/**
	 * Returns 0 and logs the attribute name when the value is absent, not decimal, or out of int
	 * range such as 3000000000; Integer.parseInt throws NumberFormatException for null as well.
	 */
	private static int parseInt(final String value, final String attribute) {
		int returnValue = 0;
		
		try {			
			returnValue = Integer.parseInt(value);
		}
		catch (NumberFormatException e) {
			Log.e("gdmail", String.format("Error parsing '%s' in '%s'", value, attribute));
		}
		
		return returnValue;
	}
}
