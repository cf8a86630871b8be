/*
 * Builds a Catalog from catalog XML: sections holding parent and child categories and
 * sub-categories, views with named detail text, marketing info and a banner gallery. Nesting is
 * tracked in the current* fields, which are set when an element opens and cleared when it closes.
 * getCurrentViewHolder picks the innermost open holder, so each View is attached to the element
 * that encloses it. Text is buffered in currentChars, reset at every element start, and used when
 * a Detail closes. Banner ads are collected into bannerGallery, which is handed to the marketing
 * info only when Catalog closes.
 */
package com.landeto.mobile.sax;

import com.landeto.mobile.android.core.GDView;
import com.landeto.mobile.android.core.catalog.Catalog;
import com.landeto.mobile.android.core.catalog.CatalogMarketingInfo;
import com.landeto.mobile.android.core.catalog.Category;
import com.landeto.mobile.android.core.catalog.GDViewHolder;
import com.landeto.mobile.android.core.catalog.Section;
import com.landeto.mobile.android.core.catalog.SubCategory;
import com.landeto.mobile.android.marketing.BannerGallery;
import com.landeto.mobile.android.marketing.CatalogMarketingAd;
import com.landeto.mobile.android.marketing.FastballBannerAd;
import com.landeto.mobile.android.sax.CSADocObjectHandler;
import com.landeto.mobile.utils.StringUtil;
import com.landeto.mobile.utils.Utils;

