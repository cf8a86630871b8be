/*
 * SAX handler that turns a server response listing MirageObject elements into one MirageData.
 * startDocument creates a fresh MirageData, each MirageObject start tag builds an object from its
 * attributes and adds it, and Parameter tags attach key/value pairs to the object currently open.
 * endElement clears that current object, so parameters only reach the MirageObject that encloses
 * them. getMirageData returns the result after parsing.
 */
package com.landeto.mobile.android.sax;

import android.util.Log;

import com.landeto.mobile.android.core.GDView;
import com.landeto.mobile.android.core.MirageData;
import com.landeto.mobile.android.core.MirageObject;
import com.landeto.mobile.utils.StringUtil;
import com.landeto.mobile.utils.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class is used to parse the server data for mirage manual-mirage. It can construct a MirageData object that
 * contains all the data received from the server.
 */
public class MirageHandler extends DefaultHandler
{

	/** Top level element of a mirage object. Contains one or more parameters. */
	private static final String MIRAGE_OBJECT_ELEMENT = "MirageObject";

	/** Key/Value pair for contextual data */
	private static final String MIRAGE_PARAMETER_ELEMENT = "Parameter";

	/**
	 * Public, unlike the other attribute names, so it can be read outside this handler.
	 */
	public static final String MGMT_URL_ATTRIBUTE = "managementUrl";

	private static final String ORDER_ATTRIBUTE = "order";

	private static final String FORCE_ADD_ATTRIBUTE = "forceAdd";

	private static final String SHOWS_CLOSE_BUTTON_ATTRIBUTE = "showsCloseButton";

	private static final String DAYS_UNTIL_RESHOWN_ATTRIBUTE = "daysUntilReshown";

	private static final String TYPE_ATTRIBUTE = "type";

	private static final String PRODUCT_KEY_ATTRIBUTE = "productKey";

	private static final String PRODUCT_NAME_ATTRIBUTE = "productName";

	private static final String DESCRIPTION_ATTRIBUTE = "description";

	private static final String IMAGE_URL_ATTRIBUTE = "imageUrl";

	/**
	 * Names of the two attributes on a Parameter element; a pair is kept only when both are
	 * non-blank.
	 */
	private static final String PARAMETER_KEY_ATTRIBUTE = "key";
	private static final String PARAMETER_VALUE_ATTRIBUTE = "value";

	public static final String PACKAGE_NAME_ATTRIBUTE = "packageName";

	public MirageData getMirageData()
	{
		// Null until startDocument has run; after a parse it holds every MirageObject seen, in
		// document order.
		return mirageData;
	}
	
	@Override
	public void startDocument() throws SAXException
	{
		// A new MirageData per document, so reusing this handler for a second parse does not mix
		// in the first response's objects.
		mirageData = new MirageData();
	}

	public void startElement(String namespaceURI, String localName,
			String qname, Attributes attributes) throws SAXException
	{
		// compareToIgnoreCase means the tag name matches in any case, e.g. "mirageobject" is
		// accepted as well.
		if ( localName.compareToIgnoreCase(MIRAGE_OBJECT_ELEMENT) == 0)
		{
			// The object is added to mirageData when its tag opens, before its Parameter children
			// are parsed; later setParameter calls change that same instance.
			currentMirageObj = parseMirageObjectElement(attributes);
			mirageData.add(currentMirageObj);
		}
		else if ( localName.compareToIgnoreCase(MIRAGE_PARAMETER_ELEMENT) == 0)
		{
			String key = Utils.xml().getOptionalAttribute(attributes, PARAMETER_KEY_ATTRIBUTE);
			String value = Utils.xml().getOptionalAttribute(attributes, PARAMETER_VALUE_ATTRIBUTE);

			// A Parameter missing either attribute, or with a blank key or value, is skipped
			// rather than stored.
			if( StringUtil.areNotBlank(key, value) )
			{
				currentMirageObj.setParameter(key, value);
			}
		}		
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qname) throws SAXException
	{
		if ( localName.compareToIgnoreCase(MIRAGE_OBJECT_ELEMENT) == 0 )
		{
			// Cleared so a later Parameter cannot attach to an object whose tag has already
			// closed.
			currentMirageObj = null;
		}
	}

