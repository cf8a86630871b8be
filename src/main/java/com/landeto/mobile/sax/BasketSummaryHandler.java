/*
 * Reads the itemCount and total attributes of a Basket_Summary element into a new BasketSummary;
 * every other element is ignored.
 */
package com.landeto.mobile.sax;

import android.util.Log;

import com.landeto.mobile.android.core.BasketSummary;
import com.landeto.mobile.utils.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BasketSummaryHandler extends DefaultHandler
{
	private static final String BASKET_SUMMARY = "Basket_Summary";
	private static final String ITEM_COUNT = "itemCount";
	private static final String TOTAL = "total";

	/**
	 * Null until a Basket_Summary element is seen; each such element replaces the previous
	 * summary.
	 */
	public BasketSummary basketSummary;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		if (localName.compareTo(BASKET_SUMMARY) == 0)
		{
			basketSummary = new BasketSummary();
			String countAtt = null;

			try
			{
				countAtt = Utils.xml().getOptionalAttribute(attributes, ITEM_COUNT);
				// If itemCount is missing or not an integer, parseInt throws before setRawTotal
				// runs. The summary is then kept with neither count nor total set, and only a
				// warning is logged.
				basketSummary.count = Integer.parseInt(countAtt);

				basketSummary.setRawTotal(Utils.xml().getOptionalAttribute(attributes, TOTAL));
			}
			catch (NumberFormatException e)
			{
				Log.w("gd", "(basket) Can't parse integer from: " + countAtt);
			}
		}
	}
}