import java.util.Arrays;
import java.util.HashSet;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class CatalogHandler extends CSADocObjectHandler<Catalog>
{

	private static final String CATALOG = "Catalog";
	private static final String SECTION = "Section";

	private static final String CATEGORY = "Category";
	private static final String SUB_CATEGORY = "SubCategory";
	private static final String VIEW = "View";
	private static final String DETAIL = "Detail";

	private static final String NAME = "name";

	protected Section currentSection;
	// parents are categories, children are groups, sub are sub-groups!!!
	protected Category currentParentCategory, currentChildCategory, currentCategory;
	/**
	 * The open SubCategory. It takes priority over any category when a View's holder is chosen.
	 */
	protected SubCategory currentSubCategory;
	protected GDView currentView;
	/**
	 * The open BannerAd, which can also hold a View. It is checked last, after every catalog
	 * level.
	 */
	protected FastballBannerAd bannerAd;

	/**
	 * Name of the open Detail. It is null when no Detail is open or when the name attribute is
	 * missing.
	 */
	protected String detailName;
	/**
	 * Reset at every element start, so when a Detail closes it holds only the text after the last
	 * start tag, which is all of Detail's text when Detail has no child elements.
	 */
	protected StringBuilder currentChars = new StringBuilder(); // for <Detail> elements
	
	private static final String MARKETING = "Marketing";
	/**
	 * These element names are stored as marketing banners under their own name, through
	 * isMarketingBanner.
	 */
	private static final HashSet<String> MARKETING_BANNER_ELEMENTS = new HashSet<String>(Arrays.asList("SearchDisplayImage",
	        "KeepShoppingBanner", "MainSearchBannerImage"));
	protected BannerGallery bannerGallery;
	
	
	@Override
	public void startDocument() throws SAXException
	{
		csaObject = new Catalog();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		// Clears text left over from the previous element so that Detail text does not pick up
		// earlier content.
		currentChars.setLength(0);

		if (localName.compareTo(CATALOG) == 0)
		{
			// <Catalog MD5="6cee459773d2b3a9f3f425d27075f012">
			csaObject.md5 = attributes.getValue("MD5");
		}
		else if (localName.compareTo("BannerGallery") == 0) {
			bannerGallery = new BannerGallery(attributes);
		}
		else if (localName.compareTo(VIEW) == 0)
		{
			currentView = new GDView(attributes);
			// getCurrentViewHolder is called up to three times here, but it returns the same
			// holder each time because no field changes in between.
			if (getCurrentViewHolder() != null)
			{
				getCurrentViewHolder().setGDView(currentView);
				currentView.setViewHolder(getCurrentViewHolder());
			}
		}
		else if (localName.compareTo(DETAIL) == 0)
		{
			detailName = Utils.xml().getOptionalAttribute(attributes, NAME);
		}
		else if (localName.compareTo("BannerAd") == 0) {
			bannerAd = new FastballBannerAd(attributes);
			// Requires a BannerGallery element to have opened earlier, since the ad is added to
			// bannerGallery.
			bannerGallery.addBannerAd(bannerAd);
		}
		else if (localName.compareTo(MARKETING) == 0) {
			csaObject.marketing = new CatalogMarketingInfo(attributes);
		}
		else if (localName.compareTo(SECTION) == 0)
		{
			currentSection = new Section(attributes);
			// Sections are appended in document order; categories that follow go to this section.
			csaObject.sections.add(currentSection);
		}
		else if (localName.compareTo(CATEGORY) == 0)
		{
			try
			{
				// A Category that opens while no parent is open becomes a parent in the section;
				// one that opens inside a parent becomes its child. For example, A opens, B opens
				// inside A and is added to A, B closes and currentCategory returns to A, and then
				// A closes.
				if (currentParentCategory == null)
				{
					// category parent
					currentParentCategory = new Category(attributes);
					currentSection.m_oVecCategory.add(currentParentCategory);
					currentCategory = currentParentCategory;
				}
				else
				{
					// category child
					currentChildCategory = new Category(attributes);
					currentParentCategory.m_oVecCategory.add(currentChildCategory);
					currentCategory = currentChildCategory;
				}

				currentCategory.setSection(currentSection);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else if (localName.compareTo(SUB_CATEGORY) == 0)
		{
			// sub category
			currentSubCategory = new SubCategory(attributes);
			// Goes to currentCategory, which is the innermost open category, whether parent or
			// child.
			currentCategory.m_oVecSubCategory.add(currentSubCategory);
		}
		else if (isMarketingBanner(localName))
		{
			CatalogMarketingAd banner = new CatalogMarketingAd(attributes);
			// Needs a Marketing element before the banner, since the banner is added to
			// csaObject.marketing.
			csaObject.marketing.addBanner(localName, banner);
		}
	}
	
	// There are special processing rules for these marketing banners
	private boolean isMarketingBanner(String localName)
	{
		return MARKETING_BANNER_ELEMENTS.contains(localName);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		// Calls the superclass first, then clears the state of whichever element closed.
		super.endElement(uri, localName, qName);

		if (localName.compareTo(SECTION) == 0)
		{
			currentSection = null;
		}
		else if(localName.compareTo("BannerAd") == 0) {
			bannerAd = null;
		}
		else if (localName.compareTo(DETAIL) == 0)
		{
			// A Detail without a name attribute adds nothing; its text is dropped.
			if (detailName != null)
			{
				currentView.addDetail(detailName, StringUtil.fixLocalAmpSymbols(currentChars.toString()));
				detailName = null;
			}
		}
		else if (localName.compareTo(VIEW) == 0)
		{
			currentView = null;
		}
		else if (localName.compareTo(CATEGORY) == 0)
		{
			// A child category always closes before its parent, so a non-null child means the
			// child is the one closing.
			if (currentChildCategory != null)
			{
				currentChildCategory = null;
				currentCategory = currentParentCategory;
			}
			else
			{
				currentParentCategory = null;
			}
		}
		else if (localName.compareTo(SUB_CATEGORY) == 0)
		{
			currentSubCategory = null;
		}
		else if (localName.compareTo(CATALOG) == 0) {
			// The gallery is attached only at the end, so the banner ads added during the parse
			// are all included.
			csaObject.marketing.bannerGallery = bannerGallery;
		}

	}

	@Override
	public void warning(SAXParseException e)
	{
	}

	/**
	 * Returns the innermost open holder in this order: sub-category, child category, parent
	 * category, section, banner ad. For example, a View inside a SubCategory inside a Category
	 * goes to the SubCategory. It returns null when none is open.
	 */
	protected GDViewHolder getCurrentViewHolder()
	{
		GDViewHolder ret = null;
		if (ret == null)
		{
			if (currentSubCategory != null)
			{
				ret = currentSubCategory;
			}
			else if (currentChildCategory != null)
			{
				ret = currentChildCategory;
			}
			else if (currentParentCategory != null)
			{
				ret = currentParentCategory;
			}
			else if (currentSection != null) {
				ret = currentSection;
			}
			else if (bannerAd != null) {
				ret = bannerAd;
			}
		}
		return ret;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// The parser may deliver text in several chunks, so they are appended rather than
		// replaced.
		currentChars.append(ch, start, length);
	}

	
	
}