	/**
	 * Parse a MirageObject tag. Example: 
	 * <MirageObject order="1" 
	 *               type="productrenewauto"
	 *               packageName="com.landeto.suite"
	 *               productKey="product-1234567"
	 *               productName="Hosting"
	 *               description="GoDaddy Managed Server #340"
	 *               forceAdd="false"
	 *               showsCloseButton="false"
	 *               daysUntilReshown="0">
	 *  </MirageObject>
	 *
	 * @param attributes
	 * @return
	 */
	private MirageObject parseMirageObjectElement(Attributes attributes)
	{
		MirageObject mirageOb = new MirageObject();

		// A value Integer.parseInt rejects, e.g. "abc" or a null, is only logged, and the object
		// keeps whatever order it started with.
		String rawVal = Utils.xml().getOptionalAttribute(attributes, ORDER_ATTRIBUTE);
		try
		{
			mirageOb.setOrder(Integer.parseInt(rawVal));
		}
		catch (NumberFormatException e)
		{
			Log.w("gd", "Unable to parse int '" + rawVal + "' for order");
		}

		// The same attribute set is also handed to GDView, which builds its own view description
		// from it.
		GDView gdView = new GDView(attributes, true);
		mirageOb.setGDView(gdView);

		mirageOb.setManagementUrl(Utils.xml().getOptionalAttribute(attributes, MGMT_URL_ATTRIBUTE));

		mirageOb.setType(Utils.xml().getOptionalAttribute(attributes, TYPE_ATTRIBUTE));

		mirageOb.setProductKey(Utils.xml().getOptionalAttribute(attributes, PRODUCT_KEY_ATTRIBUTE));

		mirageOb.setProductName(Utils.xml().getOptionalAttribute(attributes, PRODUCT_NAME_ATTRIBUTE));

		mirageOb.setDescription(Utils.xml().getOptionalAttribute(attributes, DESCRIPTION_ATTRIBUTE));

		mirageOb.setImageUrl(Utils.xml().getOptionalAttribute(attributes, IMAGE_URL_ATTRIBUTE));

		rawVal = Utils.xml().getOptionalAttribute(attributes, FORCE_ADD_ATTRIBUTE);
		try
		{
			// Boolean.parseBoolean does not throw: only "true" in any case gives true, and any
			// other text or null gives false, so "yes" becomes false.
			boolean forceAdd = Boolean.parseBoolean(rawVal);
			mirageOb.setForceAdd(forceAdd);
		}
		catch (Exception e)
		{
			Log.w("gd", " (mirage) Unable to parse boolean '" + rawVal + "' for forceAdd");
		}

		rawVal = Utils.xml().getOptionalAttribute(attributes, SHOWS_CLOSE_BUTTON_ATTRIBUTE);
		try
		{
			boolean showsCloseButton = Boolean.parseBoolean(rawVal);
			mirageOb.setShowsCloseButton(showsCloseButton);
		}
		catch (Exception e)
		{
			Log.w("gd", " (mirage) Unable to parse boolean '" + rawVal + "' for showsCloseButton");
		}

		rawVal = Utils.xml().getOptionalAttribute(attributes, DAYS_UNTIL_RESHOWN_ATTRIBUTE);
		try
		{
			// Like order, an unparseable value is logged and the field is left unset rather than
			// failing the parse.
			mirageOb.setDaysUntilReshown(Integer.parseInt(rawVal));
		}
		catch (Exception e)
		{
			Log.w("gd", "Unable to parse int '" + rawVal + "' for daysUntilReshown");
		}

		return mirageOb;
	}

	private MirageData mirageData;
	/**
	 * Object receiving Parameter pairs; non-null only between a MirageObject start tag and its end
	 * tag.
	 */
	private MirageObject currentMirageObj;
}
